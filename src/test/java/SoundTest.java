/*
 * Drives the game through a Phone host that runs the MIDlet, and checks sound, pause and shutdown
 * by reading game fields by class and name. Sound checks walk the Cleanup list from head through
 * next. Pause and destroy checks sample CasinoGame's frame counter twice to show that frames have
 * stopped. Each test builds its own Phone, and the silent run passes false to toMainMenu where the
 * others pass true.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Sound players, pause and resume, and the end of the MIDlet, as the host runs it. */
public class SoundTest {

    private static void afterTheLastSound(Phone phone) {
        // Polls until more than 1000 ms have passed since CasinoGame.lastSoundTime, so the next
        // key press comes over a second after the previous sound.
        phone.waitFor(() -> System.currentTimeMillis() - (Long) phone.get("CasinoGame", "lastSoundTime") > 1000, "a second after the last sound");
    }

    @Test
    public void eachSoundHasOneCachedPlayerStartedOnceAndOnlyWithSoundOn() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu(true);
        Object first = phone.get("Cleanup", "head");
        // Reaching the main menu leaves one cached player, id 115, which is also the target, with
        // count 1 while mode and currentSound are still -1.
        assertEquals(115, phone.get(first, "id"));
        assertEquals(first, phone.get("Cleanup", "target"));
        assertEquals(1, phone.get("Cleanup", "count"));
        assertEquals(-1, phone.get("Cleanup", "mode"));
        assertEquals(-1, phone.get("CasinoGame", "currentSound"));
        phone.choose(26);
        afterTheLastSound(phone);
        // The first RIGHT press plays a new sound: a player with id 116 becomes both the new head
        // and currentSound.
        phone.press(Phone.RIGHT);
        Object second = phone.get("Cleanup", "head");
        assertEquals(116, phone.get(second, "id"));
        assertEquals(116, phone.get("CasinoGame", "currentSound"));
        afterTheLastSound(phone);
        phone.press(Phone.RIGHT);
        // Pressing RIGHT again adds no player: head is still the 116 player and its next is the
        // 115 one, so new players go in at the head and a repeated sound adds nothing.
        assertEquals(second, phone.get("Cleanup", "head"));
        assertEquals(first, phone.get(second, "next"));

        // With sound off, even the story screen (state 8) leaves the player list empty.
        Phone silent = new Phone();
        silent.toMainMenu(false);
        silent.choose(25);
        silent.waitFor(() -> silent.get("CasinoGame", "state").equals(8), "the story");
        assertNull(silent.get("Cleanup", "head"));
    }

    @Test
    public void pausingStopsTheGameAndStartingAgainGoesOnWhereItWas() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu(true);
        phone.choose(27);
        phone.pause();
        assertEquals(2, phone.get("MainMidlet", "state"));
        assertEquals(true, phone.get("GameScreen", "paused"));
        // The first sleep lets any frame already under way finish before sampling; the frame count
        // must then stay the same for half a second.
        Thread.sleep(200);
        int frame = (Integer) phone.get("CasinoGame", "frame");
        Thread.sleep(500);
        assertEquals(frame, phone.get("CasinoGame", "frame"));
        phone.resume();
        phone.waitFor(() -> (Integer) phone.get("CasinoGame", "frame") > frame, "frames again");
        assertEquals(false, phone.get("GameScreen", "paused"));
        // Resuming keeps the game where it was, with menuId still 2.
        assertEquals(2, phone.get("CasinoGame", "menuId"));
    }

    @Test
    public void destroyingTheMidletClosesThePlayersAndEndsIt() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu(true);
        phone.destroy();
        // Destruction sets MainMidlet.state to 3 and empties the player list, and the same
        // two-sample check shows that frames have stopped.
        assertEquals(3, phone.get("MainMidlet", "state"));
        assertNull(phone.get("Cleanup", "head"));
        Thread.sleep(200);
        int frame = (Integer) phone.get("CasinoGame", "frame");
        Thread.sleep(500);
        assertEquals(frame, phone.get("CasinoGame", "frame"));
    }
}
