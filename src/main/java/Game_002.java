/*
 * Starts the game: the first start builds one GameScreen and every start shows it on the display,
 * so resuming reuses the same screen; destroyApp runs garbage collection before reporting the
 * MIDlet destroyed.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game_002 extends MIDlet {

    public Display iDisplay;
    public GameScreen iCanvas;

    public void startApp() {
        try {
            if (iCanvas == null)
                iCanvas = new GameScreen(this);
        } catch (IOException e) {
            // startApp cannot declare IOException, so a resource load failure is rethrown
            // unchecked and aborts the start.
            throw new RuntimeException(e.toString());
        }
        this.iDisplay = Display.getDisplay(this);
        iDisplay.setCurrent(iCanvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        System.gc();
        notifyDestroyed();
    }
}
