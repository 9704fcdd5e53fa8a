/*
 * Plays through level select, the intro level, striking, exits, energy loss and pausing, reading
 * the engine's fields directly to check each outcome. Many tests hold a key down with keyPressed
 * and no keyRelease so that a movement or crouch stays in effect while they poll.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The level select, the intro level, play and pause. */
public class PlayTest extends GameTest {

    @Test
    public void levelSelectLoadsEachLevel() throws Exception {
        String[] files = {"1-1a.level", "1-2a.level", "1-3a.level"};
        // The next-level name each file's first line should hold; the last level's is empty.
        String[] next = {"1-2a.level", "1-3a.level", ""};
        for (int level = 0; level < 3; level++) {
            choose(level == 0 ? 1 : 0); // "Start game" is second on the first run only
            assertEquals(MainCanvas.State.STATE_LEVELSELECT, canvas.getState());
            press(Canvas.UP, 3);
            // The third file sits five steps down the list instead of two.
            press(Canvas.DOWN, level == 2 ? 5 : level);
            press(Canvas.FIRE, 1);
            await(() -> canvas.getState() == MainCanvas.State.STATE_RUNNING);
            assertEquals(files[level], canvas.levelFile);
            assertEquals(next[level], canvas.engine.nextLevel);
            quitGame();
            // DOWN then FIRE takes the submit screen's second choice, returning to the menu
            // without posting.
            press(Canvas.DOWN, 1);
            press(Canvas.FIRE, 1);
        }
    }

    @Test
    public void introLevelLoadsAndPlayBegins() throws Exception {
        choose(0);
        await(() -> canvas.getState() == MainCanvas.State.STATE_RUNNING);
        assertEquals("1-1a.level", canvas.engine.nextLevel);
        assertEquals(0, gameState().score);
        assertEquals(GameState.MAX_ENERGY, gameState().energy);
    }

    @Test
    public void strikeScoresExitLoadsNextLevelAndNoEnergyEndsTheGame() throws Exception {
        choose(0);
        await(() -> canvas.getState() == MainCanvas.State.STATE_RUNNING);
        // Without a release the player keeps walking right on every tick.
        canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        await(() -> {
            // A strike every poll; 100 points means exactly one enemy was knocked out.
            press(Canvas.FIRE, 1);
            return gameState().score == 100;
        });
        // Reaching the exit loads the next level, and startLevel refills the energy, which the
        // next assertion checks.
        await(() -> "1-2a.level".equals(canvas.engine.nextLevel));
        assertEquals(100, gameState().score);
        assertEquals(GameState.MAX_ENERGY, gameState().energy);

        gameState().energy = 1; // the next touch of an enemy takes the last point
        await(() -> canvas.getState() == MainCanvas.State.STATE_SUBMIT);
        // Energy reaching 0 makes tick switch to the submit screen, and the score stays as it was.
        assertEquals(0, gameState().energy);
        assertEquals(100, gameState().score);
    }

    @Test
    public void crouchingPlayerIsNotHurt() throws Exception {
        choose(0);
        await(() -> canvas.getState() == MainCanvas.State.STATE_RUNNING);
        // Held down, crouching stops the walk and keeps enemy touches from costing energy.
        canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        Thread.sleep(10000); // the enemy walks up to the player
        assertEquals(GameState.MAX_ENERGY, gameState().energy);
        press(Canvas.FIRE, 1);
        // The strike still works while crouching, so the enemy has come within reach.
        assertEquals(100, gameState().score);
    }

    @Test
    public void lastLevelDoneEndsTheGame() throws Exception {
        choose(1);
        press(Canvas.DOWN, 2);
        press(Canvas.FIRE, 1);
        await(() -> canvas.getState() == MainCanvas.State.STATE_RUNNING);
        // So much energy that enemy touches can't end the game; reaching the submit screen then
        // has to come from the last level's exit.
        gameState().energy = 1000;
        canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        await(() -> {
            press(Canvas.UP, 1);
            return canvas.getState() == MainCanvas.State.STATE_SUBMIT;
        });
        assertTrue(gameState().energy > 0);
    }

    @Test
    public void starPausesAKeyResumesHidingPausesAndZeroQuits() throws Exception {
        choose(0);
        await(() -> canvas.getState() == MainCanvas.State.STATE_RUNNING);
        key(Canvas.KEY_STAR);
        assertEquals(MainCanvas.State.STATE_PAUSED, canvas.getState());
        key(Canvas.KEY_NUM5);
        assertEquals(MainCanvas.State.STATE_RUNNING, canvas.getState());
        // Hiding the canvas pauses a running game just as the star key does.
        canvas.hideNotify();
        assertEquals(MainCanvas.State.STATE_PAUSED, canvas.getState());
        key(Canvas.KEY_NUM5);
        quitGame();
    }
}
