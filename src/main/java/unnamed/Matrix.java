/*
 * Wraps a 16-float array in the column-major layout that glUniformMatrix4fv takes, filling it
 * through android.opengl.Matrix.
 */
package unnamed;

/**
 * A 4x4 column-major matrix as OpenGL takes it.
 */
public class Matrix {
    /**
     * A new Matrix is all zeros, so the shared identity is filled in the static block below.
     */
    public static final Matrix IDENTITY = new Matrix();

    static {
        IDENTITY.loadIdentity();
    }

    public final float[] values = new float[16];

    public Matrix() {
    }

    public Matrix(Matrix other) {
        // Copies the 16 values, so later changes to either matrix leave the other alone.
        System.arraycopy(other.values, 0, values, 0, 16);
    }

    public void loadIdentity() {
        android.opengl.Matrix.setIdentityM(values, 0);
    }

    public void ortho(float left, float right, float bottom, float top, float near, float far) {
        // Replaces the whole array with the projection; it does not multiply it into the existing
        // values.
        android.opengl.Matrix.orthoM(values, 0, left, right, bottom, top, near, far);
    }

    public void frustum(float left, float right, float bottom, float top, float near, float far) {
        android.opengl.Matrix.frustumM(values, 0, left, right, bottom, top, near, far);
    }
}
