/*
 * Checks movement with the loop running and keys held through the emulator: walking, falling,
 * climbing, the bar and dropping from it. The slow floor is then checked by stepping frames while
 * paused. Each hold waits on actionState values (16 falling, 2 climbing, 4 hanging) or on the tile
 * column and row from GameHarness. seen records states met during a hold, since they can end
 * before the hold does.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MovingTest {

    /**
     * Set inside the hold conditions: seen[0] for climbing, seen[1] for falling.
     */
    private static final boolean[] seen = new boolean[2];

    @Test
    public void thePlayerWalksFallsClimbsHangsOnABarAndDropsFromIt() {
        GameHarness.playStage(1);
        GameHarness.noGhosts();
        GameHarness.hold(GameHarness.RIGHT, () -> GameScreen.player.actionState == 16);                   // off the edge
        GameHarness.waitFor(() -> GameHarness.row() == 10 && GameScreen.player.actionState != 16);      // fell to the pit's floor
        GameHarness.hold(GameHarness.RIGHT, () -> GameHarness.column() >= 7);
        GameHarness.hold(GameHarness.UP, () -> {
            seen[0] |= GameScreen.player.actionState == 2;                                           // climbing
            // 78 = (5 << 4) - 2, the standing height that placePlayer gives row 5.
            return GameHarness.player().posY == 78 && GameScreen.player.actionState != 2;
        });
        assertTrue(seen[0]);
        assertEquals(5, GameHarness.row());                                                          // on top of the ladder
        GameHarness.hold(GameHarness.LEFT, () -> GameScreen.player.actionState == 4);                // hanging on the bar
        assertEquals(5, GameHarness.row());
        GameHarness.hold(GameHarness.LEFT, () -> GameHarness.column() <= 3 && GameScreen.player.actionState != 4);
        assertEquals(5, GameHarness.row());                                                          // over the gap along the bar
        // Back right to column 5, still hanging, where DOWN lets go.
        GameHarness.hold(GameHarness.RIGHT, () -> GameHarness.column() == 5 && GameScreen.player.actionState == 4);
        GameHarness.hold(GameHarness.DOWN, () -> {
            seen[1] |= GameScreen.player.actionState == 16;                                          // falling
            return seen[1] && GameScreen.player.actionState != 16;
        });
        // The drop ends on row 9.
        assertEquals(9, GameHarness.row());
    }

    @Test
    public void theSlowFloorTakesAPixelOffEachStep() {
        GameHarness.playStage(2);
        GameHarness.noGhosts();
        GameHarness.pause();
        GameHarness.placePlayer(12, 11);                                                             // solid floor
        // The first step gets the player moving, and the second one is measured.
        GameHarness.frame(8);
        int x = GameHarness.player().posX;
        GameHarness.frame(8);
        // 3 pixels a frame on solid floor, against 2 on the slow floor below.
        assertEquals(3, GameHarness.player().posX - x);
        GameHarness.placePlayer(8, 11);                                                              // slow floor
        GameHarness.frame(8);
        x = GameHarness.player().posX;
        GameHarness.frame(8);
        assertEquals(2, GameHarness.player().posX - x);
    }
}
