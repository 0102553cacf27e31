import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs MainMidlet in MicroEmulator with no window, as org.microemu.app.Headless does (its
 * MIDlet class loader, memory record stores), presses the device's keys and reads the game's
 * fields. The game's classes live in that class loader, so fields are read by reflection.
 */
class Phone {

    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int STAR = '*';
    static final int POUND = '#';

    private final Common emulator;
    private Object midlet;
    private ClassLoader loader;

    /** Starts the MIDlet; properties are application properties such as "cheat: 1". */
    Phone(String... properties) throws Exception {
        emulator = new Common(new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        });
        List<String> params = new ArrayList<>(Arrays.asList("--rms", "memory", "--quiet", "MainMidlet"));
        if (properties.length > 0) {
            File jad = File.createTempFile("casino", ".jad");
            jad.deleteOnExit();
            Files.write(jad.toPath(), Arrays.asList(properties));
            params.add("--propertiesjad");
            params.add(jad.getPath());
        }
        emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        start();
    }

    /** Starts the MIDlet (again, after it ended: new classes, the same record stores). */
    void start() {
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
        waitFor(() -> get("MainMidlet", "state").equals(1) && ((Integer) get("CasinoGame", "frame")) > 0, "the first frame");
    }

    /** From the splash through the sound question (answered yes or no) to the main menu. */
    void toMainMenu(boolean sound) {
        press(FIRE, FIRE, FIRE);
        waitFor(() -> get("CasinoGame", "dialogId").equals(39), "the sound question");
        press(sound ? FIRE : RIGHT_SOFT);
        press(FIRE);
        waitFor(() -> get("CasinoGame", "menuId").equals(1), "the main menu");
    }

    /** From the main menu: a new game, its story and opening narration skipped, to the town. */
    void toTown() {
        choose(25);
        waitFor(() -> get("CasinoGame", "state").equals(8), "the story");
        press(RIGHT_SOFT);
        waitForTown();
        press(RIGHT_SOFT);
        waitForTown();
    }

    /** Waits until the town takes keys: its street shown, no slide to the other district. */
    void waitForTown() {
        waitFor(() -> get("CasinoGame", "state").equals(20) && get("CasinoGame", "transition").equals(0)
            && (((int[]) get("CasinoGame", "uiState"))[1] == 2 || !get("CasinoGame", "mode").equals(0)), "the town");
    }

    /** Walks the town to a building (5 is the district gate). */
    void walkTo(int building) {
        while (element("CasinoGame", "cursors", 1) != building) {
            press(RIGHT);
        }
    }

    /** Presses fire at the current building until its screen (a CasinoGame screen kind) opens. */
    void enter(int screenKind) {
        for (int tries = 0; tries < 8 && !get("CasinoGame", "state").equals(2); tries++) {
            press(FIRE);
        }
        waitFor(() -> get("CasinoGame", "state").equals(2) && get("CasinoGame", "screenKind").equals(screenKind)
            && get("GameState", "loadStep").equals(3), "the building's screen");
    }

    /** Opens the in-game menu, chooses an item, and waits for the town when it leads there. */
    void menu(int item) {
        press(RIGHT_SOFT);
        choose(item);
        if (item == 37) {
            waitForTown();
        }
    }

    /** Presses a key again and again until a condition holds, fifteen a frame. */
    void pressUntil(int keyCode, BooleanSupplier condition) {
        while (!condition.getAsBoolean()) {
            int frame = (Integer) get("CasinoGame", "frame");
            for (int key = 0; key < 15; key++) {
                send(keyCode);
            }
            waitFor(() -> (Integer) get("CasinoGame", "frame") >= frame + 1 && get(get(midlet, "gameScreen"), "keyCount").equals(0), "keys");
        }
    }

    /** Types a number on the digit keys. */
    void type(String digits) {
        for (char digit : digits.toCharArray()) {
            press(digit);
        }
    }

    /**
     * At a card table's bet: waits for the shuffle, puts these cards on top of the deck (dealt in
     * turn, the player's first), types the stake in thousands and places it.
     */
    void deal(String stake, int... cards) {
        press(FIRE);
        waitFor(() -> get("GameState", "waitTimer").equals(0L), "the shuffle");
        int[] deck = (int[]) get(screen(), "deck");
        for (int card = 0; card < cards.length; card++) {
            for (int other = card; other < 52; other++) {
                if (deck[other] == cards[card]) {
                    deck[other] = deck[card];
                    deck[card] = cards[card];
                }
            }
        }
        type(stake);
        press(FIRE);
    }

    /** At the blackjack table: loses the stake, 16 standing against the dealer's 20. */
    void loseAtBlackjack(String stake) {
        deal(stake, 8, 21, 4, 34);
        waitFor(() -> get(screen(), "dealPhase").equals(1), "the player's turn");
        press(DOWN, FIRE);
        waitFor(() -> get(screen(), "phase").equals(53), "the result");
    }

    /** Presses a key and waits until the game has handled it and drawn a frame after it. */
    void press(int keyCode) {
        int frame = (Integer) get("CasinoGame", "frame");
        send(keyCode);
        waitFor(() -> (Integer) get("CasinoGame", "frame") >= frame + 3 && get(get(midlet, "gameScreen"), "keyCount").equals(0), "a key");
    }

    /** Presses a key and returns at once. */
    void send(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /** Whether the phone still runs this MIDlet. */
    boolean running() {
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            press(keyCode);
        }
    }

    /** Moves the menu selection to the item with this text id and selects it. */
    void choose(int textId) {
        for (int tries = 0; tries < 10 && element("CasinoGame", "items", (Integer) get("CasinoGame", "selection")) != textId; tries++) {
            press(DOWN);
        }
        press(FIRE);
    }

    void pause() {
        MIDletBridge.getMIDletAccess().pauseApp();
    }

    void resume() throws Exception {
        MIDletBridge.getMIDletAccess().startApp();
    }

    void destroy() throws Exception {
        MIDletBridge.getMIDletAccess().destroyApp(true);
    }

    /** A static field of one of the game's classes (the current MIDlet's). */
    Object get(String className, String name) {
        try {
            return field(className, name).get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The same of the current screen (CasinoGame.screen) or another game object. */
    Object get(Object target, String name) {
        try {
            Class<?> type = target.getClass();
            while (true) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(target);
                } catch (NoSuchFieldException e) {
                    type = type.getSuperclass();
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    Object screen() {
        return get(get("GameState", "owner"), "screen");
    }

    /** An element of an array field, static (owner: a class name) or of a game object. */
    long element(Object owner, String name, int index) {
        Object array = owner instanceof String ? get((String) owner, name) : get(owner, name);
        return ((Number) Array.get(array, index)).longValue();
    }

    /** A static field of one of the game's classes, made accessible. */
    Field field(String className, String name) throws Exception {
        Class<?> type = loader.loadClass(className);
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }

    /** Waits up to ten seconds for a condition. */
    void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
