/*
 * Compiles the engine's vertex and fragment shaders and links them into the default ShaderProgram.
 * loadShaders must run on the GL thread before createDefaultProgram, because the program attaches
 * the two shader handles stored in the static fields.
 */
package unnamed;

import android.opengl.GLES20;

/**
 * Compiles the engine's shaders: a textured quad tinted by its vertex colour.
 */
public class ShaderLoader {
    public static final String VERTEX_SHADER =
            "uniform mat4 u_projection;\n"
            + "attribute vec4 a_position;\n"
            + "attribute vec2 a_texCoord;\n"
            + "attribute vec4 a_color;\n"
            + "varying vec2 v_texCoord;\n"
            + "varying vec4 v_color;\n"
            + "void main() {\n"
            + "    gl_Position = u_projection * a_position;\n"
            + "    v_texCoord = a_texCoord;\n"
            + "    v_color = a_color;\n"
            + "}\n";
    public static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform sampler2D u_texture;\n"
            + "varying vec2 v_texCoord;\n"
            + "varying vec4 v_color;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(u_texture, v_texCoord) * v_color;\n"
            + "}\n";
    /**
     * Both handles stay 0 until loadShaders has run.
     */
    public static int vertexShader = 0;
    public static int fragmentShader = 0;

    /**
     * Compiles both shaders; a new surface has lost the old ones, so this runs for every surface.
     */
    public static void loadShaders() {
        vertexShader = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
    }

    public static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A failed compile is only logged; the handle is still returned and used.
        if (status[0] == 0) {
            AsgardEngine.logError("Core", "Shader error: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    public static ShaderProgram createDefaultProgram() {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A failed link is also only logged, and a ShaderProgram is built around the program
        // anyway.
        if (status[0] == 0) {
            AsgardEngine.logError("Core", "Program error: " + GLES20.glGetProgramInfoLog(program));
        }
        return new ShaderProgram(program);
    }
}
