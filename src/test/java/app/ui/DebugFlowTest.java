/*
 * JUnit tests, run in name order, that drive the game through the Phone helper started once with
 * ARGS. Later tests build on what earlier ones leave: c quits and saves level index 9, and d
 * expects level 10 after a restart.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.bubbles.Mid;

// The extended table and the debug flag's cheat keys (7 wins a level), record stores in files so that they outlive a restart.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DebugFlowTest {
    /**
     * The restarted run reuses the same arguments, so it sees the same properties and file-backed
     * stores.
     */
    static final String[] ARGS = {"--propertiesjad", Phone.jad("sflags: 0101\n"), "--rms", "file"};

    @BeforeClass
    public static void start() {
        Phone.start(ARGS);
    }

    @Test
    public void a_theExtendedTableKeepsHighScoresInTheMainMenu() {
        // Row 0 of keyTables is expected to hold exactly these actions.
        assertArrayEquals(new short[]{1, 13, 2, 3, 4, 5}, GameCanvas.keyTables[0]);
    }

    @Test
    public void b_aWonLevelLoadsTheNextLevelFile() {
        Phone.play();
        int level = BubbleGame.level;
        int[] path = BubbleGame.pathPoints;
        Phone.press('7');
        Phone.waitFor("the level won", () -> GameCanvas.state == 3, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the next level", () -> BubbleGame.level == level + 1 && GameCanvas.state == 6, 20000);
        assertEquals("Level " + (level + 2), GameCanvas.levelTitle);
        // A different pathPoints array shows that the next level's track was loaded rather than
        // the old one kept.
        assertNotSame(path, BubbleGame.pathPoints);
    }

    @Test
    public void c_levelTenLeadsToTheChapterScreen() {
        Phone.quit();
        // Level index 9 is saved so that winning it reaches the chapter screen, state 7, before
        // index 10.
        BubbleGame.level = 9;
        BubbleGame.saveProgress();
        Phone.play();
        Phone.press('7');
        Phone.waitFor("the level won", () -> GameCanvas.state == 3, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the chapter screen", () -> GameCanvas.state == 7, 20000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("level 11", () -> BubbleGame.level == 10 && GameCanvas.state == 6, 5000);
        Phone.quit();
    }

    @Test
    public void d_aSavedGameAndTheSoundSettingSurviveARestart() {
        boolean sound = Mid.musicOn;
        Phone.choose(2);
        // Options are opened and the music toggle chosen, which select saves at once.
        Phone.choose(9);
        Phone.press(Phone.RIGHT_SOFT);
        Object[] after = (Object[]) Phone.restart("app.ui.DebugFlowTest", "soundAndLevelAfterAStart");
        assertEquals(!sound, after[0]);
        assertEquals(10, after[1]);
    }

    /**
     * Runs in the restarted program and returns the music flag read right after start, together
     * with the level once play begins.
     */
    public static Object soundAndLevelAfterAStart() {
        Phone.start(ARGS);
        boolean sound = Mid.musicOn;
        Phone.play();
        return new Object[]{sound, BubbleGame.level};
    }
}
