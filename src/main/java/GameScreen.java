import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas. It creates the game and runs its frame loop in a thread of its own:
 * the sound update, the keys queued since the last frame, one rendered frame, then a pause of
 * frameDelay tens of milliseconds. The frame is drawn into an image that paint copies.
 */
public class GameScreen extends Canvas implements Runnable {

    static Display display;
    static int frameDelay = 8;
    static boolean paused;
    private final CasinoGame game;
    private final Image frameImage;
    private final int[] keys = new int[16];
    private int keyCount;
    private Thread loop;

    public GameScreen() {
        setFullScreenMode(true);
        Config.width = getWidth();
        Config.height = getHeight();
        Config.centerX = Config.width / 2;
        Config.centerY = Config.height / 2;
        frameImage = Image.createImage(Config.width, Config.height);
        game = new CasinoGame();
    }

    /**
     * Starts the frame loop when it is not running and returns; the loop's own thread runs it.
     */
    public void run() {
        if (Thread.currentThread() != loop) {
            if (loop == null) {
                loop = new Thread(this);
                loop.start();
            }
            return;
        }
        while (MainMidlet.state != 3) {
            if (paused && MainMidlet.state == 1) {
                CasinoGame.setPaused(false);
            }
            if (!paused) {
                CasinoGame.updateSound();
                Graphics g = frameImage.getGraphics();
                // keys are handled while the frame's Graphics is set: the screens draw from them
                Config.graphics = g;
                while (true) {
                    int key;
                    synchronized (keys) {
                        if (keyCount == 0) {
                            break;
                        }
                        key = keys[0];
                        System.arraycopy(keys, 1, keys, 0, --keyCount);
                    }
                    game.onKey(key);
                    if (MainMidlet.state == 3) {
                        MainMidlet.instance.destroyApp(true);
                        return;
                    }
                }
                game.renderFrame(g);
                repaint();
            }
            try {
                Thread.sleep(frameDelay * 10);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        int key = gameKey(keyCode);
        synchronized (keys) {
            if (key >= 0 && keyCount < keys.length) {
                keys[keyCount++] = key;
            }
        }
    }

    // 0-9 digits, 10 left soft key, 11 right soft key, 12 fire, 13-16 up, down, left, right,
    // 17 star, 18 pound
    private int gameKey(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode - KEY_NUM0;
        }
        switch (keyCode) {
            case -6:
                return 10;
            case -7:
                return 11;
            case KEY_STAR:
                return 17;
            case KEY_POUND:
                return 18;
            default:
                break;
        }
        switch (getGameAction(keyCode)) {
            case FIRE:
                return 12;
            case UP:
                return 13;
            case DOWN:
                return 14;
            case LEFT:
                return 15;
            case RIGHT:
                return 16;
            default:
                return -1;
        }
    }
}
