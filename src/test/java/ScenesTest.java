import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Chapter 1's people, cutscene, journal, items, doors and zones, played with the phone's keys
 * in one run: talk to the guard, answer the stranger's question both ways,
 * watch the diary cutscene and read the journal, skip it the second time, take the last coin,
 * then take the door down to the lower room, its creaking spot and its barrier.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScenesTest {

    /**
     * The Actor id passed to findById to get the stranger.
     */
    static final int STRANGER = 5;

    @BeforeClass
    public static void newGame() throws Exception {
        // Starts chapter 1 and closes the intro speech; there is no a_ method, and b to f then run
        // in name order, each from where the last left the hero.
        ChapterTest.newGame();
        ChapterTest.closeIntroSpeech();
    }

    static void waitFor(String what, long timeoutMs, PlayerSteps.Condition condition) throws Exception {
        // Puts the hero's position into the timeout message.
        PlayerSteps.waitFor(what + " (hero at " + px("posX") + "," + px("posY") + ")", condition, timeoutMs);
    }

    static int px(String name) throws Exception {
        return ChapterTest.px(name);
    }

    /** Walks left or right in short holds until the hero stands within 3 px of x, or is stopped. */
    static void walkToX(int x) throws Exception {
        // Stops after 12 holds, within 3 px, or when a hold left posX unchanged (blocked). A hold
        // lasts 8 ms per pixel, at least 150 ms: 40 px away gives 320 ms.
        for (int i = 0, last = -1; i < 12 && Math.abs(px("posX") - x) > 3 && px("posX") != last; i++) {
            last = px("posX");
            GameDriver.press(last < x ? GameDriver.RIGHT : GameDriver.LEFT, Math.max(150, Math.abs(x - last) * 8));
        }
    }

    static String text(int id) throws Exception {
        return (String) GameDriver.call("getMessage", new Class[] {int.class}, new Object[] {Integer.valueOf(id)});
    }

    /** The speech box's "Name : line", as the game builds it from the head of its queue. */
    static String speech() throws Exception {
        int head = GameDriver.getInt("eventQueueHead");
        int label = ((int[]) GameDriver.get("eventQueueLabels"))[head];
        // The label picks the speaker's name from message 60 + label, e.g. label 2 reads message
        // 62.
        return text(60 + label) + " : " + text(((int[]) GameDriver.get("eventQueueIds"))[head]);
    }

    static String waitForSpeech() throws Exception {
        waitFor("a speech line", 5000, new PlayerSteps.Condition() {
            public boolean holds() throws Exception {
                return ChapterTest.textWaiting();
            }
        });
        return speech();
    }

    static void closeSpeech() throws Exception {
        GameDriver.press('5');
        // A single 5 must close the line.
        assertTrue(!ChapterTest.textWaiting());
    }

    static Object stranger() throws Exception {
        Class actor = Class.forName("Actor", true, GameDriver.gameClass().getClassLoader());
        java.lang.reflect.Method find = actor.getDeclaredMethod("findById", new Class[] {int.class});
        find.setAccessible(true);
        return find.invoke(null, new Object[] {Integer.valueOf(STRANGER)});
    }

    static int strangerY() throws Exception {
        // posY keeps 8 fraction bits; >> 8 gives pixels, e.g. 4096 >> 8 = 16.
        return ((Integer) GameDriver.field(stranger(), "posY")).intValue() >> 8;
    }

    /** Holds 5 next to the stranger and answers his question with the given choice. */
    static void answerStranger(int choice) throws Exception {
        GameDriver.press('5');
        waitFor("the choice box", 3000, new PlayerSteps.Condition() {
            public boolean holds() throws Exception {
                return GameDriver.get("choices") != null;
            }
        });
        // choice must be an index in the open box.
        while (GameDriver.getInt("choiceIndex") != choice) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press('5');
    }

    static void waitForJournal() throws Exception {
        waitFor("the journal page", 8000, new PlayerSteps.Condition() {
            public boolean holds() throws Exception {
                // Transition type 4 at phase 4 is the journal page.
                return GameDriver.getInt("transitionType") == 4 && GameDriver.getInt("transitionPhase") == 4;
            }
        });
    }

    /** Reads the journal to its end with 5, six lines a press; returns the number of presses. */
    static int readJournal() throws Exception {
        int lines = GameDriver.getInt("textScrollMax");
        int presses = 0;
        while (GameDriver.getInt("transitionPhase") == 4) {
            // listSelectionIndex is the first line shown and moves on 6 lines per press. With 14
            // lines, at most 14 / 6 + 1 = 3 presses before the phase turns -1.
            assertEquals(6 * presses, GameDriver.getInt("listSelectionIndex"));
            GameDriver.press('5');
            presses++;
            assertTrue(presses <= lines / 6 + 1);
        }
        assertEquals(-1, GameDriver.getInt("transitionPhase"));
        return presses;
    }

    @Test
    public void b_peopleTalkAndTheChoiceRunsTheChosenBranch() throws Exception {
        // the guard stands in the top row: walking up to him and holding 5 shows his line
        GameDriver.press(GameDriver.DOWN, 200);
        walkToX(52);
        GameDriver.press(GameDriver.UP, 600);
        GameDriver.press('5');
        // Speech ids are 147 plus the line's number in the level.
        assertEquals("Guard : " + text(147 + 5), waitForSpeech());
        GameDriver.saveScreen("target/scenes-guard.png");
        closeSpeech();
        // the stranger further right asks a question with two choices; up/down move the cursor
        GameDriver.press(GameDriver.DOWN, 300);
        walkToX(84);
        GameDriver.press(GameDriver.UP, 600);
        GameDriver.press('5');
        assertEquals("Stranger : " + text(147 + 6), waitForSpeech());
        int[] choices = (int[]) GameDriver.get("choices");
        assertEquals(2, choices.length);
        assertEquals("Read the diary", text(choices[0]));
        assertEquals(0, GameDriver.getInt("choiceIndex"));
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, GameDriver.getInt("choiceIndex"));
        GameDriver.press(GameDriver.UP);
        assertEquals(0, GameDriver.getInt("choiceIndex"));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.saveScreen("target/scenes-choice.png");
        // "Not now" runs the No branch: his answer, and no cutscene
        GameDriver.press('5');
        assertNull(GameDriver.get("choices"));
        assertEquals("Stranger : " + text(147 + 9), waitForSpeech());
        assertEquals(-1, GameDriver.getInt("currentScene"));
        closeSpeech();
    }

    @Test
    public void c_theCutsceneRunsLetterboxedWithoutHudThenTheJournalScrolls() throws Exception {
        // Kept to show that the camera track panned.
        final int cameraX = GameDriver.getInt("cameraX");
        answerStranger(0);
        // the diary cutscene is the level's first group: bar at the bottom, HUD hidden
        waitFor("the letterbox bar", 3000, new PlayerSteps.Condition() {
            public boolean holds() throws Exception {
                return GameDriver.getInt("currentScene") == 0 && GameDriver.getInt("letterboxState") == 1;
            }
        });
        assertEquals(text(147 + 12), GameDriver.get("noticeText"));
        // the stranger's track walks him down and back
        waitFor("the stranger's walk", 3000, new PlayerSteps.Condition() {
            public boolean holds() throws Exception {
                return strangerY() > 30;
            }
        });
        assertEquals("Stranger : " + text(147 + 13), waitForSpeech());
        closeSpeech();
        Thread.sleep(300);
        GameDriver.saveScreen("target/scenes-cutscene.png");
        // A black pixel at (64,126) is the bottom bar; the pixel at (60,8) must not be 0x00ff00
        // while the HUD is hidden.
        assertEquals(0, GameDriver.screen().getRGB(64, 126) & 0xffffff);
        assertTrue((GameDriver.screen().getRGB(60, 8) & 0xffffff) != 0x00ff00);
        assertTrue(((Boolean) GameDriver.get("cutsceneSkippable")).booleanValue());
        // the camera track panned; the stranger is back in his place
        assertTrue(GameDriver.getInt("cameraX") != cameraX);
        // Back at 16 px means the stranger's track has run to its end.
        assertEquals(16, strangerY());
        // its last keyframe goes on to the journal page
        waitForJournal();
        GameDriver.saveScreen("target/scenes-journal.png");
        // Two or more presses means the journal holds more than 6 lines.
        assertTrue(readJournal() >= 2);
        assertEquals(-1, GameDriver.getInt("currentScene"));
    }

    @Test
    public void d_holdingTheRightSoftKeySkipsTheCutscene() throws Exception {
        answerStranger(0);
        waitFor("the cutscene", 3000, new PlayerSteps.Condition() {
            public boolean holds() throws Exception {
                return GameDriver.getInt("currentScene") == 0
                        && ((Boolean) GameDriver.get("cutsceneSkippable")).booleanValue();
            }
        });
        // Held for 300 ms while cutsceneSkippable is set.
        GameDriver.press(GameDriver.SOFT_RIGHT, 300);
        // straight to the journal, with the cutscene's speech dropped and its tracks at their end
        waitForJournal();
        assertTrue(!ChapterTest.textWaiting());
        // The skip still puts the tracks at their end.
        assertEquals(16, strangerY());
        readJournal();
    }

    @Test
    public void e_theConditionActsWhenBothCoinsAreTaken() throws Exception {
        // the first coin went on the way to the guard; the second lies below the stranger
        GameDriver.press(GameDriver.DOWN, 300);
        // Walking down onto the second coin; the level's condition speaks once both coins are
        // taken.
        walkToX(96);
        GameDriver.press(GameDriver.DOWN, 500);
        assertEquals("Detective : " + text(147 + 11), waitForSpeech());
        closeSpeech();
    }

    @Test
    public void f_theDoorTakesTheHeroDownTheZoneSpeaksOnEachEntryTheBarrierBlocks() throws Exception {
        // the open door in the top-left corner: bars close, the hero arrives at its point below
        walkToX(16);
        GameDriver.press(GameDriver.UP, 800);
        waitFor("the door's arrival", 3000, new PlayerSteps.Condition() {
            public boolean holds() throws Exception {
                // Arrival means standing on the door's point (32,96) with the transition over
                // (-1); the door's transition is type 0.
                return px("posX") == 32 && px("posY") == 96 && GameDriver.getInt("transitionPhase") == -1;
            }
        });
        assertEquals(0, GameDriver.getInt("transitionType"));
        GameDriver.saveScreen("target/scenes-door.png");
        // the creaking spot speaks each time the hero walks into it, once per entry
        GameDriver.press(GameDriver.RIGHT, 400);
        assertEquals("Detective : " + text(147 + 10), waitForSpeech());
        closeSpeech();
        // Moving on inside the spot must not speak again; only walking back in (LEFT) does.
        GameDriver.press(GameDriver.RIGHT, 600);
        assertTrue(!ChapterTest.textWaiting());
        GameDriver.press(GameDriver.LEFT, 400);
        assertEquals("Detective : " + text(147 + 10), waitForSpeech());
        closeSpeech();
        // the barrier's right side stops the hero at x 24, short of the wall
        GameDriver.press(GameDriver.LEFT, 1500);
        // The barrier's right side stops the hero at x 24.
        assertEquals(24, px("posX"));
    }
}
