/*
 * Draws and navigates a vertical menu of text rows. Each row sits on a bar built from a left cap,
 * repeated middle pieces and a right cap, and the row whose label index equals the menu screen's
 * subState uses highlighted pieces. The constructor loads the label font and bar sprites and fixes
 * where the text starts; paint then draws the background, scrolling layers, rows and soft keys.
 * setReverse steps subState down or up, wrapping within 11 to 16 when a URL is available and 11 to
 * 15 otherwise.
 */
package unnamed;

import game.BloonsMIDlet;

import javax.microedition.lcdui.Graphics;

public class MenuPanel {
    private Sprite[] sprites;
    GameScreen screen;
    boolean reverse = false;
    public static Sprite[] labels;
    /**
     * Number of middle pieces in each bar; rowWidth and the drawing loop both use it, so changing
     * it widens every bar.
     */
    private int slotCount = 25;

    public MenuPanel(GameScreen screen) {
        this.screen = screen;
        labels = ResourceManager.loadSprites(3074);
        this.screen.setFont(labels);
        this.sprites = ResourceManager.loadSprites(3075);
        // Text starts eight font heights (the shift by 3) above centerY, plus 10 pixels, so the
        // rows begin above the screen centre.
        screen.menuScreen.textStartY = GameScreen.centerY - ((screen.getFontHeight()) << 3) + 10;
        ResourceManager.resetArchive();
    }

    public void reset() {
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
        // Each call moves the cursor exactly one step in the chosen direction.
        this.moveCursor(reverse);
    }

    public void release() {
    }

    public void paint(Graphics graphics) {
        MainScreen.paintBackground(graphics, MainScreen.backBuffer);
        //paint bg panels
        screen.menuScreen.paintScrollingLayers(graphics);
        // With a URL available, six rows (labels 11 to 16) are drawn; otherwise five.
        if (BloonsMIDlet.urlAvailable) {
            drawLabels(graphics, 11, 16);
        } else {
            drawLabels(graphics, 11, 15);
        }
        screen.menuScreen.paintSoftKeyLabels(graphics, 4, 8);
        MainScreen.paintRightSoftKey(graphics);
    }

    private void moveCursor(boolean reverse) {

        if (reverse) {
            screen.menuScreen.subState -= 1;
            if (BloonsMIDlet.urlAvailable) {
                // Example: going back from 11 gives 10, which wraps to 16 here or to 15 without a
                // URL.
                if (screen.menuScreen.subState < 11) {
                    screen.menuScreen.subState = 16;
                }
            } else if (screen.menuScreen.subState < 11) {
                screen.menuScreen.subState = 15;
            }
        } else {
            screen.menuScreen.subState += 1;
            if (BloonsMIDlet.urlAvailable) {
                if (screen.menuScreen.subState > 16) {
                    screen.menuScreen.subState = 11;
                }
            } else if (screen.menuScreen.subState > 15) {
                screen.menuScreen.subState = 11;
            }
        }
    }

    private void drawLabels(Graphics graphics, int labelIndexStart, int labelIndexEnd) {
        int rowIndex = 0;
        screen.setFont(labels);
        for (int i = labelIndexStart; i <= labelIndexEnd; ++i) {
            drawRow(graphics, rowIndex, i);
            // Row pitch matches drawRow (extraOffset plus the first bar frame's height), so each
            // label lines up with its own bar.
            int y = screen.menuScreen.textStartY + ((screen.getFontHeight() + 6) >> 1) +
                    (rowIndex * (screen.menuScreen.extraOffset + this.sprites[0].getFrameHeight(0)));
            // Centres the label horizontally within designWidth.
            int textX = (GameScreen.designWidth - screen.stringWidth(screen.getText(i))) / 2;

            if (i == 12) {
                //sound
                String label = screen.getText(i);
                // Label 12 is shifted 10 pixels left to make room for the sound icon, drawn 5
                // pixels past the text end: sprite 4 when sound is available, sprite 5 otherwise.
                textX = textX - 10;
                screen.drawString(graphics, label, textX, y, GameScreen.rowHeightMedium);
                if (GameScreen.soundAvailable) {
                    sprites[4].draw(graphics, textX + ((screen.stringWidth(label)) + 5), y - 1, 0);
                } else {
                    sprites[5].draw(graphics, textX + ((screen.stringWidth(label)) + 5), y - 1, 0);
                }
            } else {
                screen.drawString(graphics, screen.getText(i), textX, y, GameScreen.rowHeightMedium);
            }
            rowIndex++;
        }
    }

    private int rowWidth() {
        // Bar width is both caps plus slotCount middle pieces, using the width field rather than
        // frame widths.
        return (this.sprites[0].width + this.sprites[2].width +
                (slotCount * this.sprites[1].width));
    }

    private void drawRow(Graphics graphics, int rowIndex, int labelIndex) {
        int y = (rowIndex * (screen.menuScreen.extraOffset + this.sprites[0].getFrameHeight(0)));
        int x = screen.menuScreen.lineSpacing + this.sprites[0].getFrameWidth(0);
        // Left edge that centres the whole bar on designWidth.
        int left = (GameScreen.designWidth - rowWidth()) / 2;
        // the selected row uses the highlighted pieces
        if (screen.menuScreen.subState == labelIndex) {
            this.sprites[8].draw(graphics, left, screen.menuScreen.textStartY + y, 0);
        } else {
            this.sprites[0].draw(graphics, left, (screen.menuScreen.textStartY + y), 0);
        }
        // draws the middle piece repeatedly
        for (int j = 0; j < slotCount; ++j) {
            // x is recomputed for each piece, and the right cap below is placed from the value of
            // x left after the last one.
            x = left + this.sprites[0].getFrameWidth(0) + (this.sprites[1].getFrameWidth(0) * j);
            if (screen.menuScreen.subState == labelIndex) {
                this.sprites[7].draw(graphics, x, (screen.menuScreen.textStartY + y), 0);
            } else {
                this.sprites[1].draw(graphics, x, (screen.menuScreen.textStartY + y), 0);

            }
        }

        if (screen.menuScreen.subState == labelIndex) {
            this.sprites[6].draw(graphics, x + this.sprites[1].getFrameWidth(0), (screen.menuScreen.textStartY + y), 0);
        } else {
            this.sprites[2].draw(graphics, x + this.sprites[1].getFrameWidth(0), (screen.menuScreen.textStartY + y), 0);
        }
    }

    public void drawIcon(Graphics graphics, int index, int centerX, int y) {
        // Centres the icon horizontally on centerX using half the width of its first frame; y is
        // its top edge.
        this.sprites[index].draw(graphics,
                centerX - (this.sprites[index].getFrameWidth(0) >> 1), y, 0);
    }
}
