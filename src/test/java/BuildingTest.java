/*
 * Checks three town buildings by driving the emulated game through Phone and reading its static
 * fields. rich() starts a game with the "cheat: 1" property, reaches the town, then presses '6'
 * after '#' until the player's balance (balances[0]) passes a bound. The first test visits each
 * building twice in each district and crosses the gate between districts. The second test opens
 * the hall of fame and checks its ranking against the balances.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Town buildings 0 (hall of fame), 1 (bank) and 4 (shop), through the MIDlet as the host runs it. */
public class BuildingTest {

    /**
     * These two arrays run in parallel: index i gives a building's town cursor position and the
     * screen kind that enter() waits for. Building 0 opens kind 5, and building 4 opens kind 4.
     */
    private static final int[] BUILDINGS = {0, 1, 4};
    private static final int[] SCREENS = {5, 1, 4};
    // what the first fire of a second visit brings, by district: the screen (0) or a narration
    private static final int[][] SECOND_VISIT = {{0, 114, 133}, {0, 0, 140}};

    private static Phone rich(long balance) throws Exception {
        Phone phone = new Phone("cheat: 1");
        phone.toMainMenu(true);
        phone.toTown();
        phone.press(Phone.POUND);
        phone.pressUntil('6', () -> phone.element("CasinoGame", "balances", 0) > balance);
        phone.press(Phone.RIGHT_SOFT);
        return phone;
    }

    @Test
    public void eachBuildingOpensItsScreenAndLeavesToItsPlaceInBothDistricts() throws Exception {
        Phone phone = rich(4000000000L);
        for (int district = 0; district < 2; district++) {
            for (int visit = 0; visit < 2; visit++) {
                for (int building = 0; building < 3; building++) {
                    phone.walkTo(BUILDINGS[building]);
                    // Only a second visit fires first. A 0 in SECOND_VISIT means the screen opens
                    // at once (state 2). Any other value means a narration shows (state 20) with
                    // that id in uiState[3], such as 140 for the shop in district 1.
                    if (visit == 1) {
                        phone.press(Phone.FIRE);
                        int expected = SECOND_VISIT[district][building];
                        assertEquals(expected == 0 ? 2 : 20, phone.get("CasinoGame", "state"));
                        assertEquals(expected, ((int[]) phone.get("CasinoGame", "uiState"))[3]);
                    }
                    // enter() keeps pressing fire until state 2 is reached, so it also dismisses
                    // the narration opened above.
                    phone.enter(SCREENS[building]);
                    assertEquals(0, phone.get(phone.screen(), "phase"));
                    // Right soft opens the in-game menu over the screen (phase 29). The first fire
                    // closes it back to phase 0, and the second fire leaves to the town.
                    phone.press(Phone.RIGHT_SOFT);
                    assertEquals(29, phone.get(phone.screen(), "phase"));
                    phone.press(Phone.FIRE);
                    assertEquals(0, phone.get(phone.screen(), "phase"));
                    phone.press(Phone.FIRE);
                    phone.waitForTown();
                    assertEquals((long) BUILDINGS[building], phone.element("CasinoGame", "cursors", 1));
                }
            }
            // After the first district only, the gate at cursor 5 leads to district 1, where both
            // visits run again.
            if (district == 0) {
                phone.walkTo(5);
                phone.press(Phone.FIRE);
                phone.waitFor(() -> phone.get("CasinoGame", "district").equals(1), "district 1");
                phone.waitForTown();
            }
        }
    }

    @Test
    public void theHallOfFameRanksThePlayerByBalance() throws Exception {
        Phone phone = rich(1250000000L);
        phone.walkTo(0);
        phone.enter(5);
        long[] fortunes = (long[]) phone.get("CasinoGame", "balances");
        int place = 0;
        // Counts the rivals 1..10 that are strictly richer than the player. If three are richer,
        // place is 3, and order[3] must come to hold 0, the player's index.
        for (int rival = 1; rival < 11; rival++) {
            place += fortunes[rival] > fortunes[0] ? 1 : 0;
        }
        int[] order = (int[]) phone.get(phone.screen(), "order");
        int expected = place;
        phone.waitFor(() -> order[expected] == 0, "the player's place");
        for (int rank = 1; rank < 11; rank++) {
            assertTrue(fortunes[order[rank - 1]] >= fortunes[order[rank]]);
        }
    }
}
