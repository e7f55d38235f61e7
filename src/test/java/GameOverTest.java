/*
 * Drives stage 1 to a game over and checks the name entry and the high-score table that it fills.
 * While the loop is paused, lives and hit points are set to one, so Restart from the pause menu
 * costs the last life, and a score of 2200 lands in row 1 of the five-row table. name reads one
 * row of savedNames from the current instance, and EndingTest uses it as well.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest {

    static String name(int row) {
        return new String(((char[][]) GameHarness.get("savedNames"))[row]);
    }

    @Test
    public void gameOverWithAHighScoreTakesANameThatTheTableShows() {
        GameHarness.playStage(1);
        GameHarness.pause();
        Player2.score = 2200;                                        // between the first and second entries
        Player2.lives = 1;
        Player2.hitsLeft = 1;
        GameHarness.resume();
        // Key code -6 is the soft key that opens the pause menu (screen 7).
        GameHarness.key(-6);
        GameHarness.onScreen(7);
        GameHarness.choose(1);                                       // Restart: the last hit point of the last life
        GameHarness.onScreen(8);                                     // Game over
        GameHarness.press(GameHarness.FIRE);
        GameHarness.onScreen(13);
        BitmapFont font = GameScreen.instance.textRenderer;          // five letter cells, one advance apart
        // Five advances are subtracted from 176 before the shift halves the rest: with glyph 10
        // and spacing 2 that is (176 - 60) >> 1 = 58.
        assertEquals(176 - 5 * (font.glyphWidth + font.letterSpacing) >> 1, GameHarness.get("drawX"));
        // Trace: the first letter goes up to B, the second goes down twice through space to Z,
        // then LEFT past the first letter wraps to the fifth, which goes up to B, giving BZAAB.
        GameHarness.press(GameHarness.UP);                           // A -> B
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.DOWN);                         // A -> space
        GameHarness.press(GameHarness.DOWN);                         // -> Z
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.LEFT);                         // wraps to the fifth letter
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.onScreen(15);
        assertEquals("BZAAB", name(1));
        assertEquals(2200, ((int[]) GameHarness.get("savedScores"))[1]);
        // The old row 1 (2000) moves to row 2, and row 4 now holds 1000, which was the default in
        // row 3.
        assertEquals(2000, ((int[]) GameHarness.get("savedScores"))[2]);  // the rest moved down
        assertEquals(500 + 500, ((int[]) GameHarness.get("savedScores"))[4]);
        // The High scores screen (18) shows the same saved row.
        GameHarness.choose(2);
        GameHarness.onScreen(18);
        assertEquals("BZAAB", name(1));
    }
}
