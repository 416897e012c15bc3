/*
 * Starts the game: startApp builds the canvas from this MIDlet's properties, shows it and starts
 * its repaint thread; pause and destroy do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet
{
    protected final void startApp()
    {
        GameCore core = new GameCore(this);
        Display.getDisplay(this).setCurrent(core);
        new Thread(core).start();
    }

    protected final void pauseApp()
    {
    }

    protected final void destroyApp(boolean unconditional)
    {
    }
}
