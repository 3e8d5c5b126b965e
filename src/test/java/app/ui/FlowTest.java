/*
 * Runs three checks in name order against one MIDlet, started once from the plain JAD by start().
 * Each test begins where the previous one left the phone, so c relies on b having returned to the
 * main menu through Phone.quit().
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.bubbles.Mid;

// The plain JAD: no portal, no flags.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlowTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void a_outsideFullModeTheMenusLoseSelectLevelMoreGamesAccountAndWithoutTheExtendedTableHighScores() {
        assertArrayEquals(new short[]{1, 2, 3, 4, 5}, GameCanvas.keyTables[0]);
        assertArrayEquals(new short[]{9}, GameCanvas.keyTables[5]);
    }

    @Test
    public void b_pauseAndResumeKeepTheClock() {
        Phone.play();
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, GameCanvas.mode);
        assertEquals(7, GameCanvas.menuEntries[0].action);
        Phone.pause(600);
        Phone.press(Phone.FIRE);
        assertEquals(2, GameCanvas.mode);
        // The 600 ms wait is twice this 300 ms bound, so the check fails if BubbleGame.pauseTime
        // still holds the moment play was paused once play resumes.
        assertTrue(GameCanvas.now - BubbleGame.pauseTime < 300);
        Phone.quit();
        assertEquals(1, GameCanvas.menuEntries[0].action);
    }

    @Test
    public void c_gameOverReturnsToTheMainMenuWithProgressReset() {
        BubbleGame.loadProgress();
        // A saved single life lets one lost chain end the game; the progress is reloaded
        // afterwards so the asserts read what game over stored, not fields left in memory.
        BubbleGame.lives = 1;
        BubbleGame.saveProgress();
        Phone.play();
        Mid.gameCanvas.game.chainSpeed = 30000;
        Phone.waitFor("the main menu", () -> GameCanvas.mode == 1, 20000);
        assertEquals(1, GameCanvas.menuEntries[0].action);
        BubbleGame.loadProgress();
        assertEquals(-1, BubbleGame.level);
        assertEquals(3, BubbleGame.lives);
        assertEquals(0, BubbleGame.score);
    }
}
