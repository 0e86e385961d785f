import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts the game loop, the splash loads, and the sound question comes over the title. */
public class StartupTest {

    @Test
    public void splashLoadsAndTheSoundQuestionShowsOverTheTitle() throws Exception {
        GameDriver.start();
        assertEquals(0, GameDriver.getInt("runState"));
        GameDriver.waitForState(3, 30000);
        Thread.sleep(500);
        assertTrue(((Boolean) GameDriver.get("dialogShown")).booleanValue());
        assertEquals(11, GameDriver.getInt("dialogId"));
        assertTrue(GameDriver.get("sprites") != null);
    }
}
