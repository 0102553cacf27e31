/*
 * Plays through the town as a user would, pressing keys on a Phone host and checking CasinoGame
 * and GameState fields after each step. Keys go in through Phone's press, choose, menu, walkTo and
 * enter. waitFor polls until a named condition holds before the next step. Two tests start Phone
 * with the "cheat: 1" setting and use POUND, digits and RIGHT_SOFT to change the balance before
 * playing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** New game, the town, the in-game menu and Continue, through the MIDlet as the host runs it. */
public class TownTest {

    @Test
    public void newGameTellsTheStoryThenTheTownsOpening() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu(true);
        phone.choose(25);
        phone.waitFor(() -> phone.get("CasinoGame", "state").equals(8), "the story");
        // The story opens on image 99 and FIRE moves it to 100; two more FIREs land in the town
        // (state 20) in mode 5.
        assertEquals(99, phone.get("CasinoGame", "fadeImage"));
        phone.press(Phone.FIRE);
        assertEquals(100, phone.get("CasinoGame", "fadeImage"));
        phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(20, phone.get("CasinoGame", "state"));
        assertEquals(5, phone.get("CasinoGame", "mode"));
        phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        // Three more FIREs finish the opening and set progress to 1. RIGHT_SOFT then returns to
        // mode 0 with a starting balance of 50,000,000 and a debt of 5,000,000,000.
        assertEquals(1, phone.get("CasinoGame", "progress"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.get("CasinoGame", "mode"));
        assertEquals(50000000L, phone.element("CasinoGame", "balances", 0));
        assertEquals(5000000000L, phone.get("CasinoGame", "debt"));
        // After leaving through entry 38, choosing 25 again once a game has progress opens dialog
        // 40.
        phone.menu(38);
        phone.press(Phone.FIRE);
        phone.waitFor(() -> phone.get("CasinoGame", "state").equals(9), "the main menu");
        phone.choose(25);
        assertEquals(40, phone.get("CasinoGame", "dialogId"));
    }

    @Test
    public void theTownWalksBetweenBuildingsAndThroughTheGate() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu(true);
        phone.toTown();
        // Cursor 1 starts on building 2, and three LEFT presses move it to 5, the building whose
        // FIRE switches districts.
        assertEquals(2L, phone.element("CasinoGame", "cursors", 1));
        phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT);
        assertEquals(5L, phone.element("CasinoGame", "cursors", 1));
        phone.press(Phone.FIRE);
        phone.waitFor(() -> phone.get("CasinoGame", "district").equals(1), "district 1");
        phone.waitForTown();
        // In district 1 the gate is again building 5, and FIRE there returns to district 0;
        // waitForTown follows each district change before more keys are pressed.
        phone.walkTo(5);
        phone.press(Phone.FIRE);
        phone.waitFor(() -> phone.get("CasinoGame", "district").equals(0), "district 0");
        phone.waitForTown();
    }

    @Test
    public void buildingsKeepTheirFirstVisitFlagsAndAttempts() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu(true);
        phone.toTown();
        phone.walkTo(3);
        phone.press(Phone.FIRE);
        // The first visit to building 3 shows uiState[3] at 104. Two FIREs then record
        // attemptFlags[3] = 1 on the GameState owner object and return to the town.
        assertEquals(104, ((int[]) phone.get("CasinoGame", "uiState"))[3]);
        phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(1L, phone.element(phone.get("GameState", "owner"), "attemptFlags", 3));
        assertEquals(20, phone.get("CasinoGame", "state"));
        phone.walkTo(2);
        // At building 2, four FIREs and enter(2) set bonusFlags[1] to 2, and leaving through entry
        // 37 shows uiState[3] at 94.
        phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        phone.enter(2);
        assertEquals(2L, phone.element("CasinoGame", "bonusFlags", 1));
        phone.menu(37);
        phone.press(Phone.FIRE);
        assertEquals(94, ((int[]) phone.get("CasinoGame", "uiState"))[3]);
        phone.enter(2);
        // Entering building 2 a second time sets doneFlags[2], and leaving through 37 now ends in
        // state 2 rather than the town.
        assertEquals(1L, phone.element(phone.get("GameState", "owner"), "doneFlags", 2));
        phone.menu(37);
        phone.press(Phone.FIRE);
        assertEquals(2, phone.get("CasinoGame", "state"));
    }

    @Test
    public void theInGameMenuResumesAndLeadsToTheMainMenu() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu(true);
        phone.toTown();
        phone.press(Phone.RIGHT_SOFT);
        // RIGHT_SOFT opens the in-game menu as mode 11. The items array may be longer than its
        // filled part, so only the first itemCount entries are compared.
        assertEquals(11, phone.get("CasinoGame", "mode"));
        int[] items = Arrays.copyOf((int[]) phone.get("CasinoGame", "items"), (Integer) phone.get("CasinoGame", "itemCount"));
        assertArrayEquals(new int[] {36, 27, 26, 38, 29}, items);
        // FIRE on the first entry, 36, closes the menu back to mode 0 in the town.
        phone.press(Phone.FIRE);
        assertEquals(0, phone.get("CasinoGame", "mode"));
        assertEquals(20, phone.get("CasinoGame", "state"));
        phone.menu(38);
        phone.press(Phone.FIRE);
        phone.waitFor(() -> phone.get("CasinoGame", "state").equals(9), "the main menu");
        // Back at the main menu, item 1 is 24, the entry the Continue test picks.
        assertEquals(24L, phone.element("CasinoGame", "items", 1));
    }

    @Test
    public void continueBringsBackTheSavedGameAfterARestart() throws Exception {
        Phone phone = new Phone("cheat: 1");
        phone.toMainMenu(true);
        phone.toTown();
        // With cheats on, POUND, 6, 3 and RIGHT_SOFT change the balance, and district 1 is reached
        // before leaving to the main menu.
        phone.press(Phone.POUND, '6', '3', Phone.RIGHT_SOFT);
        phone.walkTo(5);
        phone.press(Phone.FIRE);
        phone.waitFor(() -> phone.get("CasinoGame", "district").equals(1), "district 1");
        phone.waitForTown();
        phone.menu(38);
        phone.press(Phone.FIRE);
        phone.waitFor(() -> phone.get("CasinoGame", "state").equals(9), "the main menu");
        // destroy then start restarts the MIDlet. Choosing 24 is expected to bring back the
        // balance of 160,000,000, district 1 and progress 1.
        phone.destroy();
        phone.start();
        phone.toMainMenu(true);
        phone.choose(24);
        phone.waitFor(() -> phone.get("CasinoGame", "state").equals(20), "the town");
        assertEquals(160000000L, phone.element("CasinoGame", "balances", 0));
        assertEquals(1, phone.get("CasinoGame", "district"));
        assertEquals(1, phone.get("CasinoGame", "progress"));
        assertTrue((Long) phone.get("CasinoGame", "debt") == 5000000000L);
    }

    @Test
    public void aLowBalanceBringsTheLendersHelpTwiceThenTheGameOverPage() throws Exception {
        Phone phone = new Phone("cheat: 1");
        phone.toMainMenu(true);
        phone.toTown();
        // Cheat keys 1, 1, 1, 1 set the balance to 10,000,000 before the sessions.
        phone.press(Phone.POUND, '1', '1', '1', '1', Phone.RIGHT_SOFT);
        assertEquals(10000000L, phone.element("CasinoGame", "balances", 0));
        String[] stakes = {"1000", "10000", "20000"};
        long[] help = {100000000L, 200000000L};
        // Each session loses the whole balance at blackjack in building 2 with a larger stake,
        // then leaves through entry 37. The first two times the lender's help adds 100,000,000,
        // then 200,000,000, to both balance and debt, and play returns to mode 0 with sessionCount
        // counting up. The third time the loop stops on state 56.
        for (int session = 0; session < 3; session++) {
            phone.walkTo(2);
            phone.enter(2);
            phone.loseAtBlackjack(stakes[session]);
            assertEquals(0L, phone.element("CasinoGame", "balances", 0));
            phone.press(Phone.RIGHT_SOFT);
            phone.choose(37);
            // Either outcome ends the wait: state 56 for the game-over page, or mode 2 when help
            // is shown.
            phone.waitFor(() -> phone.get("CasinoGame", "state").equals(56) || phone.get("CasinoGame", "mode").equals(2), "help or its end");
            if (session == 2) {
                break;
            }
            // Debt is read before FIRE so its increase can be checked against help[session].
            long debt = (Long) phone.get("CasinoGame", "debt");
            phone.press(Phone.FIRE);
            assertEquals(help[session], phone.element("CasinoGame", "balances", 0));
            assertEquals(debt + help[session], phone.get("CasinoGame", "debt"));
            phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
            assertEquals(0, phone.get("CasinoGame", "mode"));
            assertEquals(session + 1, phone.get("CasinoGame", "sessionCount"));
        }
        // After the third loss the game-over page shows image 101, and FIRE from there returns to
        // the main menu with progress reset to 0.
        assertEquals(56, phone.get("CasinoGame", "state"));
        assertEquals(101, phone.get("CasinoGame", "fadeImage"));
        phone.press(Phone.FIRE);
        phone.waitFor(() -> phone.get("CasinoGame", "state").equals(9), "the main menu");
        assertEquals(0, phone.get("CasinoGame", "progress"));
    }
}
