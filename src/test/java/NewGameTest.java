/*
 * Starts the MIDlet afresh and plays New game through the intro story, the Level 01 card and the
 * map overview, checking the starting lives, hit points, score and cell. It then walks right,
 * picks Restart from the pause menu, and checks that the lost hit point puts the player back,
 * visible, on the start cell.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameTellsTheIntroShowsLevel01ThenPlaysAndALostLifeGoesOnFromTheStart() {
        GameHarness.start();
        GameHarness.toMainMenu(0, true);
        GameHarness.choose(0);
        GameHarness.onScreen(11);
        // messageIndex is 11 here, and 11 + 25 = 36.
        assertEquals(36, GameScreen.messageIndex + 25);              // the intro story
        GameHarness.press(GameHarness.FIRE);
        GameHarness.onScreen(6);
        assertEquals("Level 01", GameHarness.text(11));
        assertEquals(3, Player2.lives);
        assertEquals(3, Player2.hitsLeft);
        assertEquals(0, Player2.score);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.screen() == 1);       // the map overview
        GameHarness.press(GameHarness.FIRE);
        GameHarness.playing();
        // The start cell (2, 9), which other tests also use with placePlayer.
        assertEquals(2, GameHarness.column());
        assertEquals(9, GameHarness.row());

        GameHarness.hold(GameHarness.RIGHT, () -> GameHarness.column() >= 4);
        GameHarness.key(-6);                                          // soft key: the pause menu
        GameHarness.onScreen(7);
        GameHarness.choose(1);                                        // Restart: the player dies
        // Waits through the dying state 64 and out of it before play resumes.
        GameHarness.waitFor(() -> GameScreen.player.actionState == 64);
        GameHarness.waitFor(() -> GameScreen.player.actionState != 64);
        GameHarness.playing();
        // Restart costs one hit point, 3 to 2, but no life.
        assertEquals(2, Player2.hitsLeft);
        assertEquals(2, GameHarness.column());
        assertEquals(9, GameHarness.row());
        assertTrue(GameScreen.player.motion.visible);
    }
}
