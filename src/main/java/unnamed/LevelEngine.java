/*
 * The game engine. loadLevel reads a level file, a text resource: its first line names the next
 * level's file (empty on the last level), the other lines are the map's rows of 8x8 cells:
 * '#' block, '.' empty, 'P' the player's start, 'E' an enemy, 'X' the exit. tick moves the player
 * and the enemies once a frame, draw paints the play area and drawSprite one cell of the sprite
 * sheet.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelEngine {
    public static final int CELL = 8;
    public static final int MAX_ACTORS = 16;
    public static final int WALK = 2;
    public static final int JUMP = 7;
    public static final int MAX_FALL = 6;
    public static final int REACH = 16;

    public GameState gameState;
    public boolean quitRequested = false;

    String nextLevel;

    private int width;
    private int height;
    private MainCanvas canvas;
    private Image sprites;
    private String[] rows;
    private int viewX = 0;

    // actor 0 is the player, the others are enemies
    private int actors;
    private int[] x = new int[MAX_ACTORS];
    private int[] y = new int[MAX_ACTORS];
    private int[] vy = new int[MAX_ACTORS];
    private boolean[] alive = new boolean[MAX_ACTORS];
    private boolean[] touching = new boolean[MAX_ACTORS];

    private boolean left, right, crouch;
    private int facing = 1;

    public LevelEngine(int width, int height, MainCanvas canvas) throws IOException {
        this.width = width;
        this.height = height;
        this.canvas = canvas;
        sprites = Image.createImage("/grafik/sprites.png");
        gameState = new GameState(canvas);
    }

    /** Reads a level; loaded from outside play, it starts a new game from score 0. */
    public void loadLevel(String file) throws IOException {
        InputStream in = getClass().getResourceAsStream("/" + file);
        if (in == null)
            throw new IOException("no level " + file);
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int ch;
        while ((ch = in.read()) != -1) {
            if (ch == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
            } else if (ch != '\r')
                line.append((char)ch);
        }
        in.close();
        if (line.length() > 0)
            lines.addElement(line.toString());

        nextLevel = (String)lines.elementAt(0);
        rows = new String[lines.size() - 1];
        actors = 1;
        for (int r = 0; r < rows.length; r++) {
            rows[r] = (String)lines.elementAt(r + 1);
            for (int c = 0; c < rows[r].length(); c++) {
                char cell = rows[r].charAt(c);
                int i = cell == 'P' ? 0 : cell == 'E' && actors < MAX_ACTORS ? actors++ : -1;
                if (i >= 0) {
                    x[i] = c * CELL;
                    y[i] = r * CELL;
                    vy[i] = 0;
                    alive[i] = true;
                    touching[i] = false;
                }
            }
        }
        left = right = crouch = false;
        facing = 1;
        if (canvas.getState() != MainCanvas.State.STATE_RUNNING)
            gameState.score = 0;
    }

    public void handleInput(int code) {
        switch (code) {
            case 0: left = true; facing = -1; break;
            case 1: right = true; facing = 1; break;
            case 10: left = false; break;
            case 9: right = false; break;
            case 3: crouch = true; break;
            case 12: crouch = false; break;
            case 6:
                if (!free(x[0], y[0] + 1))
                    vy[0] = -JUMP;
                break;
            case 4:
                // a strike knocks out the enemies within reach in front
                for (int i = 1; i < actors; i++) {
                    int dx = (x[i] - x[0]) * facing;
                    if (alive[i] && dx >= 0 && dx <= REACH && Math.abs(y[i] - y[0]) < CELL) {
                        alive[i] = false;
                        gameState.score += 100;
                    }
                }
                break;
        }
    }

    public void tick() {
        if (quitRequested) {
            quitRequested = false;
            canvas.setState(MainCanvas.State.STATE_SUBMIT);
            return;
        }
        if (!crouch && left != right)
            step(0, left ? -WALK : WALK);
        for (int i = 0; i < actors; i++) {
            if (!alive[i])
                continue;
            if (i > 0) {
                // enemies walk toward the player; a touch costs one energy unless he crouches
                int dx = x[0] - x[i];
                if (Math.abs(dx) > CELL / 2)
                    step(i, dx > 0 ? 1 : -1);
                boolean touch = Math.abs(x[0] - x[i]) < CELL && Math.abs(y[0] - y[i]) < CELL;
                if (touch && !touching[i] && !crouch)
                    gameState.energy--;
                touching[i] = touch;
            }
            // gravity, one pixel at a time onto the blocks
            vy[i] = Math.min(vy[i] + 1, MAX_FALL);
            for (int n = Math.abs(vy[i]); n > 0; n--) {
                int dy = vy[i] > 0 ? 1 : -1;
                if (!free(x[i], y[i] + dy)) {
                    vy[i] = 0;
                    break;
                }
                y[i] += dy;
            }
        }
        viewX = Math.max(0, Math.min(x[0] - width / 2, rows[0].length() * CELL - width));

        boolean exit = cell(x[0] + CELL / 2, y[0] + CELL / 2) == 'X';
        if (gameState.energy <= 0 || exit && nextLevel.length() == 0) {
            canvas.setState(MainCanvas.State.STATE_SUBMIT);
        } else if (exit) {
            try {
                loadLevel(nextLevel);
                gameState.startLevel();
            } catch (IOException e) {
                canvas.setState(MainCanvas.State.STATE_SUBMIT);
            }
        }
    }

    public void draw(Graphics g) {
        int top = height - rows.length * CELL;
        g.setClip(0, 0, width, height);
        g.setColor(0x0);
        g.fillRect(0, 0, width, height);
        for (int r = 0; r < rows.length; r++) {
            for (int c = viewX / CELL; c * CELL < viewX + width && c < rows[r].length(); c++) {
                char cell = rows[r].charAt(c);
                if (cell == '#')
                    drawSprite(g, 0, 0, c * CELL - viewX, top + r * CELL);
                else if (cell == 'X')
                    drawSprite(g, 24, 0, c * CELL - viewX, top + r * CELL);
            }
        }
        for (int i = 0; i < actors; i++) {
            if (alive[i])
                drawSprite(g, i == 0 ? 8 : 16, 0, x[i] - viewX, top + y[i]);
        }
        canvas.hud.draw(g);
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    /** Draws the sprite sheet's cell at (sx, sy) at (x, y). */
    public void drawSprite(Graphics g, int sx, int sy, int x, int y) {
        int clipX = g.getClipX(), clipY = g.getClipY();
        int clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
        g.clipRect(x, y, CELL, CELL);
        g.drawImage(sprites, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void step(int i, int dx) {
        if (free(x[i] + dx, y[i]))
            x[i] += dx;
    }

    /** True when a cell-sized box at (px, py) touches no block and stays in the map. */
    private boolean free(int px, int py) {
        return cell(px, py) != '#' && cell(px + CELL - 1, py) != '#'
                && cell(px, py + CELL - 1) != '#' && cell(px + CELL - 1, py + CELL - 1) != '#';
    }

    private char cell(int px, int py) {
        int r = py / CELL;
        int c = px / CELL;
        if (px < 0 || py < 0 || r >= rows.length || c >= rows[r].length())
            return '#';
        return rows[r].charAt(c);
    }
}
