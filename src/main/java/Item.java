/*
 * Describes items that are fetched from the server by id, cached, stacked into ItemSlot vectors,
 * used for stat effects and drawn in lists and detail panels. fromId returns a cached or inventory
 * item, or a "???" placeholder that it queues for an opcode 45 request; the reply to that request
 * fills the placeholder in readState. apply and revert add and subtract bonuses on the current
 * PlayerStats and keep Session.activeItem and Session.equippedSlots in step. Other item types
 * schedule events on GameCore.eventQueue. The item cache, the group vectors and the single textBox
 * are static and shared by all items.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Item implements Persistable
{
    /**
     * Keyed by Integer item id and sized 64. fromId fills it, and removeFrom and revert put items
     * back so later lookups reuse the same object.
     */
    private static LruCache itemCache = new LruCache(64);
    public short itemType;
    public int itemId;
    public int price;
    public String title;
    public byte iconIndex;
    public int lastSlot;
    public int salePrice;
    /**
     * Type-specific values read as 16-bit chars. For types 4 to 7, entries 0 to 4 are the attack,
     * defense, agility, speed and luck bonuses. Types 5 to 7 also add max HP at 6 and max MP at 7.
     * Types 2, 3 and 20 use entry 0 as their amount.
     */
    public char params[];
    /**
     * Set on the first drawPanel call for a text-type item, so the shared textBox is built only
     * then. Later draws reuse whatever textBox currently holds.
     */
    public boolean textShown;
    /**
     * Holds ItemSlot elements. Vector.indexOf(item) still finds them because Item.equals matches
     * an ItemSlot whose item has the same id.
     */
    public static Vector groupItems = new Vector(24);
    public static Vector groupSlots = new Vector(24);
    public static TextBox textBox;

    public Item()
    {
        title = "???";
        lastSlot = -1;
        salePrice = -1;
    }

    /**
     * Shows salePrice when showSalePrice is set and the price is nonzero, otherwise price when
     * nonzero. The label is drawn twice, first black at a one-pixel offset and then yellow on top,
     * giving a shadow.
     */
    public final void drawTitle(Graphics g, int posX, int posY, boolean showSalePrice, String suffix)
    {
        String label = title;
        if(params != null && params.length > 0)
        {
            // Casting to short prints the 16-bit value as signed.
            if(itemType >= 5 && itemType <= 7)
                label = label + "" + (short)params[5];
            else
            if(itemType == 20)
                label = label + "" + (short)params[0];
        }
        if(showSalePrice)
        {
            if(salePrice != 0)
                label = label + "$:" + salePrice;
        } else
        if(price != 0)
            label = label + "$:" + price;
        if(itemType >= 10000 && itemType < 20000)
            label = label + "";
        label = label + suffix;
        GameCore.drawWrappedText(g, label, posX + 4, posY + 5, 122, 17, 0);
        GameCore.drawWrappedText(g, label, posX + 3, posY + 4, 122, 17, 0xffc600);
    }

    /**
     * Grid icons run down columns of seven: index 9 gives x (8/7)*16=16 and y (8%7)*16=16. Index 0
     * draws nothing.
     */
    public final void drawIcon(Graphics g, int posX, int posY)
    {
        // a negative index selects a separate sheet instead of the shared icon grid
        if(itemType == 23 || iconIndex < 0)
        {
            byte idx = iconIndex;
            // A negative index is negated to pick the sheet, so -3 uses sheet 3.
            if(idx < 0)
                idx = (byte)-idx;
            GameCore.drawSprite(g, GameCore.getItemSheet(idx), posX, posY, 0, 0, 16, 16);
        } else
        if(iconIndex > 0)
            GameCore.drawSprite(g, GameCore.itemSheet, posX, posY, (iconIndex - 1) / 7 * 16, (iconIndex - 1) % 7 * 16, 16, 16);
    }

    /**
     * Draws a 25-pixel title box and a description box at y+26. Types 4 to 7 add an effect grid at
     * y+47, and other types with params add a text box there. When a type that needs params has
     * none, the method returns before the description is drawn.
     */
    public final void drawPanel(Graphics g, int x, int y)
    {
        g.setColor(0xf6ff);
        g.drawRect(x + 1, y + 1, 125, 24);
        g.setColor(0xff0000);
        g.drawRect(x + 2, y + 2, 123, 22);
        g.setColor(0x101f9a);
        g.fillRect(x + 4, y + 4, 120, 19);
        g.setColor(0xfff600);
        g.drawRect(x + 3, y + 3, 121, 20);
        g.drawLine(x + 22, y + 3, x + 22, y + 21);
        GameCore.drawSlotFrame(g, x + 4, y + 4);
        drawIcon(g, x + 6, y + 6);
        g.setColor(0xffffff);
        g.drawString(title, x + 26, y + 6, 0);
        g.setColor(0xf6ff);
        g.drawRect(x + 1, y + 26, 125, 22);
        g.setColor(0x72ff);
        g.drawRect(x + 2, y + 27, 123, 20);
        g.setColor(0x101f9a);
        g.fillRect(x + 3, y + 28, 122, 19);
        String desc = "";
        char effects[] = null;
        if(itemType == 1)
            desc = "";
        else
        if(itemType == 2)
        {
            if(params == null || params.length == 0)
                return;
            desc = "" + (int)params[0];
        } else
        if(itemType == 3)
        {
            if(params == null || params.length == 0)
                return;
            desc = "" + (int)params[0];
        } else
        if(itemType == 13)
            desc = "\u56de\u5230\u6700\u8fd1\u5927\u57ce";
        else
        if(itemType == 14)
            desc = "\u4f20\u9001\u5230\u961f\u957f\u8eab\u8fb9";
        else
        if(itemType == 15)
            desc = "";
        else
        if(itemType == 16)
            desc = "";
        else
        if(itemType == 17)
            desc = "";
        else
        if(itemType == 21)
            desc = "";
        else
        if(itemType == 23)
            desc = "";
        else
        if(itemType == 20)
        {
            if(params == null || params.length == 0)
                return;
            desc = (short)params[0] + "";
        } else
        if(itemType >= 10000 && itemType <= 30000)
            desc = "";
        if(itemType == 4 || itemType == 5 || itemType == 6 || itemType == 7)
        {
            if(params == null || params.length == 0)
                return;
            if(itemType == 4)
            {
                desc = "" + (int)params[5] + "";
                // Type 4 pads its five bonuses with zeros to eight entries, so both branches index
                // the same icon positions.
                effects = new char[] {
                    params[0], params[1], params[2], params[3], params[4], 0, 0, 0
                };
            } else
            if(itemType == 5 || itemType == 6 || itemType == 7)
                effects = params;
            byte effectCount = 0;
            for(byte i = 0; i < 8; i++)
                if(effects[i] != 0)
                    effectCount++;

            // Two effects fit in each 13-pixel row. Five effects give 3+13*2+13*1=42, which is
            // three rows.
            int rectHeight = 3 + 13 * (effectCount / 2) + 13 * (effectCount % 2);
            if(effectCount > 0)
            {
                g.setColor(0xf6ff);
                g.drawRect(x + 1, y + 47, 125, rectHeight - 2);
                g.setColor(0x72ff);
                g.drawRect(x + 2, y + 48, 123, rectHeight - 4);
                g.setColor(0x101f9a);
                g.fillRect(x + 3, y + 49, 122, rectHeight - 5);
                byte idx = 0;
                for(byte i = 0; i < 8; i++)
                    if(effects[i] != 0)
                    {
                        byte col = (byte)(idx % 2);
                        byte row = (byte)(idx / 2);
                        int drawX = x + 8 + col * 40;
                        int drawY = y + 50 + row * 12;
                        // The icon is chosen by the entry position i, not by the drawn count, so
                        // each stat keeps its own icon even when earlier entries are zero.
                        GameCore.drawSprite(g, GameCore.iconSheet, drawX, drawY, GameCore.iconRects[i][0], GameCore.iconRects[i][1], GameCore.iconRects[i][2], GameCore.iconRects[i][3]);
                        GameCore.drawChar(g, effects[i], drawX + 14, drawY + 3, 0xffffff);
                        idx++;
                    }

            }
            // the ninth entry packs two values into its high and low byte
            if(params.length == 9)
            {
                // For example, 0x0305 splits into high 3 and low 5, and each is appended only when
                // positive.
                int high = params[8] >> 8;
                int low = params[8] - (high << 8);
                if(high > 0)
                    desc = desc + "" + high;
                if(low > 0)
                    desc = desc + "" + low;
            }
        } else
        if(itemType != 1 && itemType != 2 && itemType != 3 && params != null && params.length != 0)
        {
            if(!textShown)
            {
                textShown = true;
                // For type 23, the last char of params is left out of the text.
                String text = itemType == 20
                        ? "\u540c\u7b49\u7ea7\u52a020%\u4f53\u529b\uff0c\u76f8\u5dee\u4e00\u7ea7\u5206\u522b\u52a0\u51cf1%\u7684\u6548\u679c"
                        : itemType == 23 ? new String(params, 0, params.length - 1) : new String(params);
                textBox = new TextBox(x + 2, y + 50, 123, 58);
                textBox.setText(text);
            }
            g.setColor(0xf6ff);
            g.drawRect(x + 1, y + 47, 128, 58);
            g.setColor(0x72ff);
            g.drawRect(x + 2, y + 48, 126, 56);
            g.setColor(0x101f9a);
            g.fillRect(x + 3, y + 49, 125, 55);
            textBox.draw(g, 0xffffff);
        }
        // Every type except 21 gets the price appended.
        if(itemType != 21)
            desc = desc + " $:" + price;
        // A description wider than 100 pixels wraps into a 100x20 area. A narrower one is drawn as
        // a single line.
        if(GameCore.font.stringWidth(desc) > 100)
            GameCore.drawWrappedText(g, desc, x + 4, y + 30, 100, 20, 0xffffff);
        else
        {
            g.setColor(0xffffff);
            g.drawString(desc, x + 4, y + 30, 0);
        }
    }

    /**
     * Id 0 returns null. On a cache miss, a slot in groupItems with the same id supplies its
     * existing object, so the inventory and the cache share it. Otherwise the new placeholder is
     * queued for opcode 45 and shows "???" until the reply arrives. The result is cached either
     * way.
     */
    public static Item fromId(int id)
    {
        if(id == 0)
            return null;
        Integer key = new Integer(id);
        Item item = (Item)itemCache.get(key);
        if(item == null)
        {
            item = new Item();
            item.itemId = id;
            int existingSlot = groupItems.indexOf(item);
            if(existingSlot != -1)
                item = ((ItemSlot)groupItems.elementAt(existingSlot)).item;
            else
                GameCore.eventQueue.enqueue(item, 45);
            itemCache.put(key, item);
        }
        return item;
    }

    /**
     * Returns false when no slot is free or when a stack would pass 99, leaving everything
     * unchanged. For example, an amount of 95 plus 5 gives 100, which is rejected.
     */
    public static boolean addTo(Item item, int quantity, Vector targetVec, int maxSlots)
    {
        int position = -1;
        if(item.itemType == 17)
        {
            // Type 17 is never stored: when there is room, it is applied at once, which schedules
            // opcode 78.
            if(targetVec.size() >= maxSlots)
                return false;
            item.apply();
            return true;
        }
        if((position = targetVec.indexOf(item)) == -1)
        {
            if(targetVec.size() >= maxSlots)
                return false;
            ItemSlot slot = new ItemSlot();
            slot.item = item;
            slot.amount += quantity;
            targetVec.addElement(slot);
        } else
        {
            int total = ((ItemSlot)targetVec.elementAt(position)).amount + quantity;
            if(total > 99)
                return false;
            ((ItemSlot)targetVec.elementAt(position)).amount += quantity;
        }
        return true;
    }

    /**
     * Removes the slot only when quantity equals its amount exactly, and otherwise subtracts. For
     * groupItems the item goes back into the cache, so fromId can still find it after the slot is
     * gone.
     */
    public static void removeFrom(ItemSlot slot, int quantity, Vector containerVec)
    {
        if(slot.amount == quantity)
        {
            if(containerVec.equals(groupItems))
                itemCache.put(new Integer(slot.item.itemId), slot.item);
            containerVec.removeElement(slot);
        } else
            slot.amount -= quantity;
    }

    public final void apply()
    {
        // Every change goes to the stats object returned by playerStats.current() at call time.
        PlayerStats stats = GameCore.playerStats.current();
        switch(itemType)
        {
        case 4:
            // Only one type 4 item is active at a time. The previous one is reverted first so its
            // bonuses do not stack.
            if(Session.activeItem != null)
                Session.activeItem.revert();
            Session.activeItem = this;
            stats.attack += params[0];
            stats.defense += params[1];
            stats.agility += params[2];
            stats.speed += params[3];
            stats.luck += params[4];
            return;

        case 5:
        case 6:
        case 7:
            // itemType % 5 maps types 5, 6 and 7 to slots 0, 1 and 2, and type 23 to slot 3.
            // Reverting the old occupant subtracts its bonuses and clears the slot before it is
            // reassigned.
            if(Session.equippedSlots[itemType % 5] != null)
                Session.equippedSlots[itemType % 5].revert();
            stats.attack += params[0];
            stats.defense += params[1];
            stats.agility += params[2];
            stats.speed += params[3];
            stats.luck += params[4];
            stats.maxHp += params[6];
            stats.maxMp += params[7];
            Session.equippedSlots[itemType % 5] = this;
            return;

        case 2:
            // Healing is capped at maxHp, and type 3 below caps mp at maxMp the same way.
            stats.hp += params[0];
            if(stats.hp > stats.maxHp)
                stats.hp = stats.maxHp;
            return;

        case 3:
            stats.mp += params[0];
            if(stats.mp > stats.maxMp)
                stats.mp = stats.maxMp;
            return;

        case 13:
            // A busy player cannot teleport, so a message is shown and nothing else happens.
            if(Session.player.busy)
            {
                GameCore.showMessage(-1, (byte)1, "\u62A4\u9001\u4EFB\u52A1\u4E2D\uFF0C\u65E0\u6CD5\u4F20\u9001", -1);
                return;
            }
            // Blocked when mapCode/1000 equals mapCode%100, so 5005 is refused while 5012 loads
            // map 5. Opcode 80 is scheduled whether or not the map data loaded.
            if(GameCore.mapCode / 1000 == GameCore.mapCode % 100)
            {
                GameCore.showMessage(-1, (byte)1, "\u5DF2\u7ECF\u5728\u4E3B\u57CE\uFF0C\u65E0\u6CD5\u4F20\u9001", -1);
                return;
            }
            byte mapData[] = ResourceLoader.load((short)(GameCore.mapCode / 1000));
            if(mapData != null)
            {
                ResourceLoader.release();
                GameCore.currentMap = ResourceLoader.parseMap(mapData, (short)(GameCore.mapCode / 1000));
                GameCore.enterMap(GameCore.currentMap, (byte)1);
            }
            GameCore.eventQueue.schedule(this, 80);
            return;

        case 14:
            if(Session.player.busy)
            {
                GameCore.showMessage(-1, (byte)1, "\u62A4\u9001\u4EFB\u52A1\u4E2D\uFF0C\u65E0\u6CD5\u4F20\u9001", -1);
                return;
            }
            GameCore.eventQueue.schedule(this, 82);
            return;

        case 20:
            // Adds the gap to 20 plus params[0], capped at 100: a baseEnergy of 18 with params[0]
            // of 3 adds 5.
            stats.energy += (20 - stats.baseEnergy) + params[0];
            if(stats.energy > 100)
                stats.energy = 100;
            return;

        case 15:
        case 16:
        case 17:
            GameCore.eventQueue.schedule(this, 78);
            return;

        case 21:
            GameCore.eventQueue.schedule(this, 102);
            return;

        case 23:
            Session.equippedSlots[itemType % 5] = this;
            return;

        default:
            return;
        }
    }

    /**
     * Undoes apply for the same type. Type 4 also re-caches the item and clears activeItem. Types
     * 5 to 7 clamp hp and mp to the lowered maxima before clearing their slot.
     */
    public final void revert()
    {
        PlayerStats stats = GameCore.playerStats.current();
        switch(itemType)
        {
        case 4:
            itemCache.put(new Integer(itemId), this);
            stats.attack -= params[0];
            stats.defense -= params[1];
            stats.agility -= params[2];
            stats.speed -= params[3];
            stats.luck -= params[4];
            Session.activeItem = null;
            return;

        case 5:
        case 6:
        case 7:
            stats.attack -= params[0];
            stats.defense -= params[1];
            stats.agility -= params[2];
            stats.speed -= params[3];
            stats.luck -= params[4];
            stats.maxHp -= params[6];
            stats.maxMp -= params[7];
            if(stats.hp > stats.maxHp)
                stats.hp = stats.maxHp;
            if(stats.mp > stats.maxMp)
                stats.mp = stats.maxMp;
            // fall through

        case 23:
            Session.equippedSlots[itemType % 5] = null;
            return;

        default:
            return;
        }
    }

    /**
     * Matches an Item or an ItemSlot by item id only, which lets Vector lookups on slot vectors
     * work with an Item argument.
     */
    public final boolean equals(Object object)
    {
        if(this == object)
            return true;
        if(object instanceof Item)
        {
            if(((Item)object).itemId == itemId)
                return true;
            else
                return false;
        }
        if(object instanceof ItemSlot)
        {
            if(((ItemSlot)object).item.itemId == itemId)
                return true;
            else
                return false;
        } else
        {
            return false;
        }
    }

    /**
     * The item id is always written. Opcode 82 also sends gold as a long, stamina as a short and
     * level as an int.
     */
    public final void writeState(int opcode, DataOutputStream output) throws Exception
    {
        output.writeInt(itemId);
        if(opcode == 82)
        {
            output.writeLong(GameCore.gold);
            output.writeShort(GameCore.stamina);
            output.writeInt(GameCore.level);
        }
    }

    /**
     * For opcode 45, fields are read in wire order. dataLength counts bytes, so 18 bytes give 9
     * chars, including the packed ninth entry.
     */
    public final void readState(int opcode, DataInputStream input) throws Exception
    {
        if(opcode == 82)
            GameCore.flagSent = true;
        else
        if(opcode == 45)
        {
            itemType = input.readShort();
            itemId = input.readInt();
            price = input.readShort();
            title = GameCore.readString(input);
            iconIndex = input.readByte();
            short dataLength = input.readShort();
            // A zero length leaves params null, which drawTitle, drawPanel and the draw checks
            // test for.
            if(dataLength == 0)
                return;
            params = new char[dataLength / 2];
            for(int i = 0; i < dataLength / 2; i++)
                params[i] = input.readChar();
        }
    }

}
