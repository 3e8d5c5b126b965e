package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import z.playw.bubbles.Mid;

public class PlayTest {
    @Test
    public void fromTheSplashToAPlayedLevel() {
        Phone.start();
        assertEquals("Play", GameCanvas.menuEntries[0].text);
        Phone.play();
        assertEquals("Level 1", GameCanvas.levelTitle);

        // two neighbours of one colour in the first row, and a shot of that colour above them
        BubbleGame game = Mid.gameCanvas.game;
        BubbleSprite pair = BubbleGame.headBubble;
        while (pair.y != 40 || pair.x < 40 || pair.x > 130) {
            pair = pair.next;
        }
        pair.next.color = pair.color;
        game.shotColor = pair.color;
        game.shotX = (pair.x + pair.next.x) / 2;
        int live = BubbleSprite.activeCount;
        Mid.gameCanvas.keyPressed(Phone.DOWN);
        Phone.waitFor("the shot inserted", () -> BubbleSprite.activeCount > live || BubbleGame.score > 0, 5000);
        Mid.gameCanvas.keyReleased(Phone.DOWN);
        Phone.waitFor("the run of three popped", () -> BubbleGame.score > 0, 5000);
        assertTrue(BubbleGame.score >= 3);
    }
}
