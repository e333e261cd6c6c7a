import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class ResourceLoader {
    private static ResourceLoader[] tables;
    private static boolean[] used;

    // Per animation: whether it loops; per frame: colour, width, height, delay, mirrored
    private boolean[] loops;
    private int[][] colors;
    private byte[][] widths;
    private byte[][] heights;
    private byte[][] delays;
    private byte[][] flips;

    // Reads the sprite table /r: ubyte kind count, per kind ubyte animation count, per animation
    // byte loops and ubyte frame count, per frame int colour, ubyte width, ubyte height, ubyte delay, byte flip
    public static void load() {
        try {
            DataInputStream in = new DataInputStream(Main.instance.getClass().getResourceAsStream("/r"));
            int count = in.readUnsignedByte();
            // The arrays are made only on the first load. Later loads parse the whole file again,
            // but fill only the slots that unload emptied.
            if (tables == null) {
                tables = new ResourceLoader[count];
                used = new boolean[count];
            }
            for (int kind = 0; kind < count; kind++) {
                ResourceLoader table = new ResourceLoader();
                int animations = in.readUnsignedByte();
                table.loops = new boolean[animations];
                table.colors = new int[animations][];
                table.widths = new byte[animations][];
                table.heights = new byte[animations][];
                table.delays = new byte[animations][];
                table.flips = new byte[animations][];
                for (int a = 0; a < animations; a++) {
                    table.loops[a] = in.readBoolean();
                    int frames = in.readUnsignedByte();
                    table.colors[a] = new int[frames];
                    table.widths[a] = new byte[frames];
                    table.heights[a] = new byte[frames];
                    table.delays[a] = new byte[frames];
                    table.flips[a] = new byte[frames];
                    for (int f = 0; f < frames; f++) {
                        table.colors[a][f] = in.readInt();
                        // Sizes and delays are stored as signed bytes; readers mask them with 0xff
                        // to get 0-255.
                        table.widths[a][f] = in.readByte();
                        table.heights[a][f] = in.readByte();
                        table.delays[a][f] = in.readByte();
                        table.flips[a][f] = in.readByte();
                    }
                }
                if (tables[kind] == null) {
                    tables[kind] = table;
                }
            }
            in.close();
        } catch (Exception e) {
        }
    }

    public static ResourceLoader get(int kind, int set, int variant) {
        // One missing kind makes the whole file be read again.
        if (tables[kind] == null) {
            load();
        }
        // Marks the kind so the next unload keeps it.
        used[kind] = true;
        return tables[kind];
    }

    // Lets go of the tables that no sprite asked for since the last call
    public static void unload() {
        // The flags are cleared on every call, so a table survives only if it was asked for
        // between two calls.
        for (int kind = 0; kind < tables.length; kind++) {
            if (!used[kind]) {
                tables[kind] = null;
            }
            used[kind] = false;
        }
    }

    public final void animate(Sprite sprite, int animation, int frame) {
        // Counts frames up to this frame's delay (0-255), comparing only the timer's low byte.
        if ((++sprite.frameTimer & 0xff) < (delays[animation][frame] & 0xff)) {
            return;
        }
        sprite.frameTimer = 0;
        // The frame count of an animation is taken from its delays array.
        if (frame + 1 < delays[animation].length) {
            sprite.frame = frame + 1;
        } else if (loops[animation]) {
            sprite.frame = 0;
        } else {
            // a one-shot animation ends hidden
            sprite.playing = false;
            sprite.visible = false;
            GameScreen.instance.resetTile(sprite);
        }
    }

    public final void draw(Graphics g, int x, int y, int animation, int frame, byte size, int set, byte variant, byte flags) {
        // A negative animation or frame draws nothing.
        if (animation < 0 || animation >= loops.length || frame < 0) {
            return;
        }
        int width = widths[animation][frame] & 0xff;
        int height = heights[animation][frame] & 0xff;
        g.setColor(colors[animation][frame]);
        g.fillRect(x - (width >> 1), y - (height >> 1), width, height);
    }

    // x and y offsets from the centre, width and height, bytes from high to low
    public final int getBounds(int animation, int frame) {
        // Negative indices fall back to animation 0, frame 0.
        if (animation < 0 || frame < 0) {
            animation = 0;
            frame = 0;
        }
        int width = widths[animation][frame] & 0xff;
        int height = heights[animation][frame] & 0xff;
        // Width 20 and height 10 pack to 0xF6FB140A: offsets -10 and -5, then 20 and 10.
        // Spawner.hits reads the top two bytes back as signed.
        return (-(width >> 1) & 0xff) << 24 | (-(height >> 1) & 0xff) << 16 | width << 8 | height;
    }

    public final int getFlip(int animation, int frame) {
        if (animation < 0 || frame < 0) {
            return 0;
        }
        return flips[animation][frame];
    }

    // Animation state is kept by each sprite: nothing is shared to reset
    public final void resetAnimation(int variant, int animation) {
    }
}
