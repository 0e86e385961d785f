/*
 * Walks the main menu and the screens it opens with the phone's keys, on the one MIDlet GameDriver
 * starts, with the tests run in name order t1 to t8. The setup leaves the title and answers the
 * sound question, and each test leaves the game back in the main menu (state 5) for the next. The
 * helpers read the current item's id by reflection, move the cursor down to an item and select it,
 * and go back with the right soft key. t3 builds progress with a new game and resets it again, so
 * later tests see the menu without progress, and t8 must come last because exiting destroys the
 * MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileReader;
import javax.microedition.midlet.MIDlet;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The main menu and its screens, driven with the phone's keys in one emulator run. Sound is
 * answered No at start; exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Kept so t8 can check that the emulator dropped the MIDlet's context after exit.
     */
    private static MIDlet midlet;

    @BeforeClass
    public static void toTheMainMenu() throws Exception {
        midlet = GameDriver.start();
        // State 3 is the title; the first select leaves it and the second takes the sound
        // question's preselected answer, which t1 shows to be No.
        GameDriver.waitForState(3, 30000);
        Thread.sleep(500);
        GameDriver.press(GameDriver.FIRE);
        Thread.sleep(600);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(5, 3000);
        Thread.sleep(500);
    }

    private static int item() throws Exception {
        // Keeps the low 28 bits of the entry, dropping the top four where the sign of a disabled
        // entry sits, so the id compares whether the item is enabled or not.
        return ((int[]) GameDriver.get("menuItems"))[GameDriver.getInt("menuIndex")] & 0xfffffff;
    }

    private static boolean flag(String name) throws Exception {
        return ((Boolean) GameDriver.get(name)).booleanValue();
    }

    /** Moves the main menu's cursor down to the item and selects it. */
    private static void open(int id, int state) throws Exception {
        // At most ten presses; the cursor wraps (t1 shows), so down reaches any listed item, and
        // the assertion catches an item that is missing.
        for (int i = 0; i < 10 && item() != id; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals(id, item());
        GameDriver.press(GameDriver.FIRE);
        // The long timeout covers openings that load a chapter, such as a new game.
        GameDriver.waitForState(state, 20000);
        Thread.sleep(400);
    }

    private static void back(int state) throws Exception {
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(state, 3000);
        Thread.sleep(400);
    }

    /** Answers the open yes/no box: up moves to Yes, select closes with it. */
    private static void answerYes() throws Exception {
        Thread.sleep(500);
        assertTrue(flag("dialogShown"));
        // 0 is No, preselected; up moves to Yes, which reads 1.
        assertEquals(0, GameDriver.getInt("dialogAnswer"));
        GameDriver.press(GameDriver.UP);
        assertEquals(1, GameDriver.getInt("dialogAnswer"));
        GameDriver.press(GameDriver.FIRE);
        Thread.sleep(800);
    }

    @Test
    public void t1MainMenuListsItsItemsAndMovesTheCursor() throws Exception {
        // Without progress: no continue; sound stayed off after the No.
        assertFalse(flag("soundEnabled"));
        // -1 while sound is off, as t2 shows again after switching it back to Off.
        assertEquals(-1, GameDriver.getInt("currentSoundId"));
        // Seven items without progress; t3 shows eight, with 48 first, once progress exists.
        assertEquals(7, GameDriver.getInt("listCount"));
        int[] items = (int[]) GameDriver.get("menuItems");
        int[] expected = {32, 33, 34, 35, 36, 37, 38};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], items[i] & 0xfffffff);
        }
        assertEquals(0, GameDriver.getInt("menuIndex"));
        // The cursor sprite sits on the selected row (rows from y 30, 12 apart).
        assertEquals(0x3050d0, GameDriver.screen().getRGB(2, 30) & 0xffffff);
        // '8' and down both move the cursor down, from 0 to 2, and '2' moves it up to 1; row 1
        // lies at y 30 + 12 = 42.
        GameDriver.press('8');
        GameDriver.press(GameDriver.DOWN);
        assertEquals(2, GameDriver.getInt("menuIndex"));
        GameDriver.press('2');
        assertEquals(1, GameDriver.getInt("menuIndex"));
        Thread.sleep(200);
        assertEquals(0x3050d0, GameDriver.screen().getRGB(2, 42) & 0xffffff);
        assertEquals(0, GameDriver.screen().getRGB(2, 30) & 0xffffff);
        // Up twice from index 1 wraps past 0 to 6, the last of the seven, and down from 6 wraps to
        // 0.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        assertEquals(6, GameDriver.getInt("menuIndex"));
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, GameDriver.getInt("menuIndex"));
    }

    @Test
    public void t2OptionsSoundFollowsTheChoiceAndIsSaved() throws Exception {
        open(35, 7);
        // Reset is disabled without progress, so down stays on Sound.
        assertEquals(12, item());
        GameDriver.press(GameDriver.DOWN);
        assertEquals(12, item());
        // Select opens the sound choice (state 9), whose items are 13 and 14; up moves from Off to
        // On.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(9, 3000);
        Thread.sleep(400);
        // Starts on Off, the current setting.
        assertEquals(14, item());
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(7, 3000);
        assertTrue(flag("soundEnabled"));
        assertEquals(0, GameDriver.getInt("currentSoundId"));
        // Reads the saved record through the game's own loadSave; byte 2 holds the sound setting,
        // 1 for On and 0 for Off.
        byte[] saved = (byte[]) GameDriver.call("loadSave", new Class[] {String.class}, new Object[] {"SherlockHolmes"});
        assertEquals(1, saved[2]);
        Thread.sleep(400);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(9, 3000);
        Thread.sleep(400);
        assertEquals(13, item());
        // '8' moves down to Off and '5' selects like the centre key.
        GameDriver.press('8');
        GameDriver.press('5');
        GameDriver.waitForState(7, 3000);
        assertFalse(flag("soundEnabled"));
        assertEquals(-1, GameDriver.getInt("currentSoundId"));
        saved = (byte[]) GameDriver.call("loadSave", new Class[] {String.class}, new Object[] {"SherlockHolmes"});
        assertEquals(0, saved[2]);
        Thread.sleep(400);
        back(5);
    }

    @Test
    public void t3ResetProgressRemovesContinueAndReset() throws Exception {
        // Progress comes from a new game, left through the pause menu (dialog 52).
        open(32, 14);
        Thread.sleep(1000);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForState(10, 3000);
        Thread.sleep(400);
        // Help from the pause menu returns to it.
        for (int i = 0; i < 10 && item() != 36; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(23, 3000);
        Thread.sleep(300);
        // Help opened from the pause menu goes back to state 10, not to the main menu.
        back(10);
        // Item 51 quits the game; after Yes the main menu returns with progress, so it lists eight
        // items with 48 first.
        for (int i = 0; i < 10 && item() != 51; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        answerYes();
        GameDriver.waitForState(5, 20000);
        Thread.sleep(500);
        assertEquals(8, GameDriver.getInt("listCount"));
        assertEquals(48, ((int[]) GameDriver.get("menuItems"))[0]);

        open(35, 7);
        // With progress Reset (41) is enabled, so down moves onto it from Sound.
        GameDriver.press(GameDriver.DOWN);
        assertEquals(41, item());
        GameDriver.press(GameDriver.FIRE);
        answerYes();
        // Message 43, progress gone and Reset disabled.
        assertTrue(flag("dialogShown"));
        assertEquals("Progress has been reset.", GameDriver.get("dialogText"));
        assertEquals(0, GameDriver.getInt("gameProgress"));
        // The Reset entry turns negative, which marks it as disabled again.
        assertTrue(((int[]) GameDriver.get("menuItems"))[1] < 0);
        GameDriver.press(GameDriver.FIRE);
        Thread.sleep(800);
        assertFalse(flag("dialogShown"));
        back(5);
        // Back to the seven items without progress, with 32 first.
        assertEquals(7, GameDriver.getInt("listCount"));
        assertEquals(32, ((int[]) GameDriver.get("menuItems"))[0]);
    }

    @Test
    public void t4HelpTurnsPagesAndGoesBack() throws Exception {
        open(36, 23);
        assertEquals(0, GameDriver.getInt("carouselIndex"));
        // Right and '6' move one page forward each, left and '4' one back, and left from page 0
        // wraps to index 3.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press('6');
        assertEquals(2, GameDriver.getInt("carouselIndex"));
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press('4');
        assertEquals(0, GameDriver.getInt("carouselIndex"));
        GameDriver.press(GameDriver.LEFT);
        assertEquals(3, GameDriver.getInt("carouselIndex"));
        back(5);
    }

    @Test
    public void t5AboutShowsTheMidletVersion() throws Exception {
        open(37, 16);
        String version = null;
        BufferedReader jad = new BufferedReader(new FileReader(System.getProperty("game.jad", "target/game.jad")));
        for (String line; (line = jad.readLine()) != null;) {
            if (line.startsWith("MIDlet-Version:")) {
                // "MIDlet-Version:" is 15 characters long, so substring(15) keeps just the value
                // after it.
                version = line.substring(15).trim();
            }
        }
        jad.close();
        // About starts at page index 1; right moves to 2 and '4' back to 1.
        assertEquals(1, GameDriver.getInt("listSelectionIndex"));
        assertTrue((String) GameDriver.get("transitionText"), ((String) GameDriver.get("transitionText")).indexOf("Version " + version) >= 0);
        GameDriver.press(GameDriver.RIGHT);
        Thread.sleep(200);
        assertEquals(2, GameDriver.getInt("listSelectionIndex"));
        GameDriver.press('4');
        Thread.sleep(200);
        assertEquals(1, GameDriver.getInt("listSelectionIndex"));
        back(5);
    }

    @Test
    public void t6MoreGamesAndExtras() throws Exception {
        // Item 33 opens state 22 and back returns; item 34 stays in the main menu with the loop
        // still running (runState 0).
        open(33, 22);
        back(5);
        open(34, 5);
        Thread.sleep(500);
        assertEquals(5, GameDriver.getInt("state"));
        assertEquals(0, GameDriver.getInt("runState"));
    }

    @Test
    public void t7YesNoDialogToggleSelectAndCancel() throws Exception {
        open(38, 5);
        Thread.sleep(500);
        assertTrue(flag("dialogShown"));
        // Item 38 opens yes/no dialog 18 with No (0) preselected; '2' moves to Yes (1) and down
        // back to No.
        assertEquals(18, GameDriver.getInt("dialogId"));
        assertEquals(0, GameDriver.getInt("dialogAnswer"));
        GameDriver.press('2');
        assertEquals(1, GameDriver.getInt("dialogAnswer"));
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, GameDriver.getInt("dialogAnswer"));
        // The right soft key cancels.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        Thread.sleep(800);
        assertFalse(flag("dialogShown"));
        // Cancelling closes the dialog and leaves dialogAnswer at 2.
        assertEquals(2, GameDriver.getInt("dialogAnswer"));
        // No keeps the menu.
        GameDriver.press(GameDriver.SOFT_LEFT);
        Thread.sleep(800);
        assertTrue(flag("dialogShown"));
        GameDriver.press(GameDriver.SOFT_LEFT);
        Thread.sleep(800);
        assertFalse(flag("dialogShown"));
        assertEquals(5, GameDriver.getInt("state"));
        assertEquals(0, GameDriver.getInt("runState"));
    }

    @Test
    public void t8ExitYesEndsTheLoopAndDestroysTheMidlet() throws Exception {
        // t7 left the cursor on item 38, so select opens the exit dialog again without moving.
        assertEquals(38, item());
        GameDriver.press(GameDriver.FIRE);
        answerYes();
        // Yes ends the game loop (runState -1), and after a pause the emulator no longer keeps a
        // context for the MIDlet, so it was destroyed.
        assertEquals(-1, GameDriver.getInt("runState"));
        Thread.sleep(500);
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
