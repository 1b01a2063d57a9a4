package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ActionBarContainer;

/**
 * Draws the container's backgrounds. When h is set, only g is drawn. Otherwise e is drawn,
 * followed by f when i is set.
 */
public class ActionBarBackgroundDrawable extends Drawable {

    public final ActionBarContainer container;

    public ActionBarBackgroundDrawable(ActionBarContainer c) {
        container = c;
    }

    @Override
    public void draw(Canvas canvas) {
        if (container.h) {
            if (container.g != null) {
                container.g.draw(canvas);
            }
        } else {
            if (container.e != null) {
                container.e.draw(canvas);
            }
            if (container.f != null && container.i) {
                container.f.draw(canvas);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Do nothing
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Do nothing
    }

    /**
     * Returns 0, the value of PixelFormat.UNKNOWN, so the drawable makes no opacity claim.
     */
    @Override
    public int getOpacity() {
        return 0;
    }

    /**
     * The outline follows the same h/g/e choice as draw, but f never contributes.
     */
    @Override
    public void getOutline(Outline outline) {
        if (container.h) {
            if (container.g != null) {
                container.g.getOutline(outline);
            }
        } else {
            if (container.e != null) {
                container.e.getOutline(outline);
            }
        }
    }

}
