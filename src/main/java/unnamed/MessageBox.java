package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A text in a box, wrapped by TextWrapper in the menu font (MainScreen.fonts). The text rolls
 * out from the top of the box a few pixels per paint (a dialog's once its panel has slid in); a
 * text with more lines than the box holds scrolls a line at a time.
 */
public class MessageBox {
    /**
     * Set once every line the box shows has rolled out, cleared by show, showText and reset.
     */
    public static boolean ready;
    /** The help and about box (paintText): top edge and height. */
    private static final int TEXT_TOP = 60;
    private static final int TEXT_HEIGHT = 240;
    private GameScreen screen;
    private TextWrapper wrapper;
    /** Pixels of the box revealed per paint. */
    private int speed;
    /** Pixels of the box revealed so far, from its top. */
    private int revealed;
    private int firstLine;
    private int visibleLines;

    public MessageBox(GameScreen screen) {
        this.screen = screen;
        this.wrapper = new TextWrapper(screen);
    }

    /**
     * Shows text textId of the loaded table, wrapped to width, rolling out speed px per paint.
     */
    public void show(int textId, int width, int speed) {
        this.start(this.screen.getText(textId), width, speed);
    }

    /**
     * Shows a long text (help, about) for paintText, wrapped to two thirds of the screen width.
     * speed is its roll-out step in px per paint, as show's.
     */
    public void showText(String text, int speed) {
        this.start(text, (GameScreen.designWidth << 1) / 3, speed);
    }

    private void start(String text, int width, int speed) {
        this.wrapper.wrapTextWith(new BitmapFont(MainScreen.fonts), text, width);
        this.speed = speed;
        this.revealed = 0;
        this.firstLine = 0;
        this.visibleLines = 0;
        ready = false;
    }

    /** Scrolls the text one line up or down, as far as its first or last line. */
    public void scroll(boolean up) {
        if (up) {
            if (this.firstLine > 0) {
                this.firstLine--;
            }
        } else if (this.firstLine + this.visibleLines < this.wrapper.getLineCount()) {
            this.firstLine++;
        }
    }

    /** Drops the text. */
    public void reset() {
        this.wrapper.reset();
        this.revealed = 0;
        this.firstLine = 0;
        this.visibleLines = 0;
        ready = false;
    }

    /** The width the text was wrapped to. */
    public int getWidth() {
        return this.wrapper.getMaxWidth();
    }

    /**
     * Draws the lines that fit in h, clipped to the box, which the caller restores. x is the left
     * edge of the text (lines are laid out in getWidth), w the width of the clip. align: bit 0
     * (Graphics.HCENTER) centres each line, bit 3 (Graphics.RIGHT) right-aligns it, otherwise it
     * starts at x. valign: bit 1 (Graphics.VCENTER) centres the lines on y, otherwise y is their
     * top. The dialogs pass align 5 (centred), the level tutorial 4 (left), and valign 3. The
     * text rolls out once the panel has slid in (MainScreen.slideX 0).
     */
    public void paint(Graphics g, int x, int y, int w, int h, int align, int valign) {
        int lineHeight = this.wrapper.getLineHeight();
        if (lineHeight == 0) {
            return;
        }
        int lines = this.fit(h / lineHeight);
        int top = y;
        if ((valign & Graphics.VCENTER) != 0) {
            top = y - (lines * lineHeight >> 1);
        }
        this.drawLines(g, x, top, w, lines, align, this.screen.menuScreen.slideX == 0);
    }

    /**
     * Draws a text given to showText left-aligned in a box centred across the screen, from
     * TEXT_TOP down TEXT_HEIGHT px, inside the help screen's frame.
     */
    public void paintText(Graphics g) {
        int lineHeight = this.wrapper.getLineHeight();
        if (lineHeight == 0) {
            return;
        }
        int width = this.wrapper.getMaxWidth();
        int lines = this.fit(TEXT_HEIGHT / lineHeight);
        this.drawLines(g, GameScreen.centerX - (width >> 1), TEXT_TOP, width, lines, Graphics.LEFT,
                true);
    }

    /**
     * Records how many lines the box shows, keeps the scroll inside the text and returns the
     * number of lines to draw.
     */
    private int fit(int boxLines) {
        this.visibleLines = boxLines < 1 ? 1 : boxLines;
        int count = this.wrapper.getLineCount();
        if (this.firstLine > count - this.visibleLines) {
            this.firstLine = count > this.visibleLines ? count - this.visibleLines : 0;
        }
        return count < this.visibleLines ? count : this.visibleLines;
    }

    private void drawLines(Graphics g, int x, int top, int w, int lines, int align, boolean roll) {
        int lineHeight = this.wrapper.getLineHeight();
        int height = lines * lineHeight;
        if (roll && this.revealed < height) {
            this.revealed += this.speed;
        }
        if (this.revealed >= height) {
            this.revealed = height;
            ready = true;
        }
        int anchor;
        if ((align & Graphics.HCENTER) != 0) {
            anchor = Graphics.HCENTER | Graphics.TOP;
        } else if ((align & Graphics.RIGHT) != 0) {
            anchor = Graphics.RIGHT | Graphics.TOP;
        } else {
            anchor = Graphics.LEFT | Graphics.TOP;
        }
        g.setClip(x, top, w, this.revealed);
        this.wrapper.draw(g, x, top - this.firstLine * lineHeight, anchor);
    }
}
