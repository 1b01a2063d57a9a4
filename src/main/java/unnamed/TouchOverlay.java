/*
 * Draws a translucent square at the engine's current touch point while a touch is held, using one
 * shared instance. update takes the position and turns the mark on, while release and reset turn
 * it off.
 */
package unnamed;

/**
 * Marks the point under the finger while a touch is held.
 */
public class TouchOverlay {
    public static TouchOverlay instance = new TouchOverlay();
    public boolean active = false;
    public int x;
    public int y;

    public void reset() {
        active = false;
    }

    public void update() {
        AsgardEngine engine = AsgardEngine.instance;
        x = engine.getTouchX();
        y = engine.getTouchY();
        active = true;
    }

    public void release() {
        active = false;
    }

    public void draw() {
        if (!active) {
            return;
        }
        AsgardEngine engine = AsgardEngine.instance;
        // The side is a twentieth of the view width but at least 4: on a 480-wide view, 24 pixels,
        // centred on the touch.
        int size = AsgardEngine.max(4, engine.getViewWidth() / 20);
        // White at 30% opacity.
        engine.setColorRgba(1.0F, 1.0F, 1.0F, 0.3F);
        engine.fillRect(x - size / 2, y - size / 2, size, size);
        engine.resetColor();
    }
}
