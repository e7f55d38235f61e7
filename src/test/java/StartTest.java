/*
 * Starts the game and checks the four names on the language screen, then moves down to the second
 * name and picks it; screen 21 must then show German texts.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void languageScreenListsTheFourLanguagesAndLoadsTheChosenTextSet() {
        GameHarness.start();
        assertEquals("English", GameHarness.item(0));
        assertEquals("Deutsch", GameHarness.item(1));
        assertEquals("\\0Ce\\0stina", GameHarness.item(2));
        assertEquals("Sloven\\0cina", GameHarness.item(3));
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.onScreen(21);
        assertEquals("Neues Spiel", GameHarness.text(0));
        assertEquals("Lautst\u00e4rke", GameHarness.text(8));
        assertEquals("Ja", GameHarness.item(0));
    }
}
