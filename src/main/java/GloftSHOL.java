import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first startApp creates the Game canvas with its Display and starts its loop;
 * a later startApp resumes it. pauseApp suspends the game and destroyApp ends its loop.
 */
public class GloftSHOL extends MIDlet {

    static GloftSHOL instance;

    private Game game;

    public GloftSHOL() {
        instance = this;
    }

    protected void startApp() {
        // Only the first start creates the canvas; later starts after a pause resume the same one.
        if (game == null) {
            Display display = Display.getDisplay(this);
            final Game created = new Game(this, display);
            game = created;
            // The loop starts once the display has shown the canvas, so that its first
            // bindDisplay finds the canvas current.
            display.callSerially(new Runnable() {
                public void run() {
                    created.start();
                }
            });
        } else {
            game.resume();
        }
    }

    protected void pauseApp() {
        Game.suspend();
    }

    protected void destroyApp(boolean unconditional) {
        // Setting runState to -1 makes the game loop end.
        Game.runState = -1;
    }
}
