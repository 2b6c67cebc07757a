/*
 * Splits text into lines that fit a pixel width and draws the lines that fall inside the clip.
 * wrapTextWith stores the text, font and line height and fills lineRanges with one start/length
 * pair per line, and draw reads these pairs. A line ends at a newline, or before the character
 * that would pass the width, moved back to the last space, '@' or '-' when one lies inside the
 * line.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TextWrapper {
    private String text;
    private BitmapFont font;
    private static final char[] DEFAULT_BREAKS = new char[]{' ', '@', '-'};
    /**
     * Holds pairs of start index and length, one pair per line, as shorts.
     */
    private short[] lineRanges;
    private int maxWidth;
    private int rowHeight;
    private BaseScreen owner;
    /**
     * 255 leaves the glyphs untouched. Any other value is applied to the font's glyph sprites
     * before each draw.
     */
    private int alpha;
    private char[] breakChars;
    private int lineIndex;

    public TextWrapper(BaseScreen owner) {
        this.alpha = 255;
        this.owner = owner;
        this.reset();
    }

    public void draw(Graphics graphics, int x, int y, int anchor) {
        if (this.text != null) {
            if (this.font.hasGlyphs() && this.alpha != 255) {
                applyAlpha(this.font.getGlyphs(), this.alpha);
            }
            int drawY = y;
            int drawX;
            if ((anchor & 1) == 1) {
                drawX = x + (this.maxWidth >> 1);
            } else if ((anchor & 8) == 8) {
                drawX = x + this.maxWidth;
            } else {
                drawX = x;
            }
            int clipY = graphics.getClipY();
            int clipH = graphics.getClipHeight();
            int lineH = this.getLineHeight();
            int clipBottom = clipY + clipH;

            // skip the lines above the clip area
            int i = 0;
            if (y < clipY) {
                i = (clipY - y) / lineH;
                drawY = y + i * lineH;
            }

            // i is doubled to index the pair array. Drawing stops once a line's top passes the
            // clip bottom, and empty lines still move y down.
            for (
                    i <<= 1; i < this.lineRanges.length && drawY <= clipBottom; drawY += lineH) {
                int start = this.lineRanges[i];
                int length = this.lineRanges[i + 1];
                if (length > 0) {
                    this.font.drawSubstring(graphics, this.text, start, length, drawX, drawY, anchor);
                }

                i += 2;
            }
        }
    }

    /**
     * Builds a new font from the owner's font source on each call.
     */
    public int wrapText(String text, int maxWidth) {
        return this.wrapTextWith(new BitmapFont(this.owner.getFontSource()), text, maxWidth);
    }

    // The first pass counts the lines, the second fills the start/length pairs
    public int wrapTextWith(BitmapFont font, String text, int maxW) {
        this.text = text;
        this.maxWidth = maxW;
        int numChars = text.length();
        this.font = font;
        this.rowHeight = this.font.getHeight();
        short[] rs = null;

        int lineStart;
        for (
                int pass = 0; pass < 2; pass++) {
            lineStart = 0;
            int idx;
            boolean skipBreak;
            int skip;

            // Each iteration makes one line. The next line starts at idx, plus skip when the break
            // character, a newline or a space, is consumed rather than kept.
            for (
                    int i = 0; i < numChars; i = idx + (skipBreak ? skip : 0)) {
                skipBreak = false;
                skip = 1;

                idx = i;
                int charW;
                for (int w = 0; w <= maxW && idx < numChars; w += charW, ++idx) {
                    char ch = text.charAt(idx);
                    // One leading space at the start of a line is dropped.
                    if (i == idx && ch == 32) {
                        ++i;
                        ++idx;
                        if (idx >= numChars) {
                            break;
                        }

                        ch = text.charAt(idx);
                    }

                    if (ch == '\n' || ch == '\r') {
                        skip = 1;
                        // A "\r\n" pair is consumed as one break.
                        if (ch == '\r' && idx + 1 < numChars && text.charAt(idx + 1) == '\n') {
                            skip = 2;
                        }

                        skipBreak = true;
                        break;
                    }

                    charW = this.font.charWidth(ch);
                    // Stops before the character that would overflow, so idx is the first
                    // character left off the line.
                    if (w + charW > maxW) {
                        break;
                    }
                }

                // Only lines cut by width move back to a break character. The latest one between i
                // + 1 and idx, across all break characters, wins, and a break at idx itself is not
                // used.
                if (!skipBreak && idx < numChars) {
                    int lineEnd = -1;

                    for (
                            int k = 0; k < this.breakChars.length; ++k) {
                        char breakChar = this.breakChars[k];
                        int foundIdx = StringUtil.lastIndexOf(text, breakChar, i + 1, idx);
                        // a '-' before a digit is a minus sign, not a break
                        if (lineEnd < foundIdx && (breakChar != 45 || foundIdx + 1 >= numChars || !Character.isDigit(text.charAt(foundIdx + 1)))) {
                            lineEnd = foundIdx;
                        }
                    }

                    if (lineEnd != -1 && lineEnd > i && lineEnd < idx) {
                        idx = lineEnd;
                        // A space at the break is consumed, while '@' or '-' stays at the end of
                        // the line and the next line starts after it.
                        if (text.charAt(lineEnd) == 32) {
                            skipBreak = true;
                        } else {
                            ++idx;
                            skipBreak = false;
                        }
                    }
                }

                // The first pass only counts. The second pass repeats the same steps and writes
                // each pair.
                if (rs != null) {
                    rs[lineStart] = (short) i;
                    rs[lineStart + 1] = (short) (idx - i);
                }

                lineStart += 2;
            }

            if (rs == null) {
                rs = new short[lineStart];
            }
        }

        this.lineRanges = rs;
        return this.getLineCount();
    }

    /**
     * Returns the number of lines, half the length of the pair array.
     */
    public int getLineCount() {
        return this.lineRanges.length >> 1;
    }

    public int getLineHeight() {
        return this.rowHeight + 0;
    }

    public int getMaxWidth() {
        return this.maxWidth;
    }

    /**
     * The empty pair array makes getLineCount return 0 before any text is wrapped.
     */
    public void reset() {
        this.text = null;
        this.lineIndex = 0;
        this.rowHeight = 0;
        this.maxWidth = 0;
        this.font = null;
        this.lineRanges = new short[0];
        this.breakChars = DEFAULT_BREAKS;
    }

    /**
     * Prepares the sheet for alpha and then sets the same alpha on every glyph sprite.
     */
    private static void applyAlpha(Sprite[] sprites, int alpha) {
        Sprite.prepareAlpha(sprites);

        for (int i = 0; i < sprites.length; ++i) {
            sprites[i].setAlpha(alpha);
        }

    }
}
