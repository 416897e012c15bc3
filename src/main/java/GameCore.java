/*
 * Canvas that shows the bag as a three-row scrolling list with the selected item's panel, an
 * effect animation and a message bar, and holds static game state that other classes read and
 * write. The constructor reads the Server, Map-Code and Bag application properties, creating the
 * request queue and filling Item.groupItems. run starts the queue's worker thread and then
 * repaints every 80 ms. Key presses dismiss a message, move the selection, or apply or revert the
 * selected item. The static helpers draw image regions, wrapped text and frames, and load and
 * cache images.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class GameCore extends Canvas implements Runnable
{
    public static EventQueue eventQueue;
    /**
     * Holds the Player that Session.player referred to when this class was initialised; if
     * Session.player is later replaced, this field keeps the old one.
     */
    public static Player playerStats = Session.player;
    public static Font font = Font.getDefaultFont();
    /**
     * loadImage throws on a missing file, so a missing sheet makes class initialisation fail.
     */
    public static Image itemSheet = loadImage("/items.png");
    public static Image iconSheet = loadImage("/icons.png");
    public static int iconRects[][] = new int[8][];
    public static int mapCode;
    public static MapData currentMap;
    public static long gold;
    public static short stamina;
    public static int level;
    public static boolean flagSent;
    public static AnimPlayer effect = new AnimPlayer();
    public static String message;
    private static Hashtable itemSheets = new Hashtable();
    private int selected;

    static
    {
        // Eight 12x12 cells side by side along the top of a sheet: entry i is {12*i, 0, 12, 12},
        // so i = 3 gives {36, 0, 12, 12}.
        for(int i = 0; i < 8; i++)
            iconRects[i] = new int[] { 12 * i, 0, 12, 12 };
        effect.setAnim(-1);
    }

    public GameCore(MIDlet midlet)
    {
        eventQueue = new EventQueue(midlet.getAppProperty("Server"));
        mapCode = Integer.parseInt(midlet.getAppProperty("Map-Code"));
        // The trailing comma lets the loop handle the last id like the others: "101, 103" becomes
        // "101, 103,", giving "101" and " 103", which are trimmed and parsed. Each id is added
        // once with amount 1 and a limit of 24 slots. A missing property concatenates as "null,"
        // and parseInt then throws.
        String bag = midlet.getAppProperty("Bag") + ",";
        for(int start = 0, end; (end = bag.indexOf(',', start)) != -1; start = end + 1)
            Item.addTo(Item.fromId(Integer.parseInt(bag.substring(start, end).trim())), 1, Item.groupItems, 24);
        effect.setPosition(getWidth() / 2, getHeight() / 2, 0);
    }

    public final void run()
    {
        // The worker starts only here, so requests queued by the constructor wait in the Vector
        // until the canvas thread runs.
        new Thread(eventQueue).start();
        while(true)
        {
            repaint();
            try
            {
                Thread.sleep(80);
            }
            catch(InterruptedException e)
            {
                // An interrupt ends only this repaint loop; the queue's thread keeps running.
                return;
            }
        }
    }

    protected final void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(font);
        // At most three rows show, starting two above the selection: selected 5 shows rows 3 to 5,
        // selected 1 shows rows 0 to 2, so from index 2 on the selection is the bottom row.
        int first = Math.max(0, selected - 2);
        for(int row = first; row < Math.min(first + 3, Item.groupItems.size()); row++)
        {
            ItemSlot slot = (ItemSlot)Item.groupItems.elementAt(row);
            // Each row is 18 pixels tall; the highlight frame is 17 high so neighbouring frames do
            // not overlap.
            int rowY = (row - first) * 18;
            if(row == selected)
            {
                g.setColor(0x72ff);
                g.drawRect(0, rowY, getWidth() - 1, 17);
            }
            slot.item.drawIcon(g, 2, rowY + 1);
            slot.item.drawTitle(g, 18, rowY - 3, false, " x" + slot.amount);
        }
        // Guards the empty bag, where elementAt(selected) would throw.
        if(selected < Item.groupItems.size())
            ((ItemSlot)Item.groupItems.elementAt(selected)).item.drawPanel(g, (getWidth() - 130) / 2, 56);
        effect.draw(g, 0, 0);
        if(message != null)
        {
            g.setColor(0x101f9a);
            g.fillRect(0, getHeight() - 36, getWidth(), 36);
            drawWrappedText(g, message, 2, getHeight() - 34, getWidth() - 4, 34, 0xffffff);
        }
    }

    protected final void keyPressed(int keyCode)
    {
        int action = getGameAction(keyCode);
        int count = Item.groupItems.size();
        // While a message shows, any key only dismisses it; with an empty bag a key does nothing
        // more either, which keeps elementAt(selected) below from failing.
        if(message != null || count == 0)
        {
            message = null;
            return;
        }
        // The item is taken before the selection moves. FIRE reverts it when it is the active item
        // or sits in the equipped slot chosen by itemType % 5, and applies it otherwise, so
        // pressing FIRE twice toggles it.
        Item item = ((ItemSlot)Item.groupItems.elementAt(selected)).item;
        if(action == UP || action == DOWN)
        {
            // Clamped to the list: with 11 items and selection 10, DOWN leaves it at 10.
            selected = Math.max(0, Math.min(count - 1, selected + (action == UP ? -1 : 1)));
            ((ItemSlot)Item.groupItems.elementAt(selected)).item.textShown = false;
        } else
        if(action == FIRE && (item == Session.activeItem || item == Session.equippedSlots[item.itemType % 5]))
            item.revert();
        else
        if(action == FIRE)
            item.apply();
    }

    public static void drawSprite(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height)
    {
        g.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawSpriteOffset(Graphics g, Image image, int offsetX, int offsetY, int srcX, int srcY, int width, int height, int baseX, int baseY)
    {
        // Draws the region mirrored and to the left of baseX: its right edge lands at baseX -
        // offsetX, so baseX 50, offsetX 0 and width 8 cover x 42 to 49.
        g.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_MIRROR, baseX - offsetX - width, baseY + offsetY, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawWrappedText(Graphics g, String text, int x, int y, int width, int height, int color)
    {
        TextBox box = new TextBox(x, y, width, height);
        box.setText(text);
        box.draw(g, color);
    }

    public static Image getItemSheet(byte index)
    {
        Integer key = new Integer(index);
        // Each sheet is loaded on first request and kept for the rest of the run.
        if(itemSheets.get(key) == null)
            itemSheets.put(key, loadImage("/item" + index + ".png"));
        return (Image)itemSheets.get(key);
    }

    public static Image loadImage(String name)
    {
        try
        {
            return Image.createImage(name);
        }
        catch(IOException e)
        {
            // Wraps the checked IOException with the file name so callers need not catch it.
            throw new RuntimeException(name + ": " + e);
        }
    }

    public static void drawSlotFrame(Graphics g, int x, int y)
    {
        g.setColor(0x72ff);
        g.drawRect(x, y, 18, 18);
    }

    public static void drawChar(Graphics g, char value, int x, int y, int color)
    {
        g.setColor(color);
        // Draws the decimal code of value, so 'A' appears as 65.
        g.drawString(String.valueOf((int)value), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void showMessage(int target, byte kind, String text, int duration)
    {
        // Only stores the text for paint's bottom bar; target, kind and duration are not used, and
        // the next key press clears it.
        message = text;
    }

    public static void enterMap(MapData map, byte entry)
    {
        // Makes the map current and points the effect at this map's sheet and frame data before
        // choosing animation entry.
        currentMap = map;
        mapCode = map.code;
        effect.sheet = map.sheet;
        effect.animData = map;
        effect.setAnim(entry);
    }

    public static String readString(DataInputStream input) throws IOException
    {
        return input.readUTF();
    }
}
