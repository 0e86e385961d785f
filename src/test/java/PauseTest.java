/*
 * Drives the pause menu and the phone's interruptions through one emulator session with sound on.
 * Each test starts where the previous one left the game, so the NAME_ASCENDING order is required:
 * a leaves chapter play running, b and c start and end on the pause menu, d returns to play, and e
 * leaves the pause menu open for f. Keys go in through PlayerSteps, and results are read back from
 * the game's own fields through GameDriver. Interruptions are made by calling the MIDlet's
 * pauseApp and startApp and the canvas's hideNotify and showNotify.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The pause menu in play, and interruptions by the phone (the MIDlet paused and started again, or
 * another screen shown over the game), in one emulator run with sound on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

    @Test
    public void a_leftSoftKeyPausesAndStopsMusicRightSoftKeyResumes() throws Exception {
        // Passing true answers the sound question with Yes, so the main menu's music is playing
        // when currentSoundId is read.
        PlayerSteps.toMainMenu(true);
        assertEquals("menu music", 0, GameDriver.getInt("currentSoundId"));
        // Entry 32 starts a new game, and waitForPlay then waits past the loader.
        PlayerSteps.choose(32);
        PlayerSteps.waitForPlay();
        PlayerSteps.openPauseMenu();
        // A currentSoundId of -1 is the no-sound value, here expected as soon as the pause menu is
        // open.
        assertEquals("music stops", -1, GameDriver.getInt("currentSoundId"));
        // The pause menu's entries in the order they must appear. indexOf returns each entry's
        // position among the first listCount items, so entry i must sit at index i.
        int[] offered = {49, 54, 12, 36, 51, 38};
        for (int i = 0; i < offered.length; i++) {
            assertEquals(i, PlayerSteps.indexOf(offered[i]));
        }
        GameDriver.saveScreen("target/pause-menu.png");
        // The right soft key leaves the pause menu straight back to play (state 14) without
        // choosing an entry.
        PlayerSteps.press(PlayerSteps.SOFT_RIGHT);
        GameDriver.waitForState(14, 3000);
        PlayerSteps.openPauseMenu();
        // Selecting entry 49 must also return to play, like the soft key above.
        PlayerSteps.choose(49);
        GameDriver.waitForState(14, 3000);
    }

    @Test
    public void b_soundToggleShowsOnOffAndIsSaved() throws Exception {
        PlayerSteps.openPauseMenu();
        // Sound has been on since test a, so this first toggle turns it off.
        PlayerSteps.choose(12);
        // Gives the game time to act on the selection and write the record before the field and
        // the saved byte are read.
        Thread.sleep(200);
        assertFalse(PlayerSteps.flag("soundEnabled"));
        // Byte 2 of the stored record is 0 here and 1 after the second toggle, so the setting is
        // written on each toggle, not only on leaving the menu.
        assertEquals(0, PlayerSteps.savedByte(2));
        GameDriver.saveScreen("target/pause-sound-off.png");
        PlayerSteps.press(PlayerSteps.FIRE);
        Thread.sleep(200);
        assertTrue(PlayerSteps.flag("soundEnabled"));
        assertEquals(1, PlayerSteps.savedByte(2));
        // Toggling keeps the pause menu (state 10) open, which is where test c begins.
        assertEquals(10, GameDriver.getInt("state"));
    }

    @Test
    public void c_helpAndInventoryReturnToPause() throws Exception {
        // The sleeps let each opened screen settle before the right soft key takes it back to the
        // pause menu.
        PlayerSteps.choose(36);
        GameDriver.waitForState(23, 3000);
        Thread.sleep(300);
        PlayerSteps.press(PlayerSteps.SOFT_RIGHT);
        GameDriver.waitForState(10, 3000);
        // The menu ignores keys during its opening wipe, so choose must wait for it to go idle.
        PlayerSteps.waitForMenuIdle();
        PlayerSteps.choose(54);
        GameDriver.waitForState(11, 3000);
        Thread.sleep(400);
        PlayerSteps.press(PlayerSteps.SOFT_RIGHT);
        GameDriver.waitForState(10, 3000);
        PlayerSteps.waitForMenuIdle();
    }

    @Test
    public void d_interruptionInPlayComesBackPausedAndSilent() throws Exception {
        // Returns to play so that the interruption below happens during play rather than in a
        // menu.
        PlayerSteps.choose(49);
        GameDriver.waitForState(14, 3000);
        Thread.sleep(300);
        MIDletAccess access = MIDletBridge.getMIDletAccess(GameDriver.start());
        DisplayAccess keypad = access.getDisplayAccess();
        // A key is down when the call comes in.
        keypad.keyPressed(PlayerSteps.DOWN);
        access.pauseApp();
        assertTrue(PlayerSteps.flag("suspended"));
        assertEquals("sounds stop", -1, GameDriver.getInt("currentSoundId"));
        // The frame counter is sampled, then compared after 400 ms: an unchanged value shows the
        // game loop stopped advancing while suspended.
        int frames = GameDriver.getInt("stateFrames");
        Thread.sleep(400);
        assertEquals("the loop idles", frames, GameDriver.getInt("stateFrames"));
        // After startApp the game must reopen in the pause menu (state 10), not in play.
        access.startApp();
        GameDriver.waitForState(10, 3000);
        // DOWN is still held in the emulator, yet heldKeys must be 0, and its later release must
        // leave the cursor on entry 49.
        assertEquals("keys pressed before are dropped", 0, GameDriver.getInt("heldKeys"));
        keypad.keyReleased(PlayerSteps.DOWN);
        PlayerSteps.waitForMenuIdle();
        assertEquals(49, PlayerSteps.current());
        PlayerSteps.choose(49);
        GameDriver.waitForState(14, 3000);
    }

    @Test
    public void e_anOpenYesNoBoxIsResetToNoWhenAnotherScreenHidesTheGame() throws Exception {
        PlayerSteps.openPauseMenu();
        PlayerSteps.choose(51);
        PlayerSteps.waitFor("dialog 52", new PlayerSteps.Condition() {
            public boolean holds() throws Exception {
                return PlayerSteps.flag("dialogShown") && GameDriver.getInt("menuAction") == 0;
            }
        }, 3000);
        // The box opens on No (dialogAnswer 0), and UP moves it to Yes (1).
        PlayerSteps.press(PlayerSteps.UP);
        assertEquals(1, GameDriver.getInt("dialogAnswer"));
        // What the phone calls when another screen (a call, a message) covers the game and
        // leaves again. The emulator's own screen switch sends the hide to the new screen, so the
        // canvas is told directly.
        Object game = GameDriver.get("instance");
        // Called through getClass and reflection because the game's class is only reached at run
        // time through GameDriver.
        game.getClass().getMethod("hideNotify", new Class[0]).invoke(game, new Object[0]);
        assertTrue(PlayerSteps.flag("suspended"));
        game.getClass().getMethod("showNotify", new Class[0]).invoke(game, new Object[0]);
        assertFalse(PlayerSteps.flag("suspended"));
        // The hide put the answer back to No, so the FIRE below dismisses the box without leaving.
        assertEquals("the box is back on No", 0, GameDriver.getInt("dialogAnswer"));
        PlayerSteps.press(PlayerSteps.FIRE);
        Thread.sleep(500);
        // Answering No keeps the pause menu (state 10) open for test f.
        assertEquals(10, GameDriver.getInt("state"));
    }

    @Test
    public void f_exitAsksWithDialog18AndEndsTheGame() throws Exception {
        PlayerSteps.waitForMenuIdle();
        PlayerSteps.choose(38);
        // answerYes checks that the open box is dialog 18, then presses UP to reach Yes and FIRE
        // to confirm.
        PlayerSteps.answerYes(18);
        PlayerSteps.waitFor("the game to end", new PlayerSteps.Condition() {
            public boolean holds() throws Exception {
                // A runState of -1 is the value the game must reach once it has ended.
                return GameDriver.getInt("runState") == -1;
            }
        }, 3000);
    }
}
