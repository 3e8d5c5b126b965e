package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.bubbles.Mid;

// Full mode stays off, so the list views are opened here by the program's own calls, each on a thread
// of its own as the game thread would run it, while the MIDlet's loop shows no screen and reads no keys.
public class PanelTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    /**
     * Mode 0 keeps the MIDlet's loop away from the view. runView returns only when the view
     * closes, so it runs on its own thread. The caller either joins that thread or closes the view
     * with RIGHT_SOFT.
     */
    static Thread open(int mode, int title) {
        GameCanvas.mode = 0;
        Thread view = new Thread(() -> TextEntryView.runView(mode, 1, " ".toCharArray(), GameCanvas.texts[title].toCharArray(), GameCanvas.font, Mid.gameCanvas, 4));
        view.start();
        Phone.waitForView(mode);
        return view;
    }

    @Test
    public void theLevelSelectStartsTheChosenLevelAndRefusesALockedOne() throws InterruptedException {
        Mid.savedLevel = 2;
        Thread view = open(5, 66);
        // The list opens on the saved level.
        assertEquals(2, GameCanvas.selectedIndex);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // DOWN moves past the saved level to a locked one. FIRE there leaves view 5 up instead of
        // starting a level.
        assertEquals(5, Mid.gameCanvas.overlay.mode);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        view.join(5000);
        assertFalse(view.isAlive());
        assertEquals(2, BubbleGame.level);
        assertEquals(2, GameCanvas.mode);
        // Level index 2 is titled counting from one.
        assertEquals("Level 3", GameCanvas.levelTitle);
    }

    @Test
    public void upAndDownMoveTheSelectionWithinTheList() {
        Mid.savedLevel = 39;
        open(5, 66);
        assertEquals(39, GameCanvas.selectedIndex);
        Phone.press(Phone.DOWN);
        // 39 is the last of the 40 levels, so DOWN stays put.
        assertEquals(39, GameCanvas.selectedIndex);
        Phone.press(Phone.UP);
        assertEquals(38, GameCanvas.selectedIndex);
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void theStandingsBackLandsInTheLevelSelect() {
        GameCanvas.otherScores = new String[]{"Score 120", "Lives 2", "Best score 300"};
        open(7, 39);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForView(5);
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void theHighScoreTablesThreeLayoutsDrawTheirRows() {
        GameCanvas.scoreEntries = new String[][]{{"ann", "900"}, {"bob", "800"}, {"cid", "700"}, {"dan", "600"}, {"eve", "500"}, {"me", "100"}};
        // up to five rows of 36, six rows of 40, five rows of 26 then a gap of 8 and the player's own row:
        // {entries shown, row height, top of each row in view}, each text in the middle of its row
        int[][] layouts = {{5, 36, 13, 49, 85, 121, 157}, {6, 40, 13, 53, 93, 133}, {7, 26, 13, 39, 65, 91, 117, 151}};
        for (int[] layout : layouts) {
            GameCanvas.visibleEntries = layout[0];
            open(4, 13);
            int[] screen = shot();
            // Text is 12 high and centred in its row. For rows of 36 the margin is (36 - 12) / 2 =
            // 12, so the row at 13 holds text from 25 to 37.
            int margin = (layout[1] - 12) / 2;
            for (int i = 2; i < layout.length; i++) {
                assertFalse("no text above the row at " + layout[i], textIn(screen, layout[i], layout[i] + margin - 1));
                assertTrue("a row at " + layout[i], textIn(screen, layout[i] + margin, layout[i] + margin + 12));
            }
            Phone.press(Phone.RIGHT_SOFT);
        }
    }

    static int[] shot() {
        // 176x208 is the screen size the phone is started with.
        Image image = Image.createImage(176, 208);
        Mid.gameCanvas.paint(image.getGraphics());
        int[] rgb = new int[176 * 208];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 208);
        return rgb;
    }

    static boolean textIn(int[] rgb, int top, int bottom) {
        for (int i = top * 176; i < bottom * 176; i++) {
            // Only fully white pixels count as text, the colour of the font's one entry.
            if ((rgb[i] & 0xFFFFFF) == 0xFFFFFF) {
                return true;
            }
        }
        return false;
    }
}
