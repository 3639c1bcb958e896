import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The glyph art is missing, so the font draws with the device font in its colour.
final class BitmapFont {
    private static final int[] COLORS = {16777215, 0, 16776960};
    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final int color;

    BitmapFont(final int style) {
        // style must be 0, 1 or 2, since it indexes COLORS directly.
        color = COLORS[style];
    }

    int getHeight() {
        return font.getHeight();
    }

    int stringWidth(final String s) {
        return font.stringWidth(s);
    }

    void drawString(final Graphics g, final String s, final int x, final int y, final int anchor) {
        // Font and colour are set on every call because the Graphics may have been changed by
        // other drawing since the last one.
        g.setFont(font);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }
}
