/*
 * Subclass of LirMain that puts an AppLoader phase before the real start and before shutdown. The
 * first startApp records the current displayable and starts the loader's start thread.
 * startBrowserApp then clears the flag and calls startApp again, which restores that displayable
 * and runs LirMain.startApp. Shutdown goes through NOTIFY_DESTROYED_REPLACEMENT, which starts the
 * loader's destroy thread; destroyBrowserApp does the actual notifyDestroyed.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import lir.LirMain;

public class WRAPPER extends LirMain implements BrowserLifecycle {
    private boolean started;
    /**
     * Static, so it is shared by every instance; while it is true, repeated startApp calls do
     * nothing.
     */
    private static boolean browserActive = false;
    private Displayable savedDisplay = null;

    public static void NOTIFY_DESTROYED_REPLACEMENT(MIDlet midlet) {
        // Any other MIDlet is destroyed at once, without the loader.
        if (midlet instanceof WRAPPER) {
            browserActive = true;
            AppLoader loader = new AppLoader(midlet);
            loader.setAppId("YOUR_APP_ID");
            loader.attachApp((WRAPPER)midlet);
            loader.createDestroyThread().start();
        } else {
            midlet.notifyDestroyed();
        }

    }

    public void destroyBrowserApp() {
        browserActive = false;
        System.out.println("destroyBrowserApp");
        this.notifyDestroyed();
    }

    public void startApp() {
        if (this.started) {
            if (!browserActive) {
                // Null when nothing was current at first start; the Loading form then stays until
                // the canvas takes over.
                if (this.savedDisplay != null) {
                    Display.getDisplay(this).setCurrent(this.savedDisplay);
                }

                try {
                    super.startApp();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new RuntimeException(ex.getMessage());
                }
            }
        } else {
            browserActive = true;
            this.started = true;
            Displayable current = Display.getDisplay(this).getCurrent();
            this.savedDisplay = current;
            System.out.println("d=" + current);
            AppLoader loader = new AppLoader(this);
            loader.setAppId("YOUR_APP_ID");
            loader.attachApp(this);
            loader.createStartThread().start();
        }

    }

    public void startBrowserApp() {
        browserActive = false;

        try {
            Display.getDisplay(this).setCurrent(new Form("Loading"));
            this.startApp();
        } catch (Exception ex) {
            // Only the message is kept; the original stack trace is lost.
            throw new Error(ex.getMessage());
        }
    }
}
