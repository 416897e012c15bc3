/*
 * Runs the whole MIDlet headless against a local server on a free port and checks the bag, item
 * use, server requests, drawing, animation, record syncing and the cache through the program's
 * static state. start launches both once; reset puts shared session and core fields back after
 * each test so results do not depend on order. drain and applied synchronise with the request
 * queue, and pixels and has inspect drawn images for marker colours.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

// the stand-in server and the program start once; the tests reach the classes through the running program
public class GameTest
{
    /**
     * Marker colours in 0xRRGGBB form that the drawing checks search for in rendered pixels.
     */
    private static final int ITEMS = 0x40a040;
    private static final int ICONS = 0xc04040;
    private static final int CITY = 0xc0c040;
    private static boolean started;

    @BeforeClass
    public static void start() throws Exception
    {
        // The flag keeps a second run in the same JVM from starting another server and emulator
        // beside the first.
        if(started)
            return;
        started = true;
        // Binding port 0 lets the system choose a free port; the socket is closed at once so the
        // server can bind that number.
        ServerSocket probe = new ServerSocket(0);
        String port = "" + probe.getLocalPort();
        probe.close();
        // Returns once the accept thread is running, with items and records already read from the
        // text file.
        GameServer.main(new String[] { "stubs/game.txt", port });
        File jad = File.createTempFile("game", ".jad");
        FileWriter writer = new FileWriter(jad);
        // Every 5000 in game.jad is replaced, so the MIDlet's Server property points at the chosen
        // port.
        writer.write(new String(Files.readAllBytes(Paths.get("game.jad"))).replace("5000", port));
        writer.close();
        // Runs the MIDlet in a headless emulator with an in-memory record store; the system class
        // loader lets the tests share its static fields such as Item.groupItems and
        // GameCore.eventQueue.
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad.getPath(), "GameMidlet" });
        // Waits for the replies to everything queued during start-up before any test runs.
        drain();
    }

    @After
    public void reset()
    {
        // The stats object is replaced rather than zeroed, so tests must read it again through
        // current().
        Session.activeItem = null;
        Session.equippedSlots = new Item[5];
        Session.player.busy = false;
        Session.player.stats = new PlayerStats();
        // 1012 is the map code the busy-player check in scrollsAndTokensAskTheServer expects to
        // stay unchanged.
        GameCore.mapCode = 1012;
        GameCore.flagSent = false;
        GameCore.message = null;
    }

    // waits until the server has answered every request queued so far
    private static void drain() throws Exception
    {
        // A one-element array, because the anonymous class can only capture final locals yet must
        // report the reply from the queue's thread.
        final boolean replied[] = new boolean[1];
        // Queued at the tail with opcode 0 and an empty body; requests go out one at a time in
        // order and the server answers opcode 0 with an empty reply, so this reply shows every
        // earlier one arrived.
        GameCore.eventQueue.enqueue(new Persistable()
        {
            public void writeState(int opcode, DataOutputStream output)
            {
            }

            public void readState(int opcode, DataInputStream input)
            {
                replied[0] = true;
            }
        }, 0);
        // Polls up to 100 times at 50 ms, about five seconds.
        for(int i = 0; i < 100 && !replied[0]; i++)
            Thread.sleep(50);
        assertTrue("the server answers", replied[0]);
    }

    // applies the item and gives the opcode that it put at the head of the queue, or -1
    private static int applied(Item item)
    {
        Vector requests = GameCore.eventQueue.requests;
        // Holding the queue's monitor keeps its worker from taking the new request before it is
        // inspected; enqueue and schedule lock the same monitor and re-enter it from this thread.
        synchronized(GameCore.eventQueue)
        {
            Object head = requests.isEmpty() ? null : requests.elementAt(0);
            item.apply();
            // Only a changed head counts, so a request added at the tail behind others reports -1,
            // while a scheduled request is seen.
            if(requests.isEmpty() || requests.elementAt(0) == head)
                return -1;
            return ((Integer)((Object[])requests.elementAt(0))[1]).intValue();
        }
    }

    private static int[] pixels(Image image, int x, int y, int width, int height)
    {
        int pixels[] = new int[width * height];
        // Reads the block with scanlength width, so row r starts at index r * width.
        image.getRGB(pixels, 0, width, x, y, width, height);
        return pixels;
    }

    private static boolean has(Image image, int x, int y, int width, int height, int color)
    {
        int pixels[] = pixels(image, x, y, width, height);
        for(int i = 0; i < pixels.length; i++)
            if((pixels[i] & 0xffffff) == color)
                return true;
        return false;
    }

    @Test
    public void startShowsTheBagFromTheServerAndTheKeysUseIt()
    {
        // The Bag property yields eleven slots at start, and the third holds the armour the key
        // presses reach.
        assertEquals(11, Item.groupItems.size());
        Item armour = ((ItemSlot)Item.groupItems.elementAt(2)).item;
        assertEquals("Iron Armour", armour.title);
        // The current display is the GameCore made by GameMidlet.startApp, so painting it draws
        // the live bag.
        GameCore core = (GameCore)Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        Image screen = Image.createImage(176, 176);
        // Row 0 starts at y 0, so the first icon lies at (2, 1) and its title from x 18.
        core.paint(screen.getGraphics());
        assertTrue(has(screen, 2, 1, 16, 16, ITEMS));
        assertTrue(has(screen, 18, 0, 120, 18, 0xffc600));
        // Two DOWN presses move the selection from 0 to 2, onto the armour; the first FIRE applies
        // it as the active item and the second reverts it.
        core.keyPressed(core.getKeyCode(Canvas.DOWN));
        core.keyPressed(core.getKeyCode(Canvas.DOWN));
        core.keyPressed(core.getKeyCode(Canvas.FIRE));
        assertSame(armour, Session.activeItem);
        core.keyPressed(core.getKeyCode(Canvas.FIRE));
        assertNull(Session.activeItem);
    }

    @Test
    public void lookUpComesFromTheCacheTheBagOrTheServer() throws Exception
    {
        // Id 0 gives no item.
        assertNull(Item.fromId(0));
        // A new id gives an Item at once and the same object on the next lookup; its title and
        // params are checked only after drain, once the server's reply has come back.
        Item fresh = Item.fromId(112);
        assertSame(fresh, Item.fromId(112));
        drain();
        assertEquals("Big Red Potion", fresh.title);
        assertEquals(200, fresh.params[0]);
        // An item placed in the bag is returned from there for its id.
        ItemSlot slot = new ItemSlot();
        slot.item = new Item();
        slot.item.itemId = 113;
        Item.groupItems.addElement(slot);
        assertSame(slot.item, Item.fromId(113));
        // Removed again because the bag belongs to the running program and is shared with other
        // tests.
        Item.groupItems.removeElement(slot);
    }

    @Test
    public void bagStacksToNinetyNineRefusesWhenFullAndRemoves()
    {
        Vector bag = new Vector();
        Item potion = Item.fromId(101);
        // The limit is 2 slots. Amounts stack in one slot up to 99: 98 plus 1 is accepted, and one
        // more is refused rather than opening the free second slot.
        assertTrue(Item.addTo(potion, 98, bag, 2));
        assertTrue(Item.addTo(potion, 1, bag, 2));
        assertFalse(Item.addTo(potion, 1, bag, 2));
        ItemSlot slot = (ItemSlot)bag.elementAt(0);
        assertEquals(99, slot.amount);
        // A different item takes the second slot; a third is refused because both slots are used.
        assertTrue(Item.addTo(Item.fromId(102), 1, bag, 2));
        assertFalse(Item.addTo(Item.fromId(103), 1, bag, 2));
        // Removing 9 of 99 leaves 90, and removing the remaining 90 drops the slot, leaving one.
        Item.removeFrom(slot, 9, bag);
        assertEquals(90, slot.amount);
        Item.removeFrom(slot, 90, bag);
        assertEquals(1, bag.size());
        Item ticket = new Item();
        ticket.itemType = 17;
        // An itemType 17 item is reported as added but not stored; it is placed at the head of the
        // request queue instead, and the lock keeps the worker from taking it before the check.
        synchronized(GameCore.eventQueue)
        {
            assertTrue(Item.addTo(ticket, 1, bag, 2));
            assertSame(ticket, ((Object[])GameCore.eventQueue.requests.elementAt(0))[0]);
        }
        assertEquals(1, bag.size());
    }

    @Test
    public void useAddsBonusesAndTakingOffUndoesThem()
    {
        // Read through current() because reset replaced the stats object after the previous test.
        PlayerStats stats = GameCore.playerStats.current();
        Item armour = Item.fromId(103);
        armour.apply();
        assertEquals(10, stats.defense);
        // A second itemType 4 item replaces the armour's bonus instead of adding to it: defense
        // becomes 1, not 11, and reverting it clears the active item and leaves 0.
        Item other = new Item();
        other.itemType = 4;
        other.params = new char[] { 1, 1, 1, 1, 1, 0 };
        other.apply();
        assertEquals(1, stats.defense);
        other.revert();
        assertNull(Session.activeItem);
        assertEquals(0, stats.defense);
        // Item 105 takes equipped slot 2; hp is set to maxHp before reverting so the check shows
        // hp, maxHp and luck summing back to 0.
        Item ring = Item.fromId(105);
        ring.apply();
        assertSame(ring, Session.equippedSlots[2]);
        stats.hp = stats.maxHp;
        ring.revert();
        assertNull(Session.equippedSlots[2]);
        assertEquals(0, stats.hp + stats.maxHp + stats.luck);
        // With the sword applied, an itemType 5 item with one param replaces its attack bonus,
        // giving 1, and reverting leaves 0.
        Item sword = Item.fromId(104);
        sword.apply();
        other.itemType = 5;
        other.params = new char[] { 1, 0, 0, 0, 0, 0, 0, 0 };
        other.apply();
        assertEquals(1, stats.attack);
        other.revert();
        assertEquals(0, stats.attack);
        // Item 101 raises hp from 80 but no higher than maxHp 100.
        stats.maxHp = 100;
        stats.hp = 80;
        Item.fromId(101).apply();
        assertEquals(100, stats.hp);
        // Item 109 adds 30 energy: 65 becomes 95, and a second use stops at 100.
        stats.energy = 65;
        Item.fromId(109).apply();
        assertEquals(95, stats.energy);
        Item.fromId(109).apply();
        assertEquals(100, stats.energy);
        // Item 111 takes equipped slot 3 and reverting frees it.
        Item cape = Item.fromId(111);
        cape.apply();
        assertSame(cape, Session.equippedSlots[3]);
        cape.revert();
        assertNull(Session.equippedSlots[3]);
    }

    @Test
    public void scrollsAndTokensAskTheServer() throws Exception
    {
        Item scroll = Item.fromId(106);
        Item leader = Item.fromId(107);
        // While the player is busy neither item sends a request; a message is shown and the map
        // code stays 1012.
        Session.player.busy = true;
        assertEquals(-1, applied(scroll));
        assertEquals(-1, applied(leader));
        assertTrue(GameCore.message != null && GameCore.mapCode == 1012);
        Session.player.busy = false;
        // Not busy, the scroll schedules opcode 80 and enters map 1001 with effect animation 1.
        assertEquals(80, applied(scroll));
        assertEquals(1001, GameCore.currentMap.code);
        assertEquals(1, GameCore.effect.animId);
        GameCore.message = null;
        // A second use of the scroll sends nothing and shows a message.
        assertEquals(-1, applied(scroll));
        assertTrue(GameCore.message != null);
        // The token schedules opcode 82, and handling its reply during drain sets
        // GameCore.flagSent.
        assertEquals(82, applied(leader));
        drain();
        assertTrue(GameCore.flagSent);
        // Items 108 and 110 schedule opcodes 78 and 102.
        assertEquals(78, applied(Item.fromId(108)));
        assertEquals(102, applied(Item.fromId(110)));
    }

    @Test
    public void itemsDrawTheirIconTitleAndPanel()
    {
        Image image = Image.createImage(176, 176);
        Graphics g = image.getGraphics();
        Item.fromId(111).drawIcon(g, 0, 0);
        assertTrue(has(image, 0, 0, 16, 16, 0x4040c0));
        Item.fromId(101).drawTitle(g, 0, 20, false, " x1");
        assertTrue(has(image, 0, 20, 130, 20, 0xffc600));
        Item.fromId(103).drawPanel(g, 0, 40);
        // The armour's panel at y 40 shows icon-sheet pixels in one area and none in the area to
        // its left.
        assertTrue(has(image, 48, 102, 12, 24, ICONS));
        assertFalse(has(image, 8, 114, 60, 12, ICONS));
        Item charm = Item.fromId(108);
        charm.drawPanel(g, 0, 40);
        assertTrue(has(image, 3, 90, 120, 50, 0xffffff));
        image = Image.createImage(176, 176);
        Item.fromId(105).drawPanel(image.getGraphics(), 0, 0);
        // The expected image holds only the panel fill and one text line at (4, 30), so the ring's
        // panel must draw that line with exactly the same pixels.
        Image expected = Image.createImage(176, 176);
        g = expected.getGraphics();
        g.setColor(0x101f9a);
        g.fillRect(0, 0, 176, 176);
        g.setColor(0xffffff);
        g.drawString("35 $:800", 4, 30, 0);
        int width = GameCore.font.stringWidth("35 $:800");
        assertArrayEquals(pixels(expected, 4, 30, width, 12), pixels(image, 4, 30, width, 12));
    }

    @Test
    public void animationPlaysItsFramesOnceAndModeThreeMirrors()
    {
        // Map 1 supplies the sheet and frames for a new player, kept apart from GameCore.effect.
        MapData map = ResourceLoader.parseMap(ResourceLoader.load((short)1), (short)1);
        AnimPlayer player = new AnimPlayer();
        player.sheet = map.sheet;
        player.animData = map;
        player.setPosition(50, 50, 0);
        player.setAnim(1);
        Image image = Image.createImage(176, 176);
        // Frame number before each draw: frame 0 for two draws, frame 1 for three, frame 2 for
        // two, after which the animation id becomes -1.
        int frames[] = { 0, 0, 1, 1, 1, 2, 2 };
        for(int i = 0; i < frames.length; i++)
        {
            assertEquals(frames[i], player.frameNo);
            player.draw(image.getGraphics(), 0, 0);
        }
        assertEquals(-1, player.animId);
        assertTrue(has(image, 42, 42, 1, 1, CITY));
        // Position mode 3 mirrors: at (50, 100) the part lands in the 8 pixels left of x 50 and
        // none at x 50 or beyond.
        player.setAnim(1);
        player.frameNo = 2;
        player.setPosition(50, 100, 3);
        player.draw(image.getGraphics(), 0, 0);
        assertTrue(has(image, 42, 100, 8, 8, CITY));
        assertFalse(has(image, 50, 100, 8, 8, CITY));
    }

    @Test
    public void recordListsFollowTheServer() throws Exception
    {
        // The first request for group 1 leaves group1Records empty.
        SyncEntity.requestGroup((byte)1);
        drain();
        assertEquals(0, SyncEntity.group1Records.size());
        // With lockCount set to 1, a second group 1 request and an update for a stored slot are
        // answered in order; afterwards group 1 holds two records, lockCount is back to 0 and the
        // stored entity is in group2Records.
        Session.lockCount = 1;
        SyncEntity.requestGroup((byte)1);
        SyncEntity stored = new SyncEntity();
        stored.slot = new ItemSlot();
        stored.slot.item = Item.fromId(101);
        stored.slot.amount = 3;
        stored.queueUpdate();
        drain();
        assertEquals(2, SyncEntity.group1Records.size());
        assertEquals(0, Session.lockCount);
        assertTrue(SyncEntity.group2Records.contains(stored));
        // The server stored the update as a third group 2 record carrying amount 3.
        SyncEntity.requestGroup((byte)2);
        drain();
        SyncEntity added = (SyncEntity)SyncEntity.group2Records.elementAt(2);
        assertEquals(3, added.slot.amount);
        // kind 3 makes the server delete from group 2; the first group 1 record is deleted too,
        // leaving one record in group 1 and two in group 2.
        added.kind = 3;
        added.queueDelete();
        ((SyncEntity)SyncEntity.group1Records.elementAt(0)).queueDelete();
        SyncEntity.requestGroup((byte)2);
        drain();
        assertEquals(1, SyncEntity.group1Records.size());
        assertEquals(2, SyncEntity.group2Records.size());
    }

    @Test
    public void cacheDropsTheLeastRecentlyUsedFirst()
    {
        // Capacity 2: reading a makes b the oldest, so adding c evicts b while a and c stay.
        LruCache cache = new LruCache(2);
        cache.put("a", "1");
        cache.put("b", "2");
        cache.get("a");
        cache.put("c", "3");
        assertNull(cache.get("b"));
        assertEquals("1", cache.get("a"));
        assertEquals("3", cache.get("c"));
    }
}
