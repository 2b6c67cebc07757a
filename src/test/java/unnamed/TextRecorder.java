/*
 * Provides a drawing surface for tests that records strings, each with the colour, font and last
 * fill colour in effect, plus image regions and the clip, instead of drawing pixels. paint runs a
 * screen's paint on a fresh recorder and returns the strings in drawing order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Graphics that keeps the strings and image regions drawn on it, and the clip. Each string keeps
 * its colour, its font and the colour of the last fill before it (the ground it stands on).
 */
class TextRecorder extends Graphics {
    final List<String> texts = new ArrayList<>();
    final List<Integer> colors = new ArrayList<>();
    final List<Font> fonts = new ArrayList<>();
    final List<Integer> grounds = new ArrayList<>();
    final List<String> regions = new ArrayList<>();
    /**
     * The clip starts as a 640 x 360 area, so code that reads it before any setClip sees that
     * area.
     */
    int clipX, clipY, clipW = 640, clipH = 360;
    int color, ground;
    Font font = Font.getDefaultFont();

    public void setColor(int rgb) {
        // Alpha is dropped, so 0xff112233 is stored and returned as 0x112233.
        color = rgb & 0xffffff;
    }

    public void setColor(int r, int g, int b) {
        setColor((r << 16) | (g << 8) | b);
    }

    public int getColor() {
        return color;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public void fillRect(int x, int y, int w, int h) {
        // Nothing is drawn; the fill only becomes the ground of later strings.
        ground = color;
    }

    public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
        ground = color;
    }

    public void setClip(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    public int getClipX() {
        return clipX;
    }

    public int getClipY() {
        return clipY;
    }

    public int getClipWidth() {
        return clipW;
    }

    public int getClipHeight() {
        return clipH;
    }

    public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
        // A region is kept as source x at target point, e.g. "32@10,20".
        regions.add(sx + "@" + x + "," + y);
    }

    public void drawString(String s, int x, int y, int anchor) {
        texts.add(s);
        colors.add(color);
        fonts.add(font);
        grounds.add(ground);
    }

    public void drawSubstring(String s, int offset, int len, int x, int y, int anchor) {
        // Goes through drawString so the piece keeps the current colour, font and ground.
        drawString(s.substring(offset, offset + len), x, y, anchor);
    }

    static List<String> paint(GameScreen screen) {
        // A new recorder per call means lists, colour and font start empty or default each time.
        TextRecorder g = new TextRecorder();
        screen.paint(g);
        return g.texts;
    }
}
