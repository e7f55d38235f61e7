/*
 * Plays stage 1 to its end: finds the hidden item, collects the treasures by placing the player on
 * them, watches the goal rise and enters it. It then checks the summary's bonus and that stage 2
 * opens in the Continue list. Frames are stepped by hand while the loop is paused, and the loop is
 * resumed wherever a screen change must run by itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GoalTest {

    @Test
    public void allTreasureRaisesTheGoalWhichEndsTheStageWithItsSummaryAndOpensTheNext() {
        GameHarness.playStage(1);
        GameHarness.noGhosts();
        GameHarness.pause();
        GameHarness.placePlayer(4, 9);
        // Fire from (4, 9) digs (5, 10), which holds the stage's one hidden item.
        GameHarness.frame(16);                                       // dig out the hidden item and take it
        GameHarness.frames(20, 0);
        GameHarness.placePlayer(5, 10);
        GameHarness.frame(0);
        assertEquals(1, Level.hiddenFound);
        // Lives go from 3 to 4.
        assertEquals(4, Player2.lives);                              // every hidden item found: a life
        GameHarness.placePlayer(10, 10);
        // frame returns the player's update result, and 0 means the stage goes on.
        assertEquals(0, GameHarness.frame(0));                       // one treasure left
        GameHarness.placePlayer(2, 5);                               // the last one
        int score = Player2.score;
        GameHarness.resume();
        GameHarness.waitFor(() -> GameHarness.screen() == 2);        // the view goes to the goal as it rises
        GameHarness.playing();
        // The last treasure adds 15.
        assertEquals(score + 15, Player2.score);
        assertTrue(Level.goalSprite.visible);
        // The goal has risen to row 5: 5 * 16 = 80 pixels.
        assertEquals(5 * 16, Level.goalSprite.posY);

        GameHarness.pause();
        // The player is put on the goal's cell.
        GameHarness.placePlayer(9, 5);
        score = Player2.score;
        GameHarness.resume();
        GameHarness.onScreen(9);                                     // the summary
        // hidden items 1/1 = 100% = 1000; (4 lives - 1) * 3 + 3 hit points = 12 * 25 = 300
        assertEquals(score + 1300, Player2.score);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.onScreen(6);
        // Text item 11 holds the next stage's title, and unlockedStage 1 means stage 2 is open.
        assertEquals("Level 02", GameHarness.text(11));
        assertEquals(1, GameHarness.get("unlockedStage"));

        GameHarness.press(GameHarness.FIRE);                         // to the main menu, then Continue
        GameHarness.waitFor(() -> GameHarness.screen() == 1);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.playing();
        GameHarness.key(-6);
        GameHarness.onScreen(7);
        GameHarness.choose(3);
        GameHarness.onScreen(15);
        assertEquals("Continue", GameHarness.item(1));
        GameHarness.choose(1);
        GameHarness.onScreen(16);
        assertEquals("Level 02", GameHarness.item(0));
        assertEquals("Back", GameHarness.item(1));
        // With one stage opened, the list is Level 02 then Back; picking Level 02 sets stageIndex
        // to 1, the 0-based index of stage 2.
        GameHarness.choose(0);
        GameHarness.onScreen(6);
        assertEquals(1, GameHarness.get("stageIndex"));
    }
}
