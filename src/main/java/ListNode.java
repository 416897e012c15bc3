/**
 * Node of a doubly linked ring; unlink joins its neighbours to each other but leaves its own prev
 * and next as they were, and needs both neighbours set.
 */
public final class ListNode
{
    public Object value;
    public ListNode prev;
    public ListNode next;

    public ListNode(Object value, ListNode prev, ListNode next)
    {
        this.value = value;
        this.prev = prev;
        this.next = next;
    }

    public final void unlink()
    {
        prev.next = next;
        next.prev = prev;
    }
}
