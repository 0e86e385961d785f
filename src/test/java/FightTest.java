import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Chapter 1's enemy, played with the phone's keys in one run: it sees the hero and grabs him, the
 * tonic drunk from the inventory heals him, and the grabs go on until the game is over; Continue? Yes restores the checkpoint the hero passed
 * with one continue counted; the hero then throws the enemy with 5, which knocks it back, kills it
 * (score) and drops its item; a second game over answered No goes to the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {

    /**
     * Arrow key codes, held with holdUntil and GameDriver.press.
     */
    static final int RIGHT = GameDriver.RIGHT, DOWN = GameDriver.DOWN;

    @BeforeClass
    public static void newGame() throws Exception {
        PlayerSteps.toMainMenu();
        startChapter();
    }

    /** New game from the main menu, past the intro speech. */
    static void startChapter() throws Exception {
        PlayerSteps.choose(32);
        // The yes/no box does not always open, so it is checked after a pause rather than waited
        // for.
        Thread.sleep(300);
        if (PlayerSteps.flag("dialogShown")) {
            PlayerSteps.answerYes(21);
        }
        PlayerSteps.waitForPlay();
        ChapterTest.closeIntroSpeech();
    }

    static int intField(Object o, String name) throws Exception {
        return ((Integer) GameDriver.field(o, name)).intValue();
    }

    static Object hero() throws Exception {
        return GameDriver.get("hero");
    }

    /** The first actor of the type in the level's actor list (the enemy is type 12, items 16). */
    static Object actor(int type, int id) throws Exception {
        // Actor lives in the emulator's class loader, so it is loaded through the game class's
        // loader. lists is static and read with null; its entry 1 is the level's actor list,
        // walked through next.
        Field lists = GameDriver.gameClass().getClassLoader().loadClass("Actor").getDeclaredField("lists");
        lists.setAccessible(true);
        for (Object a = ((Object[]) lists.get(null))[1]; a != null; a = GameDriver.field(a, "next")) {
            // A negative id matches any actor of the type.
            if (intField(a, "actorType") == type && (id < 0 || intField(a, "actorId") == id)) {
                return a;
            }
        }
        // null when no actor matches, such as before the enemy has dropped its item.
        return null;
    }

    static Object enemy() throws Exception {
        return actor(12, 2);
    }

    /**
     * Takes the first coin on the start's row, then walks under the enemy, through the
     * checkpoint, and on into its sight.
     */
    static void walkUnderTheEnemy() throws Exception {
        ScenesTest.walkToX(72);
        walkPastTheSecondCoin();
        // The extra 700 ms of right carries the hero past the checkpoint into the enemy's sight.
        GameDriver.press(RIGHT, 700);
    }

    /**
     * Down to the enemy's row, then right until the second coin makes the both-coins puzzle
     * speak; 5 closes the box.
     */
    static void walkPastTheSecondCoin() throws Exception {
        holdUntil(DOWN, new PlayerSteps.Condition() {
            public boolean holds() throws Exception {
                // Positions hold 8 fraction bits, so >> 8 gives pixels: 12800 >> 8 is 50.
                return intField(hero(), "posY") >> 8 >= 50;
            }
        });
        holdUntil(RIGHT, new PlayerSteps.Condition() {
            public boolean holds() throws Exception {
                return ChapterTest.textWaiting();
            }
        });
        PlayerSteps.press('5');
    }

    static void waitForContinueQuestion() throws Exception {
        PlayerSteps.waitFor("the continue question", new PlayerSteps.Condition() {
            public boolean holds() throws Exception {
                return GameDriver.getInt("transitionType") == 2 && GameDriver.getInt("transitionPhase") == 5;
            }
        }, 25000);
        Thread.sleep(200);
    }

    /** The tonic lies right of the start, above the enemy: 5 beside it picks it up. */
    static void takeTheTonic() throws Exception {
        ScenesTest.walkToX(114);
        GameDriver.press(GameDriver.UP, 300);
        PlayerSteps.Condition tonicTaken = new PlayerSteps.Condition() {
            public boolean holds() throws Exception {
                int[][] items = (int[][]) GameDriver.field(hero(), "items");
                // Slot 0 holds the tonic, item type 3, once it is taken.
                return items[0] != null && items[0][0] == 3;
            }
        };
        // a press while the hero still turns is not taken: press again
        for (int i = 0; i < 3 && !tonicTaken.holds(); i++) {
            PlayerSteps.press('5');
            Thread.sleep(1000);
        }
        // If three presses did not take the tonic, this final wait fails the test.
        PlayerSteps.waitFor("the tonic in the items", tonicTaken, 1000);
        ChapterTest.waitForNoticeToEnd();
    }

    /** Pause menu, inventory, 5 on the tonic opens Use/Back, 5 on Use drinks it; back to play. */
    static void drinkTheTonic() throws Exception {
        PlayerSteps.openPauseMenu();
        PlayerSteps.choose(54);
        GameDriver.waitForState(11, 3000);
        Thread.sleep(500);
        PlayerSteps.press('5');
        // The first 5 opens Use/Back (mode 2), and the second drinks the tonic and returns to mode
        // 1.
        assertEquals(2, GameDriver.getInt("inventoryMode"));
        PlayerSteps.press('5');
        assertEquals(1, GameDriver.getInt("inventoryMode"));
        // Right soft key twice: inventory to pause menu (state 10), then pause menu to play (state
        // 14).
        PlayerSteps.press(PlayerSteps.SOFT_RIGHT);
        GameDriver.waitForState(10, 3000);
        PlayerSteps.waitForMenuIdle();
        PlayerSteps.press(PlayerSteps.SOFT_RIGHT);
        GameDriver.waitForState(14, 3000);
    }

    @Test
    public void a_theEnemyGrabsTheHeroUntilTheGameIsOverThoughTheTonicHeals() throws Exception {
        assertEquals(0, intField(enemy(), "state"));
        takeTheTonic();
        walkUnderTheEnemy();
        // currentLevel reads 1 only once the hero has crossed the checkpoint.
        assertEquals("the checkpoint on the way was written", 1, GameDriver.getInt("currentLevel"));
        PlayerSteps.waitFor("the first grab", new PlayerSteps.Condition() {
            public boolean holds() throws Exception {
                return intField(hero(), "health") < 100;
            }
        }, 8000);
        // 100 - 8 = 92.
        assertEquals("a grab costs 8", 92, intField(hero(), "health"));
        Thread.sleep(300);
        // the HUD bar no longer reaches its right end
        assertTrue((GameDriver.screen().getRGB(78, 8) & 0xffffff) != 0x00ff00);
        // the tonic gives back half the hero's 100 health, up to 100
        drinkTheTonic();
        // Drinking empties slot 0.
        assertNull(((int[][]) GameDriver.field(hero(), "items"))[0]);
        // 92 + 50 is 142, capped at 100.
        assertEquals(100, intField(hero(), "health"));
        waitForContinueQuestion();
        assertEquals(0, intField(hero(), "health"));
        assertEquals("Yes preselected", 0, GameDriver.getInt("continueChoice"));
        GameDriver.saveScreen("target/fight-game-over.png");
    }

    @Test
    public void b_yesRestoresTheCheckpointWithOneContinue() throws Exception {
        // stats[7] counts continues: 0 before Yes, 1 after.
        assertEquals(0, ((int[]) GameDriver.get("stats"))[7]);
        PlayerSteps.press(PlayerSteps.FIRE);
        PlayerSteps.waitFor("play again", new PlayerSteps.Condition() {
            public boolean holds() throws Exception {
                // Phase -1 marks the transition as over.
                return GameDriver.getInt("transitionPhase") == -1;
            }
        }, 3000);
        assertEquals(14, GameDriver.getInt("state"));
        assertEquals(1, ((int[]) GameDriver.get("stats"))[7]);
        Object hero = hero();
        assertEquals(100, intField(hero, "health"));
        // back where the hero crossed the checkpoint, between the start (40) and his death (148)
        int x = intField(hero, "posX") >> 8;
        // posX is also fixed point: >> 8 gives pixels.
        assertTrue("hero x " + x, x > 40 && x < 100);
        Object enemy = enemy();
        assertEquals(0, intField(enemy, "state"));
        assertEquals(20, intField(enemy, "health"));
        assertEquals(128, intField(enemy, "posX") >> 8);
        GameDriver.saveScreen("target/fight-continued.png");
    }

    @Test
    public void c_fiveThrowsTheEnemyWhichDiesAndDropsItsItem() throws Exception {
        final Object enemy = enemy();
        // Kills are read first because earlier tests share the stats; only the step of +1 is
        // checked.
        int kills = ((int[]) GameDriver.get("stats"))[3];
        // the checkpoint lies before the second coin, so the puzzle speaks again on the way
        walkPastTheSecondCoin();
        // from the side, out of its sight, into reach (24 px)
        holdUntil(RIGHT, new PlayerSteps.Condition() {
            public boolean holds() throws Exception {
                // 108 px is 20 px short of the enemy at 128, inside the 24 px reach.
                return intField(hero(), "posX") >> 8 >= 108;
            }
        });
        assertEquals(0, intField(enemy, "state"));
        PlayerSteps.press('5');
        PlayerSteps.waitFor("the knock-back", new PlayerSteps.Condition() {
            public boolean holds() throws Exception {
                // State 100 is the knock-back and 104 the death, as the waits' labels name them.
                return intField(enemy, "state") == 100;
            }
        }, 2000);
        assertEquals("the throw takes all 20", 0, intField(enemy, "health"));
        // The coin count is read before the death so that the pickup shows as +1.
        int coins = ((int[]) GameDriver.field(hero(), "params"))[6];
        GameDriver.saveScreen("target/fight-knocked-back.png");
        PlayerSteps.waitFor("the enemy's death", new PlayerSteps.Condition() {
            public boolean holds() throws Exception {
                return intField(enemy, "state") == 104;
            }
        }, 5000);
        assertEquals(kills + 1, ((int[]) GameDriver.get("stats"))[3]);
        // its coin drops where it died, and the hero beside it takes it on touch
        Object drop = actor(16, 0);
        assertNotNull(drop);
        assertEquals(1, ((int[]) GameDriver.field(drop, "params"))[6]);
        assertEquals(intField(enemy, "posX") >> 8, intField(drop, "posX") >> 8);
        assertEquals(coins + 1, ((int[]) GameDriver.field(hero(), "params"))[6]);
    }

    /** Holds the key, as a thumb would, until the condition holds. */
    static void holdUntil(int key, PlayerSteps.Condition condition) throws Exception {
        // The key is pressed and released directly because the hold lasts until the condition
        // holds. finally releases it even when the wait fails, so it is never left down for later
        // steps.
        DisplayAccess display = MIDletBridge.getMIDletAccess(GameDriver.start()).getDisplayAccess();
        display.keyPressed(key);
        try {
            PlayerSteps.waitFor("the walk", condition, 3000);
        } finally {
            display.keyReleased(key);
        }
        Thread.sleep(150);
    }

    @Test
    public void d_noGoesToTheMainMenu() throws Exception {
        // A new chapter brings back the enemy killed in c_ and starts the hero over.
        PlayerSteps.quitToMainMenu();
        startChapter();
        walkUnderTheEnemy();
        waitForContinueQuestion();
        // Right moves the choice from Yes (0) to No (1).
        PlayerSteps.press(RIGHT);
        assertEquals(1, GameDriver.getInt("continueChoice"));
        PlayerSteps.press(PlayerSteps.FIRE);
        // The transition to the main menu (state 5) takes longer than other steps, so 10 s are
        // allowed.
        GameDriver.waitForState(5, 10000);
    }
}
