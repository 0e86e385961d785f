/*
 * Checks that sound, unlocked chapters and completion written to a file-backed record store
 * survive a restart, by splitting the run over two JVMs that share one directory. The test wipes
 * that directory and runs FirstSession as a child java process with user.home pointed at it. It
 * then starts the game in this JVM on the same directory and reads back what the child left. The
 * child reports only through its exit code and log file, so a failed assertion there shows here as
 * a nonzero exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Settings and progress survive closing and restarting the emulator. A first emulator, in its own
 * JVM, starts on an empty file record store, plays and is closed; this JVM then starts the game
 * again on the same store.
 */
public class SaveRestartTest {

    @Test
    public void soundChaptersAndCompletionSurviveARestart() throws Exception {
        // Made absolute so that the child, which gets it as -Duser.home, and this JVM resolve the
        // same directory.
        File home = new File("target/rms-home").getAbsoluteFile();
        deleteAll(home);
        home.mkdirs();
        // Uses the Surefire test class path when it is set, otherwise this JVM's own class path,
        // so the child can load the tests, the emulator and the game.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Duser.home=" + home, "-Dgame.jad=" + System.getProperty("game.jad", "target/game.jad"),
                "-cp", classPath, "SaveRestartTest$FirstSession").redirectErrorStream(true)
                .redirectOutput(new File("target/save-first-session.log")).start();
        // The child exits with 0 only after reaching System.exit(0), so a nonzero code means one
        // of its steps failed; the details are in the log.
        assertEquals("the first session played through (target/save-first-session.log)", 0, first.waitFor());

        // Read back before the sound question is answered, so the values come from the stored
        // record, not from this session.
        startOnFileStore(home);
        GameDriver.waitForState(3, 30000);
        // Read at start-up, before the sound question is answered.
        assertTrue("sound setting kept", PlayerSteps.flag("soundEnabled"));
        assertEquals("chapters unlocked kept", 2, GameDriver.getInt("gameProgress"));
        assertTrue("completion kept", PlayerSteps.flag("gameCompleted"));
        PlayerSteps.press(PlayerSteps.FIRE);
        Thread.sleep(300);
        PlayerSteps.press(PlayerSteps.FIRE);
        GameDriver.waitForState(5, 5000);
        PlayerSteps.waitForMenuIdle();
        PlayerSteps.choose(48);
        GameDriver.waitForState(6, 3000);
        PlayerSteps.waitForMenuIdle();
        int[] items = (int[]) GameDriver.get("menuItems");
        // Matching the kept progress of 2: chapter 2 is unlocked (not negative) and chapter 3 is
        // still greyed.
        assertTrue(items[1] >= 0);
        assertTrue(items[2] < 0);
    }

    /** The first run: defaults on a missing record, then sound on, the ending reached, and closed. */
    public static final class FirstSession {
        public static void main(String[] args) throws Exception {
            try {
                startOnFileStore(new File(System.getProperty("user.home")));
                GameDriver.waitForState(3, 30000);
                // A missing record starts with sound off and no progress.
                assertFalse(PlayerSteps.flag("soundEnabled"));
                assertEquals(0, GameDriver.getInt("gameProgress"));
                assertEquals(6, PlayerSteps.savedByte(0));
                // FIRE without UP answers the sound question with No, so the setting is only
                // turned on later from the pause menu.
                PlayerSteps.press(PlayerSteps.FIRE);
                Thread.sleep(300);
                PlayerSteps.press(PlayerSteps.FIRE);
                GameDriver.waitForState(5, 5000);
                PlayerSteps.waitForMenuIdle();
                assertEquals(-1, PlayerSteps.indexOf(48));
                PlayerSteps.choose(32);
                PlayerSteps.waitForPlay();
                PlayerSteps.openPauseMenu();
                // Turns sound on, which writes it to the record so the second JVM can see it.
                PlayerSteps.choose(12);
                PlayerSteps.press(PlayerSteps.SOFT_RIGHT);
                GameDriver.waitForState(14, 3000);
                PlayerSteps.keys(PlayerSteps.LAST_CHAPTER_END);
                PlayerSteps.waitFor("chapter complete text", new PlayerSteps.Condition() {
                    public boolean holds() throws Exception {
                        return GameDriver.getInt("transitionPhase") == 3;
                    }
                }, 3000);
                PlayerSteps.toFullResults();
                PlayerSteps.press(PlayerSteps.FIRE);
                GameDriver.waitForState(16, 3000);
                // The phone closes the application.
                MIDletBridge.getMIDletAccess(GameDriver.start()).destroyApp(true);
                System.exit(0);
            } catch (Throwable failure) {
                failure.printStackTrace();
                // Anything thrown, assertion failures included, is printed to the redirected log
                // and turned into exit code 1 for the parent.
                System.exit(1);
            }
        }
    }

    /**
     * Deletes depth first, because a directory that still holds entries cannot be deleted.
     * listFiles returns null for a plain or missing file, which ends the recursion.
     */
    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteAll(children[i]);
        }
        file.delete();
    }

    /** Starts the packaged MIDlet through GameDriver, on a file record store under user.home. */
    static void startOnFileStore(File home) throws Exception {
        // The file record store is placed under user.home, so this must be set before
        // GameDriver.start creates it.
        System.setProperty("user.home", home.getPath());
        GameDriver.start("file");
    }
}
