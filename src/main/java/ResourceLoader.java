/*
 * Reads a map's bytes from the resource /id.map and parses them into MapData, loading its image
 * from /id.png. load returns the whole resource as a byte array, or null when it is missing or
 * cannot be read. parseMap throws a RuntimeException naming the map on any read error, including
 * running out of data. release drops the current map and asks for garbage collection.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public final class ResourceLoader
{
    public static byte[] load(short id)
    {
        // The id forms the resource name, so id 1 reads /1.map.
        InputStream input = ResourceLoader.class.getResourceAsStream("/" + id + ".map");
        if(input == null)
            return null;
        try
        {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte buffer[] = new byte[1024];
            // Copies in 1024-byte chunks until read reports the end with -1.
            for(int length; (length = input.read(buffer)) != -1;)
                output.write(buffer, 0, length);
            input.close();
            return output.toByteArray();
        }
        catch(Exception e)
        {
            return null;
        }
    }

    public static void release()
    {
        GameCore.currentMap = null;
        // System.gc is only a request; memory is freed once nothing else refers to the map.
        System.gc();
    }

    public static MapData parseMap(byte data[], short id)
    {
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
        MapData map = new MapData();
        try
        {
            map.code = input.readInt();
            // Layout starts with an int code and a short tile count, then four shorts per tile; a
            // negative count throws and is reported as a map error.
            map.tiles = new short[input.readShort()][4];
            for(int tile = 0; tile < map.tiles.length; tile++)
                for(int i = 0; i < 4; i++)
                    map.tiles[tile][i] = input.readShort();
            // A byte gives the number of animations; each has a byte frame count, and each frame a
            // byte duration, a byte part count and three shorts per part. For example counts 1
            // animation, 2 frames, then frame one with duration 5 and one part, and frame two with
            // duration 3 and no parts.
            map.frames = new short[input.readByte()][][][];
            map.durations = new byte[map.frames.length][];
            for(int animation = 0; animation < map.frames.length; animation++)
            {
                map.frames[animation] = new short[input.readByte()][][];
                map.durations[animation] = new byte[map.frames[animation].length];
                for(int frame = 0; frame < map.frames[animation].length; frame++)
                {
                    map.durations[animation][frame] = input.readByte();
                    map.frames[animation][frame] = new short[input.readByte()][3];
                    for(int part = 0; part < map.frames[animation][frame].length; part++)
                        for(int i = 0; i < 3; i++)
                            map.frames[animation][frame][part][i] = input.readShort();
                }
            }
        }
        catch(Exception e)
        {
            throw new RuntimeException("map " + id + ": " + e);
        }
        // The image is loaded only after the data parsed without error.
        map.sheet = GameCore.loadImage("/" + id + ".png");
        return map;
    }
}
