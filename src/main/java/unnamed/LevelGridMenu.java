/*
 * Shows a grid of level tiles, rows by cols, with a blinking red cursor and an extra slot below
 * the grid that toggles unlimited shots, and turns key presses into cursor moves or a level start.
 * The constructor loads the sprite sheets and centers the grid, then puts the cursor on the cell
 * at row-major index selectionCount - 1. updateBlink has to be called regularly to flip the
 * outline that render draws. The static selectionCount is shared by every instance and decides
 * both which tiles render draws and which cells handleKey may start. atEnd means the cursor is on
 * the extra slot, not on a grid cell, and render and handleKey check it before using cursorRow and
 * cursorCol.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class LevelGridMenu {
    /**
     * Pixel gap between neighbouring cells, used both for centering the grid and for placing each
     * cell and the cursor.
     */
    private byte gap;
    private int rows;
    private int cols;
    private int blinkInterval;
    private GameScreen screen;
    private Sprite[] frames;
    private Sprite[] tiles;
    private int originX;
    private int originY;

    /**
     * Time of the last blink flip, in milliseconds, compared against blinkInterval by updateBlink.
     */
    private long lastBlinkTime;
    private boolean blinkOn;
    private Sprite shadow;

    private int cursorCol;
    private int cursorRow;

    /**
     * Number of selectable cells counted row by row from the top-left: cells with an index below
     * it are drawn and may start a level. It starts at 1, which allows only cell 0.
     */
    public static int selectionCount = 1;

    /**
     * True while the cursor is on the slot below the grid; the cell indices keep their last value
     * meanwhile.
     */
    public boolean atEnd;
    public boolean unlimitedShots;

    public LevelGridMenu(GameScreen screen) {
        this.gap = 5;
        this.rows = 5;
        this.cols = 10;
        this.blinkOn = false;
        this.blinkInterval = 200;
        this.cursorCol = 0;
        this.cursorRow = 0;
        this.atEnd = false;
        this.unlimitedShots = false;

        this.screen = screen;
        this.initLayout();
        this.resetCursor();
    }

    /**
     * Steps advanceCursor selectionCount - 1 times from the origin. With selectionCount 12 and 10
     * columns, nine steps reach column 9 and the tenth wraps to row 1, column 0, so the eleventh
     * leaves the cursor at row 1, column 1. atEnd is not touched here.
     */
    void resetCursor() {
        this.cursorCol = 0;
        this.cursorRow = 0;

        for (int i = 0; i < selectionCount - 1; ++i) {
            this.advanceCursor();
        }

    }

    /**
     * Moves one cell in row-major order and wraps from the last column to the start of the next
     * row. On the last row the column is clamped at cols - 1, so advancing from the final cell
     * leaves the cursor where it is.
     */
    public void advanceCursor() {
        ++this.cursorCol;
        if (this.cursorCol > this.cols - 1) {
            if (this.cursorRow < this.rows - 1) {
                ++this.cursorRow;
                this.cursorCol = 0;
            } else {
                this.cursorCol = this.cols - 1;
            }
        }

        if (this.cursorRow == this.rows - 1 && this.cursorCol == this.cols) {
            this.cursorCol = 0;
            this.atEnd = true;
        }

    }

    /**
     * Centers the grid on the design screen, using the first frame of frames[0] as the cell size.
     * With a 20-pixel frame, 10 columns and a 5-pixel gap the grid is 200 + 45 = 245 pixels wide,
     * and half of what remains of designWidth goes on each side.
     */
    private void initLayout() {
        frames = ResourceManager.loadSprites(4098);
        tiles = ResourceManager.loadSprites(1026);
        shadow = frames[4].derive(160);
        originX = (GameScreen.designWidth - (frames[0]
                .getFrameWidth(0) * this.cols + this.gap
                * (this.cols - 1))) >> 1;
        originY = (GameScreen.designHeight - (frames[0]
                .getFrameHeight(0) * this.rows + this.gap
                * (this.rows - 1))) >> 1;
        // Drops the archive's loaded bank once both sheets are built, so the next resource access
        // loads its bank again.
        ResourceManager.resetArchive();

        // Starts the blink timer with the cursor visible.
        this.lastBlinkTime = System.currentTimeMillis();
        this.blinkOn = true;
    }

    /**
     * Flips blinkOn once more than blinkInterval milliseconds have passed since the last flip.
     * Calling it less often only delays the flip and never makes it flip twice.
     */
    public void updateBlink() {
        long t = System.currentTimeMillis();
        if (t - this.lastBlinkTime > blinkInterval) {
            if (this.blinkOn) {
                this.blinkOn = false;
            } else {
                this.blinkOn = true;
            }

            this.lastBlinkTime = t;
        }

    }

    /**
     * Draws, in order, the background, the scrolling layers and title text, the unlocked tiles,
     * the label and the slot below the grid, the cursor outline, the shot icon and the soft keys.
     * Later draws cover earlier ones.
     */
    public void render(Graphics g) {
        MainScreen.paintBackground(g, MainScreen.backBuffer);
        this.screen.menuScreen.paintScrollingLayers(g);
        this.screen.menuScreen.paintCenteredText(g, 34, GameScreen.centerX,
                10);
        // Only the width of tiles[0] is read. It serves as the pitch in both directions.
        int w = this.tiles[0].getFrameWidth(0);

        int x = this.originX;
        int y = this.originY;
        int cell = 0;
        boolean alternate = true;
        this.screen.setFont(MainScreen.uiSprites);

        byte j;
        // Cell 0 always shows tiles[49]. A cell > 0 shows tiles[cell - 1] only while cell <
        // selectionCount. Rows are spaced by the tile width, so tiles are treated as square.
        for (this.tiles[49].draw(g, x, y, 0),
                     j = 0; j < this.rows; ++j) {
            for (byte col = 0; col < this.cols; ++col) {
                if (col + j != 0 && cell <= selectionCount - 1) {
                    this.tiles[0 + (cell - 1)]
                            .draw(g, x, y, 0);
                }

                ++cell;
                // Sets x to the next column's left edge. After the last column it is reset below,
                // before the next row.
                x = this.originX + (w + this.gap) * (col + 1);
                alternate = !alternate;
            }

            y = this.originY + (w + this.gap) * (j + 1);
            x = this.originX;
        }

        // After the loop j equals rows, so j - 1 is the last row, and y lands one cell pitch below
        // it plus one pixel. With originY 40, w 20, gap 5 and 5 rows that is 40 + 100 + 25 + 1 =
        // 166.
        y = this.originY + (w + this.gap) * (j - 1) + w + this.gap + 1;
        // x is the left edge of the last column. The label is drawn starting at x minus its own
        // width, so it ends where the slot begins.
        x = this.originX + (w + this.gap) * (this.cols - 1);
        this.screen.setFont(MainScreen.uiSprites);
        this.screen
                .drawString(g,
                        new StringBuffer(String
                                .valueOf(this.screen.getText(49))).append(" ").append(
                                this.screen.getText(50)).toString(),
                        x - this.screen.stringWidth(new StringBuffer(
                                String.valueOf(this.screen.getText(49))).append(
                                " ").append(this.screen.getText(50))
                                .toString()), y, GameScreen.rowHeightMedium);
        // The outline is two nested red rectangles, one on the cell border and one a pixel outside
        // it, drawn only in the visible half of the blink.
        if (this.blinkOn) {
            if (this.atEnd) {
                g.setColor(16711680);
                g.drawRect(x - 1, y - 1, w + 1, w + 1);
                g.drawRect(x, y, w - 1, w - 1);
            } else {
                // The cell position is recomputed from the cursor, with the same pitch render uses
                // for the tiles.
                x = this.originX + (w + this.gap) * this.cursorCol;
                y = this.originY + (w + this.gap) * this.cursorRow;
                g.setColor(16711680);
                g.drawRect(x - 1, y - 1, w + 1, w + 1);
                g.drawRect(x, y, w - 1, w - 1);
            }
        }

        if (this.unlimitedShots) {
            // Places the icon 9 pixels below the label row. Its x offset is (2w / 3) / 4, so with
            // w 20 it is 40 / 3 = 13, then 13 >> 2 = 3.
            y = this.originY + (w + this.gap)
                    * (j - 1) + w + this.gap + 10;
            x = this.originX + (w + this.gap) * (this.cols - 1);
            MainScreen.hudSprites[3].draw(g, x + ((w << 1) / 3 >> 2), y, 0);
        }

        this.screen.menuScreen.paintSoftKeyLabels(g, 4, 6);
        MainScreen.paintRightSoftKey(g);
        MainScreen.paintLeftSoftKey(g);
    }

    /**
     * Moves x right by sixteen widths of frames[5], draws that sprite against the bottom edge
     * unless unlimited shots are on, and returns x past it. With a 12-pixel frame the result is x
     * + 192 + 12 = x + 204. The flag is read from the grid held by screen.menuScreen, not from
     * this instance.
     */
    public int drawFooter(Graphics g, int x) {
        x = x + (this.frames[5].getFrameWidth(0) << 4);
        if (!this.screen.menuScreen.levelGrid.unlimitedShots) {
            this.frames[5].draw(g, x,
                    GameScreen.designHeight
                            - this.frames[5].getFrameHeight(0), 0);
        }

        x += this.frames[5].getFrameWidth(0);
        return x;
    }

    /**
     * Key pairs 1/18 and 6/24 move the cursor by one row, 2/20 moves one column back, 5/22
     * advances, and 8 selects. Any other key is ignored.
     */
    public void handleKey(int key) {
        switch (key) {
            case 1:
            case 18:
                // Leaving the slot this way puts the cursor on the last cell of the grid.
                if (this.atEnd) {
                    this.cursorRow = this.rows - 1;
                    this.cursorCol = this.cols - 1;
                    this.atEnd = false;
                    return;
                }

                // From the top row's last column this key enters the slot.
                if (this.cursorRow == 0
                        && this.cursorCol == this.cols - 1) {
                    this.atEnd = true;
                    return;
                }

                // Moving up from row 0, except from its last column, wraps to the last row.
                if (this.cursorRow == 0 && this.cursorCol > 0
                        && this.cursorCol < this.cols - 1) {
                    this.cursorRow = this.rows - 1;
                    return;
                }

                // Only row 0, column 0 can reach here with row 0, and it wraps to the last row.
                --this.cursorRow;
                if (this.cursorRow < 0) {
                    this.cursorRow = this.rows - 1;
                    return;
                }
                break;
            case 2:
            case 20:
                if (this.atEnd) {
                    this.cursorCol = this.cols - 1;
                    this.cursorRow = this.rows - 1;
                    this.atEnd = false;
                    return;
                }

                // Before column 0 the cursor goes to the end of the previous row. On row 0 it
                // stays at column 0.
                --this.cursorCol;
                if (this.cursorCol < 0) {
                    if (this.cursorRow > 0) {
                        this.cursorCol = this.cols - 1;
                        --this.cursorRow;
                        return;
                    }

                    this.cursorCol = 0;
                    return;
                }
                break;
            case 5:
            case 22:
                this.advanceCursor();
                return;
            case 6:
            case 24:
                // From the slot this key goes to the top row's last column. From the very last
                // cell it enters the slot, and from any other cell on the last row it wraps to row
                // 0.
                if (this.atEnd) {
                    this.cursorRow = 0;
                    this.cursorCol = this.cols - 1;
                    this.atEnd = false;
                    return;
                }

                if (this.cursorRow == this.rows - 1
                        && this.cursorCol == this.cols - 1) {
                    this.atEnd = true;
                    return;
                }

                ++this.cursorRow;
                if (this.cursorRow > this.rows - 1) {
                    this.cursorRow = 0;
                    return;
                }
                break;
            case 8:
                // On the slot, selecting toggles unlimited shots and starts no level.
                if (this.atEnd) {
                    this.unlimitedShots = !this.unlimitedShots;
                    return;
                }

                // The level id is 5133 plus the cell's row-major index. Row 1, column 2 gives
                // index 12 and id 5145, which is started only when selectionCount is at least 13.
                int levelId = 5133 + (this.cursorCol + this.cursorRow * this.cols);
                if (levelId < 5133 + selectionCount) {
                    this.screen.gameState = 1;
                    // The level screen is created on the first start and reused later through
                    // startLevel.
                    if (this.screen.gameplayScreen == null) {
                        this.screen.gameplayScreen = new LevelScreen(
                                this.screen, levelId);
                    } else {
                        this.screen.gameplayScreen.startLevel(levelId);
                    }
                }
                break;
            default:
                return;
        }

    }
}
