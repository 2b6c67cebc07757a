package unnamed;

/**
 * One line of text entered on the phone keypad through T9Input: a digit pressed again within
 * 750 ms replaces the letter it gave with the next one on that key, '*' switches capitals,
 * '#' gives a space and FIRE (code 8) deletes the last character. The left soft key (27) ends
 * composing; the text at that moment is the committed text.
 */
public class Form {
    /** The text cursor is drawn while this is set; the subclass blinks it. */
    public boolean cursorVisible;
    private T9Input input;
    private StringBuffer text;
    private String committed;
    private boolean active;
    private boolean composing;
    private long lastKeyTime;

    public Form(GameScreen screen) {
        this.input = new T9Input();
        this.text = new StringBuffer();
        this.committed = "";
    }

    /** Starts composing with text in the input. */
    public void setText(String text) {
        this.text.setLength(0);
        this.text.append(text);
        this.committed = "";
        this.input.setEnabled(true);
        this.lastKeyTime = System.currentTimeMillis();
        this.active = true;
        this.composing = true;
    }

    /** The text as typed so far, the letter still cycling included. */
    public String getInputText() {
        return this.text.toString();
    }

    /** True from setText until clear. */
    public boolean isInputActive() {
        return this.active;
    }

    /** True until the left soft key ends composing. */
    public boolean isComposing() {
        return this.composing;
    }

    /** The text when composing ended. */
    public String getCommittedText() {
        return this.committed;
    }

    public void keyPressed(byte key) {
        if (!this.active || !this.composing) {
            return;
        }
        if (key == 27) {
            this.committed = this.text.toString();
            this.composing = false;
            return;
        }
        // The multi-tap timer runs down by the time since the previous key, then the key is
        // mapped and its character taken at once.
        long now = System.currentTimeMillis();
        long gap = now - this.lastKeyTime;
        this.lastKeyTime = now;
        this.input.commit(gap > 1000L ? 1000 : (int) gap);
        this.input.processKey(key);
        this.input.commit(0);
        char c = this.input.getCommittedChar();
        int length = this.text.length();
        if (c == '\b') {
            if (length > 0) {
                this.text.setLength(length - 1);
            }
        } else if (c != 0) {
            // isCommittedRepeat is set when the key cycled the letter it gave last time.
            if (this.input.isCommittedRepeat() && length > 0) {
                this.text.setCharAt(length - 1, c);
            } else {
                this.text.append(c);
            }
        }
    }

    /** Drops the text and ends the input. */
    public void clear() {
        this.text.setLength(0);
        this.committed = "";
        this.input.setEnabled(false);
        this.active = false;
        this.composing = false;
    }
}
