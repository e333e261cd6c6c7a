/*
 * Keeps a shared pool of short-lived particles, each moving in fixed point with 10 fractional bits
 * and counting down a life in ticks. It also holds pattern, curve and track tables that load reads
 * from one resource stream. load must run before update, draw or rotate, since those index the
 * static arrays it fills. setCamera must run before draw uses the camera or rotate runs. spawn
 * adds particles with random values, update steps the tracks and particles and drops expired ones,
 * draw renders live particles of one layer, and rotate turns positions and velocities a quarter
 * turn about the board.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class EffectSystem {
    /**
     * Live particles, oldest first; spawn drops index 0 when the pool is full, and update removes
     * expired entries in place.
     */
    private static Vector effects = new Vector();
    private static PatternFrame[] patterns;
    private static ValueCurve[] curves;
    public static ActorTrack[] tracks;
    private static FloorRenderer camera;
    /**
     * Reused by draw for every camera projection, so no Offset is allocated per particle.
     */
    private static Offset scratchPoint = new Offset();
    /**
     * Board edge length in whole units, set by setCamera; rotate shifts it into fixed point to
     * mirror coordinates across the board.
     */
    private static int boardSize;

    private byte kind;
    /**
     * Remaining ticks, read as unsigned through & 0xff, so stored values up to 255 count as live.
     */
    private byte life;
    // Position and velocity are fixed point with 10 fractional bits
    private int xFixed;
    private int yFixed;
    private int dx;
    private int dy;
    /**
     * Life at spawn; draw passes it with the current life so the curve can interpolate over the
     * particle's age.
     */
    private byte initialLife;
    /**
     * Selects the draw pass: draw shows a particle only when this equals its layer argument.
     */
    private boolean layer;

    /**
     * Creates one particle at whole-unit (x, y), drawing dx, dy and life from their ranges through
     * GameScreen2.randomRange. Velocities are added raw to the fixed-point position, so a dx of
     * 1024 moves one unit per tick.
     */
    public static void spawn(int x, int y, int dxA, int dxB, int dyA, int dyB, int lifeA, int lifeB, int kind, boolean layer) {
        EffectSystem effect = new EffectSystem();
        effect.kind = (byte) kind;
        effect.xFixed = x << 10;
        effect.yFixed = y << 10;
        effect.layer = layer;

        // When the upper bound is negative the range is mirrored to positive, sampled, and the
        // result negated; e.g. dxA -8, dxB -2 samples 2..8 and yields -2..-8. A range with only
        // dxA negative is sampled as given.
        int keepSignX = 1;
        if (dxB < 0) {
            keepSignX = 0;
            int tmp = dxA;
            dxA = -dxB;
            dxB = -tmp;
        }
        int dx = GameScreen2.randomRange(dxA, dxB);
        if (keepSignX == 0) {
            dx = -dx;
        }

        // Same mirroring for the vertical range.
        int keepSignY = 1;
        if (dyB < 0) {
            keepSignY = 0;
            int tmp = dyA;
            dyA = -dyB;
            dyB = -tmp;
        }
        int dy = GameScreen2.randomRange(dyA, dyB);
        if (keepSignY == 0) {
            dy = -dy;
        }

        effect.dx = dx;
        effect.dy = dy;
        // Life is stored in a byte, so a sampled value above 255 wraps.
        effect.life = (byte) GameScreen2.randomRange(lifeA, lifeB);
        effect.initialLife = effect.life;

        // Caps the pool: once it holds more than 256 particles the oldest is dropped before
        // adding, so the size never exceeds 257.
        if (effects.size() > 256) {
            effects.removeElementAt(0);
        }
        effects.addElement(effect);
    }

    public static void update() {
        int length = tracks.length;
        while (--length >= 0) {
            tracks[length].update();
        }

        int size = effects.size();
        // Walks backward so removeElementAt does not shift entries still to be visited. A particle
        // is removed on the tick after its life reaches 0, so life 2 moves on two calls and is
        // removed on the third.
        while (--size >= 0) {
            EffectSystem effect = (EffectSystem) effects.elementAt(size);
            if ((effect.life & 0xff) > 0) {
                effect.xFixed += effect.dx;
                effect.yFixed += effect.dy;
                effect.life--;
            } else {
                effects.removeElementAt(size);
            }
        }
    }

    /**
     * Renders live particles of one layer in pool order, so newer ones paint over older ones. The
     * particle's kind indexes curves, and the curve's patternIndex picks the pattern; the curve
     * yields six values from life and initialLife, which become the pattern's draw arguments.
     */
    public static void draw(Graphics graphics, int offsetX, int offsetY, boolean layer, boolean useCamera) {
        int size = effects.size();
        for (int i = 0; i < size; i++) {
            EffectSystem effect = (EffectSystem) effects.elementAt(i);
            if ((effect.life & 0xff) <= 0 || effect.layer != layer) {
                continue;
            }

            ValueCurve curve = curves[effect.kind];
            PatternFrame pattern = patterns[curve.patternIndex];

            // Kind 0 ignores the offsets and the camera and draws at its raw position; every other
            // kind adds the offsets and may go through the camera.
            switch (effect.kind) {
                default:
                    int v0 = curve.interpolate(0, effect.life, effect.initialLife);
                    int v1 = curve.interpolate(1, effect.life, effect.initialLife);
                    int v2 = curve.interpolate(2, effect.life, effect.initialLife);
                    int v3 = curve.interpolate(3, effect.life, effect.initialLife);
                    int v4 = curve.interpolate(4, effect.life, effect.initialLife);
                    int v5 = curve.interpolate(5, effect.life, effect.initialLife);
                    int x = effect.xFixed >> 10;
                    int y = effect.yFixed >> 10;
                    // Shifts the point by the same 58 margin FloorRenderer.render draws at, clamps
                    // negatives to 0, projects, then shifts back so the later offset add lands it
                    // on screen. E.g. x 10 with offsetX 58 projects 10; a projected 30 becomes 30
                    // and is drawn at 88.
                    if (useCamera) {
                        x += offsetX - 58;
                        y += offsetY;
                        if (x < 0) {
                            x = 0;
                        }
                        if (y < 0) {
                            y = 0;
                        }
                        scratchPoint.set(x, y);
                        camera.project(scratchPoint, scratchPoint);
                        x = scratchPoint.x - offsetX + 58;
                        y = scratchPoint.y - offsetY;
                    }
                    // The plain draw is used only when both values equal 100; any other pair goes
                    // through drawScaled.
                    if (v4 == 100 && v5 == 100) {
                        pattern.draw(graphics, x + offsetX, y + offsetY, v0, v1, v2, v3, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        pattern.drawScaled(graphics, x + offsetX, y + offsetY, v0, v1, v2, v3, v4, v5, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    break;
                case 0:
                    int v0b = curve.interpolate(0, effect.life, effect.initialLife);
                    int v1b = curve.interpolate(1, effect.life, effect.initialLife);
                    int v2b = curve.interpolate(2, effect.life, effect.initialLife);
                    int v3b = curve.interpolate(3, effect.life, effect.initialLife);
                    int v4b = curve.interpolate(4, effect.life, effect.initialLife);
                    int v5b = curve.interpolate(5, effect.life, effect.initialLife);
                    int xb = effect.xFixed >> 10;
                    int yb = effect.yFixed >> 10;
                    if (v4b == 100 && v5b == 100) {
                        pattern.draw(graphics, xb, yb, v0b, v1b, v2b, v3b, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        pattern.drawScaled(graphics, xb, yb, v0b, v1b, v2b, v3b, v4b, v5b, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    break;
            }
        }
    }

    public static void clear() {
        effects.removeAllElements();
    }

    /**
     * Reads a pattern count and its patterns, then curves, then tracks, each count one unsigned
     * byte so at most 255 of each. Any exception is swallowed, so arrays after the failing read
     * keep what they held before, and entries after the failing element stay null.
     */
    public static void load() {
        try {
            DataInputStream stream = new DataInputStream(Main.instance.getClass().getResourceAsStream("/p"));

            int patternCount = stream.readUnsignedByte();
            patterns = new PatternFrame[patternCount];
            for (int i = 0; i < patternCount; i++) {
                patterns[i] = new PatternFrame(stream);
            }

            int curveCount = stream.readUnsignedByte();
            curves = new ValueCurve[curveCount];
            for (int i = 0; i < curveCount; i++) {
                curves[i] = new ValueCurve(stream);
            }

            int trackCount = stream.readUnsignedByte();
            tracks = new ActorTrack[trackCount];
            for (int i = 0; i < trackCount; i++) {
                tracks[i] = new ActorTrack(stream);
            }

            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * draw with useCamera and rotate both read the camera and boardSize stored here.
     */
    public static void setCamera(FloorRenderer camera, int boardSize) {
        EffectSystem.camera = camera;
        EffectSystem.boardSize = boardSize;
    }

    /**
     * Turns the listed active tracks, and all particles except kinds 0 and 7, a quarter turn about
     * the board square in fixed point. Clockwise maps (x, y) to (boardSize - y, x): with boardSize
     * 240, (40, 10) moves to (230, 40). Particle velocities get the same turn, so motion keeps its
     * direction relative to the board.
     */
    public static void rotate(boolean clockwise) {
        int length = tracks.length;
        while (--length >= 0) {
            ActorTrack track = tracks[length];
            if (!track.isActive()) {
                continue;
            }
            // Only these track indices are turned; tracks 1, 9, 10 and any from 12 up keep their
            // position.
            switch (length) {
                case 0:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 11:
                    if (clockwise) {
                        int oldY = track.yFixed;
                        track.yFixed = track.xFixed;
                        track.xFixed = (boardSize << 10) - oldY;
                    } else {
                        int oldX = track.xFixed;
                        track.xFixed = track.yFixed;
                        track.yFixed = (boardSize << 10) - oldX;
                    }
                    break;
            }
        }

        int size = effects.size();
        while (--size >= 0) {
            EffectSystem effect = (EffectSystem) effects.elementAt(size);
            if (effect.kind == 0 || effect.kind == 7) {
                continue;
            }
            if (clockwise) {
                int oldY = effect.yFixed;
                effect.yFixed = effect.xFixed;
                effect.xFixed = (boardSize << 10) - oldY;
                int oldDx = effect.dx;
                effect.dx = -effect.dy;
                effect.dy = oldDx;
            } else {
                int oldX = effect.xFixed;
                effect.xFixed = effect.yFixed;
                effect.yFixed = (boardSize << 10) - oldX;
                int oldDx = effect.dx;
                effect.dx = effect.dy;
                effect.dy = -oldDx;
            }
        }
    }
}
