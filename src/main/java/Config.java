import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Base of CasinoGame: screen metrics, fonts, menu and text block state, soft key labels and the
 * drawing helpers every screen uses. The bottom 14 pixels are the soft key bar; a soft key
 * holds a text id, 0 for none, or -1 (menu) and -2 (back) for an icon of iconSet.
 */
class Config
{
  private static final int ICON_SIZE = 12;
  private static final int LINE_HEIGHT = 17;

  static int width;
  static int height;
  static int centerX;
  static int centerY;
  static Graphics graphics;
  static Graphics screenGraphics;
  static Graphics bufferGraphics;
  static int frame;
  static int halfFrame;
  static boolean oddFrame;
  static TextRenderer darkFont;
  static TextRenderer lightFont;
  static TextRenderer altFont;
  static TextRenderer menuFont;
  static TextRenderer titleFont;
  static TextRenderer infoFont;
  static Image iconSet;
  static int menuId;
  static int dialogId;
  static int[] items = new int[10];
  static int itemCount;
  static int selection;
  static int lastItem;
  static boolean closeMenu;
  static boolean pendingRequest;
  static String moreGamesUrl;
  static boolean debug;
  static int language = -1;
  static String[] lines = new String[32];
  static int lineCount;
  static int scroll;
  static int leftSoftkey;
  static int rightSoftkey;
  static int centerSoftkey;
  // this device has no label for selecting: fire and the left soft key select
  static int selectSoftkey = 0;
  private static String[] wrapped = new String[8];
  private static Random random = new Random();

  static void fillScreen(int color)
  {
    fillRect(0, 0, width, height, color);
  }

  static void fillRect(int x, int y, int w, int h, int color)
  {
    graphics.setColor(color);
    graphics.fillRect(x, y, w, h);
  }

  static void fillRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight, int color)
  {
    graphics.setColor(color);
    graphics.fillRoundRect(x, y, w, h, arcWidth, arcHeight);
  }

  static void setColor(int r, int g, int b)
  {
    graphics.setColor(r, g, b);
  }

  static void drawRect(int x, int y, int w, int h)
  {
    graphics.drawRect(x, y, w, h);
  }

  static void drawString(String text, int x, int y, int anchor)
  {
    lightFont.drawString(text, x, y, anchor);
  }

  static void drawImage(int id, int x, int y, int anchor)
  {
    drawImageOn(graphics, id, x, y, anchor);
  }

  static void drawImageAt(int x, int y, int id)
  {
    drawImageOn(graphics, id, x, y, Graphics.TOP | Graphics.LEFT);
  }

  static void drawImageOn(Graphics g, int id, int x, int y, int anchor)
  {
    g.drawImage(Images.get(id), x, y, anchor);
  }

  static void drawImageRegion(int x, int y, int id, int sx, int sy, int w, int h)
  {
    graphics.drawRegion(Images.get(id), sx, sy, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
  }

  static void drawIcon(int index, int x, int y, int anchor)
  {
    graphics.drawRegion(iconSet, index * ICON_SIZE, 0, ICON_SIZE, ICON_SIZE, Sprite.TRANS_NONE, x, y, anchor);
  }

  static void drawLabelText(int textId, int x, int y, int anchor)
  {
    lightFont.drawText(textId, x, y, anchor);
  }

  // wraps a text (textId when text is null) to w and draws its lines from firstLine down, each
  // centred on its row; HCENTER in anchor centres the lines in w
  static void drawWrappedText(TextRenderer font, int x, int y, int w, int textId, String text, int firstLine, int anchor)
  {
    int count = wrapText(text == null ? Resources.getString(textId) : text, font, w, wrapped);
    int lineX = (anchor & Graphics.HCENTER) != 0 ? x + w / 2 : x;
    for(int line = firstLine; line < count; line++)
    {
      font.drawString(wrapped[line], lineX, y, Graphics.VCENTER | ((anchor & Graphics.HCENTER) != 0 ? Graphics.HCENTER : Graphics.LEFT));
      y += font.getHeight();
    }
  }

  // draws the wrapped lines from scroll on, starting top pixels down, as many as fit in h
  static void drawTextBlock(int x, int y, int w, int h, int top)
  {
    int visible = (h - top) / LINE_HEIGHT;
    if(visible < 1)
      visible = 1;
    if(scroll > lineCount - visible)
      scroll = lineCount - visible;
    if(scroll < 0)
      scroll = 0;
    for(int line = 0; line < visible && scroll + line < lineCount; line++)
      lightFont.drawString(lines[scroll + line], x, y + top + line * LINE_HEIGHT, Graphics.TOP | Graphics.LEFT);
  }

  static void drawBubble(int x, int y, int w, int h, int arcWidth, int arcHeight, int borderColor, int fillColor)
  {
    fillRoundRect(x, y, w, h, arcWidth, arcHeight, fillColor);
    graphics.setColor(borderColor);
    graphics.drawRoundRect(x, y, w - 1, h - 1, arcWidth, arcHeight);
  }

  // the tail under a bubble, pointing down at x
  static void drawPointer(int size, int x, int y)
  {
    graphics.fillTriangle(x - size / 2, y, x + size / 2, y, x, y + size);
  }

  // the soft key bar's background under a full-screen page
  static void drawOverlay()
  {
    fillRect(0, height - 14, width, 14, 0);
  }

  static void beginClip()
  {
    graphics.setClip(0, 0, width, height - 14);
  }

  static void endClip()
  {
    graphics.setClip(0, 0, width, height);
  }

  // draws the soft key labels over the bottom bar; each frame sets those it shows
  static void finishFrame()
  {
    drawSoftkey(leftSoftkey, 2, Graphics.BOTTOM | Graphics.LEFT);
    drawSoftkey(centerSoftkey, centerX, Graphics.BOTTOM | Graphics.HCENTER);
    drawSoftkey(rightSoftkey, width - 2, Graphics.BOTTOM | Graphics.RIGHT);
    leftSoftkey = rightSoftkey = centerSoftkey = 0;
  }

  private static void drawSoftkey(int key, int x, int anchor)
  {
    if(key > 0)
      lightFont.drawText(key, x, height - 1, anchor);
    else
    if(key < 0)
      drawIcon(-key - 1, x, height - 1, anchor);
  }

  static int wrapText(String text, TextRenderer font, int w, String[] out)
  {
    int count = 0;
    int start = 0;
    int length = text.length();
    while(start < length && count < out.length)
    {
      int end = start;
      int next = text.indexOf(' ', start);
      // take words while the line still fits; a lone long word takes the line alone
      while(true)
      {
        int wordEnd = next < 0 ? length : next;
        if(end > start && font.stringWidth(text.substring(start, wordEnd)) > w)
          break;
        end = wordEnd;
        if(next < 0)
          break;
        next = text.indexOf(' ', next + 1);
      }
      out[count++] = text.substring(start, end);
      start = end + 1;
    }
    return count;
  }

  static void selectLanguage(int index)
  {
    language = index;
  }

  // 1234567 gives "1,234,567"
  static String formatMoney(long value)
  {
    StringBuffer text = new StringBuffer(Long.toString(value));
    for(int pos = text.length() - 3; pos > (value < 0L ? 1 : 0); pos -= 3)
      text.insert(pos, ',');
    return text.toString();
  }

  static String formatUnits(long value)
  {
    return Long.toString(value);
  }

  // a random int from a up to b, b left out
  static int randomBetween(int a, int b)
  {
    return a + random.nextInt(b - a);
  }
}
