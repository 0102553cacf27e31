import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in one colour onto Config.graphics. The font art entries are blank placeholders,
 * so the device's own small font is used; anchors are the Graphics ones, VCENTER included.
 */
final class TextRenderer {

    private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final int color;

    TextRenderer(int imageId, int metricsId, int r, int g, int b) {
        color = r << 16 | g << 8 | b;
    }

    void drawText(int textId, int x, int y, int anchor) {
        drawString(Resources.getString(textId), x, y, anchor);
    }

    void drawString(String text, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= font.stringWidth(text) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= font.stringWidth(text);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= font.getHeight();
        }
        Graphics g = Config.graphics;
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    int getHeight() {
        return font.getHeight();
    }

    int stringWidth(String text) {
        return font.stringWidth(text);
    }
}
