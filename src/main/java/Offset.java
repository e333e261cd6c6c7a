/**
 * Mutable pair of integer x and y values, set together through set.
 */
public final class Offset {
    public int x;
    public int y;

    public Offset() {
    }

    public Offset(int x, int y) {
        set(x, y);
    }

    public final void set(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
