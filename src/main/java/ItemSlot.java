/*
 * Pairs an item with a stack count; read resolves an int id through Item.fromId and then reads the
 * amount as a signed byte.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ItemSlot
{
    public Item item;
    public int amount;

    public static ItemSlot read(DataInputStream input) throws IOException
    {
        ItemSlot slot = new ItemSlot();
        slot.item = Item.fromId(input.readInt());
        slot.amount = input.readByte();
        return slot;
    }
}
