package unnamed;

/**
 * An integer rectangle given by its top-left corner and its size.
 */
public class Bounds {
    public int x;
    public int y;
    public int width;
    public int height;

    public Bounds() {
    }

    public Bounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Shrinks the rectangle by the amount on every side.
     */
    public void inset(int amount) {
        // A negative amount grows the rectangle. More than half the size gives a negative width or
        // height, and contains is then false everywhere.
        x += amount;
        y += amount;
        width -= amount * 2;
        height -= amount * 2;
    }

    public boolean contains(int px, int py) {
        // Right and bottom edges are exclusive: (0, 0, 10, 10) contains x 9 but not x 10.
        return px >= x && py >= y && px < x + width && py < y + height;
    }
}
