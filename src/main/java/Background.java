import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Background {
    // Shared buffer: the menus' wallpaper, and the map view during play
    public static Image image;
    public static Graphics graphics;
    // Tile frames of colours 0-2, one per cell type
    public static Image[][] tileImages = new Image[3][];
    public static int baseOffset;
    private static int viewWidth;
    private static int viewHeight;

    // Cell types: 0 trail, 1 wall that colour 3 crosses, 2 floor, 3 solid
    private byte[][] cells;
    public int cols;
    public int rows;
    public byte colour;
    public byte startLayer;
    // Origin of the view in the map
    public int viewX;
    public int viewY;
    private int drawnX = -1;
    private int drawnY = -1;
    private boolean dirty;

    public static void setSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public static void init(int width, int height) {
        image = Image.createImage(width, height);
        graphics = image.getGraphics();
    }

    // The cells go with their Background and the caller drops the tile sets; the shared
    // buffer stays, since the menus draw their wallpaper on it
    public static void release() {
    }

    // Reads the map /m<level>: ubyte size, size * size cell types row by row,
    // ushort start x and y (pixel centre), then the board records
    public Background(int level) {
        try {
            DataInputStream in = new DataInputStream(Main.instance.getClass().getResourceAsStream("/m" + level));
            // The map is square: one size byte gives both the column and the row count.
            cols = rows = in.readUnsignedByte();
            cells = new byte[rows][cols];
            for (int row = 0; row < rows; row++) {
                // If the stream ends early, the exception is swallowed below, rows not yet read
                // stay 0 (trail) and the later steps are skipped.
                in.readFully(cells[row]);
            }
            // Only slot 0 is filled, and each map load replaces it.
            Stage.starts[0] = new Stage();
            Stage.starts[0].startX = in.readUnsignedShort();
            Stage.starts[0].startY = in.readUnsignedShort();
            // The board records follow the start position; loadBoard gets the row count as the
            // board size.
            GameScreen.instance.loadBoard(in, rows);
            in.close();
        } catch (Exception e) {
        }
    }

    public final int rowCount() {
        return rows;
    }

    public final int columnCount() {
        return cols;
    }

    public final int layerSize() {
        // Cells are 24 pixels square and the map is square, so this serves as both width and
        // height; 20 columns give 480 pixels.
        return cols * 24;
    }

    public final int cellType(int col, int row) {
        // Anything outside the map reads as solid (3), so callers can probe neighbours without
        // bounds checks.
        if (col < 0 || row < 0 || col >= cols || row >= rows) {
            return 3;
        }
        return cells[row][col];
    }

    public final int tileAt(int col, int row) {
        return cellType(col, row);
    }

    // The cell the player leaves becomes trail
    public final void clearCell(int col, int row) {
        cells[row][col] = 0;
    }

    public final void setCellFlag(int col, int row) {
        // Only forces the next recalc to redraw the whole view.
        dirty = true;
    }

    public final void setLevel(int colour) {
        this.colour = (byte) colour;
        refresh();
    }

    public final void focus(int x, int y) {
        // Centres the view on x, y, clamped to the layer. With a 320 wide view and a 480 layer, x
        // = 100 gives 0 and x = 460 gives 300, cut to 160. A layer narrower than the view gives 0.
        viewX = Math.max(0, Math.min(x - (viewWidth >> 1), layerSize() - viewWidth));
        viewY = Math.max(0, Math.min(y - (viewHeight >> 1), layerSize() - viewHeight));
    }

    // Redraws the view when it moved or a cell changed
    public final void recalc() {
        if (dirty || drawnX != viewX || drawnY != viewY) {
            refresh();
        }
    }

    public final void refresh() {
        // Colour 3 has no tile set of its own
        Image[] tiles = colour < 3 ? tileImages[colour] : null;
        // Colour 3, or a colour whose set is not loaded, falls back to the first loaded set among
        // 0-2.
        for (int i = 0; tiles == null && i < 3; i++) {
            tiles = tileImages[i];
        }
        graphics.setColor(0);
        // The black fill shows wherever the map ends inside the view.
        graphics.fillRect(0, 0, viewWidth, viewHeight);
        // Starts at the cell holding the view origin. With viewY = 30, row 1 is drawn at y = -6.
        // Stops at the view's far edge or at the last row or column.
        for (int row = viewY / 24; row * 24 < viewY + viewHeight && row < rows; row++) {
            for (int col = viewX / 24; col * 24 < viewX + viewWidth && col < cols; col++) {
                if (tiles != null) {
                    graphics.drawImage(tiles[cells[row][col]], col * 24 - viewX, row * 24 - viewY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // Remembers the drawn origin so recalc skips frames where nothing moved.
        drawnX = viewX;
        drawnY = viewY;
        dirty = false;
    }

    public final void draw(Graphics g, int x) {
        g.drawImage(image, x + baseOffset, 0, Graphics.TOP | Graphics.LEFT);
    }

    // Turns the cells a quarter as GameScreen.rotateBoard turns the board (right = true)
    public final void rotate(boolean clockwise, int col, int row) {
        byte[][] next = new byte[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int m = 0; m < cols; m++) {
                if (clockwise) {
                    // Clockwise, new [i][m] takes old [size - 1 - m][i]; this relies on cols ==
                    // rows.
                    next[i][m] = cells[cols - m - 1][i];
                } else {
                    next[rows - i - 1][m] = cells[m][i];
                }
            }
        }
        cells = next;
    }
}
