/*
 * The heads-up display: the score and the player's energy, painted over the play area.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Hud {
    private MainCanvas canvas;

    public Hud(MainCanvas canvas) {
        this.canvas = canvas;
    }

    public void draw(Graphics g) {
        GameState state = canvas.engine.gameState;
        g.setColor(0xaabb);
        g.drawString("Score " + state.score + "  Energy " + state.energy, 2, 2, Graphics.TOP | Graphics.LEFT);
    }
}
