/**
 * Public static client state: the active item, five equipped-item slots, a player and a lock
 * count.
 */
public final class Session
{
    public static Item activeItem;
    public static Item equippedSlots[] = new Item[5];
    public static Player player = new Player();
    public static int lockCount;
}
