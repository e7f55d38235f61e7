/*
 * Checks the main menu and its Options, High scores and Help screens, all reached from the one
 * start in startOnTheMainMenu. Each test leaves with FIRE, so it ends back on screen 15 for the
 * next one. Menu text and state are read from GameScreen's private fields through GameHarness.get.
 * Keys go through the emulator's display, each held and released with pauses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    @BeforeClass
    public static void startOnTheMainMenu() {
        GameHarness.start();
        GameHarness.toMainMenu(0, true);
    }

    @Test
    public void mainMenuShowsTheTitleAndItsItemsAndTheCursorWraps() {
        int[] title = new int[1];
        ((Image) GameHarness.get("backgroundImage")).getRGB(title, 0, 1, 88, 30, 1, 1);
        assertEquals(0xC82828, title[0] & 0xFFFFFF);
        assertEquals(5, GameHarness.get("optionCount"));
        assertEquals("New game", GameHarness.item(0));
        assertEquals("Exit", GameHarness.item(4));
        GameHarness.press(GameHarness.UP);
        assertEquals(4, GameHarness.cursor());
        GameHarness.press(GameHarness.DOWN);
        assertEquals(0, GameHarness.cursor());
    }

    @Test
    public void optionsToggleHintsAndSoundAndKeepTheVolumeWithinItsBounds() {
        GameHarness.choose(1);
        GameHarness.onScreen(17);
        assertEquals(3, GameHarness.get("optionCount")); // no Vibration: the host does not vibrate
        assertEquals("Yes", GameHarness.item(0));
        assertEquals("50", GameHarness.item(1));
        assertEquals("Music", GameHarness.item(2));
        GameHarness.press(GameHarness.RIGHT);
        assertEquals("No", GameHarness.item(0));
        assertEquals(0, GameScreen.settingsFlags & 1);
        GameHarness.press(GameHarness.DOWN);
        // Each run presses past its end of the range, so the volume has to stop at 100 and at 0.
        for (int i = 0; i < 6; i++) GameHarness.press(GameHarness.RIGHT);
        assertEquals("100", GameHarness.item(1));
        for (int i = 0; i < 11; i++) GameHarness.press(GameHarness.LEFT);
        assertEquals("0", GameHarness.item(1));
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.LEFT);
        assertEquals("Effects", GameHarness.item(2));
        assertEquals(0, GameScreen.settingsFlags & 4);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.onScreen(15);
    }

    @Test
    public void highScoresShowTheFiveDefaultEntries() {
        GameHarness.choose(2);
        GameHarness.onScreen(18);
        // textBuffer holds the last line drawn, row 5: rank, name and a five-digit score.
        MutableText lastLine = (MutableText) GameHarness.get("textBuffer");
        assertEquals("5 AAAAA 00500", new String(lastLine.chars, 0, lastLine.length));
        int[] scores = (int[]) GameHarness.get("savedScores");
        assertEquals(2500, scores[0]);
        // The defaults run from 2500 in row 0 to 1000 in row 3, and 500 in row 4.
        assertEquals(1000, scores[3]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.onScreen(15);
    }

    @Test
    public void helpShowsItsTextInPages() {
        GameHarness.choose(3);
        GameHarness.onScreen(19);
        // Read as each page's end marker: nonzero where a next page follows.
        short[] pageEnds = (short[]) GameHarness.get("menuWidths");
        // 13 + 25 = 38.
        assertEquals(13, GameScreen.messageIndex); // text 38, the help
        assertNotEquals(0, pageEnds[0]);       // a > to a next page
        int pages = 1;
        // RIGHT until the current page has no next page, capped at 10 pages.
        while (pageEnds[(Integer) GameHarness.get("menuIndex")] != 0 && pages < 10) {
            GameHarness.press(GameHarness.RIGHT);
            pages++;
        }
        assertTrue(pages > 1);
        GameHarness.press(GameHarness.LEFT);
        // menuIndex is 0-based, so after the last page it is pages - 1, and LEFT brings it to
        // pages - 2.
        assertEquals(pages - 2, GameHarness.get("menuIndex"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.onScreen(15);
    }
}
