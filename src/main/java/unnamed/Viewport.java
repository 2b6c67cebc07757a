package unnamed;

/**
 * A camera view: the point it looks at and the size of the zoomed area.
 */
public class Viewport
{

    public int x;
    public int y;
    public int zoomWidth;
    public int zoomHeight;

    public void setBounds(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        zoomWidth = width;
        zoomHeight = height;
    }
}
