// Stand-in for the device's OpenGL ES 2 driver: a Robolectric shadow of android.opengl.GLES20
// (registered in robolectric.properties). It extends Robolectric's own GLES20 shadow, which hands
// out texture, shader and program names and reports compile and link success, and only adds the
// maximum texture size (4096), which Robolectric's reports as 0. Every other call stays a no-op.
package unnamed;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES20.class)
public class ShadowGLES20 extends org.robolectric.shadows.ShadowGLES20 {
    static final int MAX_TEXTURE_SIZE = 4096;

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        // Other pnames leave params untouched, where a real driver writes them.
        if (pname == GLES20.GL_MAX_TEXTURE_SIZE) params[offset] = MAX_TEXTURE_SIZE;
    }
}
