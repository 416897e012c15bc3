/**
 * Circular doubly linked list built around a sentinel head that points to itself when empty. link
 * and append insert just before the head, at the tail. first returns null for an empty ring. clear
 * unlinks the front node until none remain, then resets the sentinel.
 */
public final class NodeRing
{
    public ListNode head = new ListNode("head", null, null);

    public NodeRing()
    {
        head.prev = head.next = head;
    }

    public final ListNode first()
    {
        ListNode firstNode = head.next;
        if(firstNode == head)
            return null;
        else
            return firstNode;
    }

    public final ListNode link(ListNode node)
    {
        node.prev = head.prev;
        node.next = head;
        node.next.prev = node;
        node.prev.next = node;
        return node;
    }

    public final ListNode append(Object value)
    {
        ListNode node = new ListNode(value, head.prev, head);
        node.next.prev = node;
        node.prev.next = node;
        return node;
    }

    public final void clear()
    {
        ListNode node;
        while((node = first()) != null)
            node.unlink();
        head.prev = head.next = head;
    }
}
