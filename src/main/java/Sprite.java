/*
 * Tracks one positioned, animated sprite whose drawing, frame stepping and hit boxes all come from
 * a ResourceLoader table fetched for its kind at construction. Its animation state is animation,
 * frame and playing, where -1 means none. play starts stepping, setFrame freezes the sprite on one
 * frame, and advance hands the sprite to the table only while it plays. collidesWith compares both
 * sprites' current frame boxes in world space.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
    private ResourceLoader table;
    public int animation;
    public int frame;
    public boolean playing;
    public int x;
    public int y;
    public boolean visible = true;
    public byte frameTimer;
    public byte frameDelay;
    public byte size = 8;
    private byte initialVariant;
    private byte originX;
    private byte drawVariant;
    public int kind;
    public byte boxX;
    public byte boxY;

    public Sprite(int kind) {
        table = ResourceLoader.get(kind, 0, 0);
        initialVariant = 0;
        originX = 0;
        drawVariant = 0;
        this.kind = kind;
        reset();
    }

    /**
     * A negative variant is still passed to ResourceLoader.get and kept for resetFrame, but
     * drawing uses variant 0.
     */
    public Sprite(int kind, int variant) {
        initialVariant = (byte) variant;
        table = ResourceLoader.get(kind, 0, variant);
        if (variant < 0) {
            variant = 0;
        }
        originX = 0;
        drawVariant = (byte) variant;
        this.kind = kind;
        reset();
    }

    public void reset() {
        animation = -1;
        frame = -1;
        playing = false;
    }

    public final void play(int animation) {
        this.animation = animation;
        this.frame = 0;
        frameTimer = 0;
        frameDelay = 0;
        playing = true;
    }

    public final void setFrame(int animation, int frame) {
        this.animation = animation;
        this.frame = frame;
        frameTimer = 0;
        frameDelay = 0;
        playing = false;
    }

    /**
     * Changes animation and frame without touching the timers or playing, so a running animation
     * continues from the new frame.
     */
    public final void setFrameKeep(int animation, int frame) {
        this.animation = animation;
        this.frame = frame;
    }

    /**
     * Does nothing after reset or setFrame; while playing, the table receives this sprite with its
     * current animation and frame.
     */
    public final void advance() {
        if (animation >= 0 && playing) {
            table.animate(this, animation, frame);
        }
    }

    /**
     * Same as paint, but draws on the shared GameScreen2.graphics.
     */
    public final void drawAt(int offsetX, int offsetY) {
        if (!visible) {
            return;
        }
        table.draw(GameScreen2.graphics, x + offsetX, y + offsetY, animation, frame, size, 0, drawVariant, (byte) 0);
    }

    public final void paint(Graphics graphics, int offsetX, int offsetY) {
        if (!visible) {
            return;
        }
        table.draw(graphics, x + offsetX, y + offsetY, animation, frame, size, 0, drawVariant, (byte) 0);
    }

    public final void resetFrame() {
        table.resetAnimation(initialVariant, 0);
    }

    public final int getBounds() {
        return table.getBounds(animation, frame);
    }

    /**
     * Each box is the sprite position plus signed x and y offset bytes. When the frame is flipped
     * (getFlip returns 1) and size is 4, the x offset is mirrored: left = x + (-offset - width -
     * 1), so offset 2 with width 6 gives x - 9.
     */
    public final boolean collidesWith(Sprite other) {
        // Bounds are packed as x, y, width, height bytes from high to low
        int boxA = table.getBounds(animation, frame);
        int boxB = other.table.getBounds(other.animation, other.frame);

        int left = x + (boxA >> 24);
        int top = y + (byte) (boxA >> 16);
        byte width = (byte) (boxA >> 8);
        byte height = (byte) boxA;

        int otherLeft = other.x + (boxB >> 24);
        int otherTop = other.y + (byte) (boxB >> 16);
        byte otherWidth = (byte) (boxB >> 8);
        byte otherHeight = (byte) boxB;

        int flipA = table.getFlip(animation, frame);
        int flipB = other.table.getFlip(other.animation, other.frame);
        if (flipA == 1 && size == 4) {
            left = x + (byte) (-(boxA >> 24) - width - 1);
        }
        if (flipB == 1 && other.size == 4) {
            otherLeft = other.x + (byte) (-(boxB >> 24) - otherWidth - 1);
        }

        int dx;
        int dy;
        // Per axis, a box starting at or before the other must reach past the other's start;
        // otherwise its start must lie inside the other's extent. E.g. left 0 and width 5 against
        // otherLeft 4 gives dx -4 and -4 + 5 > 0, so x overlaps.
        if (((dx = left - otherLeft) <= 0 && dx + width > 0 || dx > 0 && dx - (otherWidth - 1) < 0) && ((dy = top - otherTop) <= 0 && dy + height > 0 || dy > 0 && dy - (otherHeight - 1) < 0)) {
            return true;
        }
        return false;
    }
}
