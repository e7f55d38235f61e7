/*
 * Plays stage two afresh before each test and checks four stage features: a teleporter, a moving
 * platform, the burning strip and a hint tile. Most tests clear the ghosts and pause the loop,
 * then step frames by hand with a key code, so positions can be checked exactly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class StageThingsTest {

    @Before
    public void playStageTwo() {
        GameHarness.playStage(2);
    }

    @Test
    public void upOnATeleporterTakesThePlayerToItsPair() {
        GameHarness.noGhosts();
        GameHarness.pause();
        GameHarness.placePlayer(3, 11);
        GameHarness.frame(0);
        GameHarness.frame(2);                                        // up
        assertEquals(256, GameScreen.player.actionState);
        assertEquals(2, GameHarness.frames(100, 0));
        assertEquals(2, GameHarness.column());
        assertEquals(5, GameHarness.row());
    }

    @Test
    public void aMovingPlatformCarriesThePlayer() {
        GameHarness.noGhosts();
        GameHarness.pause();
        GameHarness.placePlayer(11, 8);                              // on the platform at its left end
        GameHarness.frame(8);
        int x = GameHarness.player().posX;
        GameHarness.frames(20, 0);
        // Twenty frames give 40 pixels, two per frame, and the row stays 8, so the player rides
        // along with the platform rather than falling.
        assertEquals(x + 40, GameHarness.player().posX);
        assertEquals(8, GameHarness.row());
    }

    @Test
    public void theBurningStripKillsGhostsAndThePlayer() {
        GameHarness.pause();
        Ghost ghost = Level.enemies[1];
        // Multiplying by 16 puts the spawn at tile column 21, row 12, and reset then moves the
        // ghost there.
        ghost.spawnX = 21 * 16;                                      // in the pit
        ghost.spawnY = 12 * 16;
        ghost.reset();
        ghost.blinkTimer = 0;
        GameHarness.placePlayer(17, 11);
        GameScreen.player.blinkTimer = 30000;                        // shielded while the ghost burns
        GameHarness.resume();
        GameHarness.waitFor(() -> ghost.actionState == 64);
        GameHarness.pause();
        GameHarness.noGhosts();
        GameHarness.placePlayer(20, 12);
        int hits = Player2.hitsLeft;
        GameHarness.resume();
        GameHarness.waitFor(() -> GameScreen.player.actionState == 64);
        assertEquals(hits - 1, Player2.hitsLeft);
    }

    @Test
    public void aHintTileShowsItsTextOncePerGame() {
        GameHarness.noGhosts();
        GameHarness.hold(GameHarness.RIGHT, () -> GameHarness.screen() == 10);
        assertEquals(0, GameScreen.messageIndex);                    // hint 0, text 25
        GameHarness.press(GameHarness.FIRE);
        GameHarness.playing();
        GameHarness.hold(GameHarness.LEFT, () -> GameHarness.column() == 1);
        // Walking left past the tile and then right over it again must not reopen screen 10,
        // because the hint shows only once.
        GameHarness.hold(GameHarness.RIGHT, () -> GameHarness.column() == 3);
        assertEquals(0, GameHarness.screen());
    }
}
