/*
 * Stand-in for the phone portal's loader SDK (an ad/portal service) that WRAPPER was wrapped
 * with, not the real one: it shows nothing and its threads hand straight back to the MIDlet.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class AppLoader {
    private BrowserLifecycle app;

    public AppLoader(MIDlet midlet) {
    }

    public void setAppId(String appId) {
    }

    public void attachApp(BrowserLifecycle app) {
        this.app = app;
    }

    /** Its thread calls startBrowserApp. */
    public Thread createStartThread() {
        return new Thread() {
            public void run() {
                app.startBrowserApp();
            }
        };
    }

    /** Its thread calls destroyBrowserApp. */
    public Thread createDestroyThread() {
        return new Thread() {
            public void run() {
                app.destroyBrowserApp();
            }
        };
    }
}
