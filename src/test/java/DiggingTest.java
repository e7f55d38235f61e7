/*
 * Checks digging on stage 1 with ghosts removed and the loop paused, so every frame is stepped by
 * hand through GameHarness.frame, which sets the held keys and then updates the stage and the
 * player. The stage is started only once, in playStageOne, so tile, timer and player state carries
 * from one test to the next, and each test places the player before acting. Cells are read from
 * Maze.tiles, stored row after row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class DiggingTest {

    /**
     * The keyState bit passed to GameHarness.frame to start a dig.
     */
    private static final int FIRE = 16;

    @BeforeClass
    public static void playStageOne() {
        GameHarness.playStage(1);
        GameHarness.noGhosts();
        GameHarness.pause();
    }

    private static int cell(int x, int y) {
        // Row-major index: cell (3, 10) is tiles[3 + 10 * Maze.width].
        return Maze.tiles[x + y * Maze.width];
    }

    @Test
    public void fireDigsTheBrickAheadBelowWhichGrowsBackAndKillsThePlayerInIt() {
        // With this variant the dig from column 2 lands in column 3, on the right, whereas variant
        // 1 below digs to the left.
        GameScreen.player.variant = 2;
        GameHarness.placePlayer(2, 9);
        GameHarness.frame(FIRE);
        assertEquals(128, GameScreen.player.actionState);                 // digging
        // Twenty empty frames let the dig finish before the cell is read.
        GameHarness.frames(20, 0);
        assertEquals(0x100, cell(3, 10));                                 // a hole a ghost falls into
        // The dug cell starts one stage timer; the count is back to 0 once the brick has grown.
        assertEquals(1, GameScreen.stage.activeTimers);
        // Key bit 8 held for up to 40 frames moves the player into column 3, where it drops to row
        // 10.
        GameHarness.frames(40, 8);                                        // walk into the hole
        assertEquals(10, GameHarness.row());
        // Read after the fall, so the single lost hit point comes from the crush alone.
        int hits = Player2.hitsLeft;
        // 300 frames let the timer run out while the player is still in the hole.
        GameHarness.frames(300, 0);
        assertEquals(1025, cell(3, 10));                                  // grown back
        assertEquals(0, GameScreen.stage.activeTimers);
        assertEquals(hits - 1, Player2.hitsLeft);
        assertEquals(64, GameScreen.player.actionState);                  // crushed
    }

    @Test
    public void aDigChargeDigsTheBrickAheadAtTheBodysHeightAndShowsTheItemHiddenInIt() {
        GameScreen.player.variant = 1;                                    // facing left
        GameHarness.placePlayer(6, 10);
        // With no charges, fire from (6, 10) leaves the brick at (5, 10) as it was.
        Player2.digCharges = 0;
        GameHarness.frame(FIRE);
        GameHarness.frames(20, 0);
        assertEquals(1025, cell(5, 10));                                  // no charge: nothing to dig
        Player2.digCharges = 1;
        GameHarness.frame(FIRE);
        GameHarness.frames(20, 0);
        assertEquals(0, Player2.digCharges);
        assertNotEquals(0, cell(5, 10) & 0x4000);                         // the hidden item is there to take
        // Key bit 4 walks left into the opened cell, where taking the item brings the score to 100
        // and counts one hidden find.
        GameHarness.frames(40, 4);
        assertEquals(100, Player2.score);
        assertEquals(1, Level.hiddenFound);
    }

    @Test
    public void aBrickInTheTopRowIsDugAndGrowsBack() {
        GameHarness.placePlayer(2, 9);
        // Index 5 is (5, 0), since row 0 adds no multiple of the width; the player at (2, 9) digs
        // nothing here.
        Maze.tiles[5] = 1025;                                             // a brick in row 0
        GameScreen.tileData.setTile(5, 0, true, false);
        assertEquals(0, cell(5, 0));
        // 300 empty frames bring the brick back, so regrowth also reaches row 0.
        GameHarness.frames(300, 0);
        assertEquals(1025, cell(5, 0));
    }
}
