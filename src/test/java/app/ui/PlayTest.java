package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.bubbles.Mid;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @Test
    public void a_fromTheSplashToAPlayedLevel() {
        Phone.start();
        assertEquals("Play", GameCanvas.menuEntries[0].text);
        Phone.play();
        assertEquals("Level 1", GameCanvas.levelTitle);

        // two neighbours of one colour in the first row, and a shot of that colour above them
        BubbleGame game = Mid.gameCanvas.game;
        BubbleSprite pair = BubbleGame.headBubble;
        // This takes a bubble in the first row, at y 40, with x from 40 to 130.
        while (pair.y != 40 || pair.x < 40 || pair.x > 130) {
            pair = pair.next;
        }
        // Recolouring its next neighbour makes a run of three once the shot lands between them.
        pair.next.color = pair.color;
        game.shotColor = pair.color;
        game.shotX = (pair.x + pair.next.x) / 2;
        int live = BubbleSprite.activeCount;
        Mid.gameCanvas.keyPressed(Phone.DOWN);
        // The score is checked too, because the insert may already have popped by the time it is
        // polled.
        Phone.waitFor("the shot inserted", () -> BubbleSprite.activeCount > live || BubbleGame.score > 0, 5000);
        Mid.gameCanvas.keyReleased(Phone.DOWN);
        Phone.waitFor("the run of three popped", () -> BubbleGame.score > 0, 5000);
        assertTrue(BubbleGame.score >= 3);
    }

    @Test
    public void b_aColourBombOnAWildcardPopsItAndPlayGoesOn() {
        // This runs on in the level left by a, so it needs a's start and must sort after it.
        BubbleGame game = Mid.gameCanvas.game;
        // the topmost bubble: the first that a shot dropped above it meets
        BubbleSprite wildcard = null;
        for (BubbleSprite bubble = BubbleGame.headBubble; bubble != null; bubble = bubble.next) {
            // This skips bubbles outside the 20 to 156 band and any that are in state 5 or going
            // to it.
            if (bubble.x >= 20 && bubble.x <= 156 && bubble.state != 5 && bubble.nextState != 5 && (wildcard == null || bubble.y < wildcard.y)) {
                wildcard = bubble;
            }
        }
        // the shot back at the top first, so that it meets nothing else on the way
        game.shotY = 9;
        wildcard.color = -1;
        game.shotColor = -3;
        game.shotX = wildcard.x;
        Mid.gameCanvas.keyPressed(Phone.DOWN);
        // bombFlashUntil > 0 rules out the value it has before any bomb.
        Phone.waitFor("the bomb's flash to end", () -> BubbleGame.bombFlashUntil > 0 && GameCanvas.now > BubbleGame.bombFlashUntil, 5000);
        Mid.gameCanvas.keyReleased(Phone.DOWN);
        for (BubbleSprite bubble = BubbleGame.headBubble; bubble != null; bubble = bubble.next) {
            assertTrue(bubble.color != -1);
        }
    }
}
