package unnamed;

/**
 * One row of the high-score table.
 */
public class ScoreEntry {
    public String name;
    public int score;

    /** Empties the row: an empty name and no score. */
    public void clear() {
        this.name = "";
        this.score = 0;
    }
}
