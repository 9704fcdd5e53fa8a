/*
 * MIDlet entry point whose first startApp builds a MainCanvas, registers this object as its
 * command listener and runs the canvas on its own worker thread. Later startApp calls, such as a
 * resume after pause, do nothing. If building the canvas throws an Error, the display is cleared
 * and the MIDlet is handed to WRAPPER.NOTIFY_DESTROYED_REPLACEMENT to be shut down.
 */
package lir;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.WRAPPER;
import unnamed.MainCanvas;

/**
 * MIDlet main class
 */
public class LirMain extends MIDlet implements CommandListener {

    public MainCanvas canvas;

    public Thread worker;

    /**
     * Cleared only after the worker starts, so an Error leaves it true and a later startApp tries
     * again.
     */
    public boolean firstStart = true;

    @Override
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        Display.getDisplay(this).setCurrent(null);
    }

    @Override
    public void pauseApp() {
    }

    @Override
    public void startApp() throws MIDletStateChangeException {
        if (firstStart) {
            try {
                canvas = new MainCanvas(this);
                canvas.setCommandListener(this);
                // MainCanvas must be Runnable; its run method is the app's main loop.
                worker = new Thread(canvas);
                worker.start();
                firstStart = false;
            } catch (Error err) {
                try {
                    destroyApp(false);
                    WRAPPER.NOTIFY_DESTROYED_REPLACEMENT(this);
                } catch (Exception ignore) {
                }
                return;
            }
        }
    }

    /**
     * Commands are received but ignored.
     */
    public void commandAction(Command c, Displayable d) {
    }
}
