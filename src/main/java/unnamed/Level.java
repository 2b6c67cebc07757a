/*
 * Holds one map: its name, title, size, scroll offset and the objects placed on it. The objects
 * are kept in an IntHashTable of size 64, keyed by packed grid position. Callers fill a Level
 * through the setters and addObject, then read the table back through getEntries.
 */
package unnamed;

public class Level
{

    IntHashTable entries;
    String name;
    int mapWidth;
    public int mapHeight;
    String title;
    int scrollX;
    int scrollY;

    public Level()
    {
        entries = new IntHashTable(64);
    }

    public void setName(String s)
    {
        name = s;
    }

    public void setWidth(int i)
    {
        mapWidth = i;
    }

    public void setHeight(int i)
    {
        mapHeight = i;
    }

    public int getHeight()
    {
        return mapHeight;
    }

    public int getWidth()
    {
        return mapWidth;
    }

    // Objects are keyed by their packed (dx, dy) position
    public void addObject(MapObject obj)
    {
        // Example: column 3, row 5 gives 3 * 256 + 5 = 773. Keys are unique only while row stays
        // below 256.
        entries.put((obj.column << 8) + obj.row, obj);
    }

    public IntHashTable getEntries()
    {
        return entries;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public int getScrollX()
    {
        return scrollX;
    }

    public void setScrollX(int scrollX)
    {
        this.scrollX = scrollX;
    }

    public int getScrollY()
    {
        return scrollY;
    }

    public void setScrollY(int scrollY)
    {
        this.scrollY = scrollY;
    }
}
