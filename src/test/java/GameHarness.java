import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game in MicroEmulator's headless host and drives it with keys, as a player does. */
final class GameHarness {

    /**
     * Canvas game actions, turned into key codes by getKeyCode in press() and hold(); they are not
     * the keyState bits that frame() takes.
     */
    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;

    private GameHarness() {
    }

    /** Starts the MIDlet the way the host does and waits for the language screen. */
    static void start() {
        // The system class loader lets the test read the same static fields that the running game
        // uses.
        Headless.main(new String[] {"--usesystemclassloader", "Game_002"});
        waitFor(() -> GameScreen.instance != null);
        onScreen(20);
    }

    /** Waits for screen n and two frames drawn on it. */
    static void onScreen(int n) {
        // The flag alone is not enough: waiting for two more frames ensures at least one whole
        // frame has been drawn on the new screen.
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
            // Cleared on every poll, so the pictures advance without their timed pause.
            GameScreen.deadline = 0; // the start-up pictures' pause is not waited out
            return screen() == 15;
        });
        onScreen(15);
    }

    /** Moves a menu's cursor down to line n and selects it. */
    static void choose(int line) {
        // Capped at 20 presses; if the line is never reached, FIRE still selects whatever the
        // cursor is on.
        for (int i = 0; i < 20 && cursor() != line; i++) press(DOWN);
        press(FIRE);
    }

    static int cursor() {
        // The cursor's line in the whole list, so scrolled menus count from the top.
        return (Integer) get("cursorIndex") + (Integer) get("scrollOffset");
    }

    /** Starts the game if it is not running, goes to the main menu and plays stage n (1-based). */
    static void playStage(int n) {
        if (GameScreen.instance == null) {
            start();
            toMainMenu(0, true);
        } else if (screen() == 0) {
            // A test that paused the loop leaves mode bit 0x8000 set, and the pause menu is
            // reached only once the loop runs again.
            resume();
            key(-6);                                 // the pause menu's Exit
            onScreen(7);
            choose(3);
            onScreen(15);
        }
        if (n == 1) {
            newGame();
        } else {
            // Stage n needs stages up to n open: unlockedStage n - 1 opens stages 2..n.
            openStages(n - 1);
            continueAt(n);
        }
    }

    /** Keeps the stage's ghosts out of a test about something else. */
    static void noGhosts() {
        Level.enemyCount = 0;
    }

    /** From the main menu: New game, through the intro story and "Level 01" to play. */
    static void newGame() {
        choose(0);
        onScreen(11);
        press(FIRE);
        onScreen(6);
        press(FIRE);
        waitFor(() -> screen() == 1);
        press(FIRE);                                 // ends the map overview
        playing();
    }

    /** Opens stages 2..n+1 as finished stages do, and shows the main menu again with Continue. */
    static void openStages(int n) {
        set("unlockedStage", n);
        set("screenInitialized", false);
        onScreen(15);
    }

    /** From the main menu: Continue, then stage n (1-based) from the list, to play. */
    static void continueAt(int stage) {
        choose(1);
        onScreen(16);
        choose(stage - 2);
        onScreen(6);
        press(FIRE);
        waitFor(() -> screen() == 1);
        press(FIRE);
        playing();
    }

    /** Waits until the player has control. */
    static void playing() {
        waitFor(() -> screen() == 0 && (Integer) get("subState") == 0);
    }

    /** Holds a key until the condition holds. */
    static void hold(int gameAction, BooleanSupplier until) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(GameScreen.app).getDisplayAccess();
        int keyCode = GameScreen.instance.getKeyCode(gameAction);
        display.keyPressed(keyCode);
        try {
            waitFor(until);
        } finally {
            display.keyReleased(keyCode);
            // Gives the loop time to see the release.
            sleep(100);
        }
    }

    /** Pauses the game loop the way the host does when the game is hidden. */
    static void pause() {
        // The sleep lets a frame already under way finish before the test touches game state.
        GameScreen.instance.hideNotify();
        sleep(100);
    }

    /** Lets the loop run again, as showNotify does, without its pause menu. */
    static void resume() {
        set("mode", (Integer) get("mode") & ~0x8000);
    }

    /** One frame of play, as the loop runs it, with these keys held (GameScreen.keyState bits). */
    static int frame(int keys) {
        // Latched bits of keys not held in this frame are dropped, so a key that comes back counts
        // as a new press.
        GameScreen.keyLatched &= keys;
        GameScreen.keyState = keys;
        GameScreen.frameCounter++;
        // Stage before player, in the loop's order; the player's return value tells frames() to
        // stop.
        GameScreen.stage.update();
        return GameScreen.player.update();
    }

    static int frames(int n, int keys) {
        int result = 0;
        while (n-- != 0 && result == 0) result = frame(keys);
        return result;
    }

    /** Puts the player standing in cell (column, row), as the level's start does. */
    static void placePlayer(int column, int row) {
        GameScreen.player.spawnX = (short) (column << 4);
        // Two pixels above the cell's top, and row() adds them back: for row 9 spawnY is 142 and
        // (142 + 2) >> 4 = 9.
        GameScreen.player.spawnY = (short) ((row << 4) - 2);
        GameScreen.player.reset();
    }

    static AnimatedSprite player() {
        return GameScreen.player.motion;
    }

    /** The player's tile column and the row of its body. */
    static int column() {
        AnimatedSprite p = player();
        // Counted from the middle of the hit box: posX 32, hitX 2, hitWidth 12 gives (32 + 2 + 6)
        // >> 4 = 2.
        return (p.posX + p.hitX + (p.hitWidth >> 1)) >> 4;
    }

    static int row() {
        return (player().posY + 2) >> 4;
    }

    /** A key held for a few frames, then let go, through the host's display. */
    static void key(int keyCode) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(GameScreen.app).getDisplayAccess();
        display.keyPressed(keyCode);
        // Held and then released long enough for the loop to see each change on a frame of its
        // own.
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
        // Only the first length chars are the text.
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
            // A renamed or missing field fails the test instead of throwing a checked exception.
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        try {
            Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(GameScreen.instance, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(BooleanSupplier condition) {
        // Each wait gives up after 20 seconds and reports the screen and sub-state it was stuck
        // on.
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
