package unnamed;

/**
 * Place of the shooter's base image (LevelScreen.bloonImages[19]), which Config.paint draws at
 * MapObject.origin + (boardLeft, boardTop): its top-left corner sits 12 pixels left of and 2
 * below the shooter point, origin + (17 + MapObject.offsetX, 19 + MapObject.offsetY).
 */
public final class Layout
{

    public static final int boardLeft = 17 + MapObject.offsetX - 12;
    public static final int boardTop = 19 + MapObject.offsetY + 2;

    private Layout()
    {
    }
}
