package unnamed;

/**
 * Place of the board image (LevelScreen.bloonImages[19]), which Config.paint draws at
 * MapObject.origin + (boardLeft, boardTop): one pixel outside the 12 x 9 board of 20 x 26 cells.
 */
public final class Layout
{

    public static final int boardLeft = -1;
    public static final int boardTop = -1;

    private Layout()
    {
    }
}
