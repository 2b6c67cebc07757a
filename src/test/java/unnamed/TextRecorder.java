package unnamed;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;

/** A Graphics that keeps the strings drawn on it. */
class TextRecorder extends Graphics {
    final List<String> texts = new ArrayList<>();

    public void setColor(int rgb) {
    }

    public void setFont(javax.microedition.lcdui.Font font) {
    }

    public void fillRect(int x, int y, int w, int h) {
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
