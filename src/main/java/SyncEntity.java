/*
 * Keeps two server-held record lists, group 1 and group 2, in sync through event queue opcodes: 48
 * fetches a group, 49 updates a record and 51 deletes one. requestGroup schedules a fetch, and the
 * opcode 48 reply replaces the matching static vector with the parsed entries. The opcode 49 reply
 * appends this entity to group2Records and zeroes its count. The opcode 51 reply removes it from
 * group2Records when kind is 3 and from group1Records otherwise. equals compares recordId, so
 * removal works with any instance carrying the same id.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class SyncEntity implements Persistable
{
    public static Vector group1Records = new Vector(32);
    public static Vector group2Records = new Vector(32);
    public int slotIndex;
    public int recordId;
    public String name;
    public ItemSlot slot;
    public int count;
    public byte state;
    /**
     * New entities default to group 2, including those built from a fetch reply.
     */
    public byte group = 2;
    public byte kind;

    public final boolean equals(Object object)
    {
        if(this == object) return true;
        else if(object instanceof SyncEntity)
        {
            if(((SyncEntity) object).recordId == recordId) return true;
            else return false;
        } else return false;
    }

    public final void queueDelete()
    {
        GameCore.eventQueue.schedule(this, 51);
    }

    public final void queueUpdate()
    {
        GameCore.eventQueue.schedule(this, 49);
    }

    public static void requestGroup(byte group)
    {
        SyncEntity request = new SyncEntity();
        request.group = group;
        // Group 1 is fetched only while Session.lockCount is positive, and group 2 always. Other
        // values are never scheduled. The group 1 reply resets lockCount to 0, so another fetch
        // needs it raised again.
        if(group == 1 && Session.lockCount > 0 || group == 2)
            GameCore.eventQueue.schedule(request, 48);
    }

    public final void writeState(int opcode, DataOutputStream output) throws Exception
    {
        switch(opcode)
        {
        default:
            break;
        case 48:
            output.writeByte(group);
            break;
        case 49:
            output.writeInt(slotIndex);
            output.writeInt(slot.item.itemId);
            // The amount is written as a single byte, and so is state below.
            output.writeByte(slot.amount);
            output.writeInt(count);
            output.writeByte(state);
            break;
        case 51:
            output.writeInt(recordId);
            output.writeByte(kind);
            break;
        }
    }

    public final void readState(int opcode, DataInputStream input) throws Exception
    {
        if(opcode == 48)
        {
            Vector records = null;
            if(group == 1)
            {
                records = group1Records;
                Session.lockCount = 0;
            }
            else if(group == 2)
                records = group2Records;
            records.removeAllElements();
            // The entry count is one unsigned byte from read(), 0 to 255, and the old contents are
            // already cleared. At end of stream, read() returns -1, so the loop does not run.
            int entryCount = input.read();
            for(int i = 0; i < entryCount; i++)
            {
                SyncEntity entity = new SyncEntity();
                entity.recordId = input.readInt();
                entity.name = GameCore.readString(input);
                entity.slot = ItemSlot.read(input);
                entity.count = input.readInt();
                entity.state = input.readByte();
                records.addElement(entity);
            }
        }
        else if(opcode == 49)
        {
            group2Records.addElement(this);
            count = 0;
        }
        else if(opcode == 51)
            if(kind == 3)
                group2Records.removeElement(this);
            else
                group1Records.removeElement(this);
    }
}
