import javax.microedition.lcdui.Graphics;

/**
 * Base of the screens CasinoGame drives in its state 2: the loading steps, the in-game menu and
 * the table parts both card tables share (the bet, the deck and hands, cards, the dealer's
 * message box, the status bar). Used as it is, it is the screen of a town building with no game
 * of its own: the building's name over the backdrop; fire leaves to the town.
 */
public class GameState {

    private static final int MENU = 29;
    private static final int BACKDROP = 70;
    private static final int CARD_WIDTH = 22;
    private static final int CARD_HEIGHT = 28;
    private static final String[] RANKS = {"2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A"};
    private static final String[] SUITS = {"\u2663", "\u2666", "\u2665", "\u2660"};
    // border colour of a frame by style: the dealer's moods 0-2, menus and dialogs 4
    private static final int[] FRAME_BORDERS = {0xe0c060, 0x60d060, 0xe06060, 0xc0c0c0, 0xc0c0c0};
    private static final TextRenderer redFont = new TextRenderer(90, 91, 200, 0, 0);
    private static String[] messageLines = new String[6];

    static CasinoGame owner;
    // a screen's phase, kept while the trading screen is open
    static int savedPhase;
    // the number being typed: a trade's quantity, a repayment, a stake
    static long inputValue;
    static int saveVersion;
    // loading is done at 3
    static int loadStep;
    // frames left of the shuffle at the start of a bet; keys wait for it
    static long waitTimer;
    // 1 once the bet is placed and the cards are dealt
    static int betPlaced;
    // the stake and the house's match
    static long pot;
    // poker: 0 until the first five cards are dealt, then 5, so the next deal is the redraw
    static int cardsDealt;
    static int animTick;
    static int settleTick;
    // a poker hand's value, 102 (high card) to 111 (royal flush)
    static int handValue;
    // image ids of the tables' digit strips; [6] is the 7x9 strip of the hand totals
    static int[] digitImages = {55, 55, 55, 55, 55, 55, 55};

    int phase;
    int dealPhase;
    int[] handState = new int[5];
    int[] handCounts = new int[5];
    // the player's hand 0 and the dealer's hand 1
    Hand[] hands = {new Hand(), new Hand()};
    int[] deck = new int[52];

    public GameState() {
        phase = -1;
        setStage(0);
    }

    final void setStage(int stage) {
        loadStep = stage;
    }

    public void handleKey(int key) {
        if (phase == MENU) {
            CasinoGame.handleMenuKey(key);
            if (Config.closeMenu) {
                CasinoGame.inGame = 0;
                phase = CasinoGame.outerState;
            }
        } else if (phase == 0) {
            if (key == 5 || key == 10 || key == 12) {
                CasinoGame.screenKind = 0;
                CasinoGame.saveGame();
                CasinoGame.startLoading(2);
            } else if (key == 11) {
                openMenu();
                CasinoGame.outerState = phase;
                phase = MENU;
            }
        }
    }

    public void paint() {
        if (phase == -1) {
            tick();
            if (loadStep == 3) {
                phase = 0;
            }
        } else if (phase == MENU) {
            CasinoGame.drawMenu();
        } else {
            Config.graphics.drawImage(CasinoGame.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawMessage(80 + CasinoGame.cursors[6], 0, 4);
            drawStatus();
            Config.leftSoftkey = 0;
            Config.rightSoftkey = -1;
        }
    }

    void handleEvent() {
    }

    // one loading step a frame; the first draws the table's backdrop into the back buffer
    static void tick() {
        if (loadStep == 0) {
            Config.drawImageOn(Config.bufferGraphics, BACKDROP, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        CasinoGame.drawTimerBar(++loadStep * 2);
    }

    // opens the in-game menu over the current screen
    static void openMenu() {
        CasinoGame.inGame = 1;
        Config.closeMenu = false;
        CasinoGame.buildMenu(8, 36);
    }

    static void drawFrame(int x, int y, int w, int h, int style) {
        Config.fillRoundRect(x, y, w, h, 8, 8, FRAME_BORDERS[style]);
        Config.fillRoundRect(x + 2, y + 2, w - 4, h - 4, 6, 6, 0x203048);
    }

    // the dealer's message box, its top at y
    static void drawMessage(int textId, int style, int y) {
        int count = Config.wrapText(Resources.getString(textId), Config.lightFont, 110, messageLines);
        int lineHeight = Config.lightFont.getHeight();
        drawFrame(Config.centerX - 60, y, 120, count * lineHeight + 8, style);
        for (int line = 0; line < count; line++) {
            Config.lightFont.drawString(messageLines[line], Config.centerX, y + 4 + line * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }

    static void drawStatus() {
        CasinoGame.drawLabel(Config.centerX - 56, Config.height - 14 - 15, 112, 224, money(CasinoGame.balances[0]));
    }

    // the pot on the table while the cards are dealt
    static void drawPot() {
        Config.lightFont.drawString(new StringBuffer().append(Resources.getString(156)).append(' ').append(money(pot)).toString(), 4, Config.centerY, Graphics.VCENTER | Graphics.LEFT);
    }

    // two options to the right of the table, the one at cursor highlighted (-1: none)
    static void drawPrompt(int first, int second, int cursor) {
        int x = Config.width - 36;
        for (int option = 0; option < 2; option++) {
            int y = Config.centerY - 10 + option * 20;
            if (option == cursor) {
                Config.fillRoundRect(x - 30, y - 8, 60, 16, 5, 5, 348294);
            }
            Config.lightFont.drawText(option == 0 ? first : second, x, y, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    // one card, its rank above its suit along the left edge; -1 draws a card's back
    static void drawCardAt(int card, int x, int y) {
        if (card < 0) {
            Config.fillRoundRect(x, y, CARD_WIDTH, CARD_HEIGHT, 4, 4, 0xffffff);
            Config.fillRoundRect(x + 2, y + 2, CARD_WIDTH - 4, CARD_HEIGHT - 4, 3, 3, 0x3050a0);
            return;
        }
        Config.fillRoundRect(x, y, CARD_WIDTH, CARD_HEIGHT, 4, 4, 0);
        Config.fillRoundRect(x + 1, y + 1, CARD_WIDTH - 2, CARD_HEIGHT - 2, 4, 4, 0xffffff);
        TextRenderer font = card / 13 == 1 || card / 13 == 2 ? redFont : Config.darkFont;
        font.drawString(RANKS[card % 13], x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
        font.drawString(SUITS[card / 13], x + 2, y + CARD_HEIGHT - 1, Graphics.BOTTOM | Graphics.LEFT);
    }

    // names a poker hand's value 0 (high card) to 9 (royal flush)
    static void drawHandName(int x, int y, int value, int anchor) {
        Config.lightFont.drawText(64 + value, x, y, anchor);
    }

    static String money(long amount) {
        return new StringBuffer().append(Config.formatMoney(amount / 10L)).append(" $").toString();
    }

    // shuffles the deck; a new stake is needed before the next deal
    final void prepareDeal() {
        for (int card = 0; card < 52; card++) {
            deck[card] = card;
        }
        for (int card = 51; card > 0; card--) {
            int other = Config.randomBetween(0, card + 1);
            int swap = deck[card];
            deck[card] = deck[other];
            deck[other] = swap;
        }
        betPlaced = 0;
        inputValue = 0L;
        waitTimer = 10;
    }

    // the bet: the shuffle, then the stake in thousands of $
    final void drawBet() {
        Config.graphics.drawImage(CasinoGame.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        Config.leftSoftkey = 0;
        Config.rightSoftkey = 0;
        if (waitTimer > 0) {
            waitTimer--;
            drawMessage(157, 0, 40);
        } else {
            drawMessage(158, 0, 40);
            CasinoGame.drawLabel(Config.centerX - 56, Config.centerY, 112, 155, inputValue == 0L
                ? ((Config.frame & 2) == 0 ? "_" : "")
                : new StringBuffer().append(Config.formatMoney(inputValue * 1000L)).append(" $").toString());
            Config.rightSoftkey = -1;
        }
        drawStatus();
    }

    // digits type the stake, no more than the balance; fire places it, the house matches it and
    // the cards are dealt in turn from the deck
    final void processKey(int key) {
        if (waitTimer > 0) {
            return;
        }
        if (key >= 0 && key <= 9) {
            inputValue = inputValue < 100000L ? inputValue * 10L + key : key;
            if (inputValue * 10000L > CasinoGame.balances[0]) {
                inputValue = CasinoGame.balances[0] / 10000L;
            }
        } else if ((key == 10 || key == 12) && inputValue > 0L) {
            long stake = inputValue * 10000L;
            CasinoGame.balances[0] -= stake;
            pot = stake * 2L;
            inputValue = 0L;
            for (int card = 0; card < Hand.SIZE; card++) {
                hands[0].cards[card] = deck[card * 2];
                hands[1].cards[card] = deck[card * 2 + 1];
            }
            betPlaced = 1;
        }
    }
}
