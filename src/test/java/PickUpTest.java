import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PickUpTest {

    @BeforeClass
    public static void playStageTwo() {
        // Stage two is loaded once for the whole class, so every take below changes the same game
        // and the score and counters carry over from one step to the next.
        GameHarness.playStage(2);                                  // every pick-up type
        // Paused so that only the frames this test steps through move the game.
        GameHarness.pause();
    }

    /** Walks the player onto the pick-up in (column, row); returns what the frame asks of the loop. */
    private static int take(int column, int row) {
        // Cleared first so the dirty-flag asserts see only the bits this one pick-up set.
        GameScreen.dirtyFlags = 0;
        GameHarness.placePlayer(column, row);
        return GameHarness.frame(0);
    }

    private static boolean taken(int column, int row) {
        // A pick-up counts as taken once bit 0x4000 of its tile is clear.
        return (Maze.tiles[column + row * Maze.width] & 0x4000) == 0;
    }

    @Test
    public void eachPickUpHasItsEffectAndItsMark() {
        int score = Player2.score;
        int treasure = Level.treasuresLeft;
        take(5, 11);                                               // gold
        assertEquals(score + 15, Player2.score);
        assertEquals(treasure - 1, Level.treasuresLeft);
        assertEquals(0x24, GameScreen.dirtyFlags & 0x24);          // treasure count and score redrawn
        take(20, 8);                                               // diamond
        // Gold gave 15, so this total means the diamond gave 30 more.
        assertEquals(score + 45, Player2.score);

        take(7, 11);                                               // speed
        assertEquals(4, GameScreen.player.speed);
        assertTrue(Level.speedTimer > 0);                          // its HUD mark shows while it lasts
        take(4, 8);                                                // shield
        assertTrue(Level.shieldTimer > 0 && GameScreen.player.blinkTimer > 0);
        take(6, 5);                                                // the ghosts blink and freeze
        assertTrue(Level.freezeTimer > 0);
        GameHarness.frames(250, 0);                                // still frozen well past 44 frames
        for (int i = 0; i < Level.enemyCount; i++) assertEquals(0x400, Level.enemies[i].actionState & 0x400);
        // The position is taken while the ghosts are still frozen, so a later change can only come
        // after the freeze ends.
        int x = Level.enemies[0].motion.posX, y = Level.enemies[0].motion.posY;
        // One frame more than the timer has left, so it must have reached zero.
        GameHarness.frames(Level.freezeTimer + 1, 0);              // the mark is gone: they move again
        assertEquals(0, Level.freezeTimer);
        for (int i = 0; i < Level.enemyCount; i++) assertEquals(0, Level.enemies[i].actionState & 0x400);
        GameHarness.frames(20, 0);
        assertTrue(x != Level.enemies[0].motion.posX || y != Level.enemies[0].motion.posY);

        take(17, 11);                                              // a bullet
        assertEquals(1, Player2.fireCount);
        assertEquals(8, GameScreen.dirtyFlags & 8);
        take(7, 8);                                                // a dig charge
        assertEquals(1, Player2.digCharges);
        assertEquals(0x10, GameScreen.dirtyFlags & 0x10);
        int lives = Player2.lives;
        take(24, 11);                                              // a life
        assertEquals(lives + 1, Player2.lives);
        assertEquals(1, GameScreen.dirtyFlags & 1);
        take(23, 8);                                               // a hit point: not taken while they are full
        assertEquals(3, Player2.hitsLeft);
        assertTrue(!taken(23, 8));
        // One hit is dropped so that the same pick-up can now be taken.
        Player2.hitsLeft = 2;
        take(23, 8);
        assertEquals(3, Player2.hitsLeft);
        assertTrue(taken(23, 8));

        assertEquals(4, take(14, 5));                              // show the hidden items
        assertEquals(5, take(18, 5));                              // every ghost dies
        // Exactly 512, with no other state bit left set.
        for (int i = 0; i < Level.enemyCount; i++) assertEquals(512, Level.enemies[i].actionState);
    }
}
