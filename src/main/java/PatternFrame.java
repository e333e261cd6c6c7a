import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class PatternFrame {
    private int color;
    private int width;
    private int height;

    // Record: int ARGB colour, ubyte width, ubyte height
    public PatternFrame(DataInputStream stream) throws IOException {
        color = stream.readInt();
        width = stream.readUnsignedByte();
        height = stream.readUnsignedByte();
    }

    public final void draw(Graphics g, int x, int y, int v0, int v1, int v2, int v3, int anchor) {
        drawScaled(g, x, y, v0, v1, v2, v3, 100, 100, anchor);
    }

    // v0 scales the alpha, v1-v3 the red, green and blue, v4 and v5 the width and height (percent)
    public final void drawScaled(Graphics g, int x, int y, int v0, int v1, int v2, int v3, int v4, int v5, int anchor) {
        int w = width * v4 / 100;
        int h = height * v5 / 100;
        int argb = scale(color >>> 24, v0) << 24 | scale(color >> 16 & 0xff, v1) << 16
                | scale(color >> 8 & 0xff, v2) << 8 | scale(color & 0xff, v3);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        }
        // the host's drawRGB neither clips nor translates: keep to the clip area and the 320x240 screen,
        // the one Graphics that effects are drawn on (the shake can move the clip past its edge)
        int left = Math.max(Math.max(x, g.getClipX()), 0);
        int top = Math.max(Math.max(y, g.getClipY()), 0);
        w = Math.min(Math.min(x + w, g.getClipX() + g.getClipWidth()), 320) - left;
        h = Math.min(Math.min(y + h, g.getClipY() + g.getClipHeight()), 240) - top;
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] pixels = new int[w * h];
        for (int i = pixels.length; --i >= 0;) {
            pixels[i] = argb;
        }
        g.drawRGB(pixels, 0, w, left, top, w, h, true);
    }

    private static int scale(int value, int percent) {
        value = value * percent / 100;
        return value < 0 ? 0 : value > 255 ? 255 : value;
    }
}
