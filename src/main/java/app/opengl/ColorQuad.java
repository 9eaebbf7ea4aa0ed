package app.opengl;

import android.graphics.Color;
import android.opengl.GLES20;

/**
 * Fills rectangles in dp with one colour; see Quad for the placement.
 */
public class ColorQuad extends Quad {
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform vec4 uColor;\n"
            + "void main() {\n"
            + "    gl_FragColor = uColor;\n"
            + "}\n";

    private final int colorHandle;
    private int color = Color.WHITE;

    public ColorQuad(BaseGLView view) {
        super(view, FRAGMENT_SHADER);
        colorHandle = GLES20.glGetUniformLocation(program, "uColor");
    }

    /** The fill colour as ARGB; its alpha blends it over what is drawn. */
    public void setColor(int argb) {
        color = argb;
    }

    public void drawRect(float x, float y, float width, float height) {
        GLES20.glUseProgram(program);
        // Premultiplied, as BaseGLView's blending expects.
        float alpha = Color.alpha(color) / 255f;
        GLES20.glUniform4f(colorHandle, Color.red(color) / 255f * alpha,
                Color.green(color) / 255f * alpha, Color.blue(color) / 255f * alpha, alpha);
        drawSquare(x, y, width, height, 0);
    }
}
