/*
 * Checks the map view and the pause menu on stage 2, with the loop left running and keys sent
 * through the emulator's display. The map test holds keys until the view reaches its right and top
 * edges. It then samples the four arrow sprites for about 400 ms into shown, so an arrow that
 * blinks between samples still counts. The pause test walks the pause menu, its Options screen,
 * Continue and Exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MapAndPauseTest {

    /**
     * OR-accumulated, so an arrow seen in any sample counts; cleared before sampling.
     */
    private static final boolean[] shown = new boolean[4];

    @Before
    public void playStageTwo() {
        GameHarness.playStage(2);
        GameHarness.noGhosts();
    }

    private static void watchArrows() {
        shown[0] |= GameScreen.leftArrow.visible;    // the view can go left
        shown[1] |= GameScreen.rightArrow.visible;   // right
        shown[2] |= GameScreen.upArrow.visible;      // up
        shown[3] |= GameScreen.downArrow.visible;    // down
    }

    @Test
    public void theMapViewScrollsShowsWhereItCanGoAndFireReturnsToPlay() {
        // The '*' key opens the map view, sub-state 3.
        GameHarness.key('*');
        GameHarness.waitFor(() -> (Integer) GameHarness.get("subState") == 3);
        // Read once the view is open; holding RIGHT then waits for viewX to reach it.
        int maxX = (Integer) GameHarness.get("maxX");
        GameHarness.hold(GameHarness.RIGHT, () -> (Integer) GameHarness.get("viewX") == maxX);
        GameHarness.hold(GameHarness.UP, () -> (Integer) GameHarness.get("viewY") == 0);
        java.util.Arrays.fill(shown, false);
        // Twenty samples, 20 ms apart.
        for (int i = 0; i < 20; i++) {
            watchArrows();
            GameHarness.sleep(20);
        }
        // At the top-right corner, only left and down remain.
        assertTrue(shown[0]);
        assertFalse(shown[1]);
        assertFalse(shown[2]);
        assertTrue(shown[3]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.playing();
        // FIRE brings the view back to the player, so viewX drops below maxX and the arrows go.
        assertTrue((Integer) GameHarness.get("viewX") < maxX);      // back at the player
        assertFalse(GameScreen.leftArrow.visible || GameScreen.downArrow.visible);
    }

    @Test
    public void thePauseMenuContinuesShowsTheOptionsAndLeavesToTheMainMenu() {
        int x = GameHarness.player().posX;
        // -7, the other soft key, also opens the pause menu, as -6 does below.
        GameHarness.key(-7);
        GameHarness.onScreen(7);
        assertEquals("Continue", GameHarness.item(0));
        assertEquals("Restart", GameHarness.item(1));
        assertEquals("Options", GameHarness.item(2));
        assertEquals("Exit", GameHarness.item(3));
        GameHarness.choose(2);
        GameHarness.onScreen(17);
        assertEquals("Yes", GameHarness.item(0));
        // FIRE on Options returns to the pause menu.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.onScreen(7);
        GameHarness.choose(0);
        GameHarness.playing();
        // The player has not moved while the pause menu and Options were open.
        assertEquals(x, GameHarness.player().posX);
        GameHarness.key(-6);
        GameHarness.onScreen(7);
        GameHarness.choose(3);
        GameHarness.onScreen(15);
    }
}
