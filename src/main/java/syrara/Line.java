/*
 * Runs the game: every start shows one canvas, built only on the first start, and stores this
 * MIDlet in the static midlet field that the tests read to reach the display.
 */
package syrara;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: the host starts it, and it shows the game's canvas.
 */
public final class Line extends MIDlet {
    static Line midlet;
    private GameCanvasScreen canvas;

    protected void startApp() {
        // the canvas is made once; a later start, after a pause, shows the same one again
        if (this.canvas == null) {
            midlet = this;
            this.canvas = new GameCanvasScreen();
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
