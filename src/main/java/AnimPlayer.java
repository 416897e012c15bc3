/*
 * Plays a one-shot sprite animation from the frame tables in animData, drawing every part of the
 * current frame from the sheet image. setAnim picks an animation and rewinds it, and setPosition
 * sets the world position and draw mode. Each draw call renders relative to the camera base and
 * then advances the frame timer. Once the last frame has passed, animId becomes -1 and later draws
 * return at once.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimPlayer
{
    public Image sheet;
    public MapData animData;
    public int animId;
    public int frameNo;
    public int tick;
    public byte direction;
    public int posX;
    public int posY;
    /**
     * A value of 3 makes drawPart use the offset-drawing call. Any other value draws at a
     * precomputed top-left corner.
     */
    public int mode;
    public Object owner;

    public final void setAnim(int animIndex)
    {
        animId = animIndex;
        frameNo = 0;
        tick = 0;
    }

    public final void setPosition(int x, int y, int mode)
    {
        posX = x;
        posY = y;
        this.mode = mode;
    }

    /**
     * Each part entry holds an x offset [0], a y offset [1] and a tile index [2]. The tile row
     * gives the source x, y, width and height. The part's offset point lands on the base, so
     * offset (8,16) at base (100,50) draws at (92,34).
     */
    private void drawPart(Graphics g, int animation, int frame, int part, int baseX, int baseY)
    {
        short srcX = animData.tiles[animData.frames[animation][frame][part][2]][0];
        short srcY = animData.tiles[animData.frames[animation][frame][part][2]][1];
        short width = animData.tiles[animData.frames[animation][frame][part][2]][2];
        short height = animData.tiles[animData.frames[animation][frame][part][2]][3];
        int drawX = baseX - animData.frames[animation][frame][part][0];
        int drawY = baseY - animData.frames[animation][frame][part][1];
        if(mode == 3)
            GameCore.drawSpriteOffset(g, sheet, -animData.frames[animation][frame][part][0], -animData.frames[animation][frame][part][1], srcX, srcY, width, height, baseX, baseY);
        else
            GameCore.drawSprite(g, sheet, drawX, drawY, srcX, srcY, width, height);
    }

    private void drawFrame(Graphics g, int animation, int frame, int baseX, int baseY)
    {
        for(int partIndex = 0; partIndex < animData.frames[animation][frame].length; partIndex++)
            drawPart(g, animation, frame, partIndex, baseX, baseY);
    }

    /**
     * baseX and baseY are subtracted from the world position, so a camera at (40,0) draws an
     * animation at posX 100 at screen x 60.
     */
    public final void draw(Graphics g, int baseX, int baseY)
    {
        if(animId == -1)
            return;
        drawFrame(g, animId, frameNo, posX - baseX, posY - baseY);
        int frameCount = animData.frames[animId].length;
        // Durations count draw calls per frame.
        byte duration = animData.durations[animId][frameNo];
        // Incrementing before the compare means a duration of 1 or 0 both advance every call, and
        // a duration of 3 holds a frame for three calls.
        tick++;
        if(tick >= duration)
        {
            tick = 0;
            frameNo++;
        }
        // the animation plays once and then stops
        if(frameNo >= frameCount)
        {
            frameNo = 0;
            animId = -1;
        }
    }
}
