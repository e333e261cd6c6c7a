import javax.microedition.lcdui.Graphics;

public class Sprite {
    private static Graphics graphics;

    private ResourceLoader table;
    public int frame;
    public int variant;
    public boolean playing;
    public int x;
    public int y;
    public boolean visible = true;
    public byte frameTimer;
    public byte frameDelay;
    public byte size = 8;
    private byte initialVariant;
    private byte originX;
    private byte hitOffset;
    public int kind;
    public byte boxX;
    public byte boxY;

    public Sprite(int kind) {
        table = ResourceLoader.get(kind, 0, 0);
        initialVariant = 0;
        originX = 0;
        hitOffset = 0;
        this.kind = kind;
        reset();
    }

    public Sprite(int kind, int variant) {
        initialVariant = (byte) variant;
        table = ResourceLoader.get(kind, 0, variant);
        if (variant < 0) {
            variant = 0;
        }
        originX = 0;
        hitOffset = (byte) variant;
        this.kind = kind;
        reset();
    }

    public void reset() {
        frame = -1;
        variant = -1;
        playing = false;
    }

    public final void play(int frame) {
        this.frame = frame;
        this.variant = 0;
        frameTimer = 0;
        frameDelay = 0;
        playing = true;
    }

    public final void setFrame(int frame, int variant) {
        this.frame = frame;
        this.variant = variant;
        frameTimer = 0;
        frameDelay = 0;
        playing = false;
    }

    public final void setFrameKeep(int frame, int variant) {
        this.frame = frame;
        this.variant = variant;
    }

    public final void advance() {
        if (frame >= 0 && playing) {
            table.animate(this, frame, variant);
        }
    }

    public final void drawAt(int offsetX, int offsetY) {
        if (!visible) {
            return;
        }
        graphics = GameScreen2.graphics;
        table.draw(graphics, x + offsetX, y + offsetY, frame, variant, size, 0, hitOffset, (byte) 0);
    }

    public final void paint(Graphics graphics, int offsetX, int offsetY) {
        if (!visible) {
            return;
        }
        table.draw(graphics, x + offsetX, y + offsetY, frame, variant, size, 0, hitOffset, (byte) 0);
    }

    public final void resetFrame() {
        table.resetAnimation(initialVariant, 0);
    }

    public final int getFlags() {
        return table.getBounds(frame, variant);
    }

    public final boolean collidesWith(Sprite other) {
        // Bounds are packed as x, y, width, height bytes from high to low
        int boxA = table.getBounds(frame, variant);
        int boxB = other.table.getBounds(other.frame, other.variant);

        int left = x + (boxA >> 24);
        int top = y + (byte) (boxA >> 16);
        byte width = (byte) (boxA >> 8);
        byte height = (byte) boxA;

        int otherLeft = other.x + (boxB >> 24);
        int otherTop = other.y + (byte) (boxB >> 16);
        byte otherWidth = (byte) (boxB >> 8);
        byte otherHeight = (byte) boxB;

        int flagsA = table.getFlip(frame, variant);
        int flagsB = other.table.getFlip(other.frame, other.variant);
        if (flagsA == 1 && size == 4) {
            left = x + (byte) (-(boxA >> 24) - width - 1);
        }
        if (flagsB == 1 && other.size == 4) {
            otherLeft = other.x + (byte) (-(boxB >> 24) - otherWidth - 1);
        }

        int dx;
        int dy;
        if (((dx = left - otherLeft) <= 0 && dx + width > 0 || dx > 0 && dx - (otherWidth - 1) < 0) && ((dy = top - otherTop) <= 0 && dy + height > 0 || dy > 0 && dy - (otherHeight - 1) < 0)) {
            return true;
        }
        return false;
    }
}
