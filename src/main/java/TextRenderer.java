import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's text. Anchor 0 draws the text from x. Any other anchor, as the callers pass
 * 0x14, centres the text on x. Both draw from the top at y.
 */
public final class TextRenderer {
    static Font normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /** The selected menu entry. */
    static Font highlightFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /** Draws in the graphics' current font and colour. */
    static void drawText(Graphics g, String text, int x, int y, int anchor) {
        if (anchor != 0) {
            // Centring moves x left by half the width in the current font. For example, 40 px of
            // text at x 120 draws from 100.
            x -= g.getFont().stringWidth(text) / 2;
        }
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    static void drawFontText(Graphics g, String text, int x, int y, int anchor, int color, Font font) {
        // The font and colour stay set on the graphics for later draws.
        g.setColor(color);
        g.setFont(font);
        drawText(g, text, x, y, anchor);
    }
}
