import static org.junit.Assert.assertTrue;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Steps a player takes with the phone's keys, shared by the progress, pause and cheat tests. They
 * only press keys and read the game's state; the game does everything else itself.
 */
final class PlayerSteps {

    /**
     * Taken from GameDriver, so the tests and the driver send the same key codes.
     */
    static final int FIRE = GameDriver.FIRE, UP = GameDriver.UP, DOWN = GameDriver.DOWN;
    static final int SOFT_LEFT = GameDriver.SOFT_LEFT, SOFT_RIGHT = GameDriver.SOFT_RIGHT;

    /** The cheat codes as phone keys ('*' '#' '1' '9' ... '#'). */
    static final int[] UNLOCK_ALL = {'*', '#', '1', '9', '4', '9', '#'};
    static final int[] GOD_MODE = {'*', '#', '1', '3', '7', '9', '#'};
    static final int[] NO_CLIP = {'*', '#', '1', '9', '3', '9', '#'};
    static final int[] NO_DETECTION = {'*', '#', '1', '9', '6', '9', '#'};
    static final int[] FINISH_CHAPTER = {'*', '#', '1', '9', '7', '9', '#'};
    static final int[] LAST_CHAPTER_END = {'*', '#', '1', '9', '1', '9', '#'};

    private PlayerSteps() {
    }

    /**
     * Presses and releases a key through the emulator's display, as the phone's keypad does. This
     * avoids repeated reflective calls into the MIDlet's class loader, which the JVM turns into
     * generated accessors that this loader cannot load.
     */
    static void press(int keyCode) throws Exception {
        // Each edge is followed by 150 ms, so the game's loop sees the key down and then up before
        // the next key comes.
        DisplayAccess display = MIDletBridge.getMIDletAccess(GameDriver.start()).getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(150);
        display.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Starts the MIDlet, says No to the sound question and presses 5 on the title. */
    static void toMainMenu() throws Exception {
        toMainMenu(false);
    }

    /** As toMainMenu(), answering the sound question with Yes when soundOn is set. */
    static void toMainMenu(boolean soundOn) throws Exception {
        GameDriver.start();
        // State 3 carries the sound question (dialog 11); 30 s covers the emulator's start-up.
        GameDriver.waitForState(3, 30000);
        waitFor("sound question", new Condition() {
            public boolean holds() throws Exception {
                return flag("dialogShown") && GameDriver.getInt("dialogId") == 11;
            }
        }, 5000);
        // UP moves the box to Yes; the first FIRE answers it, and the second, 300 ms later, is the
        // 5 on the title that leads to the main menu (state 5).
        if (soundOn) {
            press(UP);
        }
        press(FIRE);
        Thread.sleep(300);
        press(FIRE);
        GameDriver.waitForState(5, 5000);
        waitForMenuIdle();
    }

    /** From the chapter-complete text, 5 opens the results screen; waits until every row shows. */
    static void toFullResults() throws Exception {
        press(FIRE);
        GameDriver.waitForState(15, 10000);
        waitFor("every results row", new Condition() {
            public boolean holds() throws Exception {
                return GameDriver.getInt("statsPhase") == 5;
            }
        }, 3000);
    }

    static void keys(int[] codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            press(codes[i]);
        }
    }

    static boolean flag(String field) throws Exception {
        return ((Boolean) GameDriver.get(field)).booleanValue();
    }

    static int id(int item) {
        // Keeps the low 28 bits. Greyed entries have the sign bit set, e.g. 0x80000000 | 74 =
        // -2147483574, and -2147483574 & 0xfffffff = 74.
        return item & 0xfffffff;
    }

    /** The position of a menu entry in the open menu, or -1. */
    static int indexOf(int item) throws Exception {
        int[] items = (int[]) GameDriver.get("menuItems");
        // Only the first listCount slots are entries; anything past them is ignored.
        int count = GameDriver.getInt("listCount");
        for (int i = 0; i < count; i++) {
            if (id(items[i]) == item) {
                return i;
            }
        }
        return -1;
    }

    static int current() throws Exception {
        return id(((int[]) GameDriver.get("menuItems"))[GameDriver.getInt("menuIndex")]);
    }

    /** Moves the cursor down to the entry and selects it with 5. */
    static void choose(int item) throws Exception {
        assertTrue("menu item " + item + " is offered", indexOf(item) >= 0);
        // At most 12 DOWN presses, so a cursor that never reaches the entry fails the assertion
        // below instead of looping forever.
        for (int i = 0; i < 12 && current() != item; i++) {
            press(DOWN);
        }
        assertTrue("cursor on item " + item, current() == item);
        press(FIRE);
    }

    /** Answers the open Yes/No box with Yes. */
    static void answerYes(int dialog) throws Exception {
        waitFor("dialog " + dialog, new Condition() {
            public boolean holds() throws Exception {
                // The box must have finished opening; UP then puts it on Yes before 5 answers.
                return flag("dialogShown") && GameDriver.getInt("menuAction") == 0;
            }
        }, 3000);
        assertTrue(GameDriver.getInt("dialogId") == dialog);
        press(UP);
        press(FIRE);
    }

    /** Waits until a menu's opening wipe is over and it takes keys. */
    static void waitForMenuIdle() throws Exception {
        waitFor("menu ready", new Condition() {
            public boolean holds() throws Exception {
                return GameDriver.getInt("menuAction") == 0 && !flag("stateChangePending");
            }
        }, 3000);
        // A margin after the flags settle, before the first key is sent.
        Thread.sleep(350);
    }

    /** The left soft key in play opens the pause menu; waits until it takes keys. */
    static void openPauseMenu() throws Exception {
        press(SOFT_LEFT);
        GameDriver.waitForState(10, 3000);
        waitForMenuIdle();
    }

    /** Opens the pause menu in play, leaves to the main menu through dialog 52. */
    static void quitToMainMenu() throws Exception {
        openPauseMenu();
        choose(51);
        answerYes(52);
        GameDriver.waitForState(5, 10000);
        waitForMenuIdle();
    }

    /** Waits for chapter play, past the loader. */
    static void waitForPlay() throws Exception {
        GameDriver.waitForState(14, 20000);
        // Play may still be settling when state 14 first shows.
        Thread.sleep(500);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition, long timeoutMs) throws Exception {
        // The deadline is checked only after the condition fails, so a condition that already
        // holds returns even with a timeout of 0; otherwise it polls every 20 ms.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Byte n of the saved record (record 1 of the game's store), read as the game reads it. */
    static int savedByte(int n) throws Exception {
        // Record bytes are signed, so a stored value above 127 reads back negative. An n past the
        // record's end throws ArrayIndexOutOfBoundsException.
        byte[] record = (byte[]) GameDriver.call("loadSave", new Class[] {String.class}, new Object[] {"SherlockHolmes"});
        return record[n];
    }
}
