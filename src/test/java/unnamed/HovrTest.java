/*
 * Drives the game through its score submission, the hiscore list, and the two menu items that open
 * web pages, against a local HovrServer that the game reaches as its HTTP proxy. The server, the
 * proxy settings and the message listener are set up once for the class and outlive each test,
 * while a sign-in record is added to the record store before every test so that posted scores
 * carry its subscriber id.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

import hovr.HovrServer;

/** Submit, hiscores, Goto Mobile Space and Help/About, with the server's stand-in. */
public class HovrTest extends GameTest {
    /**
     * Static, so every test posts to the same server and earlier tests' scores stay in it.
     */
    private static HovrServer hovr;
    /**
     * Text of every emulator message; the page-opening test looks for the expected address in it.
     */
    private static final Vector<String> shown = new Vector<String>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server take any free port, which is read back from hovr.port.
        hovr = new HovrServer(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(hovr.port));
        Message.addListener((level, title, text, throwable) -> shown.add(text));
    }

    /** The record that the Mobile Space sign-in writes. */
    @Before
    public void signIn() throws Exception {
        // The true flag creates the store when it doesn't exist yet.
        RecordStore auth = RecordStore.openRecordStore("hovrauth", true);
        byte[] record = "sub7, h4sh".getBytes();
        auth.addRecord(record, 0, record.length);
        auth.closeRecordStore();
    }

    @Test
    public void yesSubmitsTheScoreAndNoNothing() throws Exception {
        choose(0);
        await(() -> canvas.getState() == MainCanvas.State.STATE_RUNNING);
        gameState().score = 300;
        quitGame();
        // FIRE on the submit screen takes its first choice, the one that posts the score.
        press(Canvas.FIRE, 1);
        assertEquals(MainCanvas.State.STATE_MENU, canvas.getState());
        assertEquals("Your latest score:", canvas.messages.elementAt(0));
        assertEquals("300", canvas.messages.elementAt(1));
        // The post reaches the server after the menu is already shown, so this polls instead of
        // asserting at once.
        await(() -> hovr.topScores("YOUR_GAME_ID").contains("sub7 300\n"));

        // After a level has loaded, "Start game" is item 0 and the intro level item 1, so this
        // replays the intro.
        choose(1);
        await(() -> canvas.getState() == MainCanvas.State.STATE_RUNNING);
        // The score is 0 because a level loaded from outside play starts a new game.
        assertEquals(0, gameState().score);
        gameState().score = 400;
        quitGame();
        press(Canvas.DOWN, 1);
        press(Canvas.FIRE, 1);
        assertEquals("400", canvas.messages.elementAt(1));
        // The absence of a post can't be awaited, so this sleeps to give a stray post time to
        // arrive.
        Thread.sleep(500);
        assertFalse(hovr.topScores("YOUR_GAME_ID").contains("sub7 400"));
    }

    @Test
    public void menuShowsTheHiscoresBestFirstAfterEachMessageCycle() throws Exception {
        hovr.submitScore("YOUR_GAME_ID", "ann", 500);
        hovr.submitScore("YOUR_GAME_ID", "bob", 900);
        hovr.submitScore("YOUR_GAME_ID", "cid", 700);
        key(Canvas.KEY_NUM1);
        // Moving the index to the last message ends the current cycle sooner, and the hiscores are
        // fetched after a cycle.
        canvas.messageIndex = canvas.messages.size() - 1;
        await(() -> canvas.messages.contains("Mobile Space Hiscores:"));
        int at = canvas.messages.indexOf("Mobile Space Hiscores:");
        String[] expected = {"#1) Name: bob", "#1) Score: 900", "#2) Name: cid", "#2) Score: 700",
                "#3) Name: ann", "#3) Score: 500"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], canvas.messages.elementAt(at + 1 + i));
        }
        // Each entry takes two lines, so the tenth score line is at + 20; with three scores it has
        // no number.
        assertEquals("#10) Score: ", canvas.messages.elementAt(at + 20));
    }

    @Test
    public void gotoMobileSpaceAndHelpOpenTheirPages() throws Exception {
        choose(2);
        await(() -> shown.toString().contains("http://hovr.com/Phone/index.asp?sub_id=sub7&hash=h4sh"));
        choose(3);
        await(() -> shown.toString().contains("http://wap.studio.example/kfhelpmspace.htm"));
    }
}
