/*
 * Plays the end of stage 18 and then starts the MIDlet again in the same emulator, checking that
 * the high-score table and the opened stages are still there. While the loop is paused the player
 * is put on each treasure and one frame is stepped; the loop is then resumed so the game's own
 * screens take over. FIRE and menu choices drive the summary, the story, the name entry and Exit.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class EndingTest {

    @Test
    public void afterStage18TheEndingStoryTheNameAndAfterExitTheNextStartKeepsTheTableAndTheStages() {
        GameHarness.playStage(18);
        GameHarness.noGhosts();
        GameHarness.pause();
        GameHarness.placePlayer(5, 11);
        // One frame with no keys picks up the treasure under the player.
        GameHarness.frame(0);
        GameHarness.placePlayer(14, 11);
        GameHarness.frame(0);
        GameHarness.placePlayer(20, 8);
        GameHarness.frame(0);
        // No frame is stepped here: the resumed loop takes this treasure itself.
        GameHarness.placePlayer(10, 5);                              // the last treasure
        GameHarness.resume();
        // Screen 2 is the view going to the rising goal, as in GoalTest.
        GameHarness.waitFor(() -> GameHarness.screen() == 2);
        GameHarness.playing();
        GameHarness.pause();
        GameHarness.placePlayer(26, 5);                              // the goal
        // 3000 beats the table's top default of 2500, so the name screen follows the story.
        Player2.score = 3000;
        GameHarness.resume();
        GameHarness.onScreen(9);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.onScreen(12);
        // messageIndex is 12 here, and 12 + 25 = 37.
        assertEquals(37, GameScreen.messageIndex + 25);              // the ending story
        GameHarness.press(GameHarness.FIRE);
        GameHarness.onScreen(13);
        // The first letter goes from A to a space, and the name " AAAA" is checked after the
        // restart.
        GameHarness.press(GameHarness.DOWN);                         // A -> space
        GameHarness.press(GameHarness.FIRE);
        GameHarness.onScreen(15);
        int score = Player2.score;
        GameHarness.choose(5);                                       // Exit
        // Kept before Exit so the waits below can tell when the MIDlet, and then the GameScreen
        // instance, have been replaced.
        Game_002 game = GameScreen.app;
        GameScreen first = GameScreen.instance;
        GameHarness.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game);

        GameScreen.keyState = GameScreen.keyLatched = 0;            // Exit's key went up after the game had gone
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true); // the next start
        GameHarness.waitFor(() -> GameScreen.instance != first);
        GameHarness.onScreen(20);
        // Back through the language and sound screens; savedScores is now read from the new
        // instance.
        GameHarness.toMainMenu(0, true);
        assertEquals(score, ((int[]) GameHarness.get("savedScores"))[0]);
        assertEquals(" AAAA", GameOverTest.name(0));
        GameHarness.choose(1);                                       // Continue lists every stage
        GameHarness.onScreen(16);
        assertEquals(18, GameHarness.get("optionCount"));
        assertEquals("Level 18", GameHarness.item(16));
    }
}
