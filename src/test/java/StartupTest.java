import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.Test;

/**
 * The MIDlet starts the game loop; the splash shows both logos and text 22, the loader's bar
 * fills, the sound question comes over the title, and 5 on the title opens the main menu.
 */
public class StartupTest {

    private static int rgb(BufferedImage screen, int x, int y) {
        // Drops the alpha byte so values compare with 0xRRGGBB constants.
        return screen.getRGB(x, y) & 0xffffff;
    }

    /** True when the 128x128 game area has a pixel of another colour than its corner's. */
    private static boolean drawnOn(BufferedImage screen, int background) {
        // A frame whose corner has another colour belongs to a different background, so it never
        // counts.
        if (rgb(screen, 1, 1) != background) {
            return false;
        }
        // Rows and columns 8 to 119 keep the screen edges out, and every second row is enough to
        // find a drawing.
        for (int y = 8; y < 120; y += 2) {
            for (int x = 8; x < 120; x++) {
                if (rgb(screen, x, y) != background) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void splashLoaderSoundQuestionAndTitleLeadToTheMainMenu() throws Exception {
        GameDriver.start();
        assertEquals(0, GameDriver.getInt("runState"));
        // Splash: first logo on white, second logo on black, then text 22 on black.
        boolean firstLogo = false, bar = false;
        int[] secondLogo = null, text22 = null;
        long end = System.currentTimeMillis() + 30000;
        // Polls every 20 ms until the title (state 3) is reached or 30 s pass.
        while (GameDriver.getInt("state") != 3 && System.currentTimeMillis() < end) {
            int state = GameDriver.getInt("state");
            int time = GameDriver.getInt("stateTime");
            BufferedImage screen = GameDriver.screen();
            // Each time window stays 1000 ms clear of the next, so frames near a switch are not
            // sampled.
            if (state == 2 && time > 500 && time < 3500) {
                firstLogo |= drawnOn(screen, 0xffffff);
            } else if (state == 2 && time > 4500 && time < 7500) {
                if (secondLogo == null && drawnOn(screen, 0)) {
                    secondLogo = screen.getRGB(0, 0, 128, 128, null, 0, 128);
                }
            } else if (state == 2 && time > 8500 && time < 11500) {
                if (text22 == null && drawnOn(screen, 0)) {
                    text22 = screen.getRGB(0, 0, 128, 128, null, 0, 128);
                }
            } else if (state == 4) {
                // The bar's outline runs from 32 to 96 and its red fill grows inside it.
                bar |= rgb(screen, 32, 95) == 0xffffff && rgb(screen, 34, 96) == 0x900000;
            }
            Thread.sleep(20);
        }
        assertTrue("first logo", firstLogo);
        assertTrue("second logo", secondLogo != null);
        // Both frames are on black, so differing pixels show that the screen changed after the
        // second logo.
        assertTrue("text 22", text22 != null && !java.util.Arrays.equals(secondLogo, text22));
        assertTrue("loader bar", bar);

        // The sound question (dialog 11, No first) over the grey title; it cannot be cancelled.
        GameDriver.waitForState(3, 5000);
        Thread.sleep(500);
        assertTrue(((Boolean) GameDriver.get("dialogShown")).booleanValue());
        assertEquals(11, GameDriver.getInt("dialogId"));
        assertEquals(0, GameDriver.getInt("dialogAnswer"));
        assertEquals(0x8f8f8f, rgb(GameDriver.screen(), 2, 2));
        // The dialog stays after the right soft key, so it cannot be dismissed without an answer.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        Thread.sleep(500);
        assertTrue(((Boolean) GameDriver.get("dialogShown")).booleanValue());
        // Up moves the answer from No (0) to Yes (1).
        GameDriver.press(GameDriver.UP);
        assertEquals(1, GameDriver.getInt("dialogAnswer"));
        GameDriver.press(GameDriver.FIRE);
        Thread.sleep(800);
        assertFalse(((Boolean) GameDriver.get("dialogShown")).booleanValue());
        // Yes turns sound on and starts music 0.
        assertTrue(((Boolean) GameDriver.get("soundEnabled")).booleanValue());
        assertEquals(0, GameDriver.getInt("currentSoundId"));

        // The title waits for 5.
        Thread.sleep(500);
        assertEquals(3, GameDriver.getInt("state"));
        GameDriver.press('5');
        GameDriver.waitForState(5, 3000);
    }
}
