package unnamed;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A Graphics that keeps the strings and image regions drawn on it, and the clip. */
class TextRecorder extends Graphics {
    final List<String> texts = new ArrayList<>();
    final List<String> regions = new ArrayList<>();
    int clipX, clipY, clipW = 640, clipH = 360;

    public void setColor(int rgb) {
    }

    public void setColor(int r, int g, int b) {
    }

    public void setFont(Font font) {
    }

    public void fillRect(int x, int y, int w, int h) {
    }

    public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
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
        regions.add(sx + "@" + x + "," + y);
    }

    public void drawString(String s, int x, int y, int anchor) {
        texts.add(s);
    }

    public void drawSubstring(String s, int offset, int len, int x, int y, int anchor) {
        texts.add(s.substring(offset, offset + len));
    }

    static List<String> paint(GameScreen screen) {
        TextRecorder g = new TextRecorder();
        screen.paint(g);
        return g.texts;
    }
}
