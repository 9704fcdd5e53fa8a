/*
 * Checks the start-up path: the title screen, the main menu's cursor and message cycle, the
 * first-run menu order, saving and reloading settings, and the ways the MIDlet ends. Each test
 * begins on the title screen that GameTest waits for, and menu contents are read by reflection
 * because the menu's class is private.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start, the menu, the first run, Exit and the shutdown. */
public class StartTest extends GameTest {

    @Test
    public void startShowsTitleThenAKeyTheMenu() throws Exception {
        assertSame(canvas, Display.getDisplay(wrapper).getCurrent());
        key(Canvas.KEY_NUM1);
        assertEquals(MainCanvas.State.STATE_MENU, canvas.getState());
    }

    @Test
    public void menuCursorStaysWithinItsFiveItemsAndMessagesCycle() throws Exception {
        key(Canvas.KEY_NUM1);
        press(Canvas.DOWN, 7);
        // Seven DOWN presses stop at index 4, the last of five items: the cursor is clamped at the
        // ends, not wrapped.
        assertEquals(4, field(canvas.mainMenu, "selected"));
        press(Canvas.UP, 2);
        assertEquals(2, field(canvas.mainMenu, "selected"));
        press(Canvas.UP, 7);
        assertEquals(0, field(canvas.mainMenu, "selected"));
        // The message index moves on by itself, without any key.
        await(() -> canvas.messageIndex == 1);
    }

    @Test
    public void firstRunPutsIntroFirstUntilALevelLoads() throws Exception {
        // The same array is read again after the load, showing the menu relabels its items in
        // place.
        String[] items = (String[]) field(canvas.mainMenu, "items");
        assertEquals("Intro level", items[0]);
        choose(0);
        await(() -> canvas.getState() == MainCanvas.State.STATE_RUNNING);
        assertEquals("0-0.level", canvas.levelFile);
        assertEquals("Start game", items[0]);
        assertEquals("Intro level", items[1]);
    }

    @Test
    public void savedSettingsAreReadBackAtTheNextStart() throws Exception {
        canvas.musicOn = false;
        canvas.sfxOn = true;
        assertTrue(canvas.saveSettings());
        // A second canvas run on its own thread reads back what the first one saved.
        MainCanvas next = new MainCanvas(wrapper);
        new Thread(next).start();
        await(() -> next.getState() == MainCanvas.State.STATE_TITLESCREEN);
        // firstRun is false because saved settings already exist.
        assertFalse(next.firstRun);
        assertFalse(next.musicOn);
        assertTrue(next.sfxOn);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        choose(4);
        // A null context means the emulator has destroyed the MIDlet.
        assertNull(MIDletBridge.getMIDletContext(wrapper));
    }

    @Test
    public void replacementEndsWrapperThroughTheLoaderAndOthersAtOnce() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured to see that the end went through the loader's destroy path.
        System.setOut(new PrintStream(printed, true));
        try {
            WRAPPER.NOTIFY_DESTROYED_REPLACEMENT(wrapper);
            // That path ends the MIDlet on another thread, so this polls.
            await(() -> MIDletBridge.getMIDletContext(wrapper) == null);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("destroyBrowserApp"));

        final MIDlet[] other = new MIDlet[1];
        Thread thread = new Thread() {
            public void run() {
                // A plain MIDlet that is not a WRAPPER, to check the other branch.
                other[0] = new MIDlet() {
                    protected void startApp() {
                    }

                    protected void pauseApp() {
                    }

                    protected void destroyApp(boolean unconditional) {
                    }
                };
                WRAPPER.NOTIFY_DESTROYED_REPLACEMENT(other[0]);
            }
        };
        thread.start();
        thread.join();
        // Asserted straight after the join, since a MIDlet other than WRAPPER is ended within the
        // call itself.
        assertNull(MIDletBridge.getMIDletContext(other[0]));
    }
}
