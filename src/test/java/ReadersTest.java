/*
 * Starts the game once, then checks createPngImage with mirroring and alternate palettes,
 * BitmapFont.measure on text with escaped marks, and MutableText's number formatting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ReadersTest {

    @BeforeClass
    public static void startTheGame() {
        GameHarness.start();
    }

    /**
     * Reads one pixel via getRGB and masks off the alpha byte, so colours compare as plain
     * 0xRRGGBB values.
     */
    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void packedImagesAreFoundByEntryAndPaletteAndMirrored() throws IOException {
        GameScreen game = GameScreen.instance;
        GameScreen.resourceIndex = 2;
        Image regrowth = game.createPngImage(0, 1, 0);     // five frames, each its own colour
        Image mirrored = game.createPngImage(0, 1, 1);
        assertEquals(80, regrowth.getWidth());
        assertEquals(16, regrowth.getHeight());
        assertNotEquals(pixel(regrowth, 0, 0), pixel(regrowth, 79, 0));
        // The third argument flips the image horizontally: across the 80-pixel width, column 0 of
        // the original matches column 79 of the mirror, and column 79 matches column 0.
        assertEquals(pixel(regrowth, 0, 0), pixel(mirrored, 79, 0));
        assertEquals(pixel(regrowth, 79, 5), pixel(mirrored, 0, 5));
        // one picture, three palettes: the teleporter pairs
        assertEquals(0xC800C8, pixel(game.createPngImage(6, 7, 0), 0, 0));
        assertEquals(0xC8C800, pixel(game.createPngImage(6, 9, 0), 0, 0));
    }

    @Test
    public void anEscapedMarkAndItsCharMeasureAsOneGlyph() {
        BitmapFont font = GameScreen.instance.textRenderer;
        int advance = font.glyphWidth + font.letterSpacing;
        // Of the eleven chars, each backslash-zero pair joins the char after it into one glyph,
        // which leaves seven; spacing falls only between glyphs, so one letterSpacing is
        // subtracted.
        assertEquals(7 * advance - font.letterSpacing, font.measure(new MutableText("\\0Ce\\0stina")));
    }

    @Test
    public void aNumberMakesRoomForItsDigits() {
        MutableText level = new MutableText("Level ");
        level.appendNumber(18);
        assertEquals("Level 18", new String(level.chars, 0, level.length));
        MutableText empty = new MutableText(0);
        // The second argument pads 7 to two digits, and a text made with capacity zero still holds
        // the result.
        empty.setNumber(7, 2);
        assertEquals("07", new String(empty.chars, 0, empty.length));
    }
}
