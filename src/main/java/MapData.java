/*
 * Parsed map: code, sheet, tile rows, animation frames and frame durations, filled by
 * ResourceLoader.parseMap.
 */
import javax.microedition.lcdui.Image;

public final class MapData
{
    public int code;
    public Image sheet;
    public short tiles[][];
    public short frames[][][][];
    public byte durations[][];
}
