/*
 * Abstract base for drawable objects that keeps position, size and a visibility flag, leaving
 * drawing to subclasses through paint.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Sprite {

    public int posX;
    public int posY;
    public int width;
    public int height;
    public boolean visible;

    public Sprite() {
        // New sprites start visible.
        visible = true;
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public abstract void paint(Graphics g);
}
