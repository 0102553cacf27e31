/*
 * Drives the blackjack table through Phone, which runs the MIDlet and reads its static and screen
 * fields by name. Each test walks from the main menu through town into building 2, then places a
 * stake and a stacked deck with deal. It presses keys and waits for the phase or dealPhase values
 * that the assertions check. As the assertions read it, handCounts holds card counts in slots 0
 * and 1 and hand totals in slots 2 and 3, the player's first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The blackjack table, through the MIDlet as the host runs it. Cards are suit * 13 + rank - 2;
 * the deck is dealt in turn, the player's first: deck[0], deck[2], ... to the player.
 */
public class BlackjackTest {

    /**
     * Card codes follow suit * 13 + rank - 2: 12 is the ace of suit 0, 24 the king of suit 1, and
     * 8 a ten of suit 0.
     */
    private static final int ACE = 12;
    private static final int KING = 24;
    private static final int TEN = 8;

    private static Phone atTheTable(String... properties) throws Exception {
        Phone phone = new Phone(properties);
        phone.toMainMenu(true);
        phone.toTown();
        phone.walkTo(2);
        phone.enter(2);
        return phone;
    }

    private static long balance(Phone phone) {
        return phone.element("CasinoGame", "balances", 0);
    }

    private static int counts(Phone phone, int index) {
        return (int) phone.element(phone.screen(), "handCounts", index);
    }

    /** Stands (hits first when asked) and waits for the result. */
    private static void play(Phone phone, boolean hit) {
        // Either the player's turn or a result that is already decided ends this wait.
        phone.waitFor(() -> phone.get(phone.screen(), "dealPhase").equals(1) || phone.get(phone.screen(), "phase").equals(53), "the player's turn");
        if (hit) {
            phone.press(Phone.FIRE);
            phone.waitFor(() -> phone.get(phone.screen(), "dealPhase").equals(1) || phone.get(phone.screen(), "phase").equals(53), "the card");
        }
        // Down then fire stands, but only in phase 52 with a total under 21; otherwise the round
        // is left to finish on its own.
        if (phone.get(phone.screen(), "phase").equals(52) && counts(phone, 2) < 21) {
            phone.press(Phone.DOWN, Phone.FIRE);
        }
        phone.waitFor(() -> phone.get(phone.screen(), "phase").equals(53), "the result");
    }

    @Test
    public void enteringShowsOneOfTheDealersGreetings() throws Exception {
        Phone phone = atTheTable();
        assertEquals(50, phone.get(phone.screen(), "phase"));
        assertTrue(phone.element(phone.screen(), "handState", 0) < 3);
    }

    @Test
    public void aRoundDealsHitsStandsAndPaysTheWinner() throws Exception {
        Phone phone = atTheTable();
        long before = balance(phone);
        // A stake of 100 costs 100 * 10000 = 1,000,000 and makes a pot of twice that. The player
        // takes the even slots 3 and 4 (a five and a six, 11), and the dealer takes TEN and 17 (a
        // ten and a six, 16). The hit then brings 5, a seven, for 18.
        phone.deal("100", 3, TEN, 4, 17, 5, 21);
        assertEquals(before - 1000000, balance(phone));
        assertEquals(2000000L, phone.get("GameState", "pot"));
        phone.waitFor(() -> phone.get(phone.screen(), "dealPhase").equals(1), "the player's turn");
        assertEquals(11, counts(phone, 2));
        phone.press(Phone.FIRE);
        phone.waitFor(() -> phone.get(phone.screen(), "dealPhase").equals(1), "the card");
        assertEquals(3, counts(phone, 0));
        assertEquals(18, counts(phone, 2));
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitFor(() -> phone.get(phone.screen(), "phase").equals(53), "the result");
        // The dealer's 16 draws 21, a ten, reaching 26, so the whole pot is paid: before -
        // 1,000,000 + 2,000,000.
        assertEquals(3, counts(phone, 1));
        assertEquals(26, counts(phone, 3));
        assertEquals(before + 1000000, balance(phone));
        phone.press(Phone.FIRE);
        assertEquals(50, phone.get(phone.screen(), "phase"));
    }

    @Test
    public void theDealerDecidesAndThePotIsPaidByTheResult() throws Exception {
        Phone phone = atTheTable();
        // a natural against 16: the pot and half of it
        long before = balance(phone);
        // An ace and a king against a ten and 4 (a six). The pot and half of it, 3,000,000, less
        // the 1,000,000 stake, nets 2,000,000.
        phone.deal("100", ACE, TEN, KING, 4);
        play(phone, false);
        assertEquals(5, phone.element(phone.screen(), "handState", 4));
        assertEquals(before + 2000000, balance(phone));
        // 18 against 18: a push returns half of the pot
        phone.press(Phone.FIRE);
        before = balance(phone);
        phone.deal("100", TEN, 21, 6, 19);
        play(phone, false);
        assertEquals(3, phone.element(phone.screen(), "handState", 4));
        assertEquals(before, balance(phone));
        // 15 against 15: the dealer draws to 20 and wins
        phone.press(Phone.FIRE);
        before = balance(phone);
        // The dealer's cards come from the odd slots, so 16, a five, is its third card (15 + 5 =
        // 20), while 0 is never drawn.
        phone.deal("100", TEN, 7, 3, 17, 0, 16);
        play(phone, false);
        assertEquals(20, counts(phone, 3));
        assertEquals(1, phone.element(phone.screen(), "handState", 4));
        assertEquals(before - 1000000, balance(phone));
        // two aces and a nine make 21, which the dealer's natural still beats
        phone.press(Phone.FIRE);
        before = balance(phone);
        // 25 and 38 are the aces of suits 1 and 2, and 7 is the nine the player hits for.
        phone.deal("100", ACE, 25, 38, KING, 7);
        play(phone, true);
        assertEquals(21, counts(phone, 2));
        assertEquals(1L, phone.element(phone.screen(), "handState", 3));
        assertEquals(1, counts(phone, 4));
        assertEquals(before - 1000000, balance(phone));
        // over 21 busts
        phone.press(Phone.FIRE);
        before = balance(phone);
        // The hit takes 34, a ten, so the player's 16 becomes 26.
        phone.deal("100", TEN, 21, 4, 19, 34);
        play(phone, true);
        assertEquals(26, counts(phone, 2));
        assertEquals(before - 1000000, balance(phone));
    }

    @Test
    public void theStakeIsNoLargerThanTheBalance() throws Exception {
        Phone phone = atTheTable();
        phone.press(Phone.FIRE);
        phone.waitFor(() -> phone.get("GameState", "waitTimer").equals(0L), "the shuffle");
        // Each digit is capped at balance / 10000: 9999 would cost 99,990,000, more than
        // 50,000,000, so inputValue falls to 5000, and the fifth digit is capped the same way.
        phone.type("99999");
        assertEquals(5000L, phone.get("GameState", "inputValue"));
        phone.press(Phone.FIRE);
        assertEquals(0L, balance(phone));
        assertEquals(100000000L, phone.get("GameState", "pot"));
    }

    @Test
    public void aLowBalanceShowsTheNoticeAndLeavesToTown() throws Exception {
        Phone phone = atTheTable("cheat: 1");
        phone.press(Phone.RIGHT_SOFT);
        phone.choose(37);
        phone.waitForTown();
        phone.press(Phone.POUND, '1', '1', '1', '1', Phone.RIGHT_SOFT);
        phone.enter(2);
        phone.loseAtBlackjack("1000");
        phone.press(Phone.FIRE);
        assertEquals(3L, phone.element(phone.screen(), "handState", 0));
        phone.press(Phone.FIRE, Phone.FIRE);
        phone.waitFor(() -> phone.get("CasinoGame", "state").equals(20), "the town");
        assertEquals(2, phone.get("CasinoGame", "mode"));
    }

    @Test
    public void theInGameMenuOpensOverTheTableButNotDuringTheShuffle() throws Exception {
        Phone phone = atTheTable();
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(29, phone.get(phone.screen(), "phase"));
        phone.press(Phone.FIRE);
        assertEquals(50, phone.get(phone.screen(), "phase"));
        // During the shuffle, the right soft key leaves the phase at 51 rather than opening the
        // menu.
        phone.press(Phone.FIRE, Phone.RIGHT_SOFT);
        assertEquals(51, phone.get(phone.screen(), "phase"));
        phone.waitFor(() -> phone.get("GameState", "waitTimer").equals(0L), "the shuffle");
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(29, phone.get(phone.screen(), "phase"));
        phone.choose(37);
        phone.waitForTown();
        assertEquals(2L, phone.element("CasinoGame", "cursors", 1));
    }
}
