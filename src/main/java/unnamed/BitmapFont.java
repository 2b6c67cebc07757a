package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font over glyph sprites, one per character from ' ' on. A font without glyphs draws with the
 * device font instead.
 */
public class BitmapFont {
    private Sprite[] glyphs;
    private Font deviceFont;

    public BitmapFont(Sprite[] glyphs) {
        this.glyphs = glyphs;
        this.deviceFont = Font.getDefaultFont();
    }

    public boolean hasGlyphs() {
        return glyphs != null && glyphs.length > 0;
    }

    public Sprite[] getGlyphs() {
        return glyphs;
    }

    public int getHeight() {
        return hasGlyphs() ? glyphs[0].height : deviceFont.getHeight();
    }

    // Characters outside the glyph range take no room
    public int charWidth(char ch) {
        if (!hasGlyphs()) {
            return deviceFont.charWidth(ch);
        }
        Sprite glyph = glyphFor(ch);
        return glyph == null ? 0 : glyph.width;
    }

    public int substringWidth(String s, int start, int len) {
        int w = 0;
        for (int i = start; i < start + len; i++) {
            w += charWidth(s.charAt(i));
        }
        return w;
    }

    /**
     * Anchors as Graphics: HCENTER and RIGHT move the line left by half or all of its width, BOTTOM
     * moves it up by the font height.
     */
    public void drawSubstring(Graphics g, String s, int start, int len, int x, int y, int anchor) {
        if (!hasGlyphs()) {
            // The glyph art carries its own colour; device-font text is black, and the caller's
            // colour is put back after it
            int color = g.getColor();
            g.setColor(0);
            g.setFont(deviceFont);
            g.drawSubstring(s, start, len, x, y, anchor);
            g.setColor(color);
            return;
        }
        int w = substringWidth(s, start, len);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= getHeight();
        }
        for (int i = start; i < start + len; i++) {
            Sprite glyph = glyphFor(s.charAt(i));
            if (glyph != null) {
                glyph.draw(g, x, y, 0);
                x += glyph.width;
            }
        }
    }

    private Sprite glyphFor(char ch) {
        int index = ch - ' ';
        return index >= 0 && index < glyphs.length ? glyphs[index] : null;
    }
}
