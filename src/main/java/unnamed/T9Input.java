/*
 * Turns phone keypad presses into characters by multi-tap. processKey maps a digit to one of its
 * letters and keeps it as the pending character, uppercased while caps is on. commit, given the
 * elapsed time, moves the pending character to the committed slot and counts down the 750 ms
 * multi-tap window. Keys are ignored until setEnabled(true), and reset turns caps on.
 */
package unnamed;

public class T9Input {
    /**
     * Each key's entry ends with its own digit, so key 1 only ever gives '1'.
     */
    private static final String[] keyLetters = new String[] {
        "0","111","abc2","def3","ghi4","jkl5","mno6","pqrs7","tuv8","wxyz9" };
    private volatile boolean enabled = false;
    private boolean keyPending;

    private int lastKey;
    private int letterIndex;
    private int previousKey;
    private int capsState;
    public  int multiTapTimer;
    private char pendingChar;
    private boolean repeatFlag;
    private int previousCaps;
    private char committedChar;
    private boolean committedRepeat;
    public boolean keyChanged = false;
    private int[] selectedIndices = new int[0];
    private int[] pendingIndices = new int[0];

    public void setEnabled(final boolean enabled) { this.enabled = enabled; reset(); }

    public void reset() {
        keyPending = false; keyChanged = false; lastKey = 0; letterIndex = 0;
        previousKey = 0; capsState = 1; pendingChar = 0; repeatFlag = false;
        previousCaps = 1; committedChar = 0; committedRepeat = false;
    }

    public char getCommittedChar() { return committedChar; }
    public boolean isCommittedRepeat() { return committedRepeat; }

    public void commit(final int elapsed) {
        if(enabled) {
            // Only counted down here; mapKey sets it to 750 or 0.
            if(multiTapTimer > 0) { multiTapTimer -= elapsed; }
            previousCaps = capsState;
            committedChar = pendingChar;
            pendingChar = 0;
            committedRepeat = repeatFlag;
            repeatFlag = false;
            keyChanged = false;
            previousKey = lastKey;
        }
    }

    /**
     * Returns 0 when the key became the pending character. Otherwise it returns the mapped code: 0
     * for '*', or an unmapped code unchanged. Backspace and newline are accepted as characters.
     */
    public int processKey(int i) {
        if(i != 0 && enabled) {
            i = mapKey(i);
            if((i >= 32 && i <= 127) || i == '\b' || i == '\n') {
                pendingChar = (char)i;
                // Only lowercase letters are shifted: subtracting 32 turns 'a' into 'A'.
                if(pendingChar >= 'a' && pendingChar <= 'z' && capsState == 1)
                    pendingChar -= ' ';
                if(multiTapTimer <= 0) { keyPending = false; }
                i = 0;
            }
        }
        return i;
    }

    // Multi-tap: repeated presses of the same digit within the timeout cycle through its letters
    private int mapKey(int i) {
        if(i == '*') {
            toggleCaps(); i = 0; letterIndex = 0; multiTapTimer = 0;
        } else if(i == '#') {
            i = ' '; letterIndex = 0; multiTapTimer = 0;
        } else if(i >= '0' && i <= '9') {
            String letters = keyLetters[i - '0'];
            // Example: pressing 2 repeatedly within the window gives 'a', 'b', 'c', '2', then
            // wraps back to 'a'. repeatFlag is set only if the previous commit already saw this
            // key.
            if(i == lastKey && multiTapTimer > 0) {
                letterIndex++;
                if(letterIndex >= letters.length()){ letterIndex = 0; }
                if(previousKey == i) { repeatFlag = true; }
            } else {
                lastKey = i; letterIndex = 0; keyChanged = true;
            }
            i = letters.charAt(letterIndex);
            multiTapTimer = 750;
        } else {
            // Any other key ends the run, so the next digit starts at its first letter.
            letterIndex = 0; multiTapTimer = 0;
        }
        return i;
    }

    private void toggleCaps() {
        // capsState goes 1, 0, 1: capitals on, off, on.
        capsState++; if(capsState > 1) { capsState = 0; } keyPending = false;
    }
}
