/*
 * Plays the progress path with the phone's keys in one emulator session. The tests run in name
 * order because each starts where the last stopped: a leaves chapter one in play, b finishes it
 * and returns to the main menu, c plays chapter 2 through into chapter 3, and d quits and starts
 * again. Progress is checked both in the game's gameProgress field and in byte 7 of the saved
 * record, which is read through the game's own loader. Chapters are ended with the FINISH_CHAPTER
 * cheat keys rather than played.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game, chapter complete and results, Continue with chapter select, and a new game over
 * saved progress, played with the phone's keys in one emulator run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {

    @Test
    public void a_newGameStartsChapterOneAndSavesProgress() throws Exception {
        PlayerSteps.toMainMenu();
        // With no saved progress, the Continue entry 48 must be missing from the main menu.
        assertEquals("no Continue without progress", -1, PlayerSteps.indexOf(48));
        PlayerSteps.choose(32);
        // loadingMode is read right after choosing, while the loader is still running.
        assertEquals(4, GameDriver.getInt("loadingMode"));
        PlayerSteps.waitForPlay();
        assertEquals(0, GameDriver.getInt("levelIndex"));
        assertEquals(1, GameDriver.getInt("gameProgress"));
        // The record's byte 7 holds the same progress value as gameProgress.
        assertEquals(1, PlayerSteps.savedByte(7));
    }

    @Test
    public void b_chapterCompleteShowsTextThenResults() throws Exception {
        finishChapter();
        // Back from the results asks before leaving for the main menu.
        PlayerSteps.press(PlayerSteps.SOFT_RIGHT);
        PlayerSteps.answerYes(52);
        GameDriver.waitForState(5, 3000);
        PlayerSteps.waitForMenuIdle();
    }

    @Test
    public void c_continueOpensChapterSelectAndResultsGoOn() throws Exception {
        // Continue opens chapter select (state 6).
        PlayerSteps.choose(48);
        GameDriver.waitForState(6, 3000);
        PlayerSteps.waitForMenuIdle();
        GameDriver.saveScreen("target/progress-chapter-select.png");
        int[] items = (int[]) GameDriver.get("menuItems");
        assertEquals(4, GameDriver.getInt("listCount"));
        for (int i = 0; i < 4; i++) {
            // Chapters 1 to 4 are entries 73 to 76. A negative item means greyed, and id() masks
            // off the sign so the plain id can be compared. After chapter 1 progress is 2, so only
            // i >= 2 is greyed.
            assertEquals(73 + i, PlayerSteps.id(items[i]));
            assertEquals("chapter " + (i + 1) + " greyed", i >= 2, items[i] < 0);
        }
        // The cursor starts on the highest unlocked chapter.
        assertEquals("chapter 2 preselected", 74, PlayerSteps.current());
        PlayerSteps.press(PlayerSteps.DOWN);
        // DOWN from 74 passes greyed 75 and 76 and wraps round to 73.
        assertEquals("locked chapters are skipped", 73, PlayerSteps.current());
        PlayerSteps.press(PlayerSteps.SOFT_RIGHT);
        GameDriver.waitForState(5, 3000);
        PlayerSteps.waitForMenuIdle();
        PlayerSteps.choose(48);
        GameDriver.waitForState(6, 3000);
        PlayerSteps.waitForMenuIdle();
        PlayerSteps.press(PlayerSteps.UP);
        assertEquals(74, PlayerSteps.current());
        PlayerSteps.press(PlayerSteps.FIRE);
        PlayerSteps.waitForPlay();
        assertEquals(1, GameDriver.getInt("levelIndex"));
        finishChapter();
        assertEquals(3, GameDriver.getInt("gameProgress"));
        // FIRE on the results goes straight on to the next chapter, here levelIndex 2, rather than
        // back to the main menu.
        PlayerSteps.press(PlayerSteps.FIRE);
        PlayerSteps.waitForPlay();
        assertEquals("select goes on to chapter 3", 2, GameDriver.getInt("levelIndex"));
    }

    /** Finishes the chapter with the cheat, goes through text 23 and waits for every results row. */
    private static void finishChapter() throws Exception {
        // Captured before the cheat so that the increase of exactly one can be checked.
        final int progress = GameDriver.getInt("gameProgress");
        PlayerSteps.keys(PlayerSteps.FINISH_CHAPTER);
        PlayerSteps.waitFor("chapter complete text", new PlayerSteps.Condition() {
            public boolean holds() throws Exception {
                // transitionType 3 in phase 3 is the state in which the chapter-complete text is
                // on screen.
                return GameDriver.getInt("transitionType") == 3 && GameDriver.getInt("transitionPhase") == 3;
            }
        }, 3000);
        // The chapter's end event shows text 23 ("Chapter complete") rather than a journal text.
        assertEquals(0, GameDriver.getInt("transitionTextId"));
        GameDriver.saveScreen("target/progress-chapter-complete.png");
        // The next chapter is unlocked and saved at once.
        assertEquals(progress + 1, GameDriver.getInt("gameProgress"));
        assertEquals(progress + 1, PlayerSteps.savedByte(7));
        PlayerSteps.toFullResults();
        Thread.sleep(200);
        GameDriver.saveScreen("target/progress-results.png");
        // Items, enemies, continues, item bonus and total.
        assertEquals(5, ((int[][]) GameDriver.get("statsRows")).length);
        assertEquals(4, GameDriver.getInt("statsRowsShown"));
        int[] stats = (int[]) GameDriver.get("stats");
        // The total in stats[0] must equal the sum of these six counters.
        assertEquals(stats[2] + stats[4] + stats[6] + stats[8] + stats[11] + stats[9], stats[0]);
    }

    @Test
    public void d_newGameOverProgressAsksFirstAndResets() throws Exception {
        // Leaves chapter 3 through the pause menu and dialog 52.
        PlayerSteps.quitToMainMenu();
        PlayerSteps.choose(32);
        // With progress saved, New Game first asks for confirmation in dialog 21.
        PlayerSteps.answerYes(21);
        PlayerSteps.waitForPlay();
        assertEquals(0, GameDriver.getInt("levelIndex"));
        assertEquals(1, GameDriver.getInt("gameProgress"));
        // gameProgress reads 1 once play has started, but the stored byte 7 must be 0.
        assertEquals("the reset is saved", 0, PlayerSteps.savedByte(7));
        assertFalse(PlayerSteps.flag("gameCompleted"));
        assertTrue(GameDriver.get("saveData") != null);
    }
}
