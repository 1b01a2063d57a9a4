package unnamed;

/**
 * A colour with channels from 0 to 1, made from 0..255 values.
 */
public class Color {
    public float red;
    public float green;
    public float blue;
    public float alpha = 1.0F;

    public Color(int red, int green, int blue) {
        // Float division: 128 gives about 0.502, where integer division would give 0. Alpha stays
        // 1.
        this.red = red / 255.0F;
        this.green = green / 255.0F;
        this.blue = blue / 255.0F;
    }
}
