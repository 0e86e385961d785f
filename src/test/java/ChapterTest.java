import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Chapter 1 played with the phone's keys from the main menu's new game, in one run: the chapter
 * loads, the hero walks, picks up the key, opens the gate with it and walks through.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChapterTest {

    @BeforeClass
    public static void newGame() throws Exception {
        GameDriver.start();
        // The numbers waited for are the game's own state values. The pauses put each key press on
        // the screen that the previous wait reached.
        GameDriver.waitForState(3, 40000);
        Thread.sleep(500);
        GameDriver.press(GameDriver.SOFT_LEFT);
        Thread.sleep(500);
        GameDriver.press('5');
        GameDriver.waitForState(5, 10000);
        Thread.sleep(800);
        GameDriver.press('5');
        GameDriver.waitForState(14, 20000);
    }

    static int heroInt(String name) throws Exception {
        return ((Integer) GameDriver.field(GameDriver.get("hero"), name)).intValue();
    }

    static int px(String name) throws Exception {
        // Positions have 8 fraction bits: 10240 >> 8 = 40.
        return heroInt(name) >> 8;
    }

    static boolean textWaiting() throws Exception {
        // A speech line is waiting while the event queue's head and tail differ.
        return GameDriver.getInt("eventQueueHead") != GameDriver.getInt("eventQueueTail");
    }

    /** Waits for the intro cinematic's speech line at the chapter's start and closes it with 5. */
    static void closeIntroSpeech() throws Exception {
        PlayerSteps.waitFor("the intro speech", new PlayerSteps.Condition() {
            public boolean holds() throws Exception {
                return textWaiting();
            }
        }, 6000);
        GameDriver.press('5');
    }

    /** Waits until the "got" notice of a picked-up item has gone. */
    static void waitForNoticeToEnd() throws Exception {
        PlayerSteps.waitFor("the notice to end", new PlayerSteps.Condition() {
            public boolean holds() throws Exception {
                return GameDriver.get("noticeText") == null;
            }
        }, 5000);
    }

    @Test
    public void a_chapterLoadsWithHeroCameraHudAndIntro() throws Exception {
        Object hero = GameDriver.get("hero");
        assertNotNull(hero);
        assertEquals(40, px("posX"));
        assertEquals(40, px("posY"));
        assertTrue(GameDriver.get("cameraActor") == hero);
        // the intro cinematic's notice, then its speech line
        PlayerSteps.waitFor("the intro speech", new PlayerSteps.Condition() {
            public boolean holds() throws Exception {
                return textWaiting();
            }
        }, 6000);
        GameDriver.saveScreen("target/chapter-intro.png");
        GameDriver.press('5');
        // The 5 press must empty the queue by the time it returns.
        assertTrue(!textWaiting());
        Thread.sleep(300);
        // the HUD health bar is full and green
        assertEquals(0x00ff00, GameDriver.screen().getRGB(60, 8) & 0xffffff);
        // params[6] is the HUD coin count, 0 before any coin is taken.
        assertEquals(0, ((int[]) GameDriver.field(hero, "params"))[6]);
    }

    @Test
    public void b_walkingStopsAtWallsAndTakesCoinsOnTouch() throws Exception {
        final int startX = px("posX");
        GameDriver.press(GameDriver.RIGHT, 400);
        assertTrue(px("posX") > startX);
        // the coin on the way is taken on touch: HUD count +1
        assertEquals(1, ((int[]) GameDriver.field(GameDriver.get("hero"), "params"))[6]);
        // the left wall (x 8) stops the hero 4 px right of it, the wall row 9 (y 72) 4 px above
        GameDriver.press(GameDriver.LEFT, 1200);
        assertEquals(12, px("posX"));
        GameDriver.press('7', 1200);
        assertEquals(12, px("posX"));
        assertEquals(68, px("posY"));
    }

    @Test
    public void c_pickingUpTheKeyShowsNoticeAndSpeech() throws Exception {
        GameDriver.press('5');
        PlayerSteps.waitFor("the key in the items", new PlayerSteps.Condition() {
            public boolean holds() throws Exception {
                int[][] items = (int[][]) GameDriver.field(GameDriver.get("hero"), "items");
                return items[0] != null && items[0][0] == 4;
            }
        }, 3000);
        String notice = (String) GameDriver.get("noticeText");
        assertTrue(notice, notice.startsWith("You got ") && notice.indexOf("Key") > 0);
        assertNotNull(GameDriver.get("noticeIcon"));
        assertTrue(textWaiting());
        GameDriver.saveScreen("target/chapter-key.png");
        GameDriver.press('5');
        assertTrue(!textWaiting());
    }

    /**
     * Tests share one game run and sort by name, so "ca_" runs after "c_" and before "d_".
     */
    @Test
    public void ca_theInventoryShowsTheKeyFromThePauseMenu() throws Exception {
        // the "got" notice would stay up in the inventory as a popup taking the first key
        waitForNoticeToEnd();
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForState(10, 3000);
        Thread.sleep(1000);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press('5');
        GameDriver.waitForState(11, 3000);
        Thread.sleep(500);
        GameDriver.saveScreen("target/chapter-inventory.png");
        assertEquals(0, GameDriver.getInt("inventoryCursor"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(10, 3000);
        Thread.sleep(1000);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(14, 3000);
        Thread.sleep(500);
    }

    @Test
    public void d_theKeyOpensTheGate() throws Exception {
        GameDriver.press(GameDriver.RIGHT, 500);
        GameDriver.press('5');
        PlayerSteps.waitFor("the use prompt", new PlayerSteps.Condition() {
            public boolean holds() throws Exception {
                return "Use Key?".equals(GameDriver.get("promptText"));
            }
        }, 2000);
        GameDriver.saveScreen("target/chapter-prompt.png");
        GameDriver.press('5');
        // Using the key empties the first item slot.
        assertNull(((int[][]) GameDriver.field(GameDriver.get("hero"), "items"))[0]);
        GameDriver.press(GameDriver.RIGHT, 300);
        GameDriver.press(GameDriver.DOWN, 1200);
        // Passing below y 80 means the hero got through the opened gate.
        assertTrue(px("posY") > 80);
    }
}
