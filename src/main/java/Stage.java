public final class Stage {
    // Start positions of the current map, pixel centres of their cells
    public static Stage[] starts = new Stage[1];
    public int startX;
    public int startY;
}
