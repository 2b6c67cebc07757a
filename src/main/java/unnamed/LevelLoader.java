/*
 * Level resources 5133..5182 (level 1..50), big-endian as java.io.DataOutputStream writes them:
 *   UTF name, UTF title,
 *   short win   (Level width: hits that win once the shots are used up),
 *   short shots (Level height: shots; '3', '8' and '9' hits add one each),
 *   short full  (Level scrollX: hits that make 100%; the score is hits * 100 / full),
 *   unsigned byte cell count, then per cell: byte column (0..11), byte row (0..8),
 *   byte type char (ASCII), byte flags (bit 0 = blocker).
 * A cell is 20 x 26 pixels at MapObject.origin + (column * 20, row * 26).
 *
 * Types, as Config.handleHit treats them ("scoring" types count as a hit when popped and must
 * all be popped to clear the level: 1 2 3 5 6 8 9 a):
 *   'l' wall: the shot bounces off it (and stops on its top side when slow); absorbs sparks and
 *       coins; never pops; blasts ignore it.
 *   'k' stop: the shot stops where it touches; absorbs sparks and coins; never pops.
 *   'j' brittle stop: stops the shot like 'k' but pops when touched (by the shot, a spark, a
 *       coin or a blast); absorbs sparks; coins pass; does not score.
 *   '1' target: pops and scores; the shot flies on.
 *   '2' target that bursts into eight sparks (about 100 px in eight directions) popping cells.
 *   '3' target that adds one shot.
 *   '5' bomb: pops, scores, ends the shot, and on the next tick hits every alive cell in its
 *       5 x 5 block (two columns and rows each way); bombs there chain on.
 *   '6' target that marks the targets in its 5 x 5 block (drawn only; no effect on play).
 *   '8' target that adds one shot and makes the next shot the bonus shot.
 *   '9' target that adds one shot and makes the next shot three shots, 20 degrees apart.
 *   'a' target that drops a coin: it falls straight down from the cell, faster each tick, and
 *       pops the targets below it; walls, stops and blockers catch it.
 * Blocker (flag, whatever the type): bounces the shot like a wall, absorbs sparks and coins,
 * never pops, ignores blasts. A blocker of a scoring type still counts as uncleared, so give
 * blockers type 'l' or 'k'.
 *
 * A level is won after a shot when no scoring cell is left, or, once the shots are used up,
 * when hits >= win; otherwise it is lost then. So win <= number of scoring cells, and full must
 * be that number: a score of exactly 100% hides the board, which must not happen before the
 * level is cleared (full 0 divides by zero).
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Builds a Level from a level resource.
 */
public final class LevelLoader
{

    private LevelLoader()
    {
    }

    /**
     * Reads resource id (5133..5182). A resource that ends early gives the level read so far.
     */
    public static Level loadLevel(int id)
    {
        Level level = new Level();
        DataInputStream in = ResourceManager.openStream(id);
        try
        {
            level.setName(in.readUTF());
            level.setTitle(in.readUTF());
            level.setWidth(in.readShort());
            level.setHeight(in.readShort());
            level.setScrollX(in.readShort());
            for (int count = in.readUnsignedByte(); count > 0; count--)
            {
                int column = in.readByte();
                int row = in.readByte();
                char type = (char)in.readUnsignedByte();
                boolean blocker = (in.readByte() & 1) != 0;
                level.addObject(new MapObject(column, row, type, blocker));
            }
            in.close();
        } catch (IOException e)
        {
        }
        return level;
    }
}
