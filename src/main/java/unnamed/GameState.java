/*
 * The running game's score and the player's energy. The score runs on from level to level;
 * startLevel fills the energy and lets play begin.
 */
package unnamed;

public class GameState {
    public static final int MAX_ENERGY = 5;

    public int score = 0;
    public int energy = MAX_ENERGY;

    private MainCanvas canvas;

    public GameState(MainCanvas canvas) {
        this.canvas = canvas;
    }

    public void startLevel() {
        energy = MAX_ENERGY;
        canvas.needsClear = true;
        canvas.setState(MainCanvas.State.STATE_RUNNING);
    }
}
