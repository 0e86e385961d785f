import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the in-game "more games" promotion screen, an ad service that is not rebuilt here.
 * It reports its entries available, shows an empty screen and is left with the back key, so that
 * the game's own code for the menu items and the promotion state runs.
 */
final class Extras {

    /** Action code the game hands to handleKey for the back key. */
    private static final int ACTION_BACK = 26;

    private static MIDlet midlet;
    private static Canvas canvas;
    private static int screenWidth;
    private static int screenHeight;
    private static boolean active;

    private Extras() {
    }

    static void init(MIDlet owner, Canvas screen, int width, int height) {
        midlet = owner;
        canvas = screen;
        screenWidth = width;
        screenHeight = height;
    }

    static int getStatus() {
        return 1;
    }

    static boolean isAvailable() {
        return true;
    }

    static void open() {
    }

    static void setTitle(int textId) {
    }

    static void show(String message, int mode) {
        active = true;
    }

    static boolean handleKey(int action) {
        return action == ACTION_BACK;
    }

    static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    static void setActive(boolean on) {
        active = on;
    }

    static boolean drawIcon(Graphics g, Image icon, int x, int y, int anchor) {
        g.drawImage(icon, x, y, anchor);
        return true;
    }
}
