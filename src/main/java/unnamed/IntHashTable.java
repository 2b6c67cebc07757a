package unnamed;

/**
 * Maps int keys to objects: a fixed number of buckets, each a chain of ListNode entries.
 */
public class IntHashTable
{

    private ListNode[] buckets;
    private int count;

    public IntHashTable(int capacity)
    {
        buckets = new ListNode[capacity];
    }

    // Negative keys (cells left of or above the board) are folded into range as well.
    private int indexOf(int key)
    {
        return (key & 0x7fffffff) % buckets.length;
    }

    /**
     * Stores value under key, replacing the value already stored there.
     */
    public void put(int key, Object value)
    {
        int index = indexOf(key);
        for (ListNode node = buckets[index]; node != null; node = node.next)
        {
            if (node.key == key)
            {
                node.value = value;
                return;
            }
        }
        ListNode node = new ListNode();
        node.key = key;
        node.value = value;
        node.next = buckets[index];
        buckets[index] = node;
        count++;
    }

    /**
     * Returns the value stored under key, or null.
     */
    public Object get(int key)
    {
        for (ListNode node = buckets[indexOf(key)]; node != null; node = node.next)
        {
            if (node.key == key)
            {
                return node.value;
            }
        }
        return null;
    }

    public int size()
    {
        return count;
    }

    /**
     * Copies every value into array, which must hold at least size() elements.
     */
    public void toArray(Object[] array)
    {
        int n = 0;
        for (int i = 0; i < buckets.length; i++)
        {
            for (ListNode node = buckets[i]; node != null; node = node.next)
            {
                array[n++] = node.value;
            }
        }
    }
}
