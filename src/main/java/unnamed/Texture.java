package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * A single GL texture made from a bitmap. Made on another thread, it waits in the engine's
 * pending list until the GL thread uploads it.
 */
public class Texture {
    public int[] ids = new int[1];
    public int width;
    public int height;
    public boolean loaded = false;
    public Bitmap bitmap;

    public Texture() {
    }

    /**
     * Loads an image asset; the upload happens on the next frame.
     */
    public Texture(String name) {
        try {
            AsgardEngine engine = AsgardEngine.instance;
            String file = AsgardEngine.resolveAssetName(name);
            bitmap = BitmapFactory.decodeStream(engine.getActivity().getAssets().open(file));
            if (bitmap != null) {
                // Only a decoded bitmap is queued; a file that does not decode leaves the texture
                // never ready, with nothing logged.
                engine.pendingTextures.add(this);
            }
        } catch (Exception e) {
            // A missing asset is logged, and isReady stays false.
            AsgardEngine.logError("Core", "Texture '" + name + "' not found.");
        }
    }

    /**
     * Uploads the bitmap at once, so it must be called on the GL thread.
     */
    public Texture(Bitmap bitmap) {
        this.bitmap = bitmap;
        upload();
    }

    public void upload() {
        if (bitmap == null) {
            return;
        }
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        // This needs a current GL context, so upload runs only on the GL thread.
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // The pixels are in GL now. Recycling frees the bitmap's memory, and a second upload
        // returns at once.
        bitmap.recycle();
        bitmap = null;
        loaded = true;
    }

    public boolean isReady() {
        return loaded;
    }
}
