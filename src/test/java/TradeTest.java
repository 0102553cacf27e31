/*
 * Checks share trading and debt repayment by pressing keys on a Phone host and reading CasinoGame
 * fields. Small helpers read the balance, the trade page from uiState[2], and the price and share
 * count from stats. Buying costs price + price/20 per share and selling pays price - price/10,
 * while creditLeft falls from 5,000,000 by each share held. Repayment is typed in units of 10,000.
 * Tests that repay first visit building 1, after which STAR opens repayment.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Share trading and debt repayment, through the MIDlet as the host runs it. */
public class TradeTest {

    private static long balance(Phone phone) {
        return phone.element("CasinoGame", "balances", 0);
    }

    private static int page(Phone phone) {
        // The pages seen here are 1 for the chart, 4 before a buy is made, 6 and 7 for refused
        // trades, and 8 after credit runs out.
        return ((int[]) phone.get("CasinoGame", "uiState"))[2];
    }

    private static int price(Phone phone) {
        return ((int[]) phone.get("CasinoGame", "stats"))[0];
    }

    private static int shares(Phone phone) {
        return ((int[]) phone.get("CasinoGame", "stats"))[1];
    }

    /** From the chart: a quantity typed, confirmed, and the trade made. */
    private static void trade(Phone phone, String quantity) {
        phone.press(Phone.FIRE);
        phone.type(quantity);
        phone.press(Phone.FIRE, Phone.FIRE);
    }

    @Test
    public void sharesAreBoughtAndSoldAtTheHoursPriceWithItsFee() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu(true);
        phone.toTown();
        phone.press(Phone.POUND);
        assertEquals(22, phone.get("CasinoGame", "state"));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, page(phone));
        long before = balance(phone);
        int price = price(phone);
        phone.press(Phone.FIRE);
        phone.type("100");
        phone.press(Phone.FIRE);
        assertEquals(4, page(phone));
        // With integer division, price 1,000 gives 1,000 + 50 = 1,050 per share, so 100 shares put
        // 105,000 in pendingBet until FIRE makes the trade.
        assertEquals((price + price / 20) * 100L, phone.get(phone.get("GameState", "owner"), "pendingBet"));
        phone.press(Phone.FIRE);
        assertEquals(100, shares(phone));
        assertEquals(before - (price + price / 20) * 100L, balance(phone));
        // Credit starts at 5,000,000 shares and drops by the 100 just bought.
        assertEquals(5000000 - 100, phone.get("CasinoGame", "creditLeft"));
        phone.press(Phone.FIRE, Phone.RIGHT);
        trade(phone, "40");
        assertEquals(60, shares(phone));
        // Selling 40 of 100 pays price - price/10 each (900 at price 1,000), and credit rises back
        // to 5,000,000 - 60 as fewer shares are held.
        assertEquals(before - (price + price / 20) * 100L + (price - price / 10) * 40L, balance(phone));
        assertEquals(5000000 - 60, phone.get("CasinoGame", "creditLeft"));
        phone.press(Phone.FIRE, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        // Two RIGHT_SOFT presses back out to the town, state 20.
        assertEquals(20, phone.get("CasinoGame", "state"));
    }

    @Test
    public void tradesThatLeaveTooLittleMoneyOrSellMissingSharesAreRefused() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu(true);
        phone.toTown();
        phone.press(Phone.POUND, Phone.LEFT_SOFT);
        long before = balance(phone);
        phone.press(Phone.FIRE);
        phone.type("1000");
        phone.press(Phone.FIRE);
        // Buying 1,000 shares would leave too little money, so page 6 appears, and FIRE then RIGHT
        // returns to the chart.
        assertEquals(6, page(phone));
        phone.press(Phone.FIRE, Phone.RIGHT);
        assertEquals(1, page(phone));
        phone.press(Phone.FIRE);
        phone.type("1");
        phone.press(Phone.FIRE);
        // Selling 1 share with none held gives page 7, and RIGHT_SOFT returns to page 1.
        assertEquals(7, page(phone));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, page(phone));
        phone.press(Phone.FIRE);
        phone.type("12");
        phone.press(Phone.RIGHT_SOFT);
        // After typing 12, one RIGHT_SOFT leaves inputValue at 1, and two more presses return to
        // the chart. Nothing was traded, so balance and shares are unchanged.
        assertEquals(1L, phone.get("GameState", "inputValue"));
        phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(1, page(phone));
        assertEquals(before, balance(phone));
        assertEquals(0, shares(phone));
    }

    @Test
    public void creditRunsOutAndPayingTheDebtWithEnoughSharesShowsTheEndingPage() throws Exception {
        Phone phone = new Phone("cheat: 1");
        phone.toMainMenu(true);
        phone.toTown();
        // Visiting building 1 first is what lets STAR open repayment later.
        phone.walkTo(1);
        phone.enter(1);
        phone.press(Phone.FIRE);
        phone.waitForTown();
        phone.press(Phone.POUND);
        int price = price(phone);
        // 5 × cost × 1,000,000 is the fee price of 5,000,000 shares, and 5,010,000,000 covers the
        // debt with 10,000,000 spare. At price 1,000 the target is 5,250,000,000 + 5,010,000,000 =
        // 10,260,000,000.
        phone.pressUntil('6', () -> balance(phone) > 5L * (price + price / 20) * 1000000 + 5010000000L);
        phone.press(Phone.LEFT_SOFT);
        // Five trades of 999,999 buy 4,999,995 shares; the extra FIRE dismisses each result before
        // the next trade.
        for (int trade = 0; trade < 5; trade++) {
            trade(phone, "999999");
            phone.press(Phone.FIRE);
        }
        trade(phone, "9");
        // The final trade of 9 is expected to stop at the 5 shares of credit left, giving exactly
        // 5,000,000 held and creditLeft at 0.
        assertEquals(5000000, shares(phone));
        assertEquals(0, phone.get("CasinoGame", "creditLeft"));
        phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(8, page(phone));
        // After page 8 the keys leave the exchange and STAR opens repayment, where 500,000 units
        // of 10,000 pay the 5,000,000,000 debt exactly.
        phone.press(Phone.FIRE, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.STAR);
        phone.type("500000");
        phone.press(Phone.FIRE);
        assertEquals(0L, phone.get("CasinoGame", "debt"));
        phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        // Six FIREs reach the ending page, state 56 with image 102, and progress stays at 100 back
        // at the main menu.
        assertEquals(56, phone.get("CasinoGame", "state"));
        assertEquals(102, phone.get("CasinoGame", "fadeImage"));
        phone.press(Phone.FIRE);
        phone.waitFor(() -> phone.get("CasinoGame", "state").equals(9), "the main menu");
        assertEquals(100, phone.get("CasinoGame", "progress"));
    }

    @Test
    public void theDebtIsRepaidOnceTheBankIsVisited() throws Exception {
        Phone phone = new Phone("cheat: 1");
        phone.toMainMenu(true);
        phone.toTown();
        // Before building 1 is visited, STAR leaves mode at 0; afterwards it opens repayment as
        // mode 10.
        phone.press(Phone.STAR);
        assertEquals(0, phone.get("CasinoGame", "mode"));
        phone.walkTo(1);
        phone.enter(1);
        phone.press(Phone.FIRE);
        phone.waitForTown();
        phone.press(Phone.STAR);
        assertEquals(10, phone.get("CasinoGame", "mode"));
        phone.type("5000");
        phone.press(Phone.FIRE);
        // 5,000 units are 50,000,000, the whole balance, and the test expects uiState[5] at 1 with
        // the balance untouched.
        assertEquals(1, ((int[]) phone.get("CasinoGame", "uiState"))[5]);
        assertEquals(50000000L, balance(phone));
        phone.press(Phone.FIRE, Phone.STAR);
        phone.type("100");
        phone.press(Phone.FIRE);
        // 100 units pay 1,000,000, taking the balance from 50,000,000 to 49,000,000 and the debt
        // from 5,000,000,000 to 4,999,000,000, with uiState[5] at 4 and reward text 267 or 269.
        assertEquals(4, ((int[]) phone.get("CasinoGame", "uiState"))[5]);
        int reward = (Integer) phone.get(phone.get("GameState", "owner"), "rewardText");
        assertTrue(reward == 267 || reward == 269);
        assertEquals(49000000L, balance(phone));
        assertEquals(4999000000L, phone.get("CasinoGame", "debt"));
        phone.press(Phone.FIRE, Phone.FIRE, Phone.POUND);
        // The balance is raised past 6,010,000,000 so that 600,000 units (6,000,000,000) can be
        // offered with money to spare.
        phone.pressUntil('6', () -> balance(phone) > 6010000000L);
        long before = balance(phone);
        phone.press(Phone.RIGHT_SOFT, Phone.STAR);
        phone.type("600000");
        phone.press(Phone.FIRE);
        // The offer is more than the 4,999,000,000 still owed, and the test expects only that much
        // to be taken, the debt cleared and uiState[5] at 3.
        assertEquals(3, ((int[]) phone.get("CasinoGame", "uiState"))[5]);
        assertEquals(0L, phone.get("CasinoGame", "debt"));
        assertEquals(before - 4999000000L, balance(phone));
        phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.STAR);
        // The remaining FIREs and STAR close the pages and return to mode 0.
        assertEquals(0, phone.get("CasinoGame", "mode"));
    }
}
