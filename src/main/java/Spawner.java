/*
 * Keeps every laser spawner in one shared list: each sits at a cell's pixel centre and sweeps a
 * beam of fixed length around it. update turns all beams from the frame count, hits tests a packed
 * box against points along each beam, draw paints each beam and moves one shared laser sprite onto
 * each spawner in turn, and rotate turns positions and angles with the board. xs and ys must be
 * filled and setTarget called before update or draw, since both read them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Spawner {
    // Trig table: cosine and sine of each of the angle steps, fixed point with 10 bits
    public static short[] xs;
    public static short[] ys;
    // Length of a laser beam in pixels
    private static final int beamLength = 48;

    private static Vector spawners = new Vector();
    private static Sprite laserSprite;

    private int rate;
    private int x;
    private int y;
    private int phase;
    private int angle;

    /**
     * Takes the row before the column; construction alone registers the spawner, and reset is the
     * only call that drops it.
     */
    public Spawner(int rate, int row, int col) {
        this.rate = rate;
        x = col * 24 + 12;
        y = row * 24 + 12;
        spawners.addElement(this);
    }

    public static void reset() {
        spawners.removeAllElements();
    }

    public static void setTarget(Sprite sprite) {
        laserSprite = sprite;
        laserSprite.play(0);
    }

    // Sweeps each laser around its cell
    public static void update(int frameCount) {
        int steps = xs.length;
        for (int i = spawners.size(); --i >= 0;) {
            Spawner spawner = (Spawner) spawners.elementAt(i);
            // The double modulo keeps the angle in range when phase is negative after
            // counter-clockwise turns: with 64 steps, phase -16, frame 2 and rate 3, (-10 % 64 +
            // 64) % 64 gives 54.
            spawner.angle = ((spawner.phase + frameCount * spawner.rate) % steps + steps) % steps;
        }
        laserSprite.advance();
    }

    // Whether a box (packed as Sprite.getBounds gives it) at x, y touches a laser
    public static boolean hits(int bounds, int x, int y) {
        // The arithmetic shift makes the top byte a signed x offset, the cast makes the next byte
        // a signed y offset, and width and height are read unsigned.
        int left = x + (bounds >> 24);
        int top = y + (byte) (bounds >> 16);
        int right = left + (bounds >> 8 & 0xff);
        int bottom = top + (bounds & 0xff);
        for (int i = spawners.size(); --i >= 0;) {
            Spawner spawner = (Spawner) spawners.elementAt(i);
            // Samples 13 points, every 4 pixels from the centre to the tip, so a box narrower than
            // 4 pixels can lie between two samples.
            for (int t = 0; t <= beamLength; t += 4) {
                int px = spawner.x + (xs[spawner.angle] * t >> 10);
                int py = spawner.y + (ys[spawner.angle] * t >> 10);
                if (px >= left && px < right && py >= top && py < bottom) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void draw(Graphics g, int offsetX, int offsetY) {
        for (int i = spawners.size(); --i >= 0;) {
            Spawner spawner = (Spawner) spawners.elementAt(i);
            int x = spawner.x + offsetX;
            int y = spawner.y + offsetY;
            g.setColor(0xFF3030);
            g.drawLine(x, y, x + (xs[spawner.angle] * beamLength >> 10), y + (ys[spawner.angle] * beamLength >> 10));
            laserSprite.x = spawner.x;
            laserSprite.y = spawner.y;
            laserSprite.paint(g, offsetX, offsetY);
        }
    }

    // Turns the spawners and their angles with the board (right = true)
    public static void rotate(boolean clockwise, int mapSize) {
        int quarter = xs.length >> 2;
        for (int i = spawners.size(); --i >= 0;) {
            Spawner spawner = (Spawner) spawners.elementAt(i);
            int x = spawner.x;
            if (clockwise) {
                // With mapSize a multiple of 24, a cell centre stays a centre: mapSize 240 and y
                // 12 give x 228, the centre of column 9.
                spawner.x = mapSize - spawner.y;
                spawner.y = x;
                // Phase moves by the same quarter, so the next update recomputes the turned angle
                // instead of snapping back.
                spawner.phase += quarter;
                spawner.angle = (spawner.angle + quarter) % xs.length;
            } else {
                spawner.x = spawner.y;
                spawner.y = mapSize - x;
                spawner.phase -= quarter;
                spawner.angle = (spawner.angle + xs.length - quarter) % xs.length;
            }
        }
    }
}
