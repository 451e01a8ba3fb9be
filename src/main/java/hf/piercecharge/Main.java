/*
 * Starts the game as a MIDlet, creating the canvas only on the first start and showing it again on
 * every later start; pause and destroy do nothing.
 */
package hf.piercecharge;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    private MainCanvas canvas;

    public void startApp() {
        if (canvas == null) {
            canvas = new MainCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {}
}
