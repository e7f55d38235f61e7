/*
 * Stand-in for the porting library's full-screen GameCanvas, which no registry serves.
 * It is a plain MIDP 2.0 GameCanvas that opens getGraphics() to its callers and hands
 * the host's key presses and releases on to KEYPRESSED / KEYRELEASED.
 */
package com.hellomoto.fullscreen.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class GAMECANVAS extends GameCanvas {

    protected GAMECANVAS(boolean suppressKeyEvents) {
        super(suppressKeyEvents);
    }

    public Graphics getGraphics() {
        return super.getGraphics();
    }

    public abstract void KEYPRESSED(int keyCode);

    public abstract void KEYRELEASED(int keyCode);

    protected void keyPressed(int keyCode) {
        KEYPRESSED(keyCode);
    }

    protected void keyReleased(int keyCode) {
        KEYRELEASED(keyCode);
    }
}
