/*
 * Stand-in for the phone portal's loader SDK (an ad/portal service), not the real one: the two
 * calls its AppLoader makes on the wrapped MIDlet.
 */
package unnamed;

public interface BrowserLifecycle {
    public void startBrowserApp();

    public void destroyBrowserApp();
}
