package unnamed;

/**
 * One image of a texture atlas: its pixel box in the atlas and the texture coordinates made from
 * it.
 */
public class ImageEntry {
    public String name;
    public Bounds bounds = new Bounds();
    public int layer;
    /**
     * 1 until it is set, so updateUv then gives pixel values unchanged.
     */
    public int textureSize = 1;
    public float u;
    public float v;
    public float uvWidth;
    public float uvHeight;
    public int flags;

    /**
     * The atlas is square, so both axes are divided by the same texture size.
     */
    public void updateUv() {
        float size = textureSize;
        // A 64-pixel-wide image at x 128 in a 512 atlas gives u 0.25 and uvWidth 0.125.
        u = bounds.x / size;
        v = bounds.y / size;
        uvWidth = bounds.width / size;
        uvHeight = bounds.height / size;
    }

    public int getWidth() {
        return bounds.width;
    }

    public int getHeight() {
        return bounds.height;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }
}
