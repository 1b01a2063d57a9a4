package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ActionBarContainer;

/**
 * Draws the container's backgrounds. When mIsSplit is set, only mSplitBackground is drawn.
 * Otherwise mBackground is drawn, followed by mStackedBackground when mIsStacked is set.
 */
public class ActionBarBackgroundDrawable extends Drawable {

    public final ActionBarContainer container;

    public ActionBarBackgroundDrawable(ActionBarContainer c) {
        container = c;
    }

    @Override
    public void draw(Canvas canvas) {
        if (container.mIsSplit) {
            if (container.mSplitBackground != null) {
                container.mSplitBackground.draw(canvas);
            }
        } else {
            if (container.mBackground != null) {
                container.mBackground.draw(canvas);
            }
            if (container.mStackedBackground != null && container.mIsStacked) {
                container.mStackedBackground.draw(canvas);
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
        return PixelFormat.UNKNOWN;
    }

    /**
     * The outline follows the same split/background choice as draw, but mStackedBackground never
     * contributes.
     */
    @Override
    public void getOutline(Outline outline) {
        if (container.mIsSplit) {
            if (container.mSplitBackground != null) {
                container.mSplitBackground.getOutline(outline);
            }
        } else {
            if (container.mBackground != null) {
                container.mBackground.getOutline(outline);
            }
        }
    }

}
