/*
 * Keeps up to capacity key/value pairs and drops the least recently used one when full. A
 * Hashtable maps each key to its node in a NodeRing, where first gives the oldest node; get and
 * put move the touched entry to the newest end. Each node's value is {key, value} so eviction can
 * find the key to remove from the table.
 */
import java.util.Hashtable;

public final class LruCache
{
    private Hashtable nodes = new Hashtable();
    private NodeRing ring = new NodeRing();
    private int capacity;

    public LruCache(int capacity)
    {
        this.capacity = capacity;
    }

    public final synchronized Object get(Object key)
    {
        ListNode node = (ListNode)nodes.get(key);
        if(node == null)
            return null;
        node.unlink();
        ring.link(node);
        return ((Object[])node.value)[1];
    }

    public final synchronized void put(Object key, Object value)
    {
        // Removing an existing key first means updating it never evicts another entry.
        ListNode node = (ListNode)nodes.remove(key);
        if(node != null)
            node.unlink();
        else
        if(nodes.size() >= capacity)
        {
            ListNode oldest = ring.first();
            oldest.unlink();
            nodes.remove(((Object[])oldest.value)[0]);
        }
        nodes.put(key, ring.append(new Object[] { key, value }));
    }
}
