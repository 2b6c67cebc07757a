/*
 * A name-entry and high-score screen. start resets the cursor and sets the score to file; update
 * reads the text input each frame and, once it stops composing, files a non-blank name through
 * addEntry; paint draws the entry panel and paintEntries the table. The table holds up to eight
 * entries kept in descending score order, stored in record 1 through FontRenderer's static read
 * and write buffers together with LevelGridMenu.selectionCount. Touches on the twelve on-screen
 * buttons become keypad codes passed to GameScreen as a pending key.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class HighScoreForm extends Form {
    int rowGap;
    /**
     * Length of the input when it last ran past maxNameLength; zero otherwise.
     */
    int lengthMark;
    private ScoreEntry[] entries;
    private long lastBlinkTime;
    private int maxEntries = 8;
    public Sprite[] sprites;
    /**
     * Parallel arrays of button positions; index n matches sprite 4 + n and the key mapping in
     * pointerPressed.
     */
    private int[] buttonX = {140, 213, 294, 368, 440, 143, 232, 329, 413, 172, 286, 373};
    private int[] buttonY = {178, 187, 189, 188, 187, 246, 248, 249, 252, 307, 305, 309};
    public static int maxNameLength = 8;
    private int score;
    private String name;
    boolean keyPending;
    int pendingKey;
    int selectedButton;
    private GameScreen gameScreen;

    public HighScoreForm(GameScreen gameScreen, int mode) {
        super(gameScreen);
        this.rowGap = 2;
        this.lengthMark = 0;
        this.score = 0;
        this.keyPending = false;
        this.pendingKey = 0;
        this.selectedButton = 0;
        this.gameScreen = gameScreen;
        this.entries = new ScoreEntry[this.maxEntries];
        // loadEntries reads through gameScreen, so the field must be set first, as it is above.
        this.loadEntries();
    }

    public void start(int score) {
        // Sprites must exist before paint indexes them.
        this.ensureSprites();
        this.lastBlinkTime = System.currentTimeMillis();
        this.cursorVisible = true;
        this.score = score;
        // Clears any text left from an earlier entry.
        this.setText("");
    }

    public void update() {
        if (this.isInputActive()) {
            this.name = this.getInputText();
            // Over-long input only sets the mark; once the text shrinks below it, the mark clears
            // and the text is set again. E.g. nine characters set the mark to 9, and eight on the
            // next frame clear it.
            if (this.name.length() > maxNameLength) {
                this.lengthMark = this.name.length();
            } else if (this.lengthMark > this.name.length()) {
                this.lengthMark = 0;
                this.setText(this.name);
            }

            // Input is filed only when composing has finished.
            if (!this.isComposing()) {
                this.name = this.getCommittedText();
                System.out.println(this.name);
                // Accepted only when non-empty and not starting with a space; the trimmed name is
                // stored, anything else clears the input.
                if (!this.name.equals("") && !" ".equals((new StringBuffer()).append(this.name.charAt(0)).toString())) {
                    this.addEntry(this.name.trim(), this.score);
                    // Filing a name also resets the selected level.
                    MainScreen.selectedLevel = 0;
                } else {
                    this.setText("");
                }
            }

            // cursor blinks: hidden after 500 ms, shown again after 1000 ms
            if (System.currentTimeMillis() - this.lastBlinkTime > 500L && this.cursorVisible) {
                this.cursorVisible = false;
            } else if (System.currentTimeMillis() - this.lastBlinkTime > 1000L) {
                this.lastBlinkTime = System.currentTimeMillis();
                this.cursorVisible = true;
            }

        }
    }

    public void draw(Graphics graphics) {
        // Drawing is delegated to paint.
        this.paint(graphics);
    }

    public void addEntry(String entryName, int entryScore) {
        boolean added = false;

        // Slots fill from the front, so the first null slot ends the used part of the table.
        for (int index = 0; index < this.entries.length; ++index) {
            if (this.entries[index] == null) {
                this.entries[index] = new ScoreEntry();
                this.entries[index].name = entryName;
                this.entries[index].score = entryScore;
                this.ensureSprites();
                this.gameScreen.menuScreen.state = 10;
                added = true;
                break;
            }

            // A slot with a different name is passed over, except the last one.
            if (!this.entries[index].name.equals(entryName)) {
                // table is full: the last entry is replaced when the new score beats it
                if (index == this.entries.length - 1) {
                    if (this.entries[index].score < entryScore) {
                        this.entries[index].name = entryName;
                        this.entries[index].score = entryScore;
                    }

                    this.ensureSprites();
                    this.gameScreen.menuScreen.state = 10;
                    added = true;
                }
            } else {
                this.ensureSprites();
                // The same name keeps its higher score: a lower new score leaves the entry
                // unchanged.
                if (this.entries[index].score <= entryScore) {
                    this.entries[index].name = entryName;
                    this.entries[index].score = entryScore;
                    this.gameScreen.menuScreen.state = 10;
                } else {
                    this.gameScreen.menuScreen.state = 10;
                }

                added = true;
                break;
            }
        }

        // Sorting after every call keeps the lowest score last for the next call.
        this.sortEntries(false);
        if (added) {
            this.saveEntries();
        }

    }

    public void paintEntries(Graphics graphics) {
        this.gameScreen.menuScreen.paintCenteredText(graphics, 13, GameScreen.centerX, 10);
        this.gameScreen.setFont(MainScreen.uiSprites);
        int lineHeight = this.gameScreen.getFontHeight();
        // Sprite 1 is the table backdrop centred on screen; its top-left anchors every row.
        this.sprites[1].draw(graphics, GameScreen.centerX - (this.sprites[1].getFrameWidth(0) >> 1), GameScreen.centerY - (this.sprites[1].getFrameHeight(0) >> 1), 0);
        int x = GameScreen.centerX - (this.sprites[1].getFrameWidth(0) >> 1);
        int y = GameScreen.centerY - (this.sprites[1].getFrameHeight(0) >> 1);
        this.gameScreen.drawString(graphics, this.gameScreen.getText(23), x + 125, y + 40, GameScreen.rowHeightMedium);
        x = GameScreen.centerX + (this.sprites[1].getFrameWidth(0) >> 1);
        String scoreTitle = this.gameScreen.getText(24);
        // The heading drops the last three characters of text 24 and uppercases it, so that text
        // needs at least three characters.
        this.gameScreen.drawString(graphics, this.gameScreen.getText(24).substring(0, scoreTitle.length() - 3).toUpperCase(), x - 125, y + 40, GameScreen.rowHeightLarge);
        // Rows start one line plus 10 below the backdrop top; names sit 125 in from its left edge,
        // scores 125 in from its right.
        y += lineHeight + 10;
        // An empty first slot means an empty table, because entries fill from the front.
        if (this.entries[0] != null) {
            for (int row = 0; row < this.entries.length; ++row) {
                if (this.entries[row] != null) {
                    x = GameScreen.centerX - (this.sprites[1].getFrameWidth(0) >> 1);
                    this.gameScreen.drawString(graphics, this.entries[row].name, x += 125, y + lineHeight * row + 40, GameScreen.rowHeightMedium);
                    x = GameScreen.centerX + (this.sprites[1].getFrameWidth(0) >> 1);
                    this.gameScreen.drawString(graphics, (new StringBuffer()).append(this.entries[row].score).toString(), x -= 125, y + lineHeight * row + 40, GameScreen.rowHeightLarge);
                }
            }
        } else {
            this.gameScreen.drawString(graphics, this.gameScreen.getText(65), GameScreen.centerX, GameScreen.centerY - lineHeight, GameScreen.rowHeightSmall);
        }

        // The second soft-key label depends on whether a quit was requested.
        if (this.gameScreen.menuScreen.quitRequested) {
            this.gameScreen.menuScreen.paintSoftKeyLabels(graphics, 73, 5);
        } else {
            this.gameScreen.menuScreen.paintSoftKeyLabels(graphics, 73, 6);
        }

    }

    public void pointerPressed(int x, int y) {
        for (int button = 0; button < this.buttonX.length; ++button) {
            // Each button is hit-tested as a 55 by 30 box at its position; the first hit wins.
            if (GameScreen.isInside(x, y, this.buttonX[button], this.buttonY[button], 55, 30)) {
                this.keyPending = true;
                // Keys follow MIDP keypad codes in button order: digits 1 to 9, then star, 0 and
                // pound.
                switch (button) {
                    case 0:
                        this.pendingKey = 49;
                        break;
                    case 1:
                        this.pendingKey = 50;
                        break;
                    case 2:
                        this.pendingKey = 51;
                        break;
                    case 3:
                        this.pendingKey = 52;
                        break;
                    case 4:
                        this.pendingKey = 53;
                        break;
                    case 5:
                        this.pendingKey = 54;
                        break;
                    case 6:
                        this.pendingKey = 55;
                        break;
                    case 7:
                        this.pendingKey = 56;
                        break;
                    case 8:
                        this.pendingKey = 57;
                        break;
                    case 9:
                        this.pendingKey = 42;
                        break;
                    case 10:
                        this.pendingKey = 48;
                        break;
                    case 11:
                        this.pendingKey = 35;
                }

                // The code goes to GameScreen as a pending key; selectedButton lets paint hide the
                // pressed button.
                this.gameScreen.pendingKey = this.pendingKey;
                this.selectedButton = button;
                return;
            }
        }

    }

    public void pointerReleased(int x, int y) {
        // Only the pressed look ends here; GameScreen's pending key is left as set.
        this.keyPending = false;
    }

    public void paint(Graphics graphics) {
        // Shifts the whole upper panel 80 pixels up.
        byte offsetY = -80;
        byte boxInset = 65;
        this.gameScreen.setFont(MainScreen.uiSprites);
        int lineHeight = this.gameScreen.getFontHeight();
        byte gap = 10;
        byte radius = 2;
        this.sprites[3].draw(graphics, GameScreen.centerX - (this.sprites[1].getFrameWidth(0) >> 1), GameScreen.centerY - (this.sprites[3].getFrameHeight(0) >> 1) + offsetY, 0);
        this.sprites[0].draw(graphics, GameScreen.centerX - (this.sprites[0].getFrameWidth(0) >> 1), GameScreen.centerY - this.sprites[0].getFrameHeight(0) + offsetY, 0);
        graphics.setColor(0);
        this.gameScreen.setFont(MainScreen.fonts);
        String text = this.gameScreen.getText(21);
        // Title text 21 and the score below it are centred by their measured widths.
        this.gameScreen.drawString(graphics, text, GameScreen.centerX - (this.gameScreen.stringWidth(text) >> 1), GameScreen.centerY - ((this.gameScreen.getFontHeight() << 1) + this.sprites[0].getFrameHeight(0) >> 1) + offsetY, GameScreen.rowHeightMedium);
        text = (new StringBuffer()).append(this.score).toString();
        this.gameScreen.drawString(graphics, text, GameScreen.centerX - (this.gameScreen.stringWidth(text) >> 1), GameScreen.centerY - (this.sprites[0].getFrameHeight(0) >> 1) + offsetY, GameScreen.rowHeightMedium);
        this.gameScreen.setFont(MainScreen.uiSprites);
        graphics.setColor(8421504);
        // A rounded box of sprite 0's size sits under the score to hold the prompt.
        FontRenderer.fillRoundRect(graphics, GameScreen.centerX - (this.sprites[0].getFrameWidth(0) >> 1), GameScreen.centerY + 2 + offsetY, this.sprites[0].getFrameWidth(0) - 1, this.sprites[0].getFrameHeight(0), 5, 5);
        this.gameScreen.drawString(graphics, this.gameScreen.getText(22), GameScreen.centerX, GameScreen.centerY + 8 + offsetY, GameScreen.rowHeightSmall);
        // The input box is one and a half lines tall, starting a quarter of the width plus the
        // inset from the left.
        int boxHeight = lineHeight + (lineHeight >> 1);
        int boxX = (GameScreen.centerX >> 1) + boxInset;
        int boxY = GameScreen.centerY + lineHeight + 8 + (boxHeight >> 3) + offsetY;
        FontRenderer.fillRoundRect(graphics, boxX, boxY, GameScreen.centerX - 130, boxHeight, radius, radius);
        this.gameScreen.drawString(graphics, this.name, boxX + 4, boxY + (boxHeight >> 3), GameScreen.rowHeightMedium);
        if (this.cursorVisible) {
            // The cursor follows the measured width of the name typed so far.
            FontRenderer.drawCursor(graphics, boxX + 4 + this.gameScreen.stringWidth(this.name), boxY + (boxHeight >> 3), 2, this.gameScreen.getFontHeight());
        }

        this.gameScreen.drawString(graphics, this.gameScreen.getText(57), GameScreen.centerX, boxY + boxHeight + 2, GameScreen.rowHeightSmall);
        this.sprites[2].draw(graphics, GameScreen.centerX - (this.sprites[2].getFrameWidth(0) >> 1) - 2, GameScreen.centerY - (this.sprites[3].getFrameHeight(0) >> 1) + offsetY + this.sprites[3].getFrameHeight(0) - 9, 0);

        // the pressed button is hidden while the pointer is down
        for (int button = 0; button < this.buttonX.length; ++button) {
            if (!this.keyPending || button != this.selectedButton) {
                this.sprites[4 + button].draw(graphics, this.buttonX[button], this.buttonY[button] - 5, 0);
            }
        }

        // The left soft key switches from 73 to 7 once a name is typed; the right one follows
        // quitRequested.
        if (this.gameScreen.menuScreen.quitRequested) {
            if (this.name.length() > 0) {
                this.gameScreen.menuScreen.paintSoftKeyLabels(graphics, 7, 5);
            } else {
                this.gameScreen.menuScreen.paintSoftKeyLabels(graphics, 73, 5);
            }
        } else if (this.name.length() > 0) {
            this.gameScreen.menuScreen.paintSoftKeyLabels(graphics, 7, 6);
        } else {
            this.gameScreen.menuScreen.paintSoftKeyLabels(graphics, 73, 6);
        }

    }

    /**
     * An exchange sort that skips any pair with a null, relying on nulls sitting at the end.
     */
    public void sortEntries(boolean ascending) {
        int first;
        int second;
        if (!ascending) {
            for (first = 0; first < this.entries.length; ++first) {
                for (second = first + 1; second < this.entries.length; ++second) {
                    if (this.entries[first] != null && this.entries[second] != null && this.entries[first].score < this.entries[second].score) {
                        ScoreEntry swap = this.entries[first];
                        this.entries[first] = this.entries[second];
                        this.entries[second] = swap;
                    }
                }
            }

        } else {
            for (first = 0; first < this.entries.length; ++first) {
                for (second = first + 1; second < this.entries.length; ++second) {
                    if (this.entries[first] != null && this.entries[second] != null && this.entries[first].score > this.entries[second].score) {
                        ScoreEntry swap = this.entries[first];
                        this.entries[first] = this.entries[second];
                        this.entries[second] = swap;
                    }
                }
            }
        }
    }

    public void loadEntries() {
        // The read cursor is rewound before record 1 is loaded into the static buffer.
        FontRenderer.readIndex = 0;
        FontRenderer.readBuffer = this.gameScreen.readStore(1);
        if (FontRenderer.readBuffer != null) {
            LevelGridMenu levelGrid = this.gameScreen.menuScreen.levelGrid;
            // The record opens with LevelGridMenu.selectionCount, then the score entries.
            LevelGridMenu.selectionCount = FontRenderer.readInt();

            for (int index = 0; index < this.entries.length; ++index) {
                String entryName = FontRenderer.readString();
                // A score is read only after a non-empty name that lands in an empty slot.
                if (!entryName.equals("") && this.entries[index] == null) {
                    this.entries[index] = new ScoreEntry();
                    this.entries[index].name = entryName;
                    this.entries[index].score = FontRenderer.readInt();
                }
            }

        } else {
            // With no stored record, any entries held are cleared in place, not removed.
            for (int index = 0; index < this.entries.length; ++index) {
                if (this.entries[index] != null) {
                    this.entries[index].clear();
                }
            }

        }
    }

    public void saveEntries() {
        FontRenderer.writeIndex = 0;
        // A fresh 512-byte buffer per save: the selection count first, then name and score for
        // each filled slot, the order loadEntries reads.
        FontRenderer.writeBuffer = new byte[512];
        FontRenderer.writeInt(LevelGridMenu.selectionCount);

        for (int index = 0; index < this.entries.length; ++index) {
            if (this.entries[index] != null) {
                FontRenderer.writeString(this.entries[index].name);
                FontRenderer.writeInt(this.entries[index].score);
            }
        }

        this.gameScreen.saveStore(1, FontRenderer.writeBuffer);
    }

    public void onExit() {
    }

    public void ensureSprites() {
        if (this.sprites == null) {
            // Sprites load once and are reused; the archive is reset after every call.
            this.sprites = ResourceManager.loadSprites(6144);
        }

        ResourceManager.resetArchive();
    }
}
