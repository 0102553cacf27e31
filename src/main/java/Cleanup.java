import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The sound players, one cached MMAPI Player per sound entry in a list (head, next), and the
 * pending command that run() carries out each frame: mode 0 starts target count times, mode 2
 * stops it. reset() stops every player, release() closes them. A player that cannot be made (no
 * audio device) stays null and its sound is skipped.
 */
final class Cleanup {

    static Cleanup head;
    static int mode = -1;
    static int count;
    static Cleanup target;

    Cleanup next;
    int id;
    private Player player;

    void init() {
        try {
            player = Manager.createPlayer(Resources.openEntryStream(id), "audio/x-wav");
            player.realize();
            player.prefetch();
        } catch (Exception e) {
            player = null;
        }
    }

    static void run() {
        if (target != null && target.player != null) {
            try {
                if (mode == 0) {
                    target.player.setLoopCount(count);
                    target.player.start();
                } else if (mode == 2) {
                    target.player.stop();
                }
            } catch (Exception e) {
            }
        }
        mode = -1;
    }

    static void reset() {
        for (Cleanup sound = head; sound != null; sound = sound.next) {
            if (sound.player != null) {
                try {
                    sound.player.stop();
                } catch (Exception e) {
                }
            }
        }
    }

    static void release() {
        for (Cleanup sound = head; sound != null; sound = sound.next) {
            if (sound.player != null) {
                sound.player.close();
            }
        }
        head = null;
        target = null;
    }
}
