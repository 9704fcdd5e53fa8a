package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real WRAPPER in MicroEmulator's Headless, with a fresh in-memory record store, for each test. */
public abstract class GameTest {
    protected WRAPPER wrapper;
    protected MainCanvas canvas;

    @Before
    public void startGame() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "unnamed.WRAPPER"});
        wrapper = (WRAPPER) MIDletBridge.getCurrentMIDlet();
        await(() -> wrapper.canvas != null && wrapper.canvas.getState() == MainCanvas.State.STATE_TITLESCREEN);
        canvas = wrapper.canvas;
    }

    /** Presses and releases the device's key for a game action such as Canvas.FIRE. */
    protected void press(int gameAction, int times) {
        for (int i = 0; i < times; i++) {
            key(canvas.getKeyCode(gameAction));
        }
    }

    protected void key(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    /** From the title screen or the menu, FIRE on the menu's item (0 at the top). */
    protected void choose(int item) throws Exception {
        if (canvas.getState() == MainCanvas.State.STATE_TITLESCREEN) {
            key(Canvas.KEY_NUM5);
        }
        press(Canvas.UP, 4);
        press(Canvas.DOWN, item);
        press(Canvas.FIRE, 1);
    }

    /** While playing, * then 0 on the pause screen: the game ends on the submit screen. */
    protected void quitGame() throws Exception {
        key(Canvas.KEY_STAR);
        key(Canvas.KEY_NUM0);
        await(() -> canvas.getState() == MainCanvas.State.STATE_SUBMIT);
    }

    protected GameState gameState() {
        return canvas.engine.gameState;
    }

    /** A public field of one of MainCanvas's menus, whose class is private. */
    protected static Object field(Object menu, String name) throws Exception {
        return menu.getClass().getField(name).get(menu);
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
