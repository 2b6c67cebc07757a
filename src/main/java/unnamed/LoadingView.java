package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays one sequence of a LevelData. The mode is the sequence; the position is the time played
 * in it, in ms. The last frame stays on screen once the sequence has ended.
 */
public class LoadingView {
    private LevelData data;
    private int mode;
    private int position;

    public LoadingView() {
    }

    public LoadingView(LevelData data) {
        this.setData(data);
    }

    /** Plays data from the start of sequence 0. */
    public void setData(LevelData data) {
        this.data = data;
        this.mode = 0;
        this.position = 0;
    }

    /** Chooses the sequence and rewinds it. */
    public void setMode(int mode) {
        this.mode = mode;
        this.position = 0;
    }

    public int getMode() {
        return this.mode;
    }

    /** The key of the sequence playing, for LevelData.getBounds. */
    public int getSourceKey() {
        return this.mode;
    }

    /** Moves on by ms, stopping at the end of the sequence. */
    public void advance(int ms) {
        if (this.data != null) {
            this.position += ms;
            int length = this.data.length(this.mode);
            if (this.position > length) {
                this.position = length;
            }
        }
    }

    /** The ms left in the sequence; 0 once it has ended (or when there is nothing to play). */
    public int remaining() {
        if (this.data == null) {
            return 0;
        }
        return this.data.length(this.mode) - this.position;
    }

    /** Sets the time played in the sequence; 0 rewinds it. */
    public void setPosition(int ms) {
        this.position = ms;
    }

    /** Draws the current frame at the positions the animation gives. */
    public void paint(Graphics g) {
        if (this.data == null) {
            return;
        }
        int frames = this.data.frameCount(this.mode);
        if (frames == 0) {
            return;
        }
        int time = this.position;
        int frame = 0;
        while (frame < frames - 1 && time >= this.data.durations[this.mode][frame]) {
            time -= this.data.durations[this.mode][frame];
            frame++;
        }
        this.data.draw(g, this.mode, frame);
    }
}
