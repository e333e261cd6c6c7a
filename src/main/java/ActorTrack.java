import java.io.DataInputStream;
import java.io.IOException;

public final class ActorTrack {
    // Position, fixed point with 10 fractional bits
    public int xFixed;
    public int yFixed;

    private int kind;
    private int count;
    private int interval;
    private int run;
    private int dxA;
    private int dxB;
    private int dyA;
    private int dyB;
    private int lifeA;
    private int lifeB;
    private boolean layer;
    private boolean active;
    private int age;

    // Record: ubyte effect kind, ubyte particles per emission, ubyte frames between emissions (0: on tick only),
    // ubyte run in frames (0: until deactivated), short dxA, dxB, dyA, dyB (fixed point), ubyte lifeA, lifeB, boolean layer
    public ActorTrack(DataInputStream stream) throws IOException {
        kind = stream.readUnsignedByte();
        count = stream.readUnsignedByte();
        interval = stream.readUnsignedByte();
        run = stream.readUnsignedByte();
        dxA = stream.readShort();
        dxB = stream.readShort();
        dyA = stream.readShort();
        dyB = stream.readShort();
        lifeA = stream.readUnsignedByte();
        lifeB = stream.readUnsignedByte();
        layer = stream.readBoolean();
    }

    public final void setPosition(int x, int y) {
        xFixed = x << 10;
        yFixed = y << 10;
    }

    public final void activate() {
        active = true;
        age = 0;
    }

    public final void deactivate() {
        active = false;
    }

    public final boolean isActive() {
        return active;
    }

    // Emits a burst now
    public final void tick() {
        for (int i = 0; i < count; i++) {
            EffectSystem.spawn(xFixed >> 10, yFixed >> 10, dxA, dxB, dyA, dyB, lifeA, lifeB, kind, layer);
        }
    }

    public final void update() {
        if (!active) {
            return;
        }
        if (interval > 0 && age % interval == 0) {
            tick();
        }
        if (++age >= run && run > 0) {
            active = false;
        }
    }
}
