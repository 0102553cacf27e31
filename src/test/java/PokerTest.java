/*
 * Plays the draw-poker table by stacking the deck through Phone.deal and then reading hands,
 * scores and balances by reflection. atTheTable starts a game with the "cheat: 1" property and
 * adds money. It then walks to building 3 and opens screen kind 3 in its bet phase (40). The tests
 * cover a full round, the dealer's draw, scoring and arranging of every hand value through the
 * private scoreHand, and one frame drawn by hand and checked pixel by pixel. They also cover the
 * trading summary, the low-balance exit and the in-game menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The draw-poker table, through the MIDlet as the host runs it. Cards are suit * 13 + rank - 2;
 * the deck is dealt in turn, the player's first; replacements come from deck[10] on for the
 * player and deck[16] on for the dealer.
 */
public class PokerTest {

    /**
     * Works like rich() in BuildingTest but with a fixed two presses of '6' instead of a balance
     * bound.
     */
    private static Phone atTheTable() throws Exception {
        Phone phone = new Phone("cheat: 1");
        phone.toMainMenu(true);
        phone.toTown();
        phone.press(Phone.POUND, '6', '6', Phone.RIGHT_SOFT);
        phone.walkTo(3);
        phone.enter(3);
        return phone;
    }

    /**
     * Copies the first five cards of a hand, where 0 is the player and 1 the dealer, so later
     * changes by the game can't alter what is asserted.
     */
    private static int[] cards(Phone phone, int hand) {
        Object hands = phone.get(phone.screen(), "hands");
        return Arrays.copyOf((int[]) phone.get(java.lang.reflect.Array.get(hands, hand), "cards"), 5);
    }

    private static void waitForPhase(Phone phone, int phase) {
        phone.waitFor(() -> phone.get(phone.screen(), "phase").equals(phase), "phase " + phase);
    }

    @Test
    public void aRoundHoldsDrawsAndPaysTheBetterHand() throws Exception {
        Phone phone = atTheTable();
        assertEquals(40, phone.get(phone.screen(), "phase"));
        assertTrue(phone.element(phone.screen(), "handState", 0) < 3);
        long before = phone.element("CasinoGame", "balances", 0);
        // The player gets 6, 19, 26, 41 and 35, which are ranks 8, 8, 2, 4 and 11, a pair scored
        // 103. The dealer gets 1, 16, 33, 44 and 12, and the remaining cards are the draws.
        phone.deal("100", 6, 1, 19, 16, 26, 33, 41, 44, 35, 12, 2, 3, 32, 45, 11, 5, 13, 14, 15, 30, 46);
        waitForPhase(phone, 43);
        assertEquals(103, phone.get("GameState", "handValue"));
        phone.press(Phone.LEFT, Phone.LEFT, Phone.FIRE, Phone.RIGHT, Phone.FIRE, '1');
        waitForPhase(phone, 45);
        // The player keeps both eights and gets deck[12..14] (32, 45, 11), making four eights,
        // scored 109. The dealer keeps 12 and draws deck[16..19], a hand with no pair.
        assertArrayEquals(new int[] {6, 19, 32, 45, 11}, cards(phone, 0));
        assertEquals(109, phone.element(phone.screen(), "handCounts", 0));
        assertArrayEquals(new int[] {12, 30, 15, 14, 13}, cards(phone, 1));
        assertEquals(0L, phone.element(phone.screen(), "handCounts", 2));
        phone.press(Phone.FIRE);
        // A stake of 100 thousands is 100,000, so the gain of 1,000,000 is ten times the stake.
        assertEquals(before + 1000000, phone.element("CasinoGame", "balances", 0));
        phone.waitFor(() -> phone.get(phone.screen(), "dealPhase").equals(3), "the reveal");
        phone.press(Phone.FIRE);
        assertEquals(40, phone.get(phone.screen(), "phase"));
    }

    @Test
    public void theDiscardCursorFramesTheCardBehindIt() throws Exception {
        Phone phone = atTheTable();
        phone.deal("100", 6, 1, 19, 16, 26, 33, 41, 44, 35, 12);
        waitForPhase(phone, 43);
        // with the frame loop paused, one discard frame is drawn with the blink bit clear
        phone.pause();
        // Gives the paused frame loop time to stop before the test draws into the frame image
        // itself.
        Thread.sleep(300);
        Image image = (Image) phone.get(phone.get(phone.get("MainMidlet", "instance"), "gameScreen"), "frameImage");
        phone.field("Config", "frame").set(null, 0);
        phone.field("Config", "graphics").set(null, image.getGraphics());
        phone.screen().getClass().getMethod("paint").invoke(phone.screen());
        // This is the left edge of the third of five 24-pixel card slots centred across the width.
        // On a 240-pixel screen it is (240 - 120) / 2 + 48 = 108.
        int x = ((Integer) phone.get("Config", "width") - 24 * 5) / 2 + 24 * 2;
        int y = (Integer) phone.get("Config", "height") - 46;
        int[] pixels = new int[3];
        // Samples row y + 8 at two pixels and at one pixel left of that card, and at 18 pixels
        // into it. Masking off the alpha leaves red, orange and white.
        image.getRGB(pixels, 0, 1, x - 2, y + 8, 1, 1);
        image.getRGB(pixels, 1, 1, x - 1, y + 8, 1, 1);
        image.getRGB(pixels, 2, 1, x + 18, y + 8, 1, 1);
        for (int i = 0; i < 3; i++) {
            pixels[i] &= 0xffffff;
        }
        assertArrayEquals(new int[] {0xff0000, 0xff8800, 0xffffff}, pixels);
    }

    @Test
    public void theDealerKeepsByItsHandAndEqualHandsGoByRank() throws Exception {
        Phone phone = atTheTable();
        // The player is dealt 4, 19, 9, 27 and 49 (ranks 6, 8, 11, 3, 12, no pair) and replaces
        // all five with deck[10..14]. The dealer holds 3 and 16, both rank 5, keeps them, and
        // draws deck[16..18], which are 24, 15 and 14.
        phone.deal("100", 4, 3, 19, 16, 9, 0, 27, 46, 49, 31, 29, 42, 12, 2, 1, 5, 24, 15, 14);
        waitForPhase(phone, 43);
        phone.press(Phone.FIRE, '2', '1');
        waitForPhase(phone, 45);
        assertArrayEquals(new int[] {29, 42, 12, 2, 1}, cards(phone, 0));
        int[] dealer = cards(phone, 1);
        Arrays.sort(dealer);
        assertArrayEquals(new int[] {3, 14, 15, 16, 24}, dealer);
        // Both hands are a pair of fives (103). The player's other ranks are 14, 4 and 3, and the
        // dealer's are 13, 4 and 3.
        assertEquals(103L, phone.element(phone.screen(), "handCounts", 0));
        assertEquals(103L, phone.element(phone.screen(), "handCounts", 1));
        assertEquals(0L, phone.element(phone.screen(), "handCounts", 2));
    }

    @Test
    public void everyHandValueIsScoredAndArranged() throws Exception {
        Phone phone = atTheTable();
        Object screen = phone.screen();
        Method score = screen.getClass().getDeclaredMethod("scoreHand", int.class);
        score.setAccessible(true);
        // Ten hands in rising value, each scored 102 plus its index. In order they are: no pair, a
        // pair, two pairs, three of a kind, a straight, a flush (all suit 0), a full house, four
        // of a kind, a straight flush, and then ranks 10 to 14 of one suit.
        int[][] hands = {
            {0, 15, 30, 45, 9}, {9, 0, 22, 45, 11}, {9, 22, 0, 13, 11}, {9, 22, 35, 0, 1},
            {0, 14, 28, 42, 4}, {0, 2, 4, 6, 11}, {0, 13, 9, 22, 35}, {9, 22, 35, 48, 0},
            {4, 2, 3, 5, 1}, {8, 9, 10, 11, 12}};
        // These are the live arrays of hand 0, not copies, so writing cards and reading dealt
        // after each call shows the game's own state.
        int[] cards = (int[]) phone.get(java.lang.reflect.Array.get(phone.get(screen, "hands"), 0), "cards");
        int[] dealt = (int[]) phone.get(java.lang.reflect.Array.get(phone.get(screen, "hands"), 0), "dealt");
        for (int value = 0; value < hands.length; value++) {
            System.arraycopy(hands[value], 0, cards, 0, 5);
            score.invoke(screen, 0);
            assertEquals("hand " + value, 102 + value, phone.get("GameState", "handValue"));
        }
        // The full house is arranged with the three of rank 11 first and the pair of rank 2 after.
        // The two pairs are arranged rank-11 pair, then rank-2 pair, then the 13.
        System.arraycopy(new int[] {0, 13, 9, 22, 35}, 0, cards, 0, 5);
        score.invoke(screen, 0);
        assertArrayEquals(new int[] {9, 22, 35, 0, 13}, dealt);
        System.arraycopy(new int[] {9, 0, 22, 13, 11}, 0, cards, 0, 5);
        score.invoke(screen, 0);
        assertArrayEquals(new int[] {9, 22, 0, 13, 11}, dealt);
    }

    @Test
    public void tradingFromTheBetShowsTheSummaryAndReturnsToTheBet() throws Exception {
        Phone phone = atTheTable();
        // Fire and then pound at the bet open the trading summary (state 22). Right soft later
        // returns to the table at phase 41 rather than 40.
        phone.press(Phone.FIRE, Phone.POUND);
        assertEquals(22, phone.get("CasinoGame", "state"));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(0, ((int[]) phone.get("CasinoGame", "uiState"))[2]);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, phone.get("CasinoGame", "state"));
        assertEquals(41, phone.get(phone.screen(), "phase"));
    }

    @Test
    public void aLowBalanceShowsTheNoticeAndLeavesToTown() throws Exception {
        Phone phone = atTheTable();
        // The player is dealt 0, 14, 28, 42 and 3, which are ranks 2 to 5 with two fives. The
        // dealer is dealt 12, 25, 38, 51 and 11, four of them rank 14. The stake is 25000
        // thousands.
        phone.deal("25000", 0, 12, 14, 25, 28, 38, 42, 51, 3, 11, 4, 18, 32, 46, 10, 5, 24, 37, 50, 23, 36);
        waitForPhase(phone, 43);
        phone.press('1');
        waitForPhase(phone, 45);
        phone.press(Phone.FIRE);
        phone.waitFor(() -> phone.get(phone.screen(), "dealPhase").equals(3), "the reveal");
        phone.press(Phone.FIRE);
        // After this round handState[0] is 3, whereas the first test saw it below 3 on arrival.
        // The next fires go past the notice to the town, with the cursor still at the table.
        assertEquals(3L, phone.element(phone.screen(), "handState", 0));
        phone.press(Phone.FIRE, Phone.FIRE);
        phone.waitFor(() -> phone.get("CasinoGame", "state").equals(20), "the town");
        assertEquals(3L, phone.element("CasinoGame", "cursors", 1));
    }

    @Test
    public void theInGameMenuOpensOverTheTable() throws Exception {
        Phone phone = atTheTable();
        // Phase 29 is the in-game menu over the table, and fire closes it back to the bet phase.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(29, phone.get(phone.screen(), "phase"));
        phone.press(Phone.FIRE);
        assertEquals(40, phone.get(phone.screen(), "phase"));
        phone.press(Phone.RIGHT_SOFT);
        // Item 37 leads to the town, as Phone.menu also assumes.
        phone.choose(37);
        phone.waitForTown();
        assertEquals(3L, phone.element("CasinoGame", "cursors", 1));
    }
}
