/**
 * State machine for the card table screen: dealing, discarding and showdown.
 */
public final class TableScreen extends GameState {

    /**
     * Flipped between 0 and 1 by every call to newRound.
     */
    private int toggleFlag = 0;

    public TableScreen() {
        // Phase -1 makes paint run the loading steps until GameState.loadStep reaches 3, and then
        // newRound starts the first round.
        phase = -1;
        setStage(0);
    }

    public final void handleKey(int keyCode) {
        // Set by phases 40, 43 and 41; when it is true and the key is 11, the end of this method
        // opens the phase-29 overlay. Phase 45 and phase 29 return early, so key 11 does nothing
        // there.
        boolean callBase = false;

        switch (phase) {
            case 29: {
                // Phase 29 hands every key to game and keeps the previous phase in
                // owner.outerState, so the screen returns to exactly where it was once
                // Config.closeMenu is set.
                owner.handleMenuKey(keyCode);
                if (Config.closeMenu) {
                    owner.inGame = 0;
                    phase = owner.outerState;
                }
                return;
            }

            case 40: {
                switch (keyCode) {
                    case 5:
                    case 10:
                    case 12: {
                        // handState[0] is the prompt that newRound picked. Prompt 3 advances to
                        // prompt 4 on confirm, prompt 4 saves and passes control to game state 10,
                        // and prompts 0 to 2 go on to betting in phase 41.
                        if (handState[0] == 3) {
                            handState[0] = 4;
                        } else if (handState[0] == 4) {
                            owner.screenKind = 0;
                            owner.state = 10;
                            owner.saveGame();
                            owner.inGame = 0;
                            owner.startLoading(2);
                            owner.screenKind = 0;
                            handState[1] = 0;
                            owner.counter = 2;
                        } else {
                            prepareDeal();
                            phase = 41;
                        }
                        break;
                    }
                }
                callBase = true;
                break;
            }

            case 43: { // discard screen
                switch (keyCode) {
                    case 4:
                    case 15: {
                        owner.requestSound(116, false);
                        // cursors[2] = selected card
                        if (--owner.cursors[2] < 0) {
                            owner.cursors[2] = 4;
                        }
                        break;
                    }
                    case 8:
                    case 16: {
                        owner.requestSound(116, false);
                        // cursors[2] = selected card
                        if (++owner.cursors[2] > 4) {
                            owner.cursors[2] = 0;
                        }
                        break;
                    }
                    case 5:
                    case 10:
                    case 12: {
                        owner.requestSound(117, false);
                        // Each confirm toggles the hold on the selected card; handCounts[i] == 1 marks
                        // card i as kept by discardAndDeal.
                        if (handCounts[owner.cursors[2]] == 0) {
                            handCounts[owner.cursors[2]] = 1;
                        } else {
                            handCounts[owner.cursors[2]] = 0;
                        }
                        break;
                    }
                    case 1: {
                        owner.requestSound(117, false);
                        // Phase 100 lasts only during this call: discardAndDeal ends in beginDeal,
                        // which sets phase 42.
                        phase = 100;
                        discardAndDeal();
                        break;
                    }
                    case 2: {
                        for (int i = 0; i < 5; i++) {
                            handCounts[i] = 0;
                        }
                        break;
                    }
                }
                callBase = true;
                break;
            }

            case 41: {
                if (GameState.waitTimer == 0L && keyCode == 11) {
                    callBase = true;
                }
                // Key 18 records the current phase in GameState.savedPhase and opens the trading
                // screen, without calling processKey.
                if (keyCode == 18) {
                    GameState.savedPhase = phase;
                    owner.openTrading();
                    return;
                }
                processKey(keyCode);
                if (GameState.betPlaced == 1) {
                    // The deal starts only once processKey has left GameState.betPlaced at 1.
                    beginDeal();
                }
                break;
            }
            case 45: { // showdown result
                switch (keyCode) {

                    case 5:
                    case 10:
                    case 12: {
                        // Keys are ignored while dealPhase is 1, because paintShowdown is then running
                        // its reveal count. Once paintShowdown has set dealPhase to 3, the next
                        // confirm starts a new round.
                        if (dealPhase != 0) {
                            if (dealPhase == 3) {
                                owner.stopSound();
                                newRound();
                            }
                            break;
                        }
                        // handCounts[2] == 0 means the player won, so GameState.pot is paid into
                        // balances[0] before the game is saved.
                        if (handCounts[2] == 0) {
                            owner.balances[0] += GameState.pot;
                        }
                        owner.saveGame();
                        if (handCounts[2] == 0) {
                            owner.requestSound(139, false); // win
                        } else {
                            owner.requestSound(140, false); // lose
                        }
                        dealPhase = 1;
                        break;
                    }
                }
                return;

            }
        }
        // The current phase is stored so that phase 29 can restore it later.
        if (callBase && keyCode == 11) {
            GameState.openMenu();
            owner.outerState = phase;
            phase = 29;
        }
    }

    private void newRound() {
        Config.titleFont.drawText(22, Config.centerX, (Config.height - 14) / 2, 3);
        dealPhase = 0;
        GameState.cardsDealt = 0;
        GameState.pot = 0L;
        // handState[0] chooses the prompt that paintMenuScreen shows: a random 0 to 2, or prompt 3
        // whenever balances[0] is at most 1,000,000.
        handState[0] = Config.frame % 3;
        if (owner.balances[0] <= 1000000L) {
            handState[0] = 3;
        }
        toggleFlag ^= 1;
        phase = 40;
    }

    /**
     * Draws one frame for the current phase. Phase 100 draws nothing, because it never outlasts a
     * handleKey call.
     */
    public final void paint() {
        switch (phase) {
            case -1: {
                GameState.tick();
                if (GameState.loadStep == 3) {
                    newRound();
                }
                break;
            }
            case 29: {
                owner.drawMenu();
                break;
            }
            case 40: {
                paintMenuScreen();
                break;
            }
            case 41: {
                super.drawBet();
                break;
            }
            case 42: {
                paintDeal();
                break;
            }
            case 43: {
                paintDiscard();
                break;
            }
            case 45: {
                paintShowdown();
                break;
            }
        }
    }

    private void paintMenuScreen() {
        Config.graphics.drawImage(owner.backBuffer, 0, 0, 20);
        // Prompts 1 and 2 pass style 1 to drawMessage; the others pass 0.
        if (handState[0] == 0) {
            GameState.drawMessage(209, 0, 41);
        } else if (handState[0] == 1) {
            GameState.drawMessage(210, 1, 41);
        } else if (handState[0] == 2) {
            GameState.drawMessage(211, 1, 41);
        } else if (handState[0] == 3) {
            GameState.drawMessage(212, 0, 41);
        } else if (handState[0] == 4) {
            GameState.drawMessage(213, 0, 41);
        }
        GameState.drawStatus();
        Config.leftSoftkey = 0;
        Config.rightSoftkey = -1;
    }

    private void beginDeal() {
        // Restarts the frame counter that paintDeal animates with. cardsDealt decides whether
        // paintDeal runs the first deal (0) or the redraw.
        handState[0] = 0;
        phase = 42;
    }

    private void paintDeal() {
        Config.graphics.drawImage(owner.backBuffer, 0, 0, 20);
        GameState.drawPot();
        // On the first deal the player sees (c+2)/2 cards and the dealer (c+1)/2, where c is
        // handState[0], so the two hands grow in turn. c=0 gives 1 and 0, c=1 gives 1 and 1, c=2
        // gives 2 and 1, and c=9 gives 5 and 5. A dealtCount of 5 keeps every card face down.
        if (cardsDealt == 0) {
            // Animate dealing cards
            drawHand(0, (handState[0] + 2) / 2, 5); // your hand
            drawHand(1, (handState[0] + 1) / 2, 5); // dealer hand
            if (handState[0] == 1) {
                owner.requestSound(129, false); // deal cards
            }
            handState[0]++;
            // After ten frames, scoreHand(0) leaves the value in GameState.handValue that
            // paintDiscard shows as the hand score. The discard cursor starts on the middle card.
            if (handState[0] >= 10) { // anim len
                phase = 100;
                for (int i = 0; i < 5; i++) {
                    handCounts[i] = 0;
                }
                cardsDealt = 5;
                this.scoreHand(0);
                owner.cursors[2] = 2; // discard cursor
                dealPhase = 0;
                phase = 43;
            }
        } else {
            // In the redraw, handCounts[0] and handCounts[1] are the kept-card counts set by discardAndDeal.
            // For frames 0 to 2 only the kept cards show; the player's are face up and the
            // dealer's kept ones face down.
            if (handState[0] < 3) {
                drawHand(0, handCounts[0], 0);
                drawHand(1, handCounts[1], handCounts[1]);
            } else {
                int yourCards;
                // From frame 3 each hand gains one card per frame, up to 5. With 2 kept cards,
                // frames 3 to 6 show 2, 3, 4 and 5.
                yourCards = (handState[0] - 3) + handCounts[0];
                yourCards = yourCards > 5 ? 5 : yourCards;
                this.drawHand(0, yourCards, 0);

                int dealerCards;
                dealerCards = (handState[0] - 3) + handCounts[1];
                dealerCards = dealerCards > 5 ? 5 : dealerCards;
                this.drawHand(1, dealerCards, dealerCards);

                if ((handState[0] - 3) + handCounts[1] < 5) {
                    owner.requestSound(119, false); // card home sound
                }

                // At frame 7 both hands are scored: handCounts[0] and handCounts[1] change from kept counts
                // to the handValue results of scoreHand. handCounts[2] records the winner, 0 for
                // the player and 1 for the dealer, and equal scores are settled by breakTie(0,
                // 1).
                if (handState[0] == 7) {

                    cardsDealt = 5;

                    this.scoreHand(0);
                    handCounts[0] = GameState.handValue;

                    this.scoreHand(1);
                    handCounts[1] = GameState.handValue;

                    // Copy dealer cards to visible hand
                    for (int i = 0; i < 5; i++) {
                        hands[1].cards[i] = hands[1].dealt[i];
                    }

                    if (handCounts[0] == handCounts[1]) {
                        handCounts[2] = breakTie(0, 1);
                    } else if (handCounts[0] > handCounts[1]) {
                        handCounts[2] = 0;
                    } else {
                        handCounts[2] = 1;
                    }

                    handState[0] = 0;
                    // handState[1] is a random bit that selects the prompt in paintShowdown, and
                    // handState[3] restarts as its reveal timer.
                    handState[1] = Config.frame & 1;
                    if (++handState[2] > 3) {
                        handState[2] = 0;
                    }
                    handState[3] = 0;
                    phase = 45;
                }
            }
            handState[0]++;
        }
        GameScreen.frameDelay = 7;
    }

    // Replaces the discarded cards and sets up the dealer's draw
    private void discardAndDeal() {
        // heldCount counts the held cards. Those cards are packed to the
        // front in their order, and every other slot i takes deck[i + 10]. For example, keeping 2
        // cards fills slots 2 to 4 from deck[12] to deck[14].
        int heldCount = 0;
        int[] retained = new int[5];
        for (int i = 0; i < 5; i++) {
            if (handCounts[i] == 1) {
                retained[heldCount] = hands[0].cards[i];
                heldCount++;
            }
        }
        for (int i = 0; i < heldCount; i++) {
            hands[0].cards[i] = retained[i];
        }
        for (int i = heldCount; i < 5; i++) {
            hands[0].cards[i] = deck[i + 10];
        }
        handCounts[0] = heldCount;
        cardsDealt = 5;
        // Scores the dealer's hand into GameState.handValue, and the switch uses that value to
        // decide how many of the dealer's dealt cards stay. 102 keeps only the first card, and
        // only when hands[1].dealt[0] % 13 is 10, 11 or 12; 103 keeps 2, 105 keeps 3, 104 keeps 4 and
        // 106 to 112 keep all five.
        this.scoreHand(1);
        switch (GameState.handValue) {
            case 102: {
                if (hands[1].dealt[0] % 13 == 12 || hands[1].dealt[0] % 13 == 11 || hands[1].dealt[0] % 13 == 10) {
                    handCounts[1] = 1;
                    hands[1].cards[0] = hands[1].dealt[0];
                    for (int i = 0; i < 4; i++) {
                        // The dealer's replacements start at deck[16], so they never overlap the
                        // player's deck[10] to deck[14].
                        hands[1].cards[i + 1] = deck[i + 16];
                    }
                } else {
                    handCounts[1] = 0;
                    for (int i = 0; i < 5; i++) {
                        hands[1].cards[i] = deck[i + 16];
                    }
                }
                break;
            }
            case 103: {
                handCounts[1] = 2;
                hands[1].cards[0] = hands[1].dealt[0];
                hands[1].cards[1] = hands[1].dealt[1];
                hands[1].cards[2] = deck[16];
                hands[1].cards[3] = deck[17];
                hands[1].cards[4] = deck[18];
                break;
            }
            case 104: {
                handCounts[1] = 4;
                int i;
                for (i = 0; i < 4; i++) {
                    hands[1].cards[i] = hands[1].dealt[i];
                }
                hands[1].cards[i] = deck[16];
                break;
            }
            case 105: {
                handCounts[1] = 3;
                for (int i = 0; i < 3; i++) {
                    hands[1].cards[i] = hands[1].dealt[i];
                }
                hands[1].cards[3] = deck[16];
                hands[1].cards[4] = deck[17];
                break;
            }
            case 112:
            case 111:
            case 110:
            case 109:
            case 108:
            case 107:
            case 106: {
                handCounts[1] = 5;
                for (int i = 0; i < 5; i++) {
                    hands[1].cards[i] = hands[1].dealt[i];
                }
                break;
            }
        }
        // cardsDealt is already 5, so the deal that now begins runs paintDeal's redraw branch.
        beginDeal();
    }

    private void paintDiscard() {
        Config.graphics.drawImage(owner.backBuffer, 0, 0, 20);
        GameState.drawPot();
        // The cursor frame blinks with bit 4 of Config.frame. It is two nested rectangles, 26x32
        // around 24x30, drawn behind the 24-pixel card slot.
        if (phase != 29 && (Config.frame & 4) == 0) {
            int handY = Config.height - 14 - 29 - 3;
            int handX = (Config.width - 24 * 5) / 2;
            Config.fillRect(handX + 24 * owner.cursors[2] - 2, handY - 2, 26, 32, 16711680);
            Config.fillRect(handX + 24 * owner.cursors[2] - 1, handY - 1, 24, 30, 16746496);
        }
        drawHand(0, 5, 0);
        drawHand(1, 5, 5);
        for (int i = 0; i < 5; i++) {
            if (handCounts[i] == 1) {
                int handY = Config.height - 14 - 29 - 3;
                int handX = (Config.width - 24 * 5) / 2;
                // Draws a marker under each held card, using the same row and column layout as
                // drawHand.
                Config.drawImage(53, handX + 24 * i + 11, handY + 14, 3);
            }
        }
        GameState.drawHandName(2, Config.height - 14 - 29 - 5, GameState.handValue - 102, 36); // hand score
        GameState.drawMessage(219, 0, 41);
        GameState.drawPrompt(217, 218, -1);
        if (phase != 29) {
            Config.leftSoftkey = 11;
            Config.rightSoftkey = -1;
        }
    }

    private void paintShowdown() {
        Config.graphics.drawImage(owner.backBuffer, 0, 0, 20);
        GameState.drawPot();
        // dealPhase steps through three states. 0 shows the dealer face down with a prompt, 1 reveals
        // the dealer and the win or lose text for 16 frames, and 3 handCounts the revealed hands until
        // handleKey starts a new round.
        if (dealPhase == 0) {
            drawHand(0, 5, 0);
            drawHand(1, 5, 5);
            // handCounts[1] now handCounts the dealer's score, so together with the random handState[1] it
            // selects one of three prompts.
            if (handCounts[1] >= 105 && handState[1] == 1) {
                drawMessage(214, 1, 41);
            } else if (handCounts[1] == 102 && handState[1] == 1) {
                drawMessage(215, 2, 41);
            } else {
                drawMessage(216, 1, 41);
            }
            Config.leftSoftkey = 0;
        } else if (dealPhase == 1) {
            drawHand(0, 5, 0);
            drawHand(1, 5, 0);
            GameState.drawHandName(Config.width - 2, 34, handCounts[1] - 102, 24); // dealer score
            if (handCounts[2] == 0) {
                Config.infoFont.drawText(287, Config.centerX, Config.centerY - 7, 0);
            } else {
                Config.infoFont.drawText(286, Config.centerX, Config.centerY - 7, 0);
            }
            if (++handState[3] > 15) {
                handState[3] = 0;
                dealPhase = 3;
            }
            GameScreen.frameDelay = 7;
        } else if (dealPhase == 3) {
            drawHand(0, 5, 0);
            drawHand(1, 5, 0);
            GameState.drawHandName(Config.width - 2, 34, handCounts[1] - 102, 24); // dealer score
            Config.leftSoftkey = 0;
        }
        GameState.drawHandName(2, Config.height - 14 - 29 - 5, handCounts[0] - 102, 36); // hand score
    }

    // Scores hand h's five cards into GameState.handValue, 102 (high card) to 111 (royal
    // flush), and leaves them arranged in hands[h].dealt: larger groups of a rank first, then
    // higher ranks first.
    private void scoreHand(int h) {
        int[] cards = hands[h].dealt;
        int[] counts = new int[13];
        for (int i = 0; i < 5; i++) {
            cards[i] = hands[h].cards[i];
            counts[cards[i] % 13]++;
        }
        for (int i = 1; i < 5; i++) {
            int card = cards[i];
            int j = i;
            while (j > 0 && (counts[card % 13] > counts[cards[j - 1] % 13]
                    || counts[card % 13] == counts[cards[j - 1] % 13] && card % 13 > cards[j - 1] % 13)) {
                cards[j] = cards[j - 1];
                j--;
            }
            cards[j] = card;
        }
        boolean flush = true;
        for (int i = 1; i < 5; i++) {
            if (cards[i] / 13 != cards[0] / 13) {
                flush = false;
            }
        }
        int first = counts[cards[0] % 13];
        int second = counts[cards[first] % 13];
        boolean straight = first == 1 && cards[0] % 13 - cards[4] % 13 == 4;
        if (straight && flush) {
            GameState.handValue = cards[0] % 13 == 12 ? 111 : 110;
        } else if (first == 4) {
            GameState.handValue = 109;
        } else if (first == 3 && second == 2) {
            GameState.handValue = 108;
        } else if (flush) {
            GameState.handValue = 107;
        } else if (straight) {
            GameState.handValue = 106;
        } else if (first == 3) {
            GameState.handValue = 105;
        } else if (first == 2 && second == 2) {
            GameState.handValue = 104;
        } else {
            GameState.handValue = first == 2 ? 103 : 102;
        }
    }

    // Breaks a tie between hands a and b of equal value, rank by rank in their arranged cards:
    // returns the better hand, b when they are equal.
    private int breakTie(int a, int b) {
        for (int i = 0; i < 5; i++) {
            int difference = hands[a].dealt[i] % 13 - hands[b].dealt[i] % 13;
            if (difference != 0) {
                return difference > 0 ? a : b;
            }
        }
        return b;
    }

    // Cards below dealtCount are drawn face down
    private void drawHand(int handIdx, int visibleCount, int dealtCount) {
        // The player's hand is drawn along the bottom and the dealer's at y 3. Five 24-pixel slots
        // are centred, so a 176-pixel-wide screen puts the first slot at x 28.
        int handY = handIdx == 0 ? Config.height - 14 - 29 - 3 : 3;
        int handX = (Config.width - 24 * 5) / 2;
        for (int i = 0; i < visibleCount; i++) {
            // Passing -1 draws the slot without showing the card value.
            GameState.drawCardAt(i >= dealtCount ? hands[handIdx].cards[i] : -1, handX, handY);
            handX += 24;
        }
    }
}
