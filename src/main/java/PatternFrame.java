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

    public final void draw(Graphics g, int x, int y, int alpha, int red, int green, int blue, int anchor) {
        drawScaled(g, x, y, alpha, red, green, blue, 100, 100, anchor);
    }

    // each value scales its part of the colour or size, in percent
    public final void drawScaled(Graphics g, int x, int y, int alpha, int red, int green, int blue, int widthPercent, int heightPercent, int anchor) {
        // Integer percent, truncating: width 41 at 50 gives 20.
        int w = width * widthPercent / 100;
        int h = height * heightPercent / 100;
        // The >>> keeps alpha unsigned. Each channel is scaled and then clamped to 0-255, so alpha
        // 200 at 50 gives 100 and 200 at 150 gives 255.
        int argb = scale(color >>> 24, alpha) << 24 | scale(color >> 16 & 0xff, red) << 16
                | scale(color >> 8 & 0xff, green) << 8 | scale(color & 0xff, blue);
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
        // A fresh pixel buffer on every call, sized to the clipped box.
        int[] pixels = new int[w * h];
        for (int i = pixels.length; --i >= 0;) {
            pixels[i] = argb;
        }
        // true blends using the alpha byte of each pixel.
        g.drawRGB(pixels, 0, w, left, top, w, h, true);
    }

    private static int scale(int value, int percent) {
        value = value * percent / 100;
        return value < 0 ? 0 : value > 255 ? 255 : value;
    }
}
