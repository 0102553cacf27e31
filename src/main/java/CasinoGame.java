/*
 * Runs a two-district casino game: `renderFrame` draws one frame for the current top-level `state`
 * (splash, menus, story pages, town, loading, trading, endings), and `onKey` routes each key code
 * by the same `state`. Both share static fields (`state`, `mode`, `uiState`, `cursors`,
 * `balances`, `debt`, `stats`), and any of them may change the state the other reads on the next
 * call. Sub-screens are switched in two steps: `switchScreen` sets state 3, the next frame builds
 * the screen object and moves to state 2, and from then on painting and keys go to that object.
 * Progress is kept as a flat int record by `saveGame` and `loadGame`. Sounds are queued by
 * `requestSound` and played by `updateSound`.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CasinoGame extends Config
{
  /**
   * Screen kinds passed to switchScreen; each value matches a case of the state-3 branch in
   * renderFrame that builds the screen.
   */
  private static final int CHOICE = 1;
  private static final int BLACKJACK = 2;
  private static final int TABLE = 3;
  private static final int SHOP = 4;
  private static final int RANK = 5;

  /**
   * Grows by one on each drawFade frame; it is reset to 0 whenever a new story or ending page
   * starts, which restarts the column reveal.
   */
  private int fadeStep;
  /**
   * Image id shown on the splash; it starts at 94 and moves on until it passes 96.
   */
  private static int splashImage;
  private static int splashTimer;
  /**
   * Debt in the same units as balances; screens divide both by 10 for display, and a new game sets
   * it to 5,000,000,000.
   */
  static long debt = 0L;
  /**
   * Set to 1 once handleDigit clears the whole debt; while it is 1, key 17 no longer opens
   * repayment and the rotating centre label drops its repayment entry.
   */
  private static int debtRepaid = 0;
  private static int seconds;
  /**
   * Low bit of the current second, used to alternate arrow frames on the district exit.
   */
  static int blink;
  /**
   * Off-screen image the size of the screen; startRound paints the district background into it,
   * and the town and trading screens copy it first on each frame.
   */
  static Image backBuffer;
  private static int spare;
  private int rewardText = 0;
  /**
   * Frames spent in the loading state; startLoading resets it and renderFrame bumps it after each
   * loading frame.
   */
  static int loadTicks;
  private static int loadAction;
  private static int loadFrames;
  static int[] slots = new int[17];
  /**
   * Current sub-screen; switchScreen drops it before the next one is built so the old and new
   * screens are never held together.
   */
  private GameState screen = null;
  private int textSide = 0;
  /**
   * Story flags: [0] becomes 1 after the first visit to building 1 in district 0, and [1] runs 0,
   * 1, 2 as building 2's opening scenes are used up.
   */
  private static int[] bonusFlags = new int[2];
  /**
   * Per building slot (cursors[1] plus 5 in district 1, so 0 to 9): 1 while cash exceeds
   * balanceThresholds for that slot, refreshed on each visit.
   */
  private int[] reachedFlags = new int[10];
  /**
   * Per slot: 1 once the first-entry scene for a reached building has been played; it is cleared
   * again when cash drops below the threshold.
   */
  private int[] doneFlags = new int[10];
  /**
   * Per slot: how many times a visit was refused because cash was below the threshold.
   */
  private int[] attemptFlags = new int[10];
  /**
   * Number of bailouts that ended with fewer than 50 units held; with a value above 1, being broke
   * at startRound gives the losing ending.
   */
  private static int sessionCount = 0;
  /**
   * 0 for a fresh game, 1 after the opening tutorial, 100 after the winning ending.
   */
  static int progress;
  /**
   * 0 or 1; selects background image 67 or 68, the sprite layout block and the slot offset of 5.
   */
  static int district;
  /**
   * 1 while the slide between districts runs; town keys are ignored until startRound sets it back
   * to 0.
   */
  private static int transition;
  /**
   * 0 to 3; at 0 updateSound starts nothing, and the options screen lights that many bars.
   */
  static int volume = 1;
  private static int currentSound = -1;
  private static int pendingSound = -1;
  private static boolean loopSound = false;
  private static int fadeImage;
  private static int introPage;
  /**
   * Top-level states: 1 splash, 2 sub-screen, 3 build screen, 8 story pages, 9 menu, 20 town, 21
   * loading, 22 trading, 56 ending.
   */
  static int state = 0;
  /**
   * Town sub-mode: 0 browsing, 2 bailout talk, 5 tutorial, 6 shop text, 10 debt repayment, 11
   * in-game menu.
   */
  static int mode = 0;
  static int counter = 0;
  /**
   * 0 while the title menus are up; buildMenu uses it to choose menu 1 or the in-game menu 8 as
   * the parent to return to.
   */
  static int inGame = 0;
  // a screen's phase to return to when the in-game menu closes
  static int outerState;
  /**
   * Mode that was active before the in-game menu or repayment opened, so the back key can restore
   * it.
   */
  private static int savedMode;
  /**
   * 0 to 2; each step adds 3 to the frame delay, so shade 2 gives 14 instead of 8.
   */
  private static int shade;
  /**
   * Sub-screen kind last requested; 0 also tells the trading screen it was opened from the town.
   */
  static int screenKind;
  /**
   * Index 0 is the player's cash; initBalances sets all eleven.
   */
  static long[] balances = new long[11];
  /**
   * Cash that must be exceeded before building slot 0 to 9 lets the player in.
   */
  private static long[] balanceThresholds = {199999999L, 99999L, 99999L, 199999999L, 199999999L, 3999999999L, 1999999999L,
      1999999999L, 3999999999L, 3999999999L};
  // price curve per day (mod 4) and hour
  private int[][] priceCurve = {{34, 40, 41, 42, 50, 35, 34, 32, 30, 30, 36, 38, 45, 56, 70, 74, 74, 78, 80, 79, 80, 75, 70,
      62}, {60, 65, 50, 55, 70, 72, 80, 80, 79, 70, 75, 60, 68, 55, 52, 50, 53, 48, 40, 35, 30, 32, 34, 36},
      {40, 45, 50, 35, 36, 46, 56, 55, 56, 54, 60, 62, 57, 67, 45, 40, 35, 30, 34, 44, 55, 60, 65, 75},
      {54, 66, 75, 80, 80, 79, 75, 65, 60, 70, 80, 70, 55, 60, 70, 80, 79, 77, 69, 60, 58, 57, 40, 48}};
  /**
   * [0] current unit price, [1] units held; indexes 2 and 3 are saved and cleared but not read
   * here.
   */
  static int[] stats = new int[4];
  /**
   * Units the player may still buy; buying lowers it and selling raises it by the same count.
   */
  private static int creditLeft = 5000000;
  /**
   * Per district, how many times the shop's first-entry scene has run.
   */
  private static int[] purchases = new int[2];
  /**
   * [1] selected building 0 to 5 (6 during the district slide); [6] building to restore when
   * startRound re-enters the town.
   */
  static int[] cursors = new int[7];
  /**
   * Scratch counters: [0] town frame count, [1] highlight settle or bailout step, [2] slide step
   * or trading page, [3] narration text id or step, [4] entry flag, [5] repayment outcome, [6] buy
   * 0 or sell 1.
   */
  private static int[] uiState = new int[7];
  /**
   * Five ints per building (sprite x, sprite y, bubble anchor x, anchor y, tail offset), district
   * 1 starting at index 27; entries 25 and 26 give building 4's copy count (7) and spacing (13).
   */
  private static int[] spriteLayout = {0, 96, 50, 78, 1, 30, 68, 57, 66, 1, 24, 58, 48, 52, 0, 77, 56, 85, 52, 1, 2, 33, 63, 33,
      0, 7, 13, 19, 96, 72, 78, 0, 54, 68, 64, 65, 0, 69, 58, 79, 50, 1, 14, 56, 34, 52, 0, 37, 33, 81, 32, 1, 7,
      13};
  /**
   * Labels the centre softkey cycles through while the player is browsing.
   */
  private static int[] centerLabels = new int[3];
  /**
   * Day of month and hour of day captured in startRound; they pick the priceCurve row (day mod 4)
   * and column.
   */
  private long[] calendarParts = new long[2];
  private Calendar calendar = Calendar.getInstance();
  /**
   * Ring colours for drawGradientBox, one row per style, outermost ring first.
   */
  private static int[][] boxColors = {{6071797, 3378931, 2984167, 2775686, 7252201},
      {3117256, 689352, 359099, 344676, 4296636}, {4299472, 2849707, 2518424, 794926, 4693457}};
  private static int[][] panelColors = {{1921907, 8174046, 2716834}, {6380033, 14931245, 9603082},
      {3366659, 13817690, 6655005}, {1921907, 8174046, 2716834}, {3067404, 1408256, 2332939}};
  /**
   * Cost of the trade being confirmed, or the cash amount of a repayment.
   */
  private long pendingBet = 0L;
  /**
   * Wrapped lines of the bottom narration box, filled by layoutText.
   */
  private static String[] textLines = new String[4];
  private static int textLineCount;
  private static int textBoxHeight;
  /**
   * Time the last sound started; requestSound drops any request made within one second of it.
   */
  private static long lastSoundTime = 0L;

  /**
   * Sets up fonts, icons and the back buffer, loads or creates the save record, then queues screen
   * kind 0 so the next frame builds GameState and enters the splash.
   */
  CasinoGame()
  {
    darkFont = new TextRenderer(90, 91, 0, 0, 0);
    lightFont = new TextRenderer(90, 91, 255, 255, 255);
    altFont = new TextRenderer(-92, 93, 0, 0, 0);
    menuFont = titleFont = lightFont;
    infoFont = lightFont;
    iconSet = Resources.loadRecoloredImage(89, null);
    splashImage = 94;
    splashTimer = 0;
    // GameState reads its owner back, so this must be set before any screen is built.
    GameState.owner = this;
    bufferGraphics = (backBuffer = Image.createImage(width, height)).getGraphics();
    // With no save record yet, the defaults are written at once so later loads find a record.
    if(!loadGame())
      saveGame();
    switchScreen(0);
    cursors[6] = 2;
  }

  /**
   * Only queues the change: state 3 makes the next renderFrame construct the screen for kind.
   */
  private void switchScreen(int kind)
  {
    screen = null;
    // Asks for collection of the dropped screen before its replacement is allocated in
    // renderFrame.
    System.gc();
    screenKind = kind;
    state = 3;
  }

  /**
   * Clears the town frame counter and shows the menu in state 9 with browsing mode.
   */
  public static void beginPlay()
  {
    uiState[0] = 0;
    mode = 0;
    state = 9;
  }

  /**
   * Draws the menu chosen by menuId and sets the softkey labels for it, then overlays any open
   * dialog.
   */
  static void drawMenu()
  {
    // The title artwork backs every title menu except the title page itself; in game the screen is
    // cleared black instead.
    if(inGame == 0 && menuId != 0)
      drawImage(98, centerX, centerY, 3);
    else
      fillScreen(0);
    if(dialogId == 0)
    {
      // Top of a 130-pixel menu area centred in the screen minus its bottom 14 pixels.
      int top = (height - 130 - 14) / 2;
      switch(menuId)
      {
        case 0:
          drawImage(97, centerX, centerY, 3);
          // The prompt blinks, shown two frames out of every four.
          if((frame & 2) != 0)
            drawString(Resources.getString(0), centerX, height - 5, 33);
        break;

        case 3:
        case 6:
        case 13:
        {
          // Text pages leave 14 pixels above and below and are capped at 240 pixels high.
          int boxHeight = height - 28;
          if(boxHeight > 240)
            boxHeight = 240;
          rightSoftkey = -2;
          int boxTop = (height - boxHeight - 14) / 2;
          GameState.drawFrame(centerX - 60 - 4, boxTop, 128, boxHeight, 4);
          drawTextBlock(centerX - 60, boxTop + 5, 120, boxHeight - 10, 2);
        }
        break;

        // options: each entry has a row of three level indicators below it
        case 5:
        {
          leftSoftkey = selectSoftkey;
          rightSoftkey = -2;
          // Options take two 17-pixel rows each (label, then indicators); with 3 items the block
          // is 102 high and starts 14 below top.
          int y = top + (130 - (itemCount << 1) * 17) / 2;
          for(int item = 0; item < itemCount; item++)
          {
            if(item == selection)
            {
              fillRoundRect(centerX - 60 + 8, y, 104, 34, 5, 5, 348294);
              menuFont.drawText(items[item], centerX, y + 17, 33);
            } else
            {
              menuFont.drawText(items[item], centerX, y + 17, 33);
            }
            y += 17;
            int x = centerX - 9;
            for(int bar = 0; bar < 3; bar++)
            {
              if(items[item] == 31)
              {
                // Volume bars grow 6, 9 and 12 pixels tall from a common bottom; bar n is lit when
                // n is below volume, so volume 0 lights none and 3 lights all.
                int barHeight = (bar + 2) * 3;
                fillRect(x, y + 3 + 12 - barHeight, 5, barHeight, 0);
                if(bar < volume)
                  fillRect(x + 1, y + 4 + 12 - barHeight, 3, barHeight - 2, 16768831);
              } else
              if(items[item] == 32)
              {
                fillRect(x, y + 3, 5, 12, 0);
                // Shade bars are lit when the index is at most shade, so at least one is always
                // lit.
                if(bar <= shade)
                  fillRect(x + 1, y + 4, 3, 10, 16768831);
              } else
              if(items[item] == 33)
              {
                // The language entry shows the current language's label in place of bars.
                drawString(LanguageTable.labels[language], centerX, y + 9, 3);
              }
              x += 7;
            }
            y += 17;
          }
        }
        break;

        default:
        {
          leftSoftkey = 0;
          rightSoftkey = -2;
          // Only the main menu and the first, forced language pick offer a select label on the
          // right softkey.
          if(menuId == 1 || menuId == 10 && language == -1)
            rightSoftkey = selectSoftkey;
          int x = centerX;
          // Centres single-row items; 5 items give top + (130 - 85 + 17) / 2 = top + 31 for the
          // first row's centre.
          int y = top + (130 - itemCount * 17 + 17) / 2;
          for(int item = 0; item < itemCount; item++)
          {
            String text = Resources.getString(items[item]);
            if(item == selection)
            {
              fillRoundRect(x - 60 + 8, y - 9, 104, 18, 5, 5, 348294);
              menuFont.drawString(text, x, y, 3);
            } else
            {
              menuFont.drawString(text, x, y, 3);
            }
            y += 17;
          }
        }
        break;
      }
    }
    if(dialogId != 0)
    {
      // A dialog is drawn over whatever menu is under it and takes over both softkeys.
      drawTextBox(Resources.getString(dialogId), 120, 10, 4);
      leftSoftkey = 8;
      rightSoftkey = 9;
    }
  }

  /**
   * Fills items with text ids for the menu id and preselects the entry whose id equals selected,
   * leaving 0 when none match or selected is -1; the text pages 3, 6 and 13 instead wrap their
   * text into lines and return with no items.
   */
  static void buildMenu(int id, int selected)
  {
    int[] list = items;
    // Marks the list empty for menus that add no items, such as 11, which only raises a dialog.
    list[0] = -1;
    selection = 0;
    itemCount = 0;
    menuId = id;
    switch(id)
    {
      case 1:
        list[itemCount++] = 25;
        // The continue entry appears only when there is progress to continue.
        if(progress != 0)
          list[itemCount++] = 24;
        list[itemCount++] = 26;
        list[itemCount++] = 27;
        list[itemCount++] = 28;
        // The extra entry appears only when a link for it is configured.
        if(moreGamesUrl != null)
          list[itemCount++] = 30;
        list[itemCount++] = 29;
      break;

      case 2:
        list[itemCount++] = 43;
        list[itemCount++] = 44;
        list[itemCount++] = 45;
        list[itemCount++] = 46;
        list[itemCount++] = 47;
      break;

      case 3:
        // For help pages selected is the item's index 0 to 3, so text ids 54 to 57 are used.
        lineCount = wrapText(Resources.getString(selected + 54), darkFont, 120, lines);
        scroll = 0;
        return;

      case 5:
        list[itemCount++] = 31;
        list[itemCount++] = 32;
        if(LanguageTable.textIds.length > 1)
          list[itemCount++] = 33;
      break;

      case 6:
        lineCount = wrapText(new StringBuffer().append(Resources.getString(34)).append(MainMidlet.version).append(Resources.getString(35)).toString(), darkFont, 120, lines);
        scroll = 0;
        return;

      case 8:
        list[itemCount++] = 36;
        // Entry 37 is left out while the town itself is showing.
        if(state != 20)
          list[itemCount++] = 37;
        list[itemCount++] = 27;
        list[itemCount++] = 26;
        list[itemCount++] = 38;
        list[itemCount++] = 29;
      break;

      case 10:
        for(int index = 0; index < LanguageTable.textIds.length; index++)
          list[itemCount++] = LanguageTable.textIds[index];
      break;

      case 11:
        dialogId = 39;
      break;

      case 12:
        list[itemCount++] = 48;
        list[itemCount++] = 49;
        list[itemCount++] = 50;
        list[itemCount++] = 51;
        list[itemCount++] = 52;
        list[itemCount++] = 53;
      break;

      case 13:
        // As with menu 3, the index of the chosen entry (0 to 5) picks text 58 to 63.
        lineCount = wrapText(Resources.getString(selected + 58), darkFont, 120, lines);
        scroll = 0;
        return;

      default:
      break;
    }
    // Restores the cursor to the entry the caller came from, so leaving a submenu returns to its
    // parent item.
    for(int index = 0; index < itemCount; index++)
      if(items[index] == selected)
        selection = index;
  }

  /**
   * Handles one key for the current menu or its dialog; returns 1 only when entry 37 has started a
   * reload, and 0 otherwise.
   */
  static int handleMenuKey(int key)
  {
    int started = 0;
    switch(menuId)
    {
      case 0:
        // Any key on the title page opens the main menu and stops the title sound.
        buildMenu(1, progress == 0 ? 25 : 24);
        pendingSound = -2;
        return 0;

      default:
        if(dialogId != 0)
        {
          // In a dialog keys 5, 10 and 12 confirm and key 11 cancels; every other key is ignored.
          if(key != 5 && key != 12 && key != 10)
          {
            if(key == 11)
            {
              switch(dialogId)
              {
                case 39:
                  // Cancelling dialog 39 turns sound off, while confirming it sets volume 1.
                  volume = 0;
                  saveGame();
                  buildMenu(0, -1);
                break;

                default:
                break;
              }
              dialogId = 0;
              // Set when a platform request needed the app to close first; cancelling the quit
              // dialog then issues a null request.
              if(pendingRequest)
              {
                pendingRequest = false;
                try
                {
                  MainMidlet.instance.platformRequest(null);
                }
                catch(Exception ignored) { }
              }
            }
          } else
          {
            switch(dialogId)
            {
              case 39:
                volume = 1;
                requestSound(115, false);
                buildMenu(0, -1);
              break;

              case 40:
                // Dialog 40 confirms a new game over saved progress and starts loading action 1 in
                // district 0.
                state = 10;
                district = 0;
                startLoading(1);
              break;

              case 41:
                // Dialog 41 leaves to the title menu: saves, then loading action 20 returns to the
                // menu after six ticks.
                screenKind = 0;
                saveGame();
                startLoading(20);
                inGame = 0;
                buildMenu(1, progress == 0 ? 25 : 24);
              break;

              case 42:
                MainMidlet.state = 3;
              break;

              default:
              break;
            }
            dialogId = 0;
          }
          return 0;
        }
        switch(key)
        {
          case 2:
          case 13:
            // Up and down wrap around the list ends.
            if(--selection < 0)
              selection = itemCount - 1;
          break;

          case 4:
          case 15:
            // In the options menu left lowers the value under the cursor; on text pages it scrolls
            // instead.
            if(menuId == 5)
            {
              switch(items[selection])
              {
                case 31:
                  // Adding 4 before the modulo wraps 0 down to 3 rather than going negative.
                  volume = (volume - 1 + 4) % 4;
                  requestSound(116, false);
                break;

                case 32:
                  shade = (shade - 1 + 3) % 3;
                break;

                case 33:
                  selectLanguage((language - 1 + LanguageTable.textIds.length) % LanguageTable.textIds.length);
                break;

                default:
                break;
              }
              break;
            }
            scroll--;
          break;

          case 5:
          case 10:
          case 12:
            if(menuId == 10)
            {
              // A language chosen from menu 10 is applied at once, then menu 11 asks about sound.
              selectLanguage(selection);
              buildMenu(11, -1);
              break;
            }
            if(itemCount > 0)
            {
              switch(items[selection])
              {
                case 24:
                  state = 10;
                  startLoading(2);
                break;

                case 25:
                  // With saved progress a new game must first be confirmed through dialog 40.
                  if(progress != 0)
                  {
                    dialogId = 40;
                    break;
                  }
                  state = 10;
                  district = 0;
                  startLoading(1);
                break;

                case 26:
                  buildMenu(5, -1);
                break;

                case 27:
                  buildMenu(2, -1);
                break;

                case 28:
                  buildMenu(6, -1);
                break;

                case 29:
                  dialogId = 42;
                break;

                case 30:
                  try
                  {
                    // A true result means the app has to exit before the request is served, so the
                    // quit dialog is shown and the request remembered.
                    if(MainMidlet.instance.platformRequest(moreGamesUrl))
                    {
                      dialogId = 42;
                      pendingRequest = true;
                    }
                  }
                  catch(Exception ignored) { }
                break;

                case 36:
                  // Resume asks the in-game menu to close and returns the town to browsing.
                  closeMenu = true;
                  mode = 0;
                break;

                case 37:
                  // Reload saves, then loading action 2 reads the record back and re-enters the
                  // town.
                  screenKind = 0;
                  state = 10;
                  saveGame();
                  inGame = 0;
                  startLoading(2);
                  started = 1;
                break;

                case 38:
                  dialogId = 41;
                break;

                case 43:
                case 44:
                case 45:
                case 46:
                  // The chosen id is kept so the back key can reselect it; buildMenu receives the
                  // index, which picks the page text.
                  lastItem = items[selection];
                  buildMenu(3, selection);
                break;

                case 47:
                  buildMenu(12, -1);
                break;

                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                  lastItem = items[selection];
                  buildMenu(13, selection);
                break;

                default:
                break;
              }
            }
          break;

          case 6:
          case 16:
            if(menuId == 5)
            {
              switch(items[selection])
              {
                case 31:
                  volume = (volume + 1) % 4;
                  requestSound(116, false);
                break;

                case 32:
                  shade = (shade + 1) % 3;
                break;

                case 33:
                  selectLanguage((language + 1) % LanguageTable.textIds.length);
                break;

                default:
                break;
              }
              break;
            }
            scroll++;
          break;

          case 8:
          case 14:
            if(++selection >= itemCount)
              selection = 0;
          break;

          case 11:
            switch(menuId)
            {
              case 2:
                // Back from a submenu rebuilds its parent with the entry that opened it selected.
                buildMenu(inGame == 0 ? 1 : 8, 27);
              break;

              case 3:
                buildMenu(2, lastItem);
              break;

              case 5:
                buildMenu(inGame == 0 ? 1 : 8, 26);
                // Options are saved when leaving the options menu.
                saveGame();
              break;

              case 6:
                buildMenu(1, 28);
              break;

              case 8:
                closeMenu = true;
                mode = 0;
              break;

              case 12:
                buildMenu(2, 47);
              break;

              case 13:
                buildMenu(12, lastItem);
              break;

              default:
              break;
            }
          break;

          default:
          break;
        }
        return started;
    }
  }

  /**
   * Draws a story or ending page: image at top, a column reveal over it, then the wrapped text
   * below.
   */
  private void drawFade()
  {
    fillScreen(0);
    drawImage(fadeImage, centerX, 0, 17);
    int imageHeight = Images.height(fadeImage);
    Graphics g = graphics;
    // step falls as fadeStep grows; column c is covered by a strip whose width is min(step - c, 9)
    // ninths of the column width.
    int step = 16 - ++fadeStep;
    int columnWidth = width / 8 + 1;
    // eight columns, each darkened a little later than the one before
    for(int column = 0; column < 8; column++)
    {
      int level;
      // At fadeStep 1 (step 15) column 0 is fully covered and column 7 is 8/9 covered; column 7
      // shrinks first, column 0 only after fadeStep 7, and from fadeStep 16 every strip has width
      // 0.
      if((level = step - column) < 0)
        level = 0;
      int fill;
      if(level >= 9)
        fill = columnWidth;
      else
        fill = columnWidth * level / 9;
      int x = column * columnWidth;
      g.setColor(fill * 255 / columnWidth << 24);
      g.fillRect(x, 0, fill, imageHeight);
    }
    drawOverlay();
    drawTextBlock(7, imageHeight + 5, width - 14, height - imageHeight - 14 - 10, 10);
    leftSoftkey = 0;
    // Only story pages (state 8) get a right softkey; the ending pages do not.
    if(state == 8)
      rightSoftkey = 5;
  }

  /**
   * Winning test: debt cleared, more than 2,500,000 units held, and the winning ending not yet
   * reached; when true the ending is started and callers must stop their own work.
   */
  private static boolean checkEnding()
  {
    if(debt <= 0L && stats[1] > 2500000 && progress != 100)
    {
      showEnding(0);
      return true;
    }
    return false;
  }

  /**
   * Enters the town: stops sound, paints the district background into the back buffer, restores
   * the building cursor, resets counters, reads the clock, then picks the mode, checking for the
   * win first and then for a broke player.
   */
  private void startRound()
  {
    pendingSound = -2;
    transition = 0;
    bufferGraphics.setClip(0, 0, width, height);
    // Background image 67 or 68 goes to the back buffer once; town frames copy it instead of
    // redrawing it.
    drawImageOn(bufferGraphics, 67 + district, 0, 0, 20);
    loadFrames = 0;
    loadAction = 0;
    GameState.inputValue = 0L;
    cursors[1] = cursors[6];
    uiState[3] = uiState[2] = uiState[1] = uiState[0] = 0;
    calendar = Calendar.getInstance();
    calendarParts[0] = calendar.get(Calendar.DAY_OF_MONTH);
    calendarParts[1] = calendar.get(Calendar.HOUR_OF_DAY);
    // Only a fresh game with no bonus yet starts in the tutorial mode 5.
    if(bonusFlags[0] < 1)
    {
      if(progress == 0)
        mode = 5;
      else
        mode = 0;
    } else
    {
      mode = 0;
    }
    if(checkEnding())
      return;
    // Cash at or below 1,000,000 triggers the bailout talk, or the losing ending when fewer than
    // 50 units are held after more than one bailout.
    if(balances[0] <= 1000000L)
    {
      if(stats[1] < 50 && sessionCount > 1)
      {
        showEnding(1);
        return;
      }
      if(stats[1] >= 50)
        uiState[1] = 10;
      else
      {
        uiState[1] = 0;
        debtRepaid = 0;
      }
      mode = 2;
    }
    // The price comes from the clock; on day 5 at hour 13 row 1 column 13 holds 55, giving 55,000.
    stats[0] = 1000 * priceCurve[(int)calendarParts[0] % 4][(int)calendarParts[1]];
    saveGame();
    state = 20;
  }

  /**
   * Wraps text for the shop text box drawn in mode 6, 100 pixels wide.
   */
  private static void showTextDialog(int textId)
  {
    lineCount = wrapText(Resources.getString(textId), darkFont, 100, lines);
    scroll = 0;
  }

  /**
   * Wraps text into lines at 110 pixels, sizes a box of 17 pixels per line plus 17, centres it
   * above the bottom 14 pixels and returns its top; a non-negative style draws a frame, a negative
   * one a gradient box of style -style.
   */
  static int drawTextBox(String text, int boxWidth, int padding, int style)
  {
    int boxHeight;
    if((boxHeight = (lineCount = wrapText(text, lightFont, 110, lines)) * 17 + 17) < 10)
      boxHeight = 10;
    int top = (height - boxHeight - 14) / 2;
    if(style >= 0)
      GameState.drawFrame(centerX - 60, top, 120, boxHeight, style);
    else
      drawGradientBox(centerX - 60, top, 120, boxHeight, -style);
    int y = top + (boxHeight - (lineCount - 1) * 17) / 2;
    for(int line = 0; line < lineCount; line++)
    {
      lightFont.drawString(lines[line], centerX, y, 3);
      y += 17;
    }
    return (height - boxHeight - 14) / 2;
  }

  // steps uiState[3] from start to end; true once the sequence has wrapped back to 0
  private static boolean advanceTimer(int start, int end)
  {
    // uiState[3] holds the narration text id the town screen shows; advanceTimer(122, 123) yields
    // 122, 123, then 0 and true on the third call, so each confirm press shows the next text.
    if(uiState[3] == 0)
      uiState[3] = start;
    else
    {
      uiState[3]++;
      if(uiState[3] > end)
        uiState[3] = 0;
    }
    if(uiState[3] == 0)
      return true;
    return false;
  }

  /**
   * Draws nested rectangles inset by one pixel per ring, outermost first, so the last colour fills
   * the centre.
   */
  static void drawGradientBox(int x, int y, int boxWidth, int boxHeight, int style)
  {
    for(int ring = 0; ring < boxColors[style].length; ring++)
      fillRect(x + ring, y + ring, boxWidth - (ring << 1), boxHeight - (ring << 1), boxColors[style][ring]);
  }

  /**
   * Bevelled panel: the second colour leaves right and bottom edges, the first colour the top and
   * left edges, and the third fills the inside.
   */
  private static void drawPanel(int x, int y, int panelWidth, int panelHeight, int style)
  {
    graphics.setColor(panelColors[0][1]);
    graphics.fillRect(x, y, panelWidth, panelHeight);
    graphics.setColor(panelColors[0][0]);
    graphics.fillRect(x, y, panelWidth - 1, panelHeight - 1);
    graphics.setColor(panelColors[0][2]);
    graphics.fillRect(x + 1, y + 1, panelWidth - 2, panelHeight - 2);
  }

  /**
   * Portrait tile of 24 by 25 beside an 85 by 30 panel holding two lines: text 222 with the label,
   * and text 223 with the value.
   */
  static void drawCard(int x, int y, int panelWidth, int labelId, int value, int image)
  {
    drawPanel(x, y, 24, 25, 0);
    drawImageRegion(x + 1, y + 1, image, 0, 0, 22, 23);
    drawPanel(x + 23 + 1 + 3, y, 85, 30, 0);
    int lineHeight = lightFont.getHeight();
    // Splits the spare height into thirds; with 12-pixel lines the rows start at y + 2 and y + 16
    // (the shift applies to 30 - 24, giving 12 / 3 = 4).
    int firstLine = y + (30 - lineHeight * 2) / 3;
    lightFont.drawString(new StringBuffer().append(Resources.getString(222)).append(" ").append(Resources.getString(labelId)).toString(), x + 23 + 3 + 3, firstLine, 20);
    int secondLine = y + lineHeight + (30 - lineHeight * 2 << 1) / 3;
    lightFont.drawString(new StringBuffer().append(Resources.getString(223)).append(" ").append(value).toString(), x + 23 + 3 + 3, secondLine, 20);
  }

  /**
   * One 112 by 13 panel with the label on the left and the value drawn against its right edge, 2
   * pixels in.
   */
  static void drawLabel(int x, int y, int panelWidth, int labelId, String value)
  {
    drawPanel(x, y, 112, 13, 0);
    drawLabelText(labelId, x, y, 36);
    lightFont.drawString(value, x + 112 - 2, y + 6, 10);
  }

  /**
   * Opens the trading screen on its summary page with buy selected.
   */
  public static void openTrading()
  {
    uiState[6] = uiState[4] = uiState[2] = 0;
    state = 22;
  }

  /**
   * Draws the trading page chosen by uiState[2] over the back buffer copy: 0 summary, 1 price
   * chart, 2 repayment entry, 3 amount entry, 4 and 5 buy or sell confirmation, 6 to 8 messages.
   */
  private void drawTrading()
  {
    graphics.drawImage(backBuffer, 0, 0, 20);
    int top = (height - 14 - 135) / 2;
    int x = centerX - 64 + 5 + 3;
    switch(uiState[2])
    {
      case 0:
        drawGradientBox(x - 5 - 3, top, 128, 135, 2);
        drawCard(x, top + 7, 112, 220, 27, 56);
        drawLabel(x, top + 54, 112, 224,
            new StringBuffer().append(formatMoney((screenKind == 4 ? 0L : balances[0]) / 10L)).append(" $").toString());
        drawLabel(x, top + 84, 112, 243, new StringBuffer().append(formatUnits(stats[1])).append(Resources.getString(244)).toString());
        drawLabel(x, top + 114, 112, 245, new StringBuffer().append(formatMoney(debt / 10L)).append(" $").toString());
        // The summary offers a way into trading only from the town, matching the key 10 check in
        // onKey.
        if(screenKind == 0)
          leftSoftkey = 21;
        rightSoftkey = -2;
        return;

      case 1:
      case 3:
      {
        int y;
        if(uiState[2] == 1)
        {
          // price chart of the current day
          y = (height - 14 - 60 - 75) / 2;
          drawGradientBox(x - 5 - 3, y, 128, 60, 0);
          int labelWidth;
          // The chart is 96 pixels wide (16 hours at 6 pixels) and 30 high, centred after room for
          // the axis label.
          int chartX = (labelWidth = lightFont.stringWidth("($)") + 2) + (width - 96 - labelWidth) / 2;
          int chartBase = y + 5 + 3 + 30;
          for(int offset = 0; offset < 96; offset += 6)
          {
            if(offset == 0)
              fillRect(chartX - 1, chartBase - 30 - 1, 2, 34, 5935307);
            else
              fillRect(chartX + offset, chartBase - 30, 1, 30, 8698615);
          }
          for(int offset = 0; offset < 30; offset += 3)
          {
            if(offset == 0)
              fillRect(chartX - 2, chartBase - offset, 99, 2, 5935307);
            else
              fillRect(chartX + 1, chartBase - offset, 95, 1, 8698615);
          }
          drawString("($)", chartX - 2, chartBase - 30, 24);
          drawString("(H)", chartX + 96, chartBase + 3, 24);
          // At most 16 segments fit, so after hour 16 the chart starts at hour 8; at hour 20 it
          // draws hours 8 to 20, 13 segments.
          int hour = calendarParts[1] > 16L ? 8 : 1;
          setColor(255, 0, 0);
          chartX++;
          for(; hour < calendarParts[1] + 1L; hour++)
          {
            // Curve values are scaled by 30/100, so 80 plots 24 pixels above the base line.
            int from = priceCurve[(int)calendarParts[0] % 4][hour - 1] * 30 / 100;
            int to = priceCurve[(int)calendarParts[0] % 4][hour] * 30 / 100;
            graphics.drawLine(chartX, chartBase - from, chartX + 6, chartBase - to);
            chartX += 6;
          }
          y += 60;
          rightSoftkey = -2;
        } else
        {
          y = (height - 14 - 60 - 75) / 2;
          drawGradientBox(x - 5 - 3, y, 128, 60, 0);
          String amount;
          if(GameState.inputValue == 0L)
          {
            // With nothing typed a blinking underscore stands in for the amount.
            amount = new StringBuffer().append((frame & 2) == 0 ? "_" : "").append(Resources.getString(244)).toString();
            rightSoftkey = -2;
          } else
          {
            amount = new StringBuffer().append(formatUnits(GameState.inputValue)).append(Resources.getString(244)).toString();
            rightSoftkey = 10;
          }
          if(uiState[6] == 0)
            drawLabel(x, y + 17, 112, 246, amount);
          else
            drawLabel(x, y + 17, 112, 247, amount);
          drawLabel(x, y + 43, 112, 224, new StringBuffer().append(formatMoney(balances[0] / 10L)).append(" $").toString());
          y += 60;
        }
        drawGradientBox(x - 5 - 3, y, 128, 75, 1);
        drawLabel(x, y + 18, 112, 250, new StringBuffer().append(formatMoney(stats[0] / 10)).append(" $").toString());
        drawLabel(x, y + 45, 112, 243, new StringBuffer().append(formatUnits(stats[1])).append(Resources.getString(244)).toString());
        y += 59;
        String action;
        drawString(action = Resources.getString(uiState[6] == 0 ? 248 : 249), centerX, y, 17);
        if(uiState[2] == 1)
        {
          // The arrows around buy or sell bob by 0 to 2 pixels with the frame count.
          int offset = frame % 3 + (4 + lightFont.stringWidth(action)) / 2;
          drawString("<", centerX - offset, y, 24);
          drawString(">", centerX + offset, y, 20);
        }
        leftSoftkey = 0;
        return;
      }

      case 2:
      {
        int y = (height - 14 - 75 - 60) / 2;
        drawGradientBox(x - 5 - 3, y, 128, 75, 2);
        drawCard(x, y + 7, 112, 221, 22, 54);
        drawLabel(x, y + 54, 112, 256, new StringBuffer().append(formatMoney(debt / 10L)).append(" $").toString());
        y += 75;
        drawGradientBox(x - 5 - 3, y, 128, 60, 2);
        String amount;
        if(GameState.inputValue == 0L)
        {
          amount = new StringBuffer().append((frame & 2) == 0 ? "_" : "").append(" $").toString();
          rightSoftkey = -2;
        } else
        {
          // Amounts are typed in thousands of dollars: typing 5 shows 5,000 $, and handleDigit
          // deducts 50,000 in balance units.
          amount = new StringBuffer().append(formatMoney(GameState.inputValue * 1000L)).append(" $").toString();
          leftSoftkey = 0;
          rightSoftkey = 10;
        }
        drawLabel(x, y + 17, 112, 257, amount);
        drawLabel(x, y + 43, 112, 224, new StringBuffer().append(formatMoney(balances[0] / 10L)).append(" $").toString());
        return;
      }

      case 4:
      case 5:
        // uiState[3] 0 is the confirmation with price, quantity and total; 1 is the result with
        // remaining credit and units held.
        if(uiState[3] == 0)
        {
          int y = (height - 14 - 135) / 2;
          drawGradientBox(x - 5 - 3, y, 128, 135, 2);
          int halfWidth = 4 + lightFont.stringWidth(Resources.getString(uiState[2] == 4 ? 246 : 247)) / 2;
          drawPanel(centerX - halfWidth, y + 7, halfWidth << 1, 20, 0);
          drawLabelText(uiState[2] == 4 ? 246 : 247, centerX, y + 7 + 10, 3);
          drawLabel(x, y + 42, 112, 250, new StringBuffer().append(formatMoney(stats[0] / 10)).append(" $").toString());
          drawLabel(x, y + 70, 112, uiState[2] == 4 ? 246 : 247,
              new StringBuffer().append(formatUnits(GameState.inputValue)).append(Resources.getString(244)).toString());
          drawLabel(x, y + 98, 112, 251, new StringBuffer().append(formatMoney(pendingBet / 10L)).append(" $").toString());
          drawWrappedText(lightFont, x, y + 114, 112, uiState[2] == 4 ? 241 : 242, null, 0, 5);
          leftSoftkey = 8;
          rightSoftkey = 9;
          return;
        }
        if(uiState[3] == 1)
        {
          int y = (height - 14 - 90) / 2;
          drawGradientBox(x - 5 - 3, y, 128, 90, 2);
          drawLabelText(uiState[2] == 4 ? 252 : 253, centerX, y + 8, 17);
          drawLabel(x, y + 39, 112, 254, new StringBuffer().append(formatUnits(creditLeft)).append(Resources.getString(244)).toString());
          drawLabel(x, y + 66, 112, 255, new StringBuffer().append(formatUnits(stats[1])).append(Resources.getString(244)).toString());
          leftSoftkey = 0;
          return;
        }
      break;

      case 6:
        drawTextBox(Resources.getString(258), 120, 10, -2);
        leftSoftkey = 0;
        return;

      case 7:
        drawTextBox(Resources.getString(259), 120, 10, -2);
        leftSoftkey = 0;
        return;

      case 8:
        drawTextBox(Resources.getString(260), 120, 10, -2);
        leftSoftkey = 0;
      break;

      default:
      break;
    }
  }

  /**
   * Number entry and confirmation shared by trading (state 22) and debt repayment (town mode 10):
   * digits build GameState.inputValue, key 11 deletes, and keys 10 and 12 commit.
   */
  private void handleDigit(int key)
  {
    if(key >= 0 && key <= 9)
    {
      // At most six digits: after 123456 the next digit, say 7, starts the number again as 7.
      if(GameState.inputValue < 100000L)
        GameState.inputValue = GameState.inputValue * 10L + key;
      else
        GameState.inputValue = key;
      // A purchase can never ask for more units than creditLeft allows.
      if(state == 22 && uiState[6] == 0 && creditLeft < GameState.inputValue)
      {
        GameState.inputValue = creditLeft;
        return;
      }
    } else
    if(key == 11)
    {
      // Back deletes the last digit; with nothing left it quits repayment or returns from amount
      // entry to the chart.
      if(GameState.inputValue != 0L)
      {
        GameState.inputValue /= 10L;
        return;
      }
      GameState.inputValue = 0L;
      if(mode == 10)
      {
        mode = 0;
        return;
      }
      if(uiState[2] == 3)
      {
        uiState[2] = 1;
        return;
      }
    } else
    if(key == 12 || key == 10)
    {
      if(state == 22)
      {
        if(GameState.inputValue == 0L)
          return;
        // Buying adds 5% to the price and selling takes 10% off: at 55,000 a unit costs 57,750 to
        // buy and yields 49,500 when sold.
        int fee = stats[0] / (uiState[6] == 0 ? 20 : -10);
        pendingBet = (stats[0] + fee) * GameState.inputValue;
        long change = uiState[6] == 0 ? GameState.inputValue : -GameState.inputValue;
        // A purchase that would leave less than 10,000,000 cash is refused with message page 6.
        if(uiState[6] == 0 && balances[0] - pendingBet < 10000000L)
        {
          uiState[2] = 6;
          GameState.inputValue = 0L;
        } else
        {
          // Selling needs at least as many units held as are sold, otherwise message page 7; for a
          // purchase change is positive, so this test does not stop it.
          if(uiState[6] != 1 || stats[1] >= -change)
          {
            // The first confirm only moves to the confirmation page; onKey sets uiState[3] to 1 on
            // the next confirm and this branch then applies the trade.
            if(uiState[3] > 0)
            {
              stats[1] = (int)(stats[1] + change);
              creditLeft = (int)(creditLeft - change);
              // A sale's pendingBet was priced with the sell discount, so the same amount is added
              // back to cash.
              balances[0] = balances[0] - pendingBet * (uiState[6] == 0 ? 1 : -1);
              saveGame();
              if(checkEnding())
                return;
            } else
            if(uiState[6] == 0 || uiState[6] == 1)
            {
              uiState[3] = 0;
              uiState[2] = uiState[6] == 0 ? 4 : 5;
            }
            return;
          }
          uiState[2] = 7;
          GameState.inputValue = 0L;
        }
      } else
      {
        // Repayment amounts are typed in thousands of dollars, so each unit typed is 10,000 in
        // balance units.
        pendingBet = GameState.inputValue * 10000L;
        // Paying must leave at least 10,000,000 cash; otherwise outcome 1 shows a refusal and the
        // price is re-read from the curve.
        if(balances[0] - pendingBet < 10000000L)
        {
          uiState[5] = 1;
          stats[0] = 1000 * priceCurve[(int)calendarParts[0] % 4][(int)calendarParts[1]];
          GameState.inputValue = 0L;
          pendingBet = 0L;
          return;
        }
        if(pendingBet == 0L)
        {
          GameState.inputValue = 0L;
          return;
        }
        // With no debt, outcome 2 shows its message instead of taking money.
        if(debt == 0L)
        {
          uiState[5] = 2;
          GameState.inputValue = 0L;
          pendingBet = 0L;
          return;
        }
        debt -= pendingBet;
        balances[0] = balances[0] - pendingBet;
        if(debt > 0L)
        {
          // Partial payments choose one of two short scenes by size (under 1,000,000) and frame
          // parity: 263 or 265, else 267 or 269; the town shows that id and the next one.
          if(pendingBet < 1000000L)
            rewardText = 263 + 2 * (frame & 1);
          else
            rewardText = 267 + 2 * (frame & 1);
          GameState.inputValue = 0L;
          pendingBet = 0L;
          saveGame();
          uiState[3] = 0;
          uiState[5] = 4;
          return;
        }
        if(debt <= 0L)
        {
          // Overpaying makes debt negative, and subtracting it refunds the excess: debt 30,000 and
          // payment 50,000 give debt -20,000 and 20,000 back, 30,000 paid.
          balances[0] = balances[0] - debt;
          debt = 0L;
          GameState.inputValue = 0L;
          pendingBet = 0L;
          debtRepaid = 1;
          saveGame();
          uiState[3] = 0;
          uiState[5] = 3;
        }
      }
    }
  }

  /**
   * Routes a key code by the top-level state; break dispatch ends handling for the state, and
   * several branches hand the key on to handleMenuKey or handleDigit.
   */
  public final void onKey(int key)
  {
    dispatch:
    switch(state)
    {
      case 1: // splash
        // Any key ends the current splash image; the next frame moves past 10 and shows the
        // following one.
        splashTimer = 10;
        return;

      case 2:
        screen.handleKey(key);
        return;

      case 8: // story pages
      {
        switch(key)
        {
          case 4:
          case 15:
            scroll--;
            break dispatch;

          case 5:
          case 10:
          case 12:
            // Story pages 0 to 2 use text 75 plus the page and images 99 to 101; confirming on the
            // last page starts the town.
            if(introPage == 2)
            {
              mode = 0;
              introPage = 0;
              startRound();
              break dispatch;
            }
            if(++introPage == 1)
              fadeImage = 100;
            else
            if(introPage == 2)
              fadeImage = 101;
            lineCount = wrapText(Resources.getString(75 + introPage), lightFont, width - 14, lines);
            scroll = 0;
            fadeStep = 0;
            uiState[0] = 0;
            requestSound(126, false);
          break;

          case 6:
          case 16:
            scroll++;
            break dispatch;

          // Back skips the remaining story pages.
          case 11:
            mode = 0;
            startRound();
            break dispatch;

          default:
          break;
        }
        return;
      }

      case 9: // menu
        handleMenuKey(key);
        return;

      case 20: // town screen
      {
        // Mode 11 is the in-game menu, which takes its keys from handleMenuKey.
        if(mode != 11)
        {
          // No keys are handled while the district slide runs.
          if(transition != 1)
          {
            switch(key)
            {
              case 2:
                if(savedMode == 5)
                {
                  uiState[2] = 6;
                  mode = savedMode;
                }
              break;

              case 4:
              case 15:
                // The cursor moves only when no narration is running and no bailout is shown,
                // wrapping over buildings 0 to 5.
                if(uiState[3] <= 0 && mode != 2)
                {
                  if(mode != 5)
                    requestSound(116, false);
                  if(mode == 0)
                  {
                    uiState[3] = uiState[2] = uiState[1] = uiState[0] = 0;
                    if(--cursors[1] < 0)
                      cursors[1] = 5;
                    textSide = 0;
                  }
                }
              break;

              case 5:
              case 10:
              case 12:
                // Buildings respond only in browsing mode once the highlight has settled, which
                // takes two frames after a move.
                if(mode == 0 && uiState[1] == 2)
                {
                  if(uiState[3] == 0)
                    requestSound(117, false);
                  // Each building and district has its own slot 0 to 9 in the threshold and flag
                  // arrays.
                  int slot = cursors[1] + (district == 0 ? 0 : 5);
                  switch(cursors[1])
                  {
                    case 0:
                      // Same pattern for buildings 0 to 3: refresh the reached flag; if reached
                      // and not yet introduced, step through the first-entry texts and then open
                      // the screen; if already introduced, open it at once; if not reached, step
                      // through refusal texts and count an attempt.
                      if(balances[0] > balanceThresholds[slot])
                        reachedFlags[slot] = 1;
                      else
                      {
                        reachedFlags[slot] = 0;
                        doneFlags[slot] = 0;
                      }
                      if(reachedFlags[slot] == 1)
                      {
                        if(doneFlags[slot] == 0)
                        {
                          if(district == 0 ? advanceTimer(122, 123) : advanceTimer(126, 127))
                          {
                            doneFlags[slot] = 1;
                            cursors[6] = cursors[1];
                            switchScreen(RANK);
                          }
                          break;
                        }
                        cursors[6] = cursors[1];
                        switchScreen(RANK);
                        break;
                      }
                      if(district == 0 ? advanceTimer(124, 125) : advanceTimer(128, 129))
                      {
                        attemptFlags[slot]++;
                        uiState[4] = uiState[3] = uiState[2] = 0;
                      }
                    break;

                    case 1:
                      // The first visit to building 1 in district 0 opens the choice screen after
                      // texts 110 to 113 whatever the cash, and sets both story flags to 1.
                      if(bonusFlags[0] == 0 && district == 0)
                      {
                        if(advanceTimer(110, 113))
                        {
                          cursors[6] = cursors[1];
                          bonusFlags[1] = bonusFlags[0] = 1;
                          cursors[1] = district == 0 ? 0 : 1;
                          saveGame();
                          switchScreen(CHOICE);
                        }
                        break;
                      }
                      if(balances[0] > balanceThresholds[slot])
                        reachedFlags[slot] = 1;
                      else
                      {
                        reachedFlags[slot] = 0;
                        doneFlags[slot] = 0;
                      }
                      if(reachedFlags[slot] == 1)
                      {
                        if(doneFlags[slot] == 0 && progress != 100)
                        {
                          if(district == 0 ? advanceTimer(114, 115) : advanceTimer(118, 119))
                          {
                            doneFlags[slot] = 1;
                            cursors[6] = cursors[1];
                            cursors[1] = district == 0 ? 0 : 1;
                            saveGame();
                            switchScreen(CHOICE);
                          }
                          break;
                        }
                        cursors[6] = cursors[1];
                        cursors[1] = district == 0 ? 0 : 1;
                        saveGame();
                        switchScreen(CHOICE);
                        break;
                      }
                      if(district == 0 ? advanceTimer(116, 117) : advanceTimer(120, 121))
                      {
                        attemptFlags[slot]++;
                        uiState[4] = uiState[3] = uiState[2] = 0;
                      }
                    break;

                    case 2:
                      // Until the second story flag reaches 2, building 2 in district 0 opens the
                      // table after texts 85 to 88 (no bonus yet) or 89 to 93 (bonus taken) and
                      // sets that flag to 2; later visits use the cash check.
                      if(district == 0 && bonusFlags[1] < 2)
                      {
                        if(district == 0 && bonusFlags[0] == 0)
                        {
                          if(advanceTimer(85, 88))
                          {
                            cursors[6] = cursors[1];
                            bonusFlags[1] = 2;
                            switchScreen(BLACKJACK);
                          }
                          break;
                        }
                        if(district == 0 && bonusFlags[0] == 1 && advanceTimer(89, 93))
                        {
                          cursors[6] = cursors[1];
                          bonusFlags[1] = 2;
                          saveGame();
                          switchScreen(BLACKJACK);
                        }
                        break;
                      }
                      if(district == 0 && bonusFlags[1] == 2 || district == 1)
                      {
                        if(balances[0] > balanceThresholds[slot])
                          reachedFlags[slot] = 1;
                        else
                        {
                          reachedFlags[slot] = 0;
                          doneFlags[slot] = 0;
                        }
                        if(reachedFlags[slot] == 1)
                        {
                          if(doneFlags[slot] == 0)
                          {
                            if(district == 0 ? advanceTimer(94, 95) : advanceTimer(98, 99))
                            {
                              doneFlags[slot] = 1;
                              cursors[6] = cursors[1];
                              saveGame();
                              switchScreen(BLACKJACK);
                            }
                          } else
                          {
                            cursors[6] = cursors[1];
                            saveGame();
                            switchScreen(BLACKJACK);
                          }
                        } else
                        if(district == 0 ? advanceTimer(96, 97) : advanceTimer(100, 101))
                        {
                          attemptFlags[slot]++;
                          uiState[4] = uiState[3] = uiState[2] = 0;
                        }
                      }
                    break;

                    case 3:
                      if(balances[0] > balanceThresholds[slot])
                        reachedFlags[slot] = 1;
                      else
                      {
                        reachedFlags[slot] = 0;
                        doneFlags[slot] = 0;
                      }
                      if(reachedFlags[slot] == 1)
                      {
                        if(doneFlags[slot] == 0)
                        {
                          if(district == 0 ? advanceTimer(102, 103) : advanceTimer(106, 107))
                          {
                            doneFlags[slot] = 1;
                            cursors[6] = cursors[1];
                            switchScreen(TABLE);
                          }
                          break;
                        }
                        cursors[6] = cursors[1];
                        switchScreen(TABLE);
                        break;
                      }
                      if(district == 0 ? advanceTimer(104, 105) : advanceTimer(108, 109))
                      {
                        attemptFlags[slot]++;
                        uiState[4] = uiState[3] = uiState[2] = 0;
                      }
                    break;

                    case 4:
                      // The shop never clears its introduced flag; the first entry per district
                      // uses a longer text range, and every entry ends in mode 6 with text 144 or
                      // 145, where the next confirm opens the shop.
                      if(balances[0] > balanceThresholds[slot])
                        reachedFlags[slot] = 1;
                      else
                        reachedFlags[slot] = 0;
                      if(reachedFlags[slot] == 1)
                      {
                        if(purchases[district == 0 ? 0 : 1] < 1)
                        {
                          if(district == 0 ? advanceTimer(130, 132) : advanceTimer(137, 139))
                          {
                            purchases[district == 0 ? 0 : 1]++;
                            uiState[3] = uiState[2] = 0;
                            mode = 6;
                            showTextDialog(district == 0 ? 144 : 145);
                          }
                          break;
                        }
                        if(district == 0 ? advanceTimer(133, 134) : advanceTimer(140, 141))
                        {
                          uiState[3] = uiState[2] = 0;
                          mode = 6;
                          showTextDialog(district == 0 ? 144 : 145);
                        }
                        break;
                      }
                      if(district == 0 ? advanceTimer(135, 136) : advanceTimer(142, 143))
                      {
                        attemptFlags[slot]++;
                        uiState[4] = uiState[3] = uiState[2] = 0;
                      }
                    break;

                    // The exit switches district and sets cursor 6 with transition 1, so
                    // renderFrame runs the background slide and then startRound.
                    case 5:
                      if(district == 0)
                      {
                        cursors[1] = 6;
                        district = 1;
                        transition = 1;
                        break;
                      }
                      cursors[1] = 6;
                      district = 0;
                      transition = 1;
                    break;

                    default:
                    break;
                  }
                  break;
                }
                if(mode == 2)
                {
                  // Each confirm advances the bailout talk; after step 3 it ends and, with fewer
                  // than 50 units held, the bailout is counted.
                  if(++uiState[1] > 3)
                  {
                    if(stats[1] < 50)
                      sessionCount++;
                    mode = 0;
                    break;
                  }
                  // At step 1 the first bailout adds 100,000,000 and the second 200,000,000 to
                  // both debt and cash; later ones add nothing.
                  if(uiState[1] == 1)
                  {
                    if(stats[1] < 50)
                    {
                      if(sessionCount == 0)
                      {
                        debt += 100000000L;
                        balances[0] += 100000000L;
                      } else
                      if(sessionCount == 1)
                      {
                        debt += 200000000L;
                        balances[0] += 200000000L;
                      }
                    }
                    saveGame();
                  }
                  break;
                }
                if(mode == 5)
                {
                  uiState[2] = 0;
                  // A fresh game shows three pages (146 to 148) and then sets progress 1, which
                  // switches to the six-page part 149 to 154; after that the tutorial ends and is
                  // saved.
                  if(progress == 0)
                  {
                    if(++uiState[3] > 2)
                    {
                      progress = 1;
                      uiState[3] = 0;
                    }
                    break;
                  }
                  if(++uiState[3] > 5)
                  {
                    mode = 0;
                    textSide = 0;
                    uiState[3] = 0;
                    saveGame();
                  }
                  break;
                }
                if(mode == 6)
                {
                  cursors[6] = cursors[1];
                  uiState[4] = uiState[3] = uiState[2] = 0;
                  switchScreen(SHOP);
                  break;
                }
                // Any other mode except repayment returns to browsing on confirm.
                if(mode != 10)
                  mode = 0;
              break;

              case 6:
              case 16:
                if(uiState[3] <= 0 && mode != 2)
                {
                  if(mode != 5)
                    requestSound(116, false);
                  if(mode == 0)
                  {
                    uiState[3] = uiState[2] = uiState[1] = uiState[0] = 0;
                    if(++cursors[1] > 5)
                      cursors[1] = 0;
                    textSide = 0;
                  }
                }
              break;

              case 11:
                // Back skips the tutorial, marking it done and saving.
                if(mode == 5)
                {
                  progress = 1;
                  uiState[2] = 0;
                  uiState[3] = 0;
                  mode = 0;
                  textSide = 0;
                  saveGame();
                  break;
                }
                // Otherwise back leaves the shop text, or opens the in-game menu after storing the
                // mode so it can be restored.
                if(uiState[3] <= 0 && mode != 2 && (mode != 10 && mode != 5))
                {
                  if(mode == 6)
                  {
                    mode = 0;
                  } else
                  if(uiState[3] == 0 && mode != 11)
                  {
                    savedMode = mode;
                    mode = 11;
                    uiState[2] = 0;
                    uiState[4] = 1;
                    GameState.openMenu();
                  } else
                  {
                    mode = savedMode;
                    savedMode = 0;
                  }
                  if(uiState[3] > 0)
                  {
                    uiState[4] = uiState[3] = uiState[2] = 0;
                  }
                }
              break;

              case 17:
                // Repayment opens only after the first story flag is set, and never once the debt
                // has been repaid.
                if(uiState[3] <= 0 && mode != 10 && bonusFlags[0] != 0 && (mode != 5 && mode != 11))
                {
                  savedMode = mode;
                  if(debtRepaid != 1)
                  {
                    mode = 10;
                    uiState[2] = 2;
                    uiState[5] = 0;
                  }
                }
              break;

              case 18:
                // Trading opens only when no narration, bailout, tutorial, menu or repayment is
                // active.
                if(uiState[3] <= 0 && mode != 2 && (mode != 5 && mode != 11) && mode != 10)
                {
                  openTrading();
                  uiState[2] = 0;
                }
              break;

              default:
              break;
            }
          }
          // Digits reach handleDigit only on amount entry page 3 or on the repayment entry page.
          if(uiState[2] != 3 && (mode != 10 || uiState[2] != 2))
            break dispatch;
          // On repayment outcomes 1, 3 and 4 confirm only steps through their texts; the other
          // keys do nothing there.
          if(mode == 10 && (uiState[5] == 3 || uiState[5] == 4 || uiState[5] == 1))
          {
            if(key != 12 && key != 5 && key != 10)
              break dispatch;
            uiState[3]++;
            return;
          }
          handleDigit(key);
          return;
        }
        handleMenuKey(key);
        return;
      }

      case 22: // trading screen
      {
        // Debug builds let the number keys raise or lower cash on the summary page by 10,000,000
        // or 100,000,000, never lowering it to or below the step.
        if(debug && uiState[2] == 0)
        {
          int step = 10000000;
          switch(key)
          {
            case 1:
              if(balances[0] > step)
                balances[0] -= step;
            break;

            case 3:
              balances[0] += step;
            break;

            case 4:
              if(balances[0] > step * 10)
                balances[0] -= step * 10;
            break;

            case 6:
              balances[0] += step * 10;
            break;

            default:
            break;
          }
        }
        tradeKeys:
        {
          switch(key)
          {
            case 4:
            case 6:
            case 15:
            case 16:
              // Left and right swap between buy and sell, but only on the chart page.
              if(uiState[2] == 1)
                uiState[6] ^= 1;
              break tradeKeys;

            case 10:
              // From the town key 10 opens the chart; otherwise it falls through and acts like a
              // confirm key.
              if(uiState[2] == 0 && screenKind == 0)
              {
                uiState[2] = 1;
                break tradeKeys;
              }
              // fall through
            case 5:
            case 12:
              if(uiState[2] == 3)
              {
                // On amount entry the confirm is passed on to handleDigit below, which commits or
                // moves to confirmation.
                uiState[4] = 1;
                break tradeKeys;
              }
              if(uiState[2] == 1)
              {
                // Buying with no credit left goes to message page 8.
                if(uiState[6] == 0 && creditLeft <= 0)
                {
                  uiState[2] = 8;
                  GameState.inputValue = 0L;
                  break tradeKeys;
                }
                uiState[2] = 3;
                break tradeKeys;
              }
              // On pages 6 to 8, or after a trade's result has been shown, the switch is left and
              // the reset below returns to the chart page.
              if(uiState[2] != 4 && uiState[2] != 5)
              {
                if(uiState[2] != 6 && uiState[2] != 7 && uiState[2] != 8)
                  break tradeKeys;
              } else
              if(uiState[3] != 1)
              {
                // The second confirm on the confirmation page marks the result shown; handleDigit
                // then applies the trade in the same key press.
                uiState[3] = 1;
                break tradeKeys;
              }
            break;

            case 11:
              if(uiState[2] == 1)
              {
                uiState[2] = 0;
                break tradeKeys;
              }
              // Back from the summary returns to the sub-screen it came from, restoring its saved
              // phase, or to the town; from messages it returns to the chart; on amount entry it
              // is passed to handleDigit as a delete.
              if(uiState[2] != 3)
              {
                if(uiState[2] != 4 && uiState[2] != 5)
                {
                  if(uiState[2] != 6 && uiState[2] != 7 && uiState[2] != 8)
                  {
                    switch(screenKind)
                    {
                      case 1:
                        screen.phase = GameState.savedPhase;
                        state = 2;
                      break;

                      case 2:
                        screen.phase = GameState.savedPhase;
                        state = 2;
                      break;

                      case 3:
                        screen.phase = GameState.savedPhase;
                        state = 2;
                      break;

                      case 4:
                        screen.phase = GameState.savedPhase;
                        state = 2;
                      break;

                      case 5:
                        screen.phase = GameState.savedPhase;
                        state = 2;
                      break;

                      default:
                        uiState[2] = 0;
                        mode = 0;
                        state = 20;
                      break;
                    }
                  } else
                  {
                    GameState.inputValue = 0L;
                    pendingBet = 0L;
                    uiState[2] = 1;
                    uiState[3] = 0;
                  }
                } else
                {
                  // This plain break leaves the switch and reaches the reset to the chart page,
                  // the same as the explicit reset for the confirmation page.
                  if(uiState[3] == 1)
                    break;
                  if(uiState[3] == 0)
                  {
                    GameState.inputValue = 0L;
                    pendingBet = 0L;
                    uiState[2] = 1;
                  }
                }
              }
              break tradeKeys;

            default:
              break tradeKeys;
          }
          // Reached only by breaking out of the switch: clears the entry and shows the chart page
          // again.
          GameState.inputValue = 0L;
          pendingBet = 0L;
          uiState[2] = 1;
          uiState[3] = 0;
        }
        // Keys reach handleDigit only on pages 3 to 5.
        if(uiState[2] != 3 && uiState[2] != 4 && uiState[2] != 5 || uiState[6] != 0 && uiState[6] != 1)
          break;
        handleDigit(key);
        break;
      }

      case 56: // end of game dialog
      {
        switch(key)
        {
          case 4:
          case 15:
            scroll--;
            break dispatch;

          case 5:
          case 10:
          case 12:
            mode = 0;
            // Leaving the ending marks the win with progress 100 (ending 0) or resets progress to
            // 0 (ending 1), clears bailouts, saves and returns to the title menu.
            progress = introPage == 0 ? 100 : 0;
            sessionCount = 0;
            saveGame();
            pendingSound = -2;
            startLoading(20);
            inGame = 0;
            buildMenu(1, progress == 0 ? 25 : 24);
          break;

          case 6:
          case 16:
            scroll++;
            break dispatch;

          default:
          break;
        }
        return;
      }

      default:
      break;
    }
  }

  /**
   * Passes events on only while the shop screen is active.
   */
  protected final void handleEvent(int event)
  {
    if(state == 2 && screenKind == 4)
      screen.handleEvent();
  }

  /**
   * Draws one frame: updates frame counters and the frame delay, draws by state, then finishes the
   * frame; the graphics fields are valid only during this call.
   */
  public final void renderFrame(Graphics g)
  {
    GameScreen.frameDelay = 8 + shade * 3;
    oddFrame = !oddFrame;
    halfFrame = ++frame >> 1;
    blink = (seconds = (int)(System.currentTimeMillis() / 1000L)) & 1;
    graphics = g;
    screenGraphics = g;
    switch(state)
    {
      case 1: // splash
        fillScreen(16777215);
        drawImage(splashImage, centerX, centerY, 3);
        // Each splash image stays 11 frames; after the last one the language menu appears when no
        // language is set, otherwise the sound dialog.
        if(++splashTimer > 10)
        {
          splashTimer = 0;
          if(++splashImage > 96)
          {
            // With one language it is picked without asking.
            if(LanguageTable.textIds.length < 2)
              language = 0;
            if(language < 0)
            {
              selectLanguage(language);
              buildMenu(10, -1);
            } else
            {
              selectLanguage(language);
              buildMenu(11, -1);
            }
            state = 9;
          }
        }
      break;

      case 2:
        screen.paint();
      break;

      case 3: // create the screen chosen by switchScreen
        switch(screenKind)
        {
          // Kind 0 builds GameState and goes to the splash; kinds 1 to 5 build their screens and
          // hand over with state 2.
          case 0:
            state = 1;
            screen = new GameState();
          break;

          case 1:
            screen = new ChoiceScreen();
            state = 2;
          break;

          case 2:
            screen = new BlackjackTable();
            state = 2;
          break;

          case 3:
            cursors[1] = 2;
            screen = new TableScreen();
            state = 2;
          break;

          case 4:
            screen = new ShopScreen();
            state = 2;
          break;

          case 5:
            screen = new RankScreen();
            state = 2;
          break;

          case 6:
            screen = new GameState();
          break;

          default:
          break;
        }
      break;

      case 8:
        drawFade();
      break;

      case 9:
        drawMenu();
      break;

      case 20: // town screen
        graphics.drawImage(backBuffer, 0, 0, 20);
        if(mode == 0)
        {
          // uiState[1] settles at 2 after two frames, which is when onKey starts accepting
          // building choices.
          if(++uiState[1] > 1)
            uiState[1] = 2;
          int building = cursors[1];
          int layout = district * 27 + building * 5;
          // The building highlight blinks, shown two frames out of every four.
          if(uiState[0] % 4 < 2)
          {
            if(building < 4)
            {
              drawImageAt(spriteLayout[layout], spriteLayout[layout + 1], (district == 0 ? 46 : 42) + building);
            } else
            if(building == 4)
            {
              // Building 4's highlight is one sprite repeated 7 times, 13 pixels apart.
              for(int copy = 0; copy < spriteLayout[25]; copy++)
                drawImageAt(spriteLayout[layout] + copy * spriteLayout[26], spriteLayout[layout + 1], 50);
            }
          }
          if(building < 5)
          {
            // name bubble above the selected building
            int anchorX = spriteLayout[layout + 2];
            int anchorY = spriteLayout[layout + 3];
            int tailOffset = spriteLayout[layout + 4];
            int textId = building + 80;
            int bubbleWidth;
            // The bubble is at most 80 pixels wide and clamped inside the screen's left, right and
            // top edges.
            if((bubbleWidth = 10 + lightFont.stringWidth(Resources.getString(textId))) > 80)
              bubbleWidth = 80;
            int bubbleX;
            if((bubbleX = anchorX - bubbleWidth / 2) < 0)
              bubbleX = 0;
            if(bubbleX + bubbleWidth > width)
              bubbleX = width - bubbleWidth;
            int bubbleY;
            if((bubbleY = anchorY - 4 - 15) < 0)
              bubbleY = 0;
            drawBubble(bubbleX, bubbleY, bubbleWidth, 15, 5, 5, 9474192, 16777215);
            drawPointer(tailOffset + 5, anchorX, bubbleY + 14);
            drawWrappedText(darkFont, bubbleX + 5, bubbleY + 7, bubbleWidth - 10, textId, null, 0, 20);
          }
          // uiState[2] counts up to 6 to slide the speaker portrait in.
          if(cursors[1] < 5 && uiState[2] < 6)
            uiState[2]++;
          int slot = cursors[1] + (district == 0 ? 0 : 5);
          if(cursors[1] == 0)
          {
            // A non-zero uiState[3] is the text id advanceTimer is stepping through; each building
            // shows it with its own portrait.
            if(uiState[3] > 0)
            {
              if(attemptFlags[slot] > 0)
              {
                if(district == 0)
                {
                  if(reachedFlags[slot] != 1)
                    showNarration(uiState[3], textSide, uiState[2], 34);
                  else
                    showNarration(uiState[3], textSide, uiState[2], 34);
                } else
                {
                  showNarration(uiState[3], textSide, uiState[2], 34);
                }
              } else
              {
                showNarration(uiState[3], textSide, uiState[2], 34);
              }
            }
          } else
          if(cursors[1] == 1)
          {
            if(uiState[3] > 0)
            {
              if(attemptFlags[slot] > 0)
              {
                if(reachedFlags[slot] != 1)
                {
                  if(reachedFlags[slot] == 1)
                    showNarration(uiState[3], textSide, uiState[2], 35);
                  else
                    showNarration(uiState[3], textSide, uiState[2], 35);
                } else
                {
                  showNarration(uiState[3], textSide, uiState[2], 35);
                }
              } else
              {
                showNarration(uiState[3], textSide, uiState[2], 35);
              }
            }
          } else
          if(cursors[1] == 2)
          {
            if(uiState[3] > 0)
            {
              if(attemptFlags[slot] > 1)
              {
                if(reachedFlags[slot] != 1)
                  showNarration(uiState[3], textSide, uiState[2], 36);
                else
                  showNarration(uiState[3], textSide, uiState[2], 36);
              } else
              {
                showNarration(uiState[3], textSide, uiState[2], 36);
              }
            }
          } else
          if(cursors[1] == 3)
          {
            if(uiState[3] > 0)
            {
              if(attemptFlags[slot] > 0)
              {
                if(district == 0)
                {
                  if(reachedFlags[slot] != 1)
                    showNarration(uiState[3], textSide, uiState[2], 37);
                  else
                    showNarration(uiState[3], textSide, uiState[2], 37);
                } else
                {
                  showNarration(uiState[3], textSide, uiState[2], 37);
                }
              } else
              {
                showNarration(uiState[3], textSide, uiState[2], 37);
              }
            }
          } else
          if(cursors[1] == 4)
          {
            if(uiState[3] > 0)
            {
              if(attemptFlags[slot] > 0)
              {
                if(reachedFlags[slot] == 1)
                {
                  if(uiState[3] == 1)
                    showNarration(uiState[3], 1, uiState[2], -1);
                  else
                    showNarration(uiState[3], textSide, uiState[2], 26);
                } else
                {
                  showNarration(uiState[3], 0, uiState[2], 26);
                }
              } else
              if(uiState[3] == 1)
              {
                showNarration(uiState[3], 1, uiState[2], -1);
              } else
              {
                showNarration(uiState[3], textSide, uiState[2], 26);
              }
            }
          } else
          if(cursors[1] == 5)
          {
            // On the exit an arrow blinks at the edge facing the other district: right in district
            // 0, left in district 1.
            if(uiState[3] == 0 && district == 0)
              drawImageRegion(width - 32, centerY - 8, 69, 0, blink * 17, 30, 17);
            else
            if(uiState[3] == 0 && district == 1)
              drawImageRegion(3, centerY - 8, 69, 30, blink * 17, 30, 17);
          } else
          if(cursors[1] == 6)
          {
            // slide between the two district backgrounds
            int imageWidth = Images.width(67);
            // Ten frames move the two backgrounds by a tenth each; with a 240-pixel image frame 5
            // shifts by 120.
            uiState[2]++;
            int shift;
            if(district == 1)
            {
              if(uiState[2] < 10)
                shift = imageWidth * uiState[2] / 10;
              else
                shift = imageWidth;
            } else
            if(uiState[2] < 10)
            {
              shift = imageWidth - imageWidth * uiState[2] / 10;
            } else
            {
              shift = 0;
            }
            beginClip();
            if(shift < imageWidth)
              drawImageAt(-shift, 0, 67);
            if(shift > 0)
              drawImageAt(-shift + imageWidth, 0, 68);
            endClip();
            // After the slide, startRound repaints the back buffer for the new district and clears
            // transition.
            if(uiState[2] > 10)
              startRound();
            centerSoftkey = 7;
          }
          if(transition == 0)
          {
            leftSoftkey = 0;
            if(uiState[3] == 0)
            {
              rightSoftkey = -1;
              int count = 0;
              centerLabels[count++] = 6;
              centerLabels[count++] = 22;
              // The centre label changes every 15 frames; the repayment label joins only when
              // repayment can be opened.
              if(bonusFlags[0] != 0 && debtRepaid != 1)
                centerLabels[count++] = 23;
              centerSoftkey = centerLabels[frame / 15 % count];
            }
          }
          uiState[0]++;
          break;
        }
        if(mode == 2)
        {
          if(uiState[1] == 10)
          {
            // Step 10 means the player still holds 50 or more units, and only text 285 is shown.
            showNarration(285, 1, 0, -1);
          } else
          {
            // First bailout texts start at 277 and later ones at 281, one per step; the portrait
            // slides in over five frames.
            int textId = (sessionCount == 0 ? 277 : 281) + uiState[1];
            int side = uiState[1] < 2 ? 0 : 1;
            int slideStep;
            if(uiState[2] < 5)
              slideStep = ++uiState[2];
            else
              slideStep = 6;
            showNarrationRight(textId, side, slideStep, 35, -1);
          }
          leftSoftkey = 0;
          break;
        }
        if(mode == 5)
        {
          if(progress == 0)
          {
            showNarration(146 + uiState[3], 1, uiState[2], -1);
          } else
          {
            switch(uiState[3])
            {
              case 0:
                showNarrationRight(149, 1, uiState[2], 26, -1);
              break;

              case 1:
                showNarrationRight(150, 0, 6, 26, -1);
              break;

              case 2:
                showNarrationRight(151, 1, 6, 26, -1);
              break;

              case 3:
                showNarrationRight(152, 1, 6, 26, -1);
              break;

              case 4:
                showNarrationRight(153, 0, 6, 26, -1);
              break;

              case 5:
                showNarration(154, 1, 6, -1);
              break;

              default:
              break;
            }
          }
          leftSoftkey = 0;
          rightSoftkey = 5;
          break;
        }
        if(mode == 6)
        {
          int boxHeight = lineCount * 17 + 17;
          int boxTop = (height - boxHeight - 14) / 2;
          GameState.drawFrame(centerX - 60, boxTop, 120, boxHeight, 4);
          drawTextBlock(centerX - 50, boxTop, 100, boxHeight, 12);
          leftSoftkey = 0;
          rightSoftkey = -2;
          break;
        }
        if(mode == 10)
        {
          // Repayment outcomes: 0 entry page, 1 refused, 2 no debt, 3 debt cleared, 4 partial
          // payment.
          switch(uiState[5])
          {
            case 0:
              drawTrading();
            break;

            case 1:
              if(uiState[3] == 0)
              {
                showNarration(261, 0, 6, 35);
                leftSoftkey = 0;
                break;
              }
              uiState[5] = 0;
              uiState[2] = 0;
              uiState[3] = 0;
              mode = 0;
            break;

            case 2:
              if(debt == 0L)
              {
                showNarration(262, 0, 6, 35);
                leftSoftkey = 0;
              }
              // The no-debt message closes by itself after ten frames.
              if(++uiState[2] > 10)
              {
                uiState[5] = 0;
                uiState[2] = 6;
                mode = 0;
              }
            break;

            case 3:
              // The paid-off scene runs six texts, 271 to 276, then tests for the winning ending.
              if(uiState[3] < 6)
              {
                int side = 1;
                if(uiState[3] == 2 || uiState[3] == 3)
                  side = 0;
                showNarrationRight(271 + uiState[3], side, 6, 35, -1);
                leftSoftkey = 0;
                break;
              }
              uiState[3] = 0;
              mode = 0;
              checkEnding();
            break;

            case 4:
              if(uiState[3] == 0)
              {
                showNarration(rewardText, 0, 6, 35);
                leftSoftkey = 0;
                break;
              }
              if(uiState[3] == 1)
              {
                showNarration(rewardText + 1, 1, 6, -1);
                leftSoftkey = 0;
                break;
              }
              uiState[5] = 0;
              uiState[2] = 0;
              uiState[3] = 0;
              mode = 0;
            break;

            default:
            break;
          }
          break;
        }
        if(mode == 11)
          drawMenu();
      break;

      case 21: // loading
        switch(loadAction)
        {
          case 1:
          case 2:
            // Loading waits at least three frames and six ticks so the bar is seen before the
            // record is read.
            if(loadFrames > 2 && loadTicks > 5)
            {
              loadGame();
              // Action 1 is a new game: it resets every progress field, saves and opens the story
              // pages; action 2 continues from the loaded record.
              if(loadAction == 1)
              {
                // new game
                debt = 5000000000L;
                progress = 0;
                bonusFlags[1] = bonusFlags[0] = 0;
                district = 0;
                sessionCount = 0;
                creditLeft = 5000000;
                for(int index = 0; index < 4; index++)
                  stats[index] = 0;
                debtRepaid = 0;
                for(int index = 0; index < 10; index++)
                {
                  reachedFlags[index] = 0;
                  doneFlags[index] = 0;
                  attemptFlags[index] = 0;
                }
                purchases[0] = 0;
                purchases[1] = 0;
                initBalances();
                saveGame();
                introPage = 0;
                fadeImage = 99;
                mode = 0;
                fadeStep = 0;
                requestSound(125, false);
                uiState[0] = 0;
                lineCount = wrapText(Resources.getString(75), lightFont, width - 14, lines);
                scroll = 0;
                state = 8;
                break;
              }
              startRound();
            }
          break;

          case 20:
            // Action 20 returns to the menu after six ticks.
            if(loadTicks > 5)
              beginPlay();
          break;

          default:
          break;
        }
        loadTicks++;
        loadFrames++;
        if(loadAction != 0)
          drawTimerBar(loadTicks);
      break;

      case 22:
        drawTrading();
      break;

      case 56:
        drawFade();
      break;

      default:
      break;
    }
    finishFrame();
    graphics = null;
    screenGraphics = null;
  }

  static void initBalances()
  {
    // Starting cash 50,000,000, shown as 5,000,000 $.
    balances[0] = 50000000L;
    balances[1] = 1200000000L;
    balances[2] = 1000000000L;
    balances[3] = 1100000000L;
    balances[4] = 1300000000L;
    balances[5] = 1400000000L;
    balances[6] = 3300000000L;
    balances[7] = 4000000000L;
    balances[8] = 3500000000L;
    balances[9] = 3500000000L;
    balances[10] = 3400000000L;
  }

  /**
   * Writes 40 ints in a fixed order that loadGame must read back identically.
   */
  static void saveGame()
  {
    int[] vars = new int[200];
    int index = 0;
    GameState.saveVersion = 0;
    vars[index++] = progress;
    vars[index++] = spare;
    vars[index++] = bonusFlags[0];
    vars[index++] = bonusFlags[1];
    vars[index++] = volume;
    vars[index++] = shade;
    vars[index++] = GameState.saveVersion;
    // Longs are stored as low and high 32-bit words: 5,000,000,000 is 705,032,704 low and 1 high.
    vars[index++] = (int)debt;
    vars[index++] = (int)(debt >>> 32);
    vars[index++] = debtRepaid;
    vars[index++] = creditLeft;
    for(int slot = 0; slot < 11; slot++)
    {
      vars[index++] = (int)balances[slot];
      vars[index++] = (int)(balances[slot] >>> 32);
    }

    vars[index++] = sessionCount;
    for(int slot = 0; slot < 4; slot++)
      vars[index++] = stats[slot];

    vars[index++] = language;
    vars[index] = district;
    Resources.writeRecordInts("casino.sav", vars);
  }

  /**
   * Reads the record back in saveGame's order; returns false only when there is no record.
   */
  static boolean loadGame()
  {
    int[] vars = Resources.readRecordInts("casino.sav");
    if(vars == null)
      return false;
    try
    {
      int index = 0;
      progress = vars[index++];
      spare = vars[index++];
      bonusFlags[0] = vars[index++];
      bonusFlags[1] = vars[index++];
      volume = vars[index++];
      shade = vars[index++];
      GameState.saveVersion = vars[index++];
      // Masking stops a negative low word from sign-extending into the high half.
      long low = vars[index++] & 0xffffffffL;
      long high = vars[index++] & 0xffffffffL;
      debt = low | high << 32;
      debtRepaid = vars[index++];
      creditLeft = vars[index++];
      for(int slot = 0; slot < 11; slot++)
      {
        low = vars[index++] & 0xffffffffL;
        high = vars[index++] & 0xffffffffL;
        balances[slot] = low | high << 32;
      }

      sessionCount = vars[index++];
      for(int slot = 0; slot < 4; slot++)
        stats[slot] = vars[index++];

      language = vars[index++];
      district = vars[index];
    }
    catch(Exception ignored) { }
    return true;
  }

  /**
   * Loading runs in state 21; renderFrame acts on the action once enough ticks have passed.
   */
  static void startLoading(int action)
  {
    loadAction = action;
    loadFrames = 0;
    loadTicks = 0;
    state = 21;
  }

  /**
   * Shows an ending in state 56: page 0 is the win (image 102, text 79), page 1 the loss (image
   * 101, text 78); introPage keeps which one so the key handler can set progress.
   */
  private static void showEnding(int page)
  {
    introPage = page;
    mode = 0;
    if(introPage == 1)
    {
      fadeImage = 101;
      requestSound(136, false);
    } else
    {
      fadeImage = 102;
      requestSound(135, false);
    }
    lineCount = wrapText(Resources.getString(introPage == 0 ? 79 : 78), lightFont, width - 14, lines);
    scroll = 0;
    state = 56;
  }

  /**
   * Full-screen loading bar drawn in an 83-pixel frame.
   */
  static void drawTimerBar(int ticks)
  {
    fillScreen(0);
    drawLabelText(4, centerX, centerY - 4 - 15, 17);
    fillRect(centerX - 45, centerY - 4, 85, 8, 0);
    setColor(153, 148, 0);
    drawRect(centerX - 44, centerY - 3, 83, 6);
    fillRect(centerX - 44, centerY - 3, ticks * 12, 6, 16776960);
  }

  /**
   * Wraps narration text to the screen width less 8 and sizes the bottom box at 6 plus 13 per
   * line, but never less than 32: 3 lines give 45.
   */
  private static int layoutText(int textId)
  {
    textLineCount = wrapText(Resources.getString(textId), lightFont, width - 8, textLines);
    textBoxHeight = 6;
    if(textLineCount < 2)
      textBoxHeight += 26;
    else
      textBoxHeight += textLineCount * 13;
    return textLineCount;
  }

  /**
   * Draws the wrapped lines centred in the box that sits above the bottom 14 pixels.
   */
  private static void drawTextLines()
  {
    int top = height - 14 - textBoxHeight;
    int y = top + (textBoxHeight - (textLineCount - 1) * 13) / 2;
    for(int line = 0; line < textLineCount; line++)
    {
      lightFont.drawString(textLines[line], 4, y, 6);
      y += 13;
    }
  }

  /**
   * Fills the narration box and puts the speaker icon on the right for side 0, on the left
   * otherwise.
   */
  private void drawTextFrame()
  {
    int top = height - 14 - textBoxHeight;
    fillRect(0, top, width, textBoxHeight, 4202528);
    if(textSide == 0)
    {
      drawIcon(3, width - 15, top, 40);
      return;
    }
    drawIcon(4, 15, top, 36);
  }

  // text box at the bottom; the portrait slides in from the side given by side
  private void showNarration(int textId, int side, int step, int portrait)
  {
    // The portrait shows step sixths of its width: a 60-pixel portrait at step 3 shows 30 pixels,
    // and from step 6 on it shows fully.
    layoutText(textId);
    this.textSide = side;
    if(portrait != -1)
    {
      int portraitWidth = Images.width(portrait);
      if(side == 0)
      {
        int visible = portraitWidth * step / 6;
        drawImage(portrait, width - visible, height - 14 - textBoxHeight, 36);
      } else
      {
        drawImage(portrait, -(portraitWidth - portraitWidth * step / 6), height - 14 - textBoxHeight, 36);
      }
    }
    drawTextFrame();
    drawTextLines();
  }

  // like showNarration, but the portrait always slides in from the right
  private void showNarrationRight(int textId, int side, int step, int portrait, int style)
  {
    layoutText(textId);
    this.textSide = side;
    if(portrait != -1)
    {
      int visible = Images.width(portrait) * step / 6;
      drawImage(portrait, width - visible, height - 14 - textBoxHeight, 36);
    }
    drawTextFrame();
    drawTextLines();
  }

  /**
   * Queues a sound unless one started less than a second ago; updateSound plays it later.
   */
  static void requestSound(int sound, boolean loop)
  {
    if(System.currentTimeMillis() - lastSoundTime >= 1000L)
    {
      pendingSound = sound;
      loopSound = false;
    }
  }

  /**
   * -2 asks updateSound to stop playback and clear the sound state.
   */
  static void stopSound()
  {
    pendingSound = -2;
  }

  /**
   * Stops playback when asked, starts any queued sound through a cached player found by id (or a
   * new one added to the head of the list), and runs the player on every call.
   */
  static void updateSound()
  {
    if(pendingSound == -2)
    {
      Cleanup.reset();
      currentSound = -1;
      pendingSound = -1;
      loopSound = false;
    }
    if(pendingSound != -1)
    {
      currentSound = pendingSound;
      pendingSound = -1;
      // At volume 0 the queued sound is taken off the queue but nothing is played.
      if(volume > 0)
      {
        int soundId = currentSound;
        Cleanup player = Cleanup.head;
        Cleanup found;
        // reuse a cached player for this sound or create one
        while(true)
        {
          if(player == null)
          {
            Cleanup created;
            (created = new Cleanup()).id = soundId;
            created.init();
            created.next = Cleanup.head;
            Cleanup.head = created;
            found = created;
            break;
          }
          if(player.id == soundId)
          {
            found = player;
            break;
          }
          player = player.next;
        }
        Cleanup.mode = 0;
        // A looping sound is repeated 200 times, others once.
        Cleanup.count = loopSound ? 200 : 1;
        Cleanup.target = found;
        Cleanup.run();
        lastSoundTime = System.currentTimeMillis();
      }
    }
    Cleanup.run();
  }

  /**
   * Pausing stops playback; resuming queues the current sound again only when it was looping.
   */
  static void setPaused(boolean paused)
  {
    if(GameScreen.paused != paused)
    {
      GameScreen.paused = paused;
      if(paused)
      {
        Cleanup.mode = 2;
        Cleanup.reset();
        return;
      }
      if(currentSound != -1 && loopSound)
        pendingSound = currentSound;
    }
  }
}
