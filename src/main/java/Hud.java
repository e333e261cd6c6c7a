import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Hud {
    // Frames a target counts down at rate 1
    private static final int countdown = 180;
    // Rate of the targets the play loop places
    private static final int markRate = 2;

    private static GameScreen screen;
    private static Background map;
    // Each target: column, row, rate, time left
    private static Vector targets = new Vector();

    public static void init(GameScreen screen, Background map) {
        Hud.screen = screen;
        Hud.map = map;
    }

    public static void placeTarget(int col, int row, int rate) {
        // Stored as {column, row, rate, time left}; time starts at 180.
        targets.addElement(new int[] {col, row, rate, countdown});
    }

    public static void markTarget(int col, int row) {
        placeTarget(col, row, markRate);
    }

    public static boolean isReady(int chance) {
        return GameScreen2.randomRange(0, 99) < chance;
    }

    // Counts the targets down; one that runs out explodes and hurts the player standing in it
    public static void tick(int colour, int playerCol, int playerRow) {
        // Walks backwards, so removing entry i leaves the entries still to visit in place.
        for (int i = targets.size(); --i >= 0;) {
            int[] target = (int[]) targets.elementAt(i);
            // Rate 2 lasts 90 frames, and rate 255 runs out on the first tick.
            if ((target[3] -= target[2]) > 0) {
                continue;
            }
            targets.removeElementAt(i);
            // The explosion is placed at the cell's pixel centre, column * 24 + 12.
            screen.finishLevel(target[0] * 24 + 12, target[1] * 24 + 12, false);
            if (target[0] == playerCol && target[1] == playerRow) {
                screen.playerDied();
            }
        }
    }

    public static void draw(Graphics g, int mapX, int mapY) {
        g.setColor(0xFF2020);
        for (int i = targets.size(); --i >= 0;) {
            int[] target = (int[]) targets.elementAt(i);
            // the ring closes in as the time runs out
            int radius = 2 + 10 * target[3] / countdown;
            int x = target[0] * 24 + 12 - mapX;
            int y = target[1] * 24 + 12 - mapY;
            g.drawArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
            g.drawLine(x - 12, y, x + 12, y);
            g.drawLine(x, y - 12, x, y + 12);
        }
    }

    public static void clear() {
        targets.removeAllElements();
    }

    public static void reset() {
        clear();
        screen = null;
        map = null;
    }

    // Turns the targets with the board (right = true)
    public static void rotate(boolean clockwise) {
        int size = map.columnCount();
        for (int i = targets.size(); --i >= 0;) {
            int[] target = (int[]) targets.elementAt(i);
            int col = target[0];
            if (clockwise) {
                // Clockwise, (c, r) becomes (size - 1 - r, c); at size 20, (3, 5) becomes (14, 3).
                target[0] = size - target[1] - 1;
                target[1] = col;
            } else {
                target[0] = target[1];
                target[1] = size - col - 1;
            }
        }
    }
}
