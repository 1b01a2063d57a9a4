// Stand-in for the device's OpenGL ES 2 driver: a Robolectric shadow of android.opengl.GLES20
// (registered in robolectric.properties). Robolectric's own GLES20 reports a maximum texture size
// of 0; this one reports 4096, hands out texture, buffer, shader and program names, and reports
// compile and link success. Every other call stays a no-op.
package unnamed;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.atomic.AtomicInteger;

@Implements(GLES20.class)
public class ShadowGLES20 {
    static final int MAX_TEXTURE_SIZE = 4096;
    private static final AtomicInteger lastName = new AtomicInteger();

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        if (pname == GLES20.GL_MAX_TEXTURE_SIZE) params[offset] = MAX_TEXTURE_SIZE;
    }

    @Implementation
    protected static void glGenTextures(int n, int[] textures, int offset) {
        for (int i = 0; i < n; i++) textures[offset + i] = lastName.incrementAndGet();
    }

    @Implementation
    protected static void glGenBuffers(int n, int[] buffers, int offset) {
        for (int i = 0; i < n; i++) buffers[offset + i] = lastName.incrementAndGet();
    }

    @Implementation
    protected static int glCreateShader(int type) {
        return lastName.incrementAndGet();
    }

    @Implementation
    protected static int glCreateProgram() {
        return lastName.incrementAndGet();
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        if (pname == GLES20.GL_COMPILE_STATUS) params[offset] = GLES20.GL_TRUE;
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
        if (pname == GLES20.GL_LINK_STATUS) params[offset] = GLES20.GL_TRUE;
    }
}
