/*
 * Holds a linked GL program and the locations of its three attributes and its projection uniform.
 * setVertices points all three attributes into one interleaved float buffer of nine floats per
 * vertex. Texture coordinates set through setTexCoords go to the engine's sprite batch rather than
 * to GL.
 */
package unnamed;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;

/**
 * The linked program of ShaderLoader; vertices are x, y, z, u, v, r, g, b, a.
 */
public class ShaderProgram {
    public final int program;
    public final int positionHandle;
    public final int texCoordHandle;
    public final int colorHandle;
    public final int projectionHandle;

    public ShaderProgram(int program) {
        this.program = program;
        // glGetAttribLocation returns -1 for a name the program does not have, such as after a
        // failed link.
        positionHandle = GLES20.glGetAttribLocation(program, "a_position");
        texCoordHandle = GLES20.glGetAttribLocation(program, "a_texCoord");
        colorHandle = GLES20.glGetAttribLocation(program, "a_color");
        projectionHandle = GLES20.glGetUniformLocation(program, "u_projection");
    }

    public void bind() {
        GLES20.glUseProgram(program);
    }

    public void unbind() {
        GLES20.glUseProgram(0);
    }

    public void setProjection(Matrix matrix) {
        // glUniformMatrix4fv acts on the current program, so it is bound first.
        bind();
        GLES20.glUniformMatrix4fv(projectionHandle, 1, false, matrix.values, 0);
    }

    /**
     * The texture area of the next quads.
     */
    public void setTexCoords(float u, float v, float width, float height) {
        AsgardEngine.instance.spriteBatch.setUv(u, v, width, height);
    }

    public void setVertices(FloatBuffer vertices) {
        // Each vertex is 9 floats of 4 bytes, so 36 bytes apart.
        int stride = 9 * 4;
        ((Buffer) vertices).position(0);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, stride, vertices);
        GLES20.glEnableVertexAttribArray(positionHandle);
        ((Buffer) vertices).position(3);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, stride, vertices);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        ((Buffer) vertices).position(5);
        GLES20.glVertexAttribPointer(colorHandle, 4, GLES20.GL_FLOAT, false, stride, vertices);
        GLES20.glEnableVertexAttribArray(colorHandle);
        ((Buffer) vertices).position(0);
    }

    public void disableAttributes() {
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
        GLES20.glDisableVertexAttribArray(colorHandle);
    }
}
