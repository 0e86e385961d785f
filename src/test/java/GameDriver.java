import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.imageio.ImageIO;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: starts the built MIDlet (target/game.jad) in MicroEmulator's headless host, the
 * way a user's emulator loads it, and drives it with the phone's key codes. The game's classes
 * live in the emulator's class loader, so their state is read by reflection.
 */
final class GameDriver {

    /**
     * Canvas key codes the emulator delivers for arrows, fire and soft keys. Digit keys are sent
     * as their characters, such as '5'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static MIDlet midlet;

    static MIDlet start() throws Exception {
        return start("memory");
    }

    /** Starts the MIDlet once, on the emulator's record store of the given kind ("memory" or "file"). */
    static synchronized MIDlet start(String recordStore) throws Exception {
        // One MIDlet per JVM: later calls return the first one, even when they ask for another
        // record store kind.
        if (midlet != null) {
            return midlet;
        }
        // The jad path can be changed with the game.jad system property.
        final String jad = new File(System.getProperty("game.jad", "target/game.jad")).toURI().toString();
        Thread host = new Thread(new Runnable() {
            public void run() {
                // Headless.main keeps running, so it gets its own thread. As a daemon it lets the
                // JVM exit after the tests. The 128x128 screen fixes the pixel positions the tests
                // read.
                Headless.main(new String[] {"--rms", recordStore, "--resizableDevice", "128", "128", jad});
            }
        });
        host.setDaemon(true);
        host.start();
        // One 30 s budget covers both the MIDlet's start and the loop's start.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            midlet = MIDletBridge.getCurrentMIDlet();
            try {
                // instance is read only once the game class has loaded; before that the lookup
                // throws ClassNotFoundException.
                if (midlet != null && midlet.getClass().getName().equals("GloftSHOL") && get("instance") != null) {
                    break;
                }
            } catch (ClassNotFoundException notYet) {
                // the emulator's launcher is current until the game's MIDlet replaces it
            }
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        // The headless host sometimes sends the canvas a late hideNotify while leaving it on
        // screen, and the game idles as if the phone had hidden it. Until the title shows, show
        // it again whenever that happens, as the phone does when the user returns to it.
        Thread watcher = new Thread(new Runnable() {
            public void run() {
                try {
                    // The watcher stops once the title shows (state 3) or the loop has ended
                    // (runState below 0).
                    while (getInt("state") < 3 && getInt("runState") >= 0) {
                        if (((Boolean) get("suspended")).booleanValue()) {
                            gameClass().getMethod("showNotify", new Class[0]).invoke(get("instance"), new Object[0]);
                        }
                        Thread.sleep(200);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        watcher.setDaemon(true);
        watcher.start();
        // The MIDlet starts the loop once the canvas is shown.
        while (getInt("runState") < 0) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the game loop did not start");
            }
            Thread.sleep(50);
        }
        return midlet;
    }

    static Class gameClass() throws Exception {
        // The class is looked up through the MIDlet's loader; a Game class on the test classpath
        // would be a different class with its own statics.
        return Class.forName("Game", true, midlet.getClass().getClassLoader());
    }

    static Object get(String field) throws Exception {
        // Before start, every read gives null.
        if (midlet == null) {
            return null;
        }
        Field f = gameClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    /** A field of one of the game's objects (an actor, the hero), declared in its class or above. */
    static Object field(Object o, String name) throws Exception {
        // Walks up the superclasses until the field is found.
        for (Class c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
    }

    static int getInt(String field) throws Exception {
        // Read as Number so that byte, short and int fields all work.
        return ((Number) get(field)).intValue();
    }

    static void set(String field, Object value) throws Exception {
        Field f = gameClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object call(String method, Class[] types, Object[] args) throws Exception {
        Method m = gameClass().getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /** Holds the key for the given time, as a thumb would, through the emulator's keypad. */
    static void press(int keyCode, long holdMs) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(holdMs);
        display.keyReleased(keyCode);
        // 150 ms after the release lets the game loop take the key before the next press.
        Thread.sleep(150);
    }

    static void press(int keyCode) throws Exception {
        press(keyCode, 150);
    }

    /** Waits until the game's state field holds the value. */
    static void waitForState(int state, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (getInt("state") != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + getInt("state") + ", expected " + state);
            }
            Thread.sleep(20);
        }
    }

    /** The emulator's screen; it exists from the canvas's first repaint on. */
    static BufferedImage screen() throws InterruptedException {
        J2SEMutableImage image;
        while ((image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()) == null) {
            Thread.sleep(20);
        }
        return (BufferedImage) image.getImage();
    }

    static void saveScreen(String path) throws Exception {
        ImageIO.write(screen(), "png", new File(path));
    }
}
