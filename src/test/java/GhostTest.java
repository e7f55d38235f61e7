/*
 * Checks ghost behaviour by pausing the loop and stepping frames by hand. Before each test,
 * playStageOne goes to stage 1 afresh through playStage and keeps its ghost in the static field.
 * putGhost respawns that ghost at a cell with its state and blink timer cleared. shielded places
 * the player with a long blink timer, so the ghost can be watched without touches hurting. The
 * touch, hole, bullet and two-ghost cases read Player2's hit points, lives and score after a set
 * number of frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class GhostTest {

    /**
     * Reassigned in each test; the two-ghost test points it at each of stage 2's ghosts in turn.
     */
    private static Ghost ghost;

    @Before
    public void playStageOne() {
        GameHarness.playStage(1);                         // one ghost, kind 0, at (9, 5)
        GameHarness.pause();
        ghost = Level.enemies[0];
    }

    /** The player stands in (column, row), shielded as a shield pick-up does, so that the ghost can be watched. */
    private static void shielded(int column, int row) {
        GameHarness.placePlayer(column, row);
        // 30000 frames of blinking outlasts every test here; this is the blinking during which
        // nothing hurts.
        GameScreen.player.blinkTimer = 30000;
    }

    private static void putGhost(int column, int row) {
        // Cells are 16 pixels; unlike placePlayer, no 2 pixels are taken off y.
        ghost.spawnX = (short) (column << 4);
        ghost.spawnY = (short) (row << 4);
        // State and blink timer are cleared around reset, so a ghost left dead or in a hole by an
        // earlier test starts fresh.
        ghost.actionState = 0;
        ghost.reset();
        ghost.blinkTimer = 0;
    }

    @Test
    public void theChaserHeadsForThePlayer() {
        // With the player to the left, the ghost's x drops below 144 (9 * 16) in 10 frames; the
        // mirrored case checks that it moves right.
        shielded(2, 5);
        putGhost(9, 5);
        GameHarness.frames(10, 0);
        assertTrue(ghost.motion.posX < 9 * 16);
        shielded(10, 5);
        putGhost(8, 5);
        GameHarness.frames(10, 0);
        assertTrue(ghost.motion.posX > 8 * 16);
    }

    @Test
    public void eachTouchCostsAHitPointAndTheThirdALife() {
        GameHarness.placePlayer(2, 9);
        for (int hit = 1; hit <= 3; hit++) {
            // Cleared each round so the HUD bits read below come from this touch only.
            GameScreen.dirtyFlags = 0;
            // A blinking player is not hurt, so the blink is cleared before each touch.
            GameScreen.player.blinkTimer = 0;
            putGhost(2, 9);
            GameHarness.frame(0);
            assertEquals(2, GameScreen.dirtyFlags & 2);   // the HUD redraws the hit points
            if (hit < 3) {
                assertEquals(3 - hit, Player2.hitsLeft);
                assertEquals(3, Player2.lives);
                // The ghost is moved away so it does not touch again during the 100 frames.
                putGhost(9, 5);
                GameHarness.frames(100, 0);               // the hit, then the blinking while nothing hurts
            }
        }
        // The third touch spends the last hit point: lives go from 3 to 2, hit points refill to 3
        // and the player is in state 64.
        assertEquals(2, Player2.lives);
        assertEquals(1, GameScreen.dirtyFlags & 1);       // and the lives
        assertEquals(3, Player2.hitsLeft);
        assertEquals(64, GameScreen.player.actionState);
    }

    @Test
    public void aGhostFallsIntoADugHoleClimbsOutAndDiesIfTheBrickGrowsBackFirst() {
        GameHarness.placePlayer(2, 9);
        // The same dig as in DiggingTest: fire from (2, 9) opens (3, 10).
        GameHarness.frame(16);
        GameHarness.frames(20, 0);                        // (3, 10) dug
        shielded(1, 9);
        // The ghost at (4, 9) heads left for the player at (1, 9) and drops into column 3.
        putGhost(4, 9);
        GameHarness.frames(20, 0);
        // Either of bits 0x100 and 0x80 marks the ghost as in the hole.
        assertTrue((ghost.actionState & 0x180) != 0);     // in the hole
        GameHarness.frames(160, 0);
        assertEquals(9, ghost.motion.posY >> 4);          // out again
        assertTrue((ghost.actionState & 0x180) == 0);

        GameHarness.frames(200, 0);                       // the brick grows back; dig it again
        GameHarness.placePlayer(2, 9);
        GameHarness.frame(16);
        // This time 100 frames pass before the ghost comes, so the brick grows back while it is
        // still inside.
        GameHarness.frames(100, 0);
        shielded(1, 9);
        int score = Player2.score;
        putGhost(4, 9);
        GameHarness.frames(120, 0);
        // Crushing scores 50, and the dead ghost has no hit width.
        assertEquals(score + 50, Player2.score);          // crushed as the brick grew
        assertEquals(0, ghost.motion.hitWidth);
        // After 400 more frames the ghost is back, visible and with a hit width again.
        GameHarness.frames(400, 0);
        assertEquals(0, ghost.actionState & 0x1040);      // back
        assertTrue(ghost.motion.visible && ghost.motion.hitWidth != 0);
    }

    @Test
    public void aBulletKillsAGhost() {
        GameHarness.placePlayer(1, 9);
        putGhost(4, 9);
        // One shot is allowed; bit 4096 passed to frame stands for key 0.
        Player2.fireCount = 1;
        int score = Player2.score;
        GameHarness.frame(4096);                          // key 0
        GameHarness.frames(40, 0);
        assertEquals(0, Player2.fireCount);
        assertEquals(score + 50, Player2.score);
        assertTrue(ghost.actionState == 64 || ghost.actionState == 4096);
    }

    @Test
    public void withNoGhostABulletStillFliesToTheWallAndEnds() {
        GameHarness.noGhosts();
        GameHarness.placePlayer(1, 9);
        Player2.fireCount = 1;
        GameHarness.frame(4096);
        GameHarness.frames(10, 0);
        // The bullet is still in flight after 10 frames.
        assertEquals(1, Level.bulletCount);
        GameHarness.frames(60, 0);
        // It has reached the wall within 60 more frames and the count drops to 0.
        assertEquals(0, Level.bulletCount);               // a shot can be fired again
    }

    @Test
    public void twoGhostsTouchingAtOnceCostOneHitPoint() {
        GameHarness.playStage(2);                         // two ghosts
        GameHarness.pause();
        // Both ghosts are put on the player's cell for the same frame, yet hit points only go from
        // 3 to 2.
        GameHarness.placePlayer(12, 11);
        for (int i = 0; i < 2; i++) {
            ghost = Level.enemies[i];
            putGhost(12, 11);
        }
        GameHarness.frame(0);
        assertEquals(2, Player2.hitsLeft);
        assertEquals(3, Player2.lives);
    }
}
