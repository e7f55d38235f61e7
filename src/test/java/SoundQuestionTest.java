/*
 * Starts the game and answers the sound question with No, then reads the volume and the mode
 * through the harness.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundQuestionTest {

    @Test
    public void noTurnsTheVolumeToZeroAndTheStartUpPicturesLeadToTheMainMenu() {
        GameHarness.start();
        GameHarness.toMainMenu(0, false);
        assertEquals(0, GameHarness.get("volume"));
        assertEquals(2, GameHarness.get("mode")); // the menus' mode
    }
}
