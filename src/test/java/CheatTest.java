/*
 * Drives the keypad cheat codes through one shared emulator run, in name order, so each test
 * starts where the one before left the game. The first types the unlock code in the main menu and
 * starts chapter 1 from the chapter list. The second switches three codes on and off in play. The
 * third jumps to the last chapter's end and follows the ending to the after-ending screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The six cheat codes typed on the keypad, in the main menu and in play, in one emulator run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatTest {

    @Test
    public void a_unlockAllChaptersInTheMainMenu() throws Exception {
        PlayerSteps.toMainMenu();
        PlayerSteps.keys(PlayerSteps.UNLOCK_ALL);
        PlayerSteps.waitFor("message 44", new PlayerSteps.Condition() {
            public boolean holds() throws Exception {
                return PlayerSteps.flag("dialogShown");
            }
        }, 3000);
        // The expected text is the game's own message 44, fetched through its getMessage, so the
        // check does not rest on the wording.
        assertEquals(GameDriver.call("getMessage", new Class[] {int.class}, new Object[] {new Integer(44)}),
                GameDriver.get("dialogText"));
        GameDriver.saveScreen("target/cheat-unlocked.png");
        assertEquals(4, GameDriver.getInt("gameProgress"));
        PlayerSteps.press(PlayerSteps.FIRE);
        PlayerSteps.waitForMenuIdle();
        PlayerSteps.choose(48);
        GameDriver.waitForState(6, 3000);
        PlayerSteps.waitForMenuIdle();
        int[] items = (int[]) GameDriver.get("menuItems");
        for (int i = 0; i < 4; i++) {
            // A negative menu entry marks a disabled item, so each of the first four entries must
            // be zero or more.
            assertTrue("chapter " + (i + 1) + " open", items[i] >= 0);
        }
        // At most four presses up, stopping once item 73 is current; the bound ends the loop even
        // if 73 never comes up, and levelIndex 0 then shows the first chapter started.
        for (int i = 0; i < 4 && PlayerSteps.current() != 73; i++) {
            PlayerSteps.press(PlayerSteps.UP);
        }
        PlayerSteps.press(PlayerSteps.FIRE);
        PlayerSteps.waitForPlay();
        assertEquals(0, GameDriver.getInt("levelIndex"));
    }

    @Test
    public void b_threeTogglesInPlay() throws Exception {
        // Each code is typed twice: the first time sets its flag, the second clears it, so the
        // codes toggle rather than only switch on.
        PlayerSteps.keys(PlayerSteps.GOD_MODE);
        PlayerSteps.keys(PlayerSteps.NO_CLIP);
        PlayerSteps.keys(PlayerSteps.NO_DETECTION);
        assertTrue(PlayerSteps.flag("godMode"));
        assertTrue(PlayerSteps.flag("noClip"));
        assertTrue(PlayerSteps.flag("detectionDisabled"));
        PlayerSteps.keys(PlayerSteps.GOD_MODE);
        PlayerSteps.keys(PlayerSteps.NO_CLIP);
        PlayerSteps.keys(PlayerSteps.NO_DETECTION);
        assertFalse(PlayerSteps.flag("godMode"));
        assertFalse(PlayerSteps.flag("noClip"));
        assertFalse(PlayerSteps.flag("detectionDisabled"));
        // State 14 is play, as after the chapter start, so toggling the codes never leaves play.
        assertEquals(14, GameDriver.getInt("state"));
    }

    @Test
    public void c_lastChapterEndLeadsToTheEndingAboutPagesAndAfterEndingScreen() throws Exception {
        PlayerSteps.keys(PlayerSteps.LAST_CHAPTER_END);
        PlayerSteps.waitFor("chapter complete text", new PlayerSteps.Condition() {
            public boolean holds() throws Exception {
                // Transition type 3 in phase 3 is the chapter-complete text the results screen
                // follows.
                return GameDriver.getInt("transitionType") == 3 && GameDriver.getInt("transitionPhase") == 3;
            }
        }, 3000);
        PlayerSteps.toFullResults();
        PlayerSteps.press(PlayerSteps.FIRE);
        GameDriver.waitForState(16, 3000);
        assertTrue(PlayerSteps.flag("gameCompleted"));
        // Byte 8 of the saved record holds completion; 1 means the game was finished.
        assertEquals("completion is saved", 1, PlayerSteps.savedByte(8));
        // The pause lets the canvas repaint before the screen is captured.
        Thread.sleep(300);
        GameDriver.saveScreen("target/cheat-ending-about.png");
        // After the ending, the left soft key turns the page and leaves for the after-ending
        // screen in the same step, as runAbout reads the page after moving it.
        PlayerSteps.press(PlayerSteps.SOFT_LEFT);
        GameDriver.waitForState(21, 3000);
        assertFalse("about pages are left in their plain mode", PlayerSteps.flag("aboutAfterEnding"));
        Thread.sleep(300);
        GameDriver.saveScreen("target/cheat-after-ending.png");
        PlayerSteps.press(PlayerSteps.SOFT_LEFT);
        // A second left soft key leaves the after-ending screen for state 22.
        GameDriver.waitForState(22, 3000);
    }
}
