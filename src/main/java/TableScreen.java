/**
 * State machine for the card table screen: dealing, discarding and showdown.
 */
public final class TableScreen extends GameState {

    /**
     * Flipped between 0 and 1 by every call to newRound.
     */
    private int toggleFlag = 0;

    public TableScreen() {
        // Phase -1 makes render draw the fade until GameState.introTick reaches 3, and then
        // newRound starts the first round.
        phase = -1;
        onKeyRepeat(0);
    }

    public final void handleKey(int keyCode) {
        // Set by phases 40, 43 and 41; when it is true and the key is 11, the end of this method
        // opens the phase-29 overlay. Phase 45 and phase 29 return early, so key 11 does nothing
        // there.
        boolean callBase = false;

        switch (phase) {
            case 29: {
                // Phase 29 hands every key to game and keeps the previous phase in
                // game.spareCounter, so the screen returns to exactly where it was once
                // Config.pendingResume is set.
                game.handleKey(keyCode);
                if (Config.pendingResume) {
                    game.resumed = 0;
                    phase = game.spareCounter;
                }
                return;
            }

            case 40: {
                switch (keyCode) {
                    case 5:
                    case 10:
                    case 12: {
                        // counters[0] is the prompt that newRound picked. Prompt 3 advances to
                        // prompt 4 on confirm, prompt 4 saves and passes control to game state 10,
                        // and prompts 0 to 2 go on to betting in phase 41.
                        if (counters[0] == 3) {
                            counters[0] = 4;
                        } else if (counters[0] == 4) {
                            game.screenKind = 0;
                            game.state = 10;
                            game.saveGame();
                            game.resumed = 0;
                            game.startCountdown(2);
                            game.screenKind = 0;
                            counters[1] = 0;
                            game.subState = 2;
                        } else {
                            checkBankrupt();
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
                        game.requestSound(116, false);
                        // cursors[2] = selected card
                        if (--game.cursors[2] < 0) {
                            game.cursors[2] = 4;
                        }
                        break;
                    }
                    case 8:
                    case 16: {
                        game.requestSound(116, false);
                        // cursors[2] = selected card
                        if (++game.cursors[2] > 4) {
                            game.cursors[2] = 0;
                        }
                        break;
                    }
                    case 5:
                    case 10:
                    case 12: {
                        game.requestSound(117, false);
                        // Each confirm toggles the hold on the selected card; holds[i] == 1 marks
                        // card i as kept by discardAndDeal.
                        if (holds[game.cursors[2]] == 0) {
                            holds[game.cursors[2]] = 1;
                        } else {
                            holds[game.cursors[2]] = 0;
                        }
                        break;
                    }
                    case 1: {
                        game.requestSound(117, false);
                        // Phase 100 lasts only during this call: discardAndDeal ends in beginDeal,
                        // which sets phase 42.
                        phase = 100;
                        discardAndDeal();
                        break;
                    }
                    case 2: {
                        for (int i = 0; i < 5; i++) {
                            holds[i] = 0;
                        }
                        break;
                    }
                }
                callBase = true;
                break;
            }

            case 41: {
                if (GameState.lockTimer == 0L && keyCode == 11) {
                    callBase = true;
                }
                // Key 18 records the current phase in GameState.pendingText and resets the bet,
                // without calling switchScreen.
                if (keyCode == 18) {
                    GameState.pendingText = phase;
                    game.resetBet();
                    return;
                }
                switchScreen(keyCode);
                if (GameState.priceTable == 1) {
                    // The deal starts only once switchScreen has left GameState.priceTable at 1.
                    beginDeal();
                }
                break;
            }
            case 45: { // showdown result
                switch (keyCode) {

                    case 5:
                    case 10:
                    case 12: {
                        // Keys are ignored while blink is 1, because paintShowdown is then running
                        // its reveal count. Once paintShowdown has set blink to 3, the next
                        // confirm starts a new round.
                        if (blink != 0) {
                            if (blink == 3) {
                                game.clearSoundRequest();
                                newRound();
                            }
                            break;
                        }
                        // holds[2] == 0 means the player won, so GameState.doneFlags is paid into
                        // balances[0] before the game is saved.
                        if (holds[2] == 0) {
                            game.balances[0] += GameState.doneFlags;
                        }
                        game.saveGame();
                        if (holds[2] == 0) {
                            game.requestSound(139, false); // win
                        } else {
                            game.requestSound(140, false); // lose
                        }
                        blink = 1;
                        break;
                    }
                }
                return;

            }
        }
        // The current phase is stored so that phase 29 can restore it later.
        if (callBase && keyCode == 11) {
            GameState.playPendingSound();
            game.spareCounter = phase;
            phase = 29;
        }
    }

    private void newRound() {
        Config.drawSprite(Config.sprites, 22, Config.textX, (Config.screenHeight - 14) / 2, 3);
        blink = 0;
        GameState.trackId = 0;
        GameState.doneFlags = 0L;
        // counters[0] chooses the prompt that paintMenuScreen shows: a random 0 to 2, or prompt 3
        // whenever balances[0] is at most 1,000,000.
        counters[0] = Config.rnd % 3;
        if (game.balances[0] <= 1000000L) {
            counters[0] = 3;
        }
        toggleFlag ^= 1;
        phase = 40;
    }

    /**
     * Draws one frame for the current phase. Phase 100 draws nothing, because it never outlasts a
     * handleKey call.
     */
    public final void render() {
        switch (phase) {
            case -1: {
                GameState.drawFade();
                if (GameState.introTick == 3) {
                    newRound();
                }
                break;
            }
            case 29: {
                game.drawTable();
                break;
            }
            case 40: {
                paintMenuScreen();
                break;
            }
            case 41: {
                super.startRound();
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
        Config.graphics.drawImage(game.backBuffer, 0, 0, 20);
        // Prompts 1 and 2 pass style 1 to showPrompt; the others pass 0.
        if (counters[0] == 0) {
            GameState.showPrompt(209, 0, 41);
        } else if (counters[0] == 1) {
            GameState.showPrompt(210, 1, 41);
        } else if (counters[0] == 2) {
            GameState.showPrompt(211, 1, 41);
        } else if (counters[0] == 3) {
            GameState.showPrompt(212, 0, 41);
        } else if (counters[0] == 4) {
            GameState.showPrompt(213, 0, 41);
        }
        GameState.drawBetScreen();
        Config.bgIndex = 0;
        Config.lastMode = -1;
    }

    private void beginDeal() {
        // Restarts the frame counter that paintDeal animates with. trackId decides whether
        // paintDeal runs the first deal (0) or the redraw.
        counters[0] = 0;
        phase = 42;
    }

    private void paintDeal() {
        Config.graphics.drawImage(game.backBuffer, 0, 0, 20);
        GameState.initBalances();
        // On the first deal the player sees (c+2)/2 cards and the dealer (c+1)/2, where c is
        // counters[0], so the two hands grow in turn. c=0 gives 1 and 0, c=1 gives 1 and 1, c=2
        // gives 2 and 1, and c=9 gives 5 and 5. A dealtCount of 5 keeps every card face down.
        if (trackId == 0) {
            // Animate dealing cards
            drawHand(0, (counters[0] + 2) / 2, 5); // your hand
            drawHand(1, (counters[0] + 1) / 2, 5); // dealer hand
            if (counters[0] == 1) {
                game.requestSound(129, false); // deal cards
            }
            counters[0]++;
            // After ten frames, drawTimerBar(0) leaves the value in GameState.lastSoundId that
            // paintDiscard shows as the hand score. The discard cursor starts on the middle card.
            if (counters[0] >= 10) { // anim len
                phase = 100;
                for (int i = 0; i < 5; i++) {
                    holds[i] = 0;
                }
                trackId = 5;
                this.drawTimerBar(0);
                game.cursors[2] = 2; // discard cursor
                blink = 0;
                phase = 43;
            }
        } else {
            // In the redraw, holds[0] and holds[1] are the kept-card counts set by discardAndDeal.
            // For frames 0 to 2 only the kept cards show; the player's are face up and the
            // dealer's kept ones face down.
            if (counters[0] < 3) {
                drawHand(0, holds[0], 0);
                drawHand(1, holds[1], holds[1]);
            } else {
                int yourCards;
                // From frame 3 each hand gains one card per frame, up to 5. With 2 kept cards,
                // frames 3 to 6 show 2, 3, 4 and 5.
                yourCards = (counters[0] - 3) + holds[0];
                yourCards = yourCards > 5 ? 5 : yourCards;
                this.drawHand(0, yourCards, 0);

                int dealerCards;
                dealerCards = (counters[0] - 3) + holds[1];
                dealerCards = dealerCards > 5 ? 5 : dealerCards;
                this.drawHand(1, dealerCards, dealerCards);

                if ((counters[0] - 3) + holds[1] < 5) {
                    game.requestSound(119, false); // card home sound
                }

                // At frame 7 both hands are scored: holds[0] and holds[1] change from kept counts
                // to the lastSoundId values from drawTimerBar. holds[2] records the winner, 0 for
                // the player and 1 for the dealer, and equal scores are settled by buildMenu(0,
                // 1).
                if (counters[0] == 7) {

                    trackId = 5;

                    this.drawTimerBar(0);
                    holds[0] = GameState.lastSoundId;

                    this.drawTimerBar(1);
                    holds[1] = GameState.lastSoundId;

                    // Copy dealer cards to visible hand
                    for (int i = 0; i < 5; i++) {
                        hands[1].cards[i] = hands[1].dealt[i];
                    }

                    if (holds[0] == holds[1]) {
                        holds[2] = buildMenu(0, 1);
                    } else if (holds[0] > holds[1]) {
                        holds[2] = 0;
                    } else {
                        holds[2] = 1;
                    }

                    counters[0] = 0;
                    // counters[1] is a random bit that selects the prompt in paintShowdown, and
                    // counters[3] restarts as its reveal timer.
                    counters[1] = Config.rnd & 1;
                    if (++counters[2] > 3) {
                        counters[2] = 0;
                    }
                    counters[3] = 0;
                    phase = 45;
                }
            }
            counters[0]++;
        }
        Config.frameDelay = 7;
    }

    // Replaces the discarded cards and sets up the dealer's draw
    private void discardAndDeal() {
        // Despite its name, discardCount counts the held cards. Those cards are packed to the
        // front in their order, and every other slot i takes deck[i + 10]. For example, keeping 2
        // cards fills slots 2 to 4 from deck[12] to deck[14].
        int discardCount = 0;
        int[] retained = new int[5];
        for (int i = 0; i < 5; i++) {
            if (holds[i] == 1) {
                retained[discardCount] = hands[0].cards[i];
                discardCount++;
            }
        }
        for (int i = 0; i < discardCount; i++) {
            hands[0].cards[i] = retained[i];
        }
        for (int i = discardCount; i < 5; i++) {
            hands[0].cards[i] = deck[i + 10];
        }
        holds[0] = discardCount;
        trackId = 5;
        // Scores the dealer's hand into GameState.lastSoundId, and the switch uses that value to
        // decide how many of the dealer's dealt cards stay. 102 keeps only the first card, and
        // only when balances[0] % 13 is 10, 11 or 12; 103 keeps 2, 105 keeps 3, 104 keeps 4 and
        // 106 to 112 keep all five.
        this.drawTimerBar(1);
        switch (GameState.lastSoundId) {
            case 102: {
                if (balances[0] % 13 == 12 || balances[0] % 13 == 11 || balances[0] % 13 == 10) {
                    holds[1] = 1;
                    hands[1].cards[0] = balances[0];
                    for (int i = 0; i < 4; i++) {
                        // The dealer's replacements start at deck[16], so they never overlap the
                        // player's deck[10] to deck[14].
                        hands[1].cards[i + 1] = deck[i + 16];
                    }
                } else {
                    holds[1] = 0;
                    for (int i = 0; i < 5; i++) {
                        hands[1].cards[i] = deck[i + 16];
                    }
                }
                break;
            }
            case 103: {
                holds[1] = 2;
                hands[1].cards[0] = hands[1].dealt[0];
                hands[1].cards[1] = hands[1].dealt[1];
                hands[1].cards[2] = deck[16];
                hands[1].cards[3] = deck[17];
                hands[1].cards[4] = deck[18];
                break;
            }
            case 104: {
                holds[1] = 4;
                int i;
                for (i = 0; i < 4; i++) {
                    hands[1].cards[i] = hands[1].dealt[i];
                }
                hands[1].cards[i] = deck[16];
                break;
            }
            case 105: {
                holds[1] = 3;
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
                holds[1] = 5;
                for (int i = 0; i < 5; i++) {
                    hands[1].cards[i] = hands[1].dealt[i];
                }
                break;
            }
        }
        // trackId is already 5, so the deal that now begins runs paintDeal's redraw branch.
        beginDeal();
    }

    private void paintDiscard() {
        Config.graphics.drawImage(game.backBuffer, 0, 0, 20);
        GameState.initBalances();
        drawHand(0, 5, 0);
        drawHand(1, 5, 5);
        for (int i = 0; i < 5; i++) {
            if (holds[i] == 1) {
                int handY = Config.screenHeight - 14 - 29 - 3;
                int handX = (Config.screenWidth - 24 * 5) / 2;
                // Draws a marker under each held card, using the same row and column layout as
                // drawHand.
                Config.drawSprite(53, handX + 24 * i + 11, handY + 14, 3);
            }
        }
        GameState.showMessage(2, Config.screenHeight - 14 - 29 - 5, GameState.lastSoundId - 102, 36); // hand score
        GameState.showPrompt(219, 0, 41);
        GameState.showChoice(217, 218, -1);
        // The cursor frame blinks with bit 4 of Config.rnd. It is two nested rectangles, 26x32
        // around 24x30, drawn behind the 24-pixel card slot.
        if (phase != 29 && (Config.rnd & 4) == 0) {
            int handY = Config.screenHeight - 14 - 29 - 3;
            int handX = (Config.screenWidth - 24 * 5) / 2;
            Config.fillRect(handX + 24 * game.cursors[2] - 2, handY - 2, 26, 32, 16711680);
            Config.fillRect(handX + 24 * game.cursors[2] - 1, handY - 1, 24, 30, 16746496);
        }
        if (phase != 29) {
            Config.bgIndex = 11;
            Config.lastMode = -1;
        }
    }

    private void paintShowdown() {
        Config.graphics.drawImage(game.backBuffer, 0, 0, 20);
        GameState.initBalances();
        // blink steps through three states. 0 shows the dealer face down with a prompt, 1 reveals
        // the dealer and the win or lose text for 16 frames, and 3 holds the revealed hands until
        // handleKey starts a new round.
        if (blink == 0) {
            drawHand(0, 5, 0);
            drawHand(1, 5, 5);
            // holds[1] now holds the dealer's score, so together with the random counters[1] it
            // selects one of three prompts.
            if (holds[1] >= 105 && counters[1] == 1) {
                showPrompt(214, 1, 41);
            } else if (holds[1] == 102 && counters[1] == 1) {
                showPrompt(215, 2, 41);
            } else {
                showPrompt(216, 1, 41);
            }
            Config.bgIndex = 0;
        } else if (blink == 1) {
            drawHand(0, 5, 0);
            drawHand(1, 5, 0);
            GameState.showMessage(Config.screenWidth - 2, 34, holds[1] - 102, 24); // dealer score
            if (holds[2] == 0) {
                Config.drawSprite(Config.textSheet, 287, Config.textX, Config.textY - 7, 0);
            } else {
                Config.drawSprite(Config.textSheet, 286, Config.textX, Config.textY - 7, 0);
            }
            if (++counters[3] > 15) {
                counters[3] = 0;
                blink = 3;
            }
            Config.frameDelay = 7;
        } else if (blink == 3) {
            drawHand(0, 5, 0);
            drawHand(1, 5, 0);
            GameState.showMessage(Config.screenWidth - 2, 34, holds[1] - 102, 24); // dealer score
            Config.bgIndex = 0;
        }
        GameState.showMessage(2, Config.screenHeight - 14 - 29 - 5, holds[0] - 102, 36); // hand score
    }

    // Cards below dealtCount are drawn face down
    private void drawHand(int handIdx, int visibleCount, int dealtCount) {
        // The player's hand is drawn along the bottom and the dealer's at y 3. Five 24-pixel slots
        // are centred, so a 176-pixel-wide screen puts the first slot at x 28.
        int handY = handIdx == 0 ? Config.screenHeight - 14 - 29 - 3 : 3;
        int handX = (Config.screenWidth - 24 * 5) / 2;
        for (int i = 0; i < visibleCount; i++) {
            // Passing -1 draws the slot without showing the card value.
            GameState.drawCardSlot(i >= dealtCount ? hands[handIdx].cards[i] : -1, handX, handY);
            handX += 24;
        }
    }
}
