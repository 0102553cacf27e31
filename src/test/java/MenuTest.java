/*
 * Checks the start sequence and each main-menu item: sound, options, help, about and exit. items()
 * trims the static items array to itemCount, so each menu compares only the text ids it shows.
 * Text ids 25 to 29 are the main menu's five items, and the tests reach them through Phone.choose.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The start and the main menu's jobs, through the MIDlet as the host runs it. */
public class MenuTest {

    private static int[] items(Phone phone) {
        return Arrays.copyOf((int[]) phone.get("CasinoGame", "items"), (Integer) phone.get("CasinoGame", "itemCount"));
    }

    @Test
    public void keysSkipTheLogosThenNoTurnsSoundOffBeforeTheTitleAndMenu() throws Exception {
        Phone phone = new Phone();
        // Three fires skip the logos and reach the sound question, dialog 39.
        phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(39, phone.get("CasinoGame", "dialogId"));
        // Right soft answers no, which leaves volume at 0. The title (menu 0) then waits for fire
        // before the main menu opens.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.get("CasinoGame", "volume"));
        assertEquals(0, phone.get("CasinoGame", "menuId"));
        phone.press(Phone.FIRE);
        assertArrayEquals(new int[] {25, 26, 27, 28, 29}, items(phone));
    }

    @Test
    public void optionsChangeWithLeftAndRightAndStayInTheSave() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu(true);
        assertEquals(1, phone.get("CasinoGame", "volume"));
        phone.choose(26);
        // Starting from volume 1, two left presses end at 3. On the next row, three right presses
        // leave shade at 0 and a fourth sets it to 1.
        phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals(3, phone.get("CasinoGame", "volume"));
        phone.press(Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(0, phone.get("CasinoGame", "shade"));
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.get("CasinoGame", "shade"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, phone.get("CasinoGame", "menuId"));
        // destroy and then start load the game's classes anew but keep the memory record stores,
        // so volume 3 and shade 1 can only come back from the save.
        phone.destroy();
        phone.start();
        assertEquals(3, phone.get("CasinoGame", "volume"));
        assertEquals(1, phone.get("CasinoGame", "shade"));
    }

    @Test
    public void helpShowsTopicsTheirScrollingTextAndSubTopics() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu(true);
        phone.choose(27);
        assertArrayEquals(new int[] {43, 44, 45, 46, 47}, items(phone));
        phone.press(Phone.FIRE);
        assertEquals(3, phone.get("CasinoGame", "menuId"));
        // Two right presses scroll the topic text by two. Right soft then returns to the topic
        // list (menu 2).
        phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals(2, phone.get("CasinoGame", "scroll"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, phone.get("CasinoGame", "menuId"));
        phone.choose(47);
        assertArrayEquals(new int[] {48, 49, 50, 51, 52, 53}, items(phone));
        // Down and fire open the second sub-topic (menu 13). Right soft returns to the list with
        // that row still selected, and two more right softs lead back to the main menu.
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(13, phone.get("CasinoGame", "menuId"));
        assertEquals("Press * in town to repay.", ((String[]) phone.get("CasinoGame", "lines"))[0].substring(0, 25));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(12, phone.get("CasinoGame", "menuId"));
        assertEquals(1, phone.get("CasinoGame", "selection"));
        phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(1, phone.get("CasinoGame", "menuId"));
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu(true);
        phone.choose(28);
        assertEquals(6, phone.get("CasinoGame", "menuId"));
        // The text is split over lineCount lines, so the lines are joined before the version is
        // searched for.
        String[] lines = Arrays.copyOf((String[]) phone.get("CasinoGame", "lines"), (Integer) phone.get("CasinoGame", "lineCount"));
        assertTrue(String.join(" ", lines).contains("Version 1.0.0."));
    }

    @Test
    public void exitAsksFirstThenEndsTheMidlet() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu(true);
        phone.choose(29);
        assertEquals(42, phone.get("CasinoGame", "dialogId"));
        // Right soft declines the exit question (dialog 42) and returns to the main menu.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.get("CasinoGame", "dialogId"));
        assertEquals(1, phone.get("CasinoGame", "menuId"));
        phone.choose(29);
        // This uses send rather than press, because press waits for three more frames, and those
        // never come once the MIDlet ends.
        phone.send(Phone.FIRE);
        phone.waitFor(() -> !phone.running(), "the MIDlet to end");
        assertEquals(3, phone.get("MainMidlet", "state"));
        assertFalse(phone.running());
    }
}
