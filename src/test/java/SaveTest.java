/*
 * Sets the options screen to hints off, volume 70 and effects, then leaves through Exit. It
 * restarts the MIDlet through the emulator and checks that the options screen shows the same three
 * values. Between the two runs it confirms that the record store "/p" holds exactly one record.
 * The restart must build a new GameScreen and a new app object.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class SaveTest {

    @Test
    public void exitLeavesTheGameAndSavesTheOptionsThatTheNextStartShows() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu(0, true);
        GameHarness.choose(1);
        GameHarness.onScreen(17);
        GameHarness.press(GameHarness.RIGHT);                                // hints off
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.RIGHT);                                // volume 70
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.LEFT);                                 // effects
        GameHarness.press(GameHarness.FIRE);
        GameHarness.onScreen(15);
        GameHarness.choose(4);                                               // Exit
        // Both references are kept before the exit so that the waits and assertNotSame can tell
        // the restarted game from this one.
        Game_002 game = GameScreen.app;
        GameScreen first = GameScreen.instance;
        GameHarness.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game);  // the host shows its launcher again
        RecordStore store = RecordStore.openRecordStore("/p", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();

        GameScreen.keyState = GameScreen.keyLatched = 0;                    // Exit's key went up after the game had gone
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);        // the next start, as the launcher's Start does
        // Polls until GameScreen.instance differs from the first one, which shows that the restart
        // has built a new screen.
        GameHarness.waitFor(() -> GameScreen.instance != first);
        assertNotSame(game, GameScreen.app);
        GameHarness.onScreen(20);
        GameHarness.toMainMenu(0, true);
        GameHarness.choose(1);
        GameHarness.onScreen(17);
        assertEquals("No", GameHarness.item(0));
        assertEquals("70", GameHarness.item(1));
        assertEquals("Effects", GameHarness.item(2));
    }
}
