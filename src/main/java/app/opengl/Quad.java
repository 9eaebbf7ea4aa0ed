package app.opengl;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A unit square drawn by one shader program, placed in dp from the view's top-left and shifted
 * by the offset. The projection spans the real surface, so content beyond it shows only when
 * the offset scrolls it in.
 */
abstract class Quad {
    private static final String VERTEX_SHADER =
            "uniform mat4 uMatrix;\n"
            + "attribute vec2 aPosition;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    vTexCoord = aPosition;\n"
            + "    gl_Position = uMatrix * vec4(aPosition, 0.0, 1.0);\n"
            + "}\n";

    private final BaseGLView view;
    private final FloatBuffer square;
    private final int matrixHandle;
    private final int positionHandle;
    private final float[] projection = new float[16];
    private final float[] model = new float[16];
    private final float[] matrix = new float[16];
    private float offsetX;
    private float offsetY;
    final int program;

    /**
     * Compiles the program; call on the GL thread.
     */
    Quad(BaseGLView view, String fragmentShader) {
        this.view = view;
        float[] corners = {0, 0, 1, 0, 0, 1, 1, 1};
        square = ByteBuffer.allocateDirect(corners.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        square.put(corners).position(0);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(program);
        matrixHandle = GLES20.glGetUniformLocation(program, "uMatrix");
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    public void setOffset(float x, float y) {
        offsetX = x;
        offsetY = y;
    }

    /**
     * Draws the square over the rectangle (dp, top-left at x, y), turned by rotation degrees
     * about its centre. The program must be in use.
     */
    void drawSquare(float x, float y, float width, float height, float rotation) {
        // dp to clip space: x from 0..width to -1..1, y from 0..height (downwards) to 1..-1.
        Matrix.setIdentityM(projection, 0);
        projection[0] = 2 / view.getWidthDP();
        projection[5] = -2 / view.getSurfaceHeightDP();
        projection[12] = -1;
        projection[13] = 1;
        Matrix.setIdentityM(model, 0);
        Matrix.translateM(model, 0, x + offsetX + width / 2, y + offsetY + height / 2, 0);
        Matrix.rotateM(model, 0, rotation, 0, 0, 1);
        Matrix.scaleM(model, 0, width, height, 1);
        Matrix.translateM(model, 0, -0.5f, -0.5f, 0);
        Matrix.multiplyMM(matrix, 0, projection, 0, model, 0);
        GLES20.glUniformMatrix4fv(matrixHandle, 1, false, matrix, 0);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, square);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
}
