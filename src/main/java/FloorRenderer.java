/*
 * Renders a 240 by 240 texture as a floor turned about the view axis into a pixel buffer, which
 * render blits at x 58. setTexture copies the image's rows into texture, and setAngle builds the
 * rotation matrices. For angles that are not multiples of 90, setAngle then projects the four
 * texture corners with project, scan-converts the quad's edges with addEdge into per-row spans
 * with texture endpoints, and fills pixels by stepping linearly across each span. project maps
 * single points the same way, with exact formulas at right angles, and EffectSystem also uses it.
 * setTexture must run before setAngle fills pixels.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FloorRenderer {
    private int offsetX;
    private int offsetY;
    private int width;
    private int height;
    private Image image;
    /**
     * Projection followed by a translation, built once by buildProjection; project applies it
     * after inverseRotate.
     */
    private Matrix4 viewMatrix;
    private Matrix4 rotateMatrix;
    private Matrix4 inverseRotate;
    /**
     * Per output row: the leftmost and rightmost covered x, with the texture coordinate at each
     * end (srcX/srcY at spanStart, texEndX/texEndY at spanEnd). setAngle resets them to an empty
     * span before addEdge widens them.
     */
    private int[] spanStart;
    private int[] spanEnd;
    private int[] srcX;
    private int[] srcY;
    private int[] texEndX;
    private int[] texEndY;
    private int[] pixels;
    /**
     * Texture pixels indexed [y][x], filled by setTexture.
     */
    private int[][] texture;
    /**
     * A row of zero pixels copied into the uncovered parts of each buffer row.
     */
    private int[] background;
    private int currentAngle;
    private int angle;
    /**
     * Scratch homogeneous vector reused by project.
     */
    private float[] vector = new float[4];

    /**
     * The buffer is always 240 by 240; the screen size arguments are not used.
     */
    public FloorRenderer(int screenWidth, int screenHeight) {
        width = 240;
        height = 240;
        offsetX = 0;
        offsetY = 0;
        viewMatrix = new Matrix4();
        rotateMatrix = new Matrix4();
        inverseRotate = new Matrix4();
        allocate();
        buildProjection();
    }

    private void allocate() {
        spanStart = new int[height];
        spanEnd = new int[height];
        srcX = new int[height];
        srcY = new int[height];
        texEndX = new int[height];
        texEndY = new int[height];
        pixels = new int[width * height];
        texture = new int[240][240];
        background = new int[width];
        for (int x = width - 1; x >= 0; x--) {
            background[x] = 0;
        }
    }

    /**
     * Builds a perspective matrix for a 90 degree field of view with near plane 0.1 and far plane
     * 20. It then bisects a scale on the focal terms until the point (-1, 0, -1) projects to
     * screen column 0. A positive column raises the low bound and a negative one lowers the high
     * bound; the loop ends only on a column of exactly 0.
     */
    private void buildProjection() {
        float aspect = (float) width / height;
        Matrix4 projection = new Matrix4();
        float fovDegrees = 90.0F;
        float farPlane = 20.0F;
        float nearPlane = 0.1F;
        float depthRange = farPlane - nearPlane;

        float[] matrix = {
            1.0F, 0.0F, 0.0F, 0.0F,
            0.0F, 1.0F, 0.0F, 0.0F,
            0.0F, 0.0F, -(nearPlane + farPlane) / depthRange, -2.0F * nearPlane * farPlane / depthRange,
            0.0F, 0.0F, -1.0F, 0.0F
        };

        // Binary search to calibrate focal length
        float lo = 0.0F;
        float hi = 2.0F;
        float[] corner = new float[4];
        float focal = (float) (1.0 / Math.tan(fovDegrees * Math.PI / 360.0));

        while (true) {
            corner[0] = -1.0F;
            corner[1] = 0.0F;
            corner[2] = -1.0F;
            corner[3] = 1.0F;
            float mid = (lo + hi) / 2.0F;
            matrix[0] = mid * focal / aspect;
            matrix[5] = mid * focal;
            projection.set(matrix);
            projection.transform(corner);
            int cmp;
            // Column is x divided by w, scaled by half the width and centred at 120.
            if ((cmp = GameScreen2.round(corner[0] * width / (corner[3] * 2.0F) + 120.0F)) == 0) {
                break;
            }
            if (cmp > 0) {
                lo = mid;
            } else {
                hi = mid;
            }
        }

        // Both shifts are 0 while width and height are 240, so the translation leaves the view
        // unchanged.
        float shiftX = (width - 240) / 2 * 2.0F / 240.0F;
        float shiftY = (height - 240) / 2 * 2.0F / 240.0F;
        viewMatrix.multiply(projection);
        viewMatrix.translate(-shiftX, -shiftY, 0.0F);
    }

    /**
     * Copies the image one row at a time into texture[y]; getRGB throws if the image is smaller
     * than 240 by 240.
     */
    public final void setTexture(Image image) {
        this.image = image;
        for (int y = 239; y >= 0; y--) {
            this.image.getRGB(texture[y], 0, 240, 0, y, 240, 1);
        }
    }

    /**
     * Wraps the angle once, so -360..719 maps into 0..359; e.g. -30 becomes 330. Both rotation
     * matrices are rebuilt, but pixels are refilled only for angles that are not multiples of 90;
     * at 0, 90, 180 and 270 they keep their previous content.
     */
    public final void setAngle(int angle) {
        if (angle < 0) {
            angle += 360;
        } else if (angle >= 360) {
            angle -= 360;
        }
        this.angle = angle;
        currentAngle = angle;
        rotateMatrix.identity();
        rotateMatrix.rotate(angle, 0.0F, 0.0F, 1.0F);
        inverseRotate.identity();
        inverseRotate.rotate(-angle, 0.0F, 0.0F, 1.0F);
        if (currentAngle != 0) {
            if (this.currentAngle == 90 || this.currentAngle == 180 || this.currentAngle == 270) {
                return;
            }

            // Screen corners to project, and the texture coordinates each carries; the texture
            // side uses 239 as its last index so samples stay inside the 240-wide rows.
            Offset[] corners = new Offset[4];
            corners[0] = new Offset(0, 0);
            corners[1] = new Offset(0, 240);
            corners[2] = new Offset(240, 240);
            corners[3] = new Offset(240, 0);

            Offset[] srcCorners = new Offset[4];
            srcCorners[0] = new Offset(0, 0);
            srcCorners[1] = new Offset(0, 239);
            srcCorners[2] = new Offset(239, 239);
            srcCorners[3] = new Offset(239, 0);

            int minY = Integer.MAX_VALUE;
            int maxY = Integer.MIN_VALUE;
            for (int k = 0; k < 4; k++) {
                this.project(corners[k], corners[k]);
                minY = Math.min(minY, corners[k].y);
                maxY = Math.max(maxY, corners[k].y);
            }

            // Rows touched by the quad, clamped to the buffer; only these are reset to an empty
            // span (start width, end 0) so addEdge's min and max tests can widen them.
            int top = Math.max(0, minY);
            int bottom = Math.min(this.height - 1, maxY);

            for (int y = top; y <= bottom; y++) {
                this.spanStart[y] = this.width;
                this.spanEnd[y] = 0;
            }

            // Each side of the quad goes through addEdge; together they leave, per row, the two
            // extreme x values and their texture coordinates.
            this.addEdge(corners[0].x, corners[0].y, corners[1].x, corners[1].y, srcCorners[0].x, srcCorners[0].y, srcCorners[1].x, srcCorners[1].y);
            this.addEdge(corners[1].x, corners[1].y, corners[2].x, corners[2].y, srcCorners[1].x, srcCorners[1].y, srcCorners[2].x, srcCorners[2].y);
            this.addEdge(corners[2].x, corners[2].y, corners[3].x, corners[3].y, srcCorners[2].x, srcCorners[2].y, srcCorners[3].x, srcCorners[3].y);
            this.addEdge(corners[3].x, corners[3].y, corners[0].x, corners[0].y, srcCorners[3].x, srcCorners[3].y, srcCorners[0].x, srcCorners[0].y);

            int[] pixels = this.pixels;
            int[][] texture = this.texture;
            int[] spanStart = this.spanStart;
            int[] spanEnd = this.spanEnd;
            int[] srcX = this.srcX;
            int[] srcY = this.srcY;
            int[] texEndX = this.texEndX;
            int[] texEndY = this.texEndY;

            // Fills rows from 0 through bottom in order. Each covered row writes x0 background
            // pixels, then the x0..x1 span, then padding, totalling width values.
            int dst = 0;
            int row = 0;
            while (row <= bottom) {
                int start = spanStart[row];
                int end = spanEnd[row];
                // Start still above end means no edge reached this row, so the whole row is
                // background.
                if (start > end) {
                    System.arraycopy(this.background, 0, pixels, dst, this.width);
                    dst += this.width;
                    row++;
                    continue;
                }

                int x0 = Math.max(0, start);
                int x1 = Math.min(end, this.width - 1);

                if (x0 > 0) {
                    System.arraycopy(this.background, 0, pixels, dst, x0);
                    dst += x0;
                }

                int sx = srcX[row];
                int sy = srcY[row];
                int span;
                // A one-pixel span takes its sample directly and skips the division by span.
                if ((span = end - start) == 0) {
                    pixels[dst++] = texture[sy][sx];
                } else {
                    // Texture steps per screen pixel are in 10-bit fixed point. The start advances
                    // by x0 - start when the span was clipped on the left, and 512 (half a texel)
                    // rounds samples to nearest. E.g. sx 0, texEndX 239 and span 239 give stepX
                    // 1024, one texel per pixel.
                    int stepX = (texEndX[row] - sx << 10) / span;
                    int fixedX = (sx << 10) + (x0 - start) * stepX + 512;
                    int stepY = (texEndY[row] - sy << 10) / span;
                    int fixedY = (sy << 10) + (x0 - start) * stepY + 512;
                    int count = x1 - x0 + 1;
                    while (count > 0) {
                        pixels[dst++] = texture[fixedY >> 10][fixedX >> 10];
                        fixedX += stepX;
                        fixedY += stepY;
                        count--;
                    }
                }

                int pad;
                if ((pad = this.width - (x1 + 1)) > 0) {
                    System.arraycopy(this.background, 0, pixels, dst, pad);
                    dst += pad;
                }

                row++;
            }
        }
    }

    /**
     * Maps a floor point to screen coordinates for the current angle. Right angles use integer
     * quarter turns about the 240 square; e.g. at 90, (30, 50) becomes (50, 210). Other angles
     * move the point to -1..1 coordinates on the plane z -1, apply the inverse rotation and the
     * view matrix, and divide by w. src and dst may be the same object, since src is read before
     * dst is written.
     */
    public final void project(Offset src, Offset dst) {
        if (angle == 0 || angle == 90 || angle == 180 || angle == 270) {
            switch (angle) {
                case 0:
                    dst.x = src.x;
                    dst.y = src.y;
                    break;
                case 90:
                    dst.set(src.y, 240 - src.x);
                    break;
                case 180:
                    dst.set(240 - src.x, 240 - src.y);
                    break;
                case 270:
                    dst.set(240 - src.y, src.x);
                    break;
            }
            return;
        }

        vector[0] = (src.x - 120) * 2.0F / 240.0F;
        vector[1] = (src.y - 120) * 2.0F / 240.0F;
        vector[2] = -1.0F;
        vector[3] = 1.0F;

        inverseRotate.transform(vector);
        viewMatrix.transform(vector);

        dst.x = GameScreen2.round(vector[0] * width / (vector[3] * 2.0F) + width / 2);
        dst.y = GameScreen2.round(vector[1] * height / (vector[3] * 2.0F) + height / 2);
    }

    /**
     * Draws the last filled buffer at x 58, y 0, without alpha.
     */
    public final void render(Graphics graphics) {
        graphics.drawRGB(pixels, 0, width, 58, 0, width, height, false);
    }

    /**
     * Scan-converts one quad edge from (x1, y1) to (x2, y2), carrying texture coordinates (u1, v1)
     * to (u2, v2). On each row it crosses, it lowers spanStart or raises spanEnd and records the
     * texture coordinate at that end. Rows outside the buffer are clipped.
     */
    private final void addEdge(int x1, int y1, int x2, int y2, int u1, int v1, int u2, int v2) {
        int length = spanStart.length;

        // A horizontal edge sets only its endpoints, and only on rows 1..length-1, since the test
        // excludes row 0.
        if (y1 == y2) {
            if (y1 > 0 && y1 < length) {
                if (x1 <= x2) {
                    if (x1 < spanStart[y1]) {
                        spanStart[y1] = x1;
                        srcX[y1] = u1;
                        srcY[y1] = v1;
                    }
                    if (spanEnd[y1] < x2) {
                        spanEnd[y1] = x2;
                        texEndX[y1] = u2;
                        texEndY[y1] = v2;
                    }
                } else {
                    if (x2 < spanStart[y1]) {
                        spanStart[y1] = x2;
                        srcX[y1] = u2;
                        srcY[y1] = v2;
                    }
                    if (spanEnd[y1] < x1) {
                        spanEnd[y1] = x1;
                        texEndX[y1] = u1;
                        texEndY[y1] = v1;
                    }
                }
            }
            return;
        }

        // Orders endpoints top to bottom, swapping the texture coordinates with them, so the row
        // loop always steps downward.
        if (y1 > y2) {
            int tmpX = x1;
            x1 = x2;
            x2 = tmpX;
            int tmpY = y1;
            y1 = y2;
            y2 = tmpY;
            int tmpU = u1;
            u1 = u2;
            u2 = tmpU;
            int tmpV = v1;
            v1 = v2;
            v2 = tmpV;
        }

        int top = Math.max(y1, 0);
        int bottom = Math.min(y2, length - 1);
        // x, u and v are interpolated per row in float, starting at the clipped top row; the 0.5
        // added to u and v makes the later floor round to nearest. E.g. an edge from y 10 to y 20
        // with u 0 to 239 steps u by 23.9 per row.
        float xStep = (float) (x2 - x1) / (y2 - y1);
        float xPos = x1 + (top - y1) * xStep;
        float uStep = (float) (u2 - u1) / (y2 - y1);
        float uPos = u1 + (top - y1) * uStep + 0.5F;
        float vStep = (float) (v2 - v1) / (y2 - y1);
        float vPos = v1 + (top - y1) * vStep + 0.5F;

        while (top <= bottom) {
            int xi;
            // A point left of the current start becomes the new start, and also the end when it
            // lies right of the current end, so the first edge reaching an empty row sets both
            // ends.
            if ((xi = GameScreen2.round(xPos)) < spanStart[top]) {
                int u = (int) Math.floor(uPos);
                int v = (int) Math.floor(vPos);
                spanStart[top] = xi;
                srcX[top] = u;
                srcY[top] = v;
                if (spanEnd[top] < xi) {
                    spanEnd[top] = xi;
                    texEndX[top] = u;
                    texEndY[top] = v;
                }
            } else if (spanEnd[top] < xi) {
                int u = (int) Math.floor(uPos);
                int v = (int) Math.floor(vPos);
                spanEnd[top] = xi;
                texEndX[top] = u;
                texEndY[top] = v;
            }
            top++;
            xPos += xStep;
            uPos += uStep;
            vPos += vStep;
        }
    }

    /**
     * Drops only the image reference; texture keeps its copied pixels, so setAngle still works
     * afterward.
     */
    public final void releaseImage() {
        image = null;
    }
}
