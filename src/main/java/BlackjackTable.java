/*
 * Runs one blackjack table as a frame-driven state machine: paint() is called every frame and both
 * draws and advances the round, while handleKey() reacts to input. phase holds the top-level
 * state, dealPhase the step inside a deal, and handState[BS_RANK] serves as the menu message
 * selector or as the frame counter of the current state, so each transition resets it. A round
 * moves from loading through startRound to the menu; a confirm calls prepareDeal and shows the
 * countdown, and a placed bet starts dealing. The player hits or stands, then decideDealerAction
 * and dealer draws repeat until settleRound pays out and the result banner shows; a confirm there
 * calls startRound again. Hand data lives in the inherited hands, handCounts and handState arrays,
 * which are cleared when each deal starts.
 */
import javax.microedition.lcdui.Graphics;

// Blackjack table: bet menu, countdown, dealing, player and dealer turns and payout.
// Shared helpers (countdown, card drawing, settings, status bar) are inherited from GameState.
public final class BlackjackTable extends GameState {
    private static final int B_STATE_LOADING = -1;     // waits for GameState.loadStep to reach 3
    private static final int B_STATE_SETTINGS = 29;    // settings overlay; the interrupted state is kept in CasinoGame.outerState
    private static final int B_STATE_MENU = 50;        // table menu / notices
    private static final int B_STATE_DEAL_INTRO = 51;  // countdown before the deal
    private static final int B_STATE_DEAL = 52;        // dealing animation and player action
    private static final int B_STATE_RESOLVE = 53;     // result banner

    /**
     * dealPhase starts at B_DEAL_PLACE and moves to B_DEAL_PLAYER_ACTION. A hit goes to
     * B_DEAL_PLAYER_DRAW and back, and a stand or finished hand goes to B_DEAL_SETTLE, which may
     * loop through B_DEAL_DEALER_DRAW until a result is chosen.
     */
    private static final int B_DEAL_PLACE = 0;
    private static final int B_DEAL_PLAYER_ACTION = 1;
    private static final int B_DEAL_PLAYER_DRAW = 2;
    private static final int B_DEAL_DEALER_DRAW = 3;
    private static final int B_DEAL_SETTLE = 4;

    /**
     * Left x of the bust and blackjack badges drawn by drawBadges.
     */
    private static final int B_DEAL_MARKER_X = 5;

    // handState indices.
    private static final int BS_RANK = 0;        // menu message in B_STATE_MENU, frame counter in the other states
    /**
     * Only cleared, when the low-balance notice sends the player away from the table.
     */
    private static final int BS_CUT_POS = 1;
    private static final int BS_PL_NATURAL = 2;  // player holds a natural blackjack
    private static final int BS_DD_NATURAL = 3;  // dealer holds a natural blackjack
    private static final int BS_DD_ACTION = 4;   // what follows the player's stand

    /**
     * Values of handState[BS_DD_ACTION], set by decideDealerAction and read by the settle step:
     * DEALER_WINS ends in a loss, HIT sends the dealer to draw, PUSH is a tie, and BUST and
     * NATURAL are player wins.
     */
    private static final int B_DD_ACTION_DEALER_WINS = 1;
    private static final int B_DD_ACTION_HIT = 2;
    private static final int B_DD_ACTION_PUSH = 3;
    private static final int B_DD_ACTION_BUST = 4;
    private static final int B_DD_ACTION_NATURAL = 5;

    // handCounts layout: [0] player card count, [1] dealer card count,
    // [2] player total, [3] dealer total, [4] result kind.
    private static final int B_RSLT_KIND_WIN = 0;
    /**
     * Values of handCounts[4], chosen at the end of the settle step; settleRound pays by them and
     * the resolve banner picks its text by them.
     */
    private static final int B_RSLT_KIND_LOSE = 1;
    private static final int B_RSLT_KIND_TIE = 2;

    // Selects the alternate result message set; rolled at the start of each deal.
    private static int altMessageSet;
    // Offset added to the result message id; rolled at the start of each deal.
    private static int messageOffset;
    // Selects the alternate push message; rolled at the start of each deal.
    private static int altPushMessage;

    /**
     * Starts in the loading state; paint() ticks the inherited loader until loadStep reaches 3 and
     * then calls startRound.
     */
    public BlackjackTable() {
        this.phase = B_STATE_LOADING;
        this.setStage(0);
    }

    // Key codes 5, 10 and 12 confirm; 2, 8, 13 and 14 move the cursor; 11 opens the settings.
    @Override
    public final void handleKey(int key) {
        // Set by the states in which key 11 may open the settings overlay; the check after the
        // switch acts on it, so the state's own handling runs before the overlay opens.
        boolean allowSettings = false;
        switch (phase) {
            case B_STATE_SETTINGS:
                CasinoGame.handleMenuKey(key);
                // The overlay stays up until Config.closeMenu is set; the state saved in
                // CasinoGame.outerState when it opened is then restored, so the round continues
                // where it stopped.
                if (Config.closeMenu) {
                    CasinoGame.inGame = 0;
                    phase = CasinoGame.outerState;
                }
                break;

            case B_STATE_MENU:
                switch (key) {
                    case 5:
                    case 10:
                    case 12:
                        // Message 3 is the low-balance notice: the first confirm moves to message
                        // 4 and the second leaves the table. Messages 0 to 2 start a deal instead.
                        if (handState[BS_RANK] == 3) {
                            handState[BS_RANK] = 4;
                            break;
                        }
                        if (handState[BS_RANK] == 4) {
                            // Low-balance notice acknowledged: leave the table.
                            CasinoGame.screenKind = 0;
                            // Switches the outer game to state 10, saves, and starts loading stage
                            // 2; the break keeps the deal from starting.
                            CasinoGame.state = 10;
                            CasinoGame.saveGame();
                            CasinoGame.inGame = 0;
                            CasinoGame.startLoading(2);
                            handState[BS_CUT_POS] = 0;
                            CasinoGame.counter = 2;
                            break;
                        }
                        // The inherited prepareDeal runs before the switch to the countdown state,
                        // whose keys go to processKey and whose drawing goes to drawBet.
                        this.prepareDeal();
                        phase = B_STATE_DEAL_INTRO;
                        break;
                    default:
                        break;
                }
                allowSettings = true;
                break;

            case B_STATE_DEAL_INTRO:
                // Settings may open only while GameState.waitTimer is zero; the key still reaches
                // processKey below either way.
                if (GameState.waitTimer == 0L && 11 == key) {
                    allowSettings = true;
                }
                this.processKey(key);
                // Once the inherited bet handling reports betPlaced as 1, all per-hand data is
                // cleared: card counts, totals, result kind, frame counter and both natural flags,
                // which scoreHand only ever sets and never clears.
                if (GameState.betPlaced == 1) {
                    dealPhase = B_DEAL_PLACE;
                    // The hit/stand cursor starts on hit.
                    CasinoGame.cursors[2] = 0;
                    handCounts[0] = 0;
                    handCounts[1] = 0;
                    handCounts[2] = 0;
                    handCounts[3] = 0;
                    handCounts[4] = 0;
                    handState[BS_RANK] = 0;
                    handState[BS_PL_NATURAL] = 0;
                    handState[BS_DD_NATURAL] = 0;
                    handState[BS_DD_ACTION] = 0;
                    phase = B_STATE_DEAL;
                    // The three message choices are rolled once per deal, so the settle text stays
                    // the same on every frame of it; the two alternates come from the parity of
                    // Config.frame and Config.halfFrame.
                    messageOffset = Config.randomBetween(0, 4);
                    altMessageSet = Config.frame & 1;
                    altPushMessage = Config.halfFrame & 1;
                }
                break;

            case B_STATE_DEAL:
                // Input counts only while the player acts with a total under 21; at 21 or over,
                // the paint loop advances on its own.
                if ((dealPhase == B_DEAL_PLAYER_ACTION) & (handCounts[2] < 21)) {
                    switch (key) {
                        case 2:
                        case 8:
                        case 13:
                        case 14:
                            // cursors[2] toggles between 0 for hit and 1 for stand, matching the
                            // two options drawn by drawPrompt.
                            CasinoGame.cursors[2] ^= 1;
                            break;
                        case 5:
                        case 10:
                        case 12:
                            if (CasinoGame.cursors[2] == 0) {
                                // Hit.
                                CasinoGame.requestSound(117, false);
                                // The count goes up before scoreHand, so the next card already
                                // held in hands[0].cards is totalled; the frame counter restarts
                                // the draw animation, and animTick restarts so the hint message
                                // shows again afterwards.
                                dealPhase = B_DEAL_PLAYER_DRAW;
                                handCounts[0]++;
                                scoreHand(0);
                                handState[BS_RANK] = 0;
                                GameState.animTick = 0;
                            } else if (CasinoGame.cursors[2] == 1) {
                                // Stand.
                                CasinoGame.requestSound(117, false);
                                // Standing goes straight to settling: the dealer's cards are
                                // totalled for the first time here, and decideDealerAction reads
                                // both totals to pick the next step. settleTick restarts the delay
                                // before the outcome message.
                                dealPhase = B_DEAL_SETTLE;
                                GameState.settleTick = 0;
                                GameState.animTick = Config.frame & 1;
                                scoreHand(1);
                                decideDealerAction();
                                handState[BS_RANK] = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
                allowSettings = true;
                break;

            case B_STATE_RESOLVE:
                switch (key) {
                    case 5:
                    case 10:
                    case 12:
                        CasinoGame.stopSound();
                        this.startRound();
                        break;
                    default:
                        break;
                }
                allowSettings = true;
                break;

            default:
                break;
        }
        // The current phase is saved before it becomes B_STATE_SETTINGS, so the overlay's close
        // path can return to it.
        if (allowSettings && key == 11) {
            GameState.openMenu();
            CasinoGame.outerState = phase;
            phase = B_STATE_SETTINGS;
        }
    }

    @Override
    public final void paint() {
        // Each case both draws the frame and advances timers or counters, so the frame rate sets
        // the pace of every animation and delay.
        switch (phase) {
            case B_STATE_LOADING:
                GameState.tick();
                // The early return skips the rest of this frame once the table has moved to the
                // menu.
                if (GameState.loadStep == 3) {
                    startRound();
                    return;
                }
                break;

            case B_STATE_SETTINGS:
                CasinoGame.drawMenu();
                break;

            case B_STATE_MENU:
                Config.graphics.drawImage(CasinoGame.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                // Menu message by handState[BS_RANK]: 0 to 2 come from startRound's frame roll; 3
                // and 4 are the low-balance notice and its follow-up.
                if (handState[BS_RANK] == 0) {
                    GameState.drawMessage(179, 0, 40);
                } else if (handState[BS_RANK] == 1) {
                    GameState.drawMessage(180, 1, 40);
                } else if (handState[BS_RANK] == 2) {
                    GameState.drawMessage(181, 1, 40);
                } else if (handState[BS_RANK] == 3) {
                    GameState.drawMessage(182, 0, 40);
                } else if (handState[BS_RANK] == 4) {
                    GameState.drawMessage(183, 0, 40);
                }
                GameState.drawStatus();
                Config.leftSoftkey = 0;
                Config.rightSoftkey = -1;
                break;

            case B_STATE_DEAL_INTRO:
                drawBet();
                break;

            case B_STATE_DEAL:
                {
                    Config.graphics.drawImage(CasinoGame.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    GameState.drawPot();
                    if (dealPhase == B_DEAL_PLACE) {
                        // Two cards each, alternating player and dealer.
                        if (((handState[BS_RANK] == 0) | (handState[BS_RANK] == 4))) {
                            // The frame counter runs 0 to 8. On frames 0 and 4 image 32 is drawn
                            // below centre and on 2 and 6 above it; the card it leads to appears
                            // on the next frame: player's first on 1, dealer's first on 3,
                            // player's second on 5, dealer's second face down on 7.
                            Config.drawImage(32, Config.centerX, (Config.centerY + 20), 3);
                        } else if (((handState[BS_RANK] == 2) | (handState[BS_RANK] == 6))) {
                            Config.drawImage(32, Config.centerX, (Config.centerY - 20), 3);
                        }
                        // Only odd frames pass this test, and the range test below keeps only
                        // frame 1, so sound 129 plays once per deal.
                        boolean playSfx = (handState[BS_RANK] == 1) || (handState[BS_RANK] == 3)
                            || (handState[BS_RANK] == 5) || (handState[BS_RANK] == 7);
                        if (playSfx && phase == B_STATE_DEAL) {
                            if ((handState[BS_RANK] > 0) && (handState[BS_RANK] < 3)) {
                                CasinoGame.requestSound(129, false);
                            }
                        }
                        if (handState[BS_RANK] >= 1) {
                            // count stays 2 while drawnCount grows, so each card is placed at its
                            // final position and does not shift when the second card arrives.
                            drawHand(0, 2, 1, false);
                        }
                        if (handState[BS_RANK] >= 3) {
                            drawHand(1, 2, 1, false);
                        }
                        if (handState[BS_RANK] >= 5) {
                            drawHand(0, 2, 2, false);
                        }
                        if (handState[BS_RANK] >= 7) {
                            drawHand(1, 2, 2, true);
                        }
                        if (phase == B_STATE_DEAL) {
                            handState[BS_RANK]++;
                        }
                        // After nine frames both hands hold two cards. Only the player is
                        // totalled; the dealer total stays 0, so drawHand shows no dealer number
                        // until the stand.
                        if (handState[BS_RANK] >= 9) {
                            dealPhase = B_DEAL_PLAYER_ACTION;
                            GameState.animTick = 0;
                            handState[BS_RANK] = 0;
                            handCounts[0] = 2;
                            handCounts[1] = 2;
                            scoreHand(0);
                        }
                    } else if (dealPhase == B_DEAL_PLAYER_ACTION) {
                        // The dealer's second card stays masked while the player acts.
                        drawHand(0, handCounts[0], handCounts[0], false);
                        drawHand(1, 2, 2, true);
                        // A natural blackjack totals 21, which also blocks input, so the counter
                        // simply runs nine frames and then settles.
                        if (handState[BS_PL_NATURAL] == 1) {
                            if (phase == B_STATE_DEAL) {
                                handState[BS_RANK]++;
                            }
                        } else {
                            // Hint messages show for the first 12 frames after the last reset of
                            // animTick: one below 16, another from 16 to 20.
                            if (handCounts[2] < 16) {
                                if (GameState.animTick < 12) {
                                    GameState.drawMessage(184, 0, 40);
                                }
                            } else if (handCounts[2] < 21) {
                                if (GameState.animTick < 12) {
                                    GameState.drawMessage(185, 0, 40);
                                }
                            } else if (handCounts[2] > 21) {
                                // A bust or exactly 21 ends the player's turn: the message stays
                                // up and the frame counter runs until it passes 8.
                                GameState.drawMessage(188, 1, 40);
                                if (phase == B_STATE_DEAL) {
                                    handState[BS_RANK]++;
                                }
                            } else if ((handCounts[2] == 21 || handCounts[0] == 5)) {
                                GameState.drawMessage(186, 0, 40);
                                if (phase == B_STATE_DEAL) {
                                    handState[BS_RANK]++;
                                }
                            }
                            if (phase == B_STATE_DEAL) {
                                GameState.animTick++;
                            }
                        }
                        drawBadges();
                        if ((handCounts[2] < 21)) {
                            // The hit or stand prompt is shown only while input is accepted.
                            GameState.drawPrompt(231, 232, CasinoGame.cursors[2]);
                        }
                        // Same settle entry as the stand key. After a bust the player's total is
                        // over 21, so decideDealerAction picks B_DD_ACTION_DEALER_WINS.
                        if (handState[BS_RANK] > 8) {
                            dealPhase = B_DEAL_SETTLE;
                            GameState.settleTick = 0;
                            GameState.animTick = Config.frame & 1;
                            scoreHand(1);
                            decideDealerAction();
                            handState[BS_RANK] = 0;
                        }
                    } else if (dealPhase == B_DEAL_PLAYER_DRAW) {
                        // The new player card shows from the third frame on.
                        int playerPaintCount;
                        // Frame 1 draws image 32 below centre and frame 2 plays sound 119 as the
                        // card appears; after six frames control returns to the player.
                        if (handState[BS_RANK] < 2) {
                            playerPaintCount = handCounts[0] - 1;
                        } else {
                            playerPaintCount = handCounts[0];
                        }
                        if ((handState[BS_RANK] == 2 & phase == B_STATE_DEAL)) {
                            CasinoGame.requestSound(119, false);
                        }
                        drawHand(0, playerPaintCount, playerPaintCount, false);
                        drawHand(1, 2, 2, true);
                        if (handState[BS_RANK] == 1) {
                            Config.drawImage(32, Config.centerX, (Config.centerY + 20), 3);
                        }
                        if (phase == B_STATE_DEAL) {
                            handState[BS_RANK]++;
                        }
                        // Back in B_DEAL_PLAYER_ACTION, animTick was reset by the hit, so the hint
                        // for the new total shows again.
                        if (handState[BS_RANK] > 5) {
                            dealPhase = B_DEAL_PLAYER_ACTION;
                            handState[BS_RANK] = 0;
                        }
                    } else if (dealPhase == B_DEAL_DEALER_DRAW) {
                        // The new dealer card shows from the third frame on.
                        int dealerPaintCount;
                        // Same six-frame timing as the player draw, with image 32 above centre;
                        // from here on the dealer's hand is drawn unmasked.
                        if (handState[BS_RANK] < 2) {
                            dealerPaintCount = handCounts[1] - 1;
                        } else {
                            dealerPaintCount = handCounts[1];
                        }
                        if ((handState[BS_RANK] == 2 & phase == B_STATE_DEAL)) {
                            CasinoGame.requestSound(119, false);
                        }
                        drawHand(0, handCounts[0], handCounts[0], false);
                        drawHand(1, dealerPaintCount, dealerPaintCount, false);
                        if (handState[BS_RANK] == 1) {
                            Config.drawImage(32, Config.centerX, (Config.centerY - 20), 3);
                        }
                        if (phase == B_STATE_DEAL) {
                            handState[BS_RANK]++;
                        }
                        // After the card lands the dealer is totalled again and the action chosen
                        // anew, so dealer draws repeat until decideDealerAction stops returning
                        // B_DD_ACTION_HIT.
                        if (handState[BS_RANK] > 5) {
                            dealPhase = B_DEAL_SETTLE;
                            GameState.animTick = Config.frame & 1;
                            handState[BS_RANK] = 0;
                            GameState.settleTick = 0;
                            scoreHand(1);
                            decideDealerAction();
                        }
                    } else if (dealPhase == B_DEAL_SETTLE) {
                        // Both hands face up; after a short delay show the outcome message.
                        drawHand(0, handCounts[0], handCounts[0], false);
                        drawHand(1, handCounts[1], handCounts[1], false);
                        drawBadges();
                        // settleTick starts at 0 and is raised after this test, so seven frames
                        // pass before any message; from then on the frame counter rises each
                        // frame.
                        if (GameState.settleTick > 6) {
                            // A dealer natural shows no message here; only its badge from
                            // drawBadges marks it.
                            if (handState[BS_DD_NATURAL] != 1) {
                                int resultId;
                                int style;
                                int messageY;
                                // Message by dealer action. Win and loss ids are a base plus
                                // messageOffset: 195 or 199 for a dealer win, 191 or 203 for a
                                // dealer bust or player natural, with the base and y chosen by
                                // altMessageSet; a push uses 189 at y 40 or 190 at y 56.
                                if (handState[BS_DD_ACTION] == B_DD_ACTION_HIT) {
                                    resultId = 187;
                                    style = 0;
                                    messageY = 40;
                                    GameState.drawMessage(resultId, style, messageY);
                                } else if (handState[BS_DD_ACTION] == B_DD_ACTION_PUSH) {
                                    if (altPushMessage != 0) {
                                        resultId = 190;
                                        style = 0;
                                        messageY = 56;
                                    } else {
                                        resultId = 189;
                                        style = 0;
                                        messageY = 40;
                                    }
                                    GameState.drawMessage(resultId, style, messageY);
                                } else {
                                    int baseId = -1;
                                    int baseStyle = 0;
                                    if (handState[BS_DD_ACTION] != B_DD_ACTION_BUST
                                            && handState[BS_DD_ACTION] != B_DD_ACTION_NATURAL) {
                                        if (handState[BS_DD_ACTION] == B_DD_ACTION_DEALER_WINS) {
                                            if (altMessageSet == 0) {
                                                baseId = 195;
                                                baseStyle = 2;
                                            } else {
                                                baseId = 199;
                                            }
                                        }
                                    } else if (altMessageSet == 0) {
                                        baseId = 191;
                                        baseStyle = 1;
                                    } else {
                                        baseId = 203;
                                    }
                                    if (baseId != -1) {
                                        // Example: altMessageSet 0 and messageOffset 2 after a
                                        // dealer bust give id 193, style 1, y 56.
                                        resultId = baseId + messageOffset;
                                        style = baseStyle;
                                        if (altMessageSet == 0) {
                                            messageY = 56;
                                        } else {
                                            messageY = 40;
                                        }
                                        GameState.drawMessage(resultId, style, messageY);
                                    }
                                }
                            }
                            if (phase == B_STATE_DEAL) {
                                handState[BS_RANK]++;
                            }
                        }
                        if (phase == B_STATE_DEAL) {
                            GameState.settleTick++;
                        }
                        // The counter passes 7 after eight message frames. A dealer natural is
                        // checked first and overrides the dealer action: a tie if the player also
                        // holds one, otherwise a loss.
                        if (handState[BS_RANK] > 7) {
                            if (handState[BS_DD_NATURAL] == 1) {
                                if (handState[BS_PL_NATURAL] == 1) {
                                    handCounts[4] = B_RSLT_KIND_TIE;
                                } else {
                                    handCounts[4] = B_RSLT_KIND_LOSE;
                                }
                                settleRound();
                            } else if (handState[BS_DD_ACTION] == B_DD_ACTION_DEALER_WINS) {
                                handCounts[4] = B_RSLT_KIND_LOSE;
                                settleRound();
                            } else if (handState[BS_DD_ACTION] == B_DD_ACTION_HIT) {
                                // Dealer draws another card.
                                dealPhase = B_DEAL_DEALER_DRAW;
                                // The raised count exposes the next card in hands[1].cards; the
                                // dealer draw step rescores the hand once its animation ends.
                                handCounts[1]++;
                                handState[BS_RANK] = 0;
                            } else if (handState[BS_DD_ACTION] == B_DD_ACTION_PUSH) {
                                handCounts[4] = B_RSLT_KIND_TIE;
                                settleRound();
                            } else if ((handState[BS_DD_ACTION] == B_DD_ACTION_BUST
                                    || handState[BS_DD_ACTION] == B_DD_ACTION_NATURAL)) {
                                handCounts[4] = B_RSLT_KIND_WIN;
                                settleRound();
                            }
                        }
                    }
                    // Softkeys are reset on every dealing frame.
                    if (phase != B_STATE_SETTINGS) {
                        Config.leftSoftkey = 0;
                        Config.rightSoftkey = -1;
                    }
                }
                break;

            case B_STATE_RESOLVE:
                {
                    Config.graphics.drawImage(CasinoGame.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    GameState.drawPot();
                    drawHand(0, handCounts[0], handCounts[0], false);
                    drawHand(1, handCounts[1], handCounts[1], false);
                    drawBadges();
                    // Result banner for the first 25 frames.
                    if (handState[BS_RANK] < 25) {
                        // settleRound reset the frame counter, so the banner 287, 286 or 288 for
                        // win, loss or tie shows for 25 frames; the hands stay on screen after
                        // that until a confirm starts the next round.
                        if (handCounts[4] == B_RSLT_KIND_WIN) {
                            Config.infoFont.drawText(287, Config.centerX, (Config.centerY - 7), 0);
                        } else if (handCounts[4] == B_RSLT_KIND_LOSE) {
                            Config.infoFont.drawText(286, Config.centerX, (Config.centerY - 7), 0);
                        } else {
                            Config.infoFont.drawText(288, Config.centerX, (Config.centerY - 7), 0);
                        }
                    }
                    if (phase == B_STATE_RESOLVE) {
                        handState[BS_RANK]++;
                    }
                    Config.leftSoftkey = 0;
                    Config.rightSoftkey = -1;
                }
                break;

            default:
                break;
        }
    }

    // Returns to the table menu with a fresh pot; a low balance shows the notice instead.
    private void startRound() {
        // Text 23 is drawn once, centred, before the table switches to the menu.
        Config.titleFont.drawText(23, Config.centerX, ((Config.height - 14) / 2), 3);
        dealPhase = B_DEAL_PLACE;
        GameState.cardsDealt = 0;
        GameState.pot = 0L;
        // Frame count modulo 3 picks menu message 0, 1 or 2.
        handState[BS_RANK] = (Config.frame % 3);
        // A balance at or below 100000 in district 0, or 1000000 in any other district, shows the
        // notice instead; for example, exactly 100000 in district 0 leads to message 3.
        if (CasinoGame.balances[0] <= (CasinoGame.district == 0 ? 100000 : 1000000)) {
            handState[BS_RANK] = 3;
        }
        phase = B_STATE_MENU;
    }

    // Draws one hand centred horizontally (player at the bottom, dealer at the top),
    // optionally covering the last card, followed by the hand total.
    private void drawHand(int hand, int count, int drawnCount, boolean maskLast) {
        // Player cards sit 46 pixels above the bottom edge, dealer cards 3 pixels below the top.
        int y = (hand == 0 ? Config.height - 14 - 29 - 3 : 3);
        for (int drawn = 0; (drawn < drawnCount); drawn++) {
            // count sets the layout and drawnCount how many cards are painted, so partly dealt
            // hands keep their final spacing. Cards step by 23/2 = 11 pixels; with Config.width
            // 176 and count 2, the first card's x is (176 - 34) / 2 = 71 and the second's is 82.
            int centeredX = (Config.width - (count + 1) * 23 / 2) / 2 + drawn * 23 / 2;
            GameState.drawCardAt(hands[hand].cards[drawn], centeredX, y);
            // Card id -1 is drawn over the last painted card to cover it.
            if (drawn == drawnCount - 1 && maskLast) {
                GameState.drawCardAt(-1, centeredX, y);
            }
        }
        // The total sits right of the row: with width 176 and count 2, digitLeftX is (176 + 57) /
        // 2 = 116, so tens are drawn at 98 and units at 106.
        int digitLeftX = (Config.width + (count + 3) * 23 / 2) / 2;
        y += 10;
        int total = (hand == 0 ? handCounts[2] : handCounts[3]);
        // A total of 0, as for the dealer before the stand, draws nothing. Digits come from a
        // strip in digitImages[6], 7 pixels per digit, and the tens digit is left out below 10.
        if (total > 0) {
            int tens = total / 10;
            int units = total % 10;
            if (tens != 0) {
                Config.drawImageRegion((digitLeftX - 18), y, GameState.digitImages[6], (tens * 7), 0, 7, 9);
            }
            Config.drawImageRegion((digitLeftX - 10), y, GameState.digitImages[6], (units * 7), 0, 7, 9);
        }
    }

    // Bust and blackjack badges for both hands.
    private void drawBadges() {
        // Text 289 marks a hand over 21 and text 290 a natural blackjack; player badges sit near
        // the bottom, dealer badges near the top.
        if (handCounts[2] > 21) {
            Config.infoFont.drawText(289, B_DEAL_MARKER_X, (Config.height - 14 - 25), 1);
        }
        if (handCounts[3] > 21) {
            Config.infoFont.drawText(289, B_DEAL_MARKER_X, 10, 1);
        }
        if (handState[BS_PL_NATURAL] == 1) {
            Config.infoFont.drawText(290, B_DEAL_MARKER_X, (Config.height - 14 - 20), 2);
        }
        if (handState[BS_DD_NATURAL] == 1) {
            Config.infoFont.drawText(290, B_DEAL_MARKER_X, 5, 3);
        }
    }

    // Compares the totals after the player stands and decides the next step.
    private void decideDealerAction() {
        // Player over 21: dealer wins. Player ahead: NATURAL if the player holds a natural,
        // otherwise the dealer hits. Equal totals: push above 16, dealer hits at 16 or below.
        // Dealer ahead: BUST if the dealer is over 21, otherwise dealer wins.
        if (handCounts[2] <= 21) {
            if (handCounts[2] > handCounts[3]) {
                // Example: player 20 against dealer 15 gives HIT; if the dealer then reaches 20 it
                // is a push, at 21 a dealer win, and at 23 a bust.
                if (handState[BS_PL_NATURAL] == 1) {
                    handState[BS_DD_ACTION] = B_DD_ACTION_NATURAL;
                    return;
                }
                handState[BS_DD_ACTION] = B_DD_ACTION_HIT;
                return;
            }
            if (handCounts[2] == handCounts[3]) {
                if (handCounts[2] > 16) {
                    handState[BS_DD_ACTION] = B_DD_ACTION_PUSH;
                    return;
                }
                handState[BS_DD_ACTION] = B_DD_ACTION_HIT;
                return;
            }
            if (handCounts[3] > 21) {
                handState[BS_DD_ACTION] = B_DD_ACTION_BUST;
                return;
            }
        }
        handState[BS_DD_ACTION] = B_DD_ACTION_DEALER_WINS;
    }

    // Totals a hand (face cards count 10, aces 1 or 11) and flags a natural blackjack.
    private void scoreHand(int hand) {
        int total = 0;
        int aceCount = 0;
        for (int card = 0; (card < handCounts[hand]); card++) {
            // card % 13 + 2 maps each card to a rank from 2 to 14; ranks 11 to 13 count 10, and 14
            // is the ace, which adds nothing in the loop and is counted separately.
            int point = hands[hand].cards[card] % 13 + 2;
            if (point > 10 & point < 14) {
                // J, Q, K
                point = 10;
            } else if (point == 14) {
                aceCount++;
                point = 0;
            }
            total += point;
        }
        if (aceCount > 0) {
            // Every ace counts 1; one of them counts 11 while the hand stays at 21 or less.
            total += aceCount - 1;
            // Examples: A, A, 9 gives 9 + 1 = 10, not over 10, so the last ace adds 11 for 21; A,
            // K, 5 gives 15, so it adds 1 for 16.
            if (total > 10) {
                total += 1;
            } else {
                total += 11;
            }
        }
        // Exactly two cards with one ace: the other card's rank must be 10 or higher, which covers
        // ten, jack, queen and king. The flag goes to handState index 2 for the player or 3 for
        // the dealer.
        if (handCounts[hand] == 2 && aceCount == 1) {
            // Natural blackjack: an ace next to a ten-value card.
            int firstRank = hands[hand].cards[0] % 13 + 2;
            if (firstRank == 14) {
                int secondRank = hands[hand].cards[1] % 13 + 2;
                if (secondRank > 9) {
                    handState[BS_PL_NATURAL + hand] = 1;
                }
            } else if (firstRank > 9) {
                handState[BS_PL_NATURAL + hand] = 1;
            }
        }
        // Totals go to handCounts[2] for the player and handCounts[3] for the dealer.
        handCounts[hand + 2] = total;
    }

    // Pays out the pot according to handCounts[4].
    private void settleRound() {
        // Resets the frame counter so the resolve banner runs its 25 frames from the start.
        handState[BS_RANK] = 0;
        // A win adds the pot to the balance, and a natural adds half the pot again, rounded down
        // by the shift, so a pot of 300 pays 450. A loss adds nothing, and a tie adds 150 of a 300
        // pot.
        if (handCounts[4] == B_RSLT_KIND_WIN) {
            CasinoGame.balances[0] += GameState.pot;
            if (handState[BS_PL_NATURAL] == 1) {
                // Blackjack bonus.
                CasinoGame.balances[0] += (GameState.pot >> 1);
            }
            CasinoGame.requestSound(139, false);
        } else if (handCounts[4] == B_RSLT_KIND_LOSE) {
            CasinoGame.requestSound(140, false);
        } else {
            // Tie: half of the pot comes back.
            CasinoGame.balances[0] += (GameState.pot >> 1);
            CasinoGame.requestSound(140, false);
        }
        // The pot is cleared once paid, before the resolve state is drawn.
        GameState.pot = 0L;
        phase = B_STATE_RESOLVE;
    }

    // Insertion sort of the first seven cards by rank, highest first.
    public final void sortHand(int hand) {
        // Sorts sortedCards[0] to [6] by card % 13, highest first; the strict comparison leaves
        // equal ranks in their existing order. The array must hold at least seven entries.
        for (int i = 1; (i < 7); i++) {
            int j = i;
            while (j > 0 && hands[hand].sortedCards[j] % 13 > hands[hand].sortedCards[j - 1] % 13) {
                int tmp = hands[hand].sortedCards[j - 1];
                hands[hand].sortedCards[j - 1] = hands[hand].sortedCards[j];
                hands[hand].sortedCards[j] = tmp;
                j--;
            }
        }
    }
}
