import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game in MicroEmulator's headless host and drives it with keys, as a player does. */
final class GameHarness {

    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;

    private GameHarness() {
    }

    /** Starts the MIDlet the way the host does and waits for the language screen. */
    static void start() {
        Headless.main(new String[] {"--usesystemclassloader", "Game_002"});
        waitFor(() -> GameScreen.instance != null);
        onScreen(20);
    }

    /** Waits for screen n and two frames drawn on it. */
    static void onScreen(int n) {
        waitFor(() -> screen() == n && (Boolean) get("screenInitialized"));
        int frame = GameScreen.frameCounter;
        waitFor(() -> GameScreen.frameCounter > frame + 1);
    }

    /** Language screen, sound question, start-up pictures: ends on the main menu. */
    static void toMainMenu(int language, boolean sound) {
        for (int i = 0; i < language; i++) press(DOWN);
        press(FIRE);
        onScreen(21);
        if (!sound) press(DOWN);
        press(FIRE);
        waitFor(() -> {
            GameScreen.deadline = 0; // the start-up pictures' pause is not waited out
            return screen() == 15;
        });
        onScreen(15);
    }

    /** Moves a menu's cursor down to line n and selects it. */
    static void choose(int line) {
        for (int i = 0; i < 20 && cursor() != line; i++) press(DOWN);
        press(FIRE);
    }

    static int cursor() {
        return (Integer) get("cursorIndex") + (Integer) get("scrollOffset");
    }

    /** A key held for a few frames, then let go, through the host's display. */
    static void key(int keyCode) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(GameScreen.app).getDisplayAccess();
        display.keyPressed(keyCode);
        sleep(130);
        display.keyReleased(keyCode);
        sleep(130);
    }

    static void press(int gameAction) {
        key(GameScreen.instance.getKeyCode(gameAction));
    }

    static int screen() {
        return (Integer) get("screen");
    }

    /** The text of menu line i as the game holds it. */
    static String item(int i) {
        MutableText text = ((MutableText[]) get("optionItems"))[i];
        return new String(text.chars, 0, text.length);
    }

    /** Item n of the loaded text set. */
    static String text(int n) {
        MutableText text = GameScreen.textItems[n];
        return new String(text.chars, 0, text.length);
    }

    static Object get(String name) {
        try {
            Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(GameScreen.instance);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out on screen " + screen() + ", sub-state " + get("subState"));
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
