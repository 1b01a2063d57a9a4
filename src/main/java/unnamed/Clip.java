package unnamed;

/**
 * The clip rectangle of the sprite batch, by its edges.
 */
public class Clip {
    public float left;
    public float top;
    public float right;
    public float bottom;

    /**
     * These are edges, not a size: the width is right minus left.
     */
    public void set(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
