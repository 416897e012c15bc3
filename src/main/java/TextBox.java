/*
 * Wraps text into lines no wider than the box, measuring with GameCore.font, and draws them top to
 * bottom clipped to the box, restoring the caller's clip afterwards. setText must come before
 * draw, and each call replaces the previous lines.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextBox
{
    private int x;
    private int y;
    private int width;
    private int height;
    private Vector lines = new Vector();

    public TextBox(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void setText(String text)
    {
        lines.removeAllElements();
        int start = 0;
        // A line closes at end when adding the next character would pass the width, so it holds
        // text from start up to end; the last line closes at the text's end. With room for two
        // characters "abc" gives "ab" and "c". Breaks fall between any characters, not only at
        // spaces, and empty text gives no lines.
        for(int end = 1; end <= text.length(); end++)
            if(end == text.length() || GameCore.font.substringWidth(text, start, end + 1 - start) > width)
            {
                lines.addElement(text.substring(start, end));
                start = end;
            }
    }

    public final void draw(Graphics g, int color)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // clipRect intersects with the current clip, so lines past the box's height are cut off
        // rather than dropped.
        g.clipRect(x, y, width, height);
        g.setFont(GameCore.font);
        g.setColor(color);
        for(int i = 0; i < lines.size(); i++)
            g.drawString((String)lines.elementAt(i), x, y + i * GameCore.font.getHeight(), Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
