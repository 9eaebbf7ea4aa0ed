package app.opengl;

import android.opengl.GLES20;

/**
 * Draws textures in dp; see Quad for the placement.
 */
public class TexturedQuad extends Quad {
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform sampler2D uTexture;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(uTexture, vTexCoord);\n"
            + "}\n";

    private final BaseGLView view;
    private final int textureHandle;

    public TexturedQuad(BaseGLView view) {
        super(view, FRAGMENT_SHADER);
        this.view = view;
        textureHandle = GLES20.glGetUniformLocation(program, "uTexture");
    }

    /** Draws the texture stretched over the rectangle whose top-left is x, y. */
    public void drawScaled(Texture texture, float x, float y, float width, float height) {
        drawPositioned(texture, x, y, width, height, 0);
    }

    /** As drawScaled, turned by rotation degrees about the rectangle's centre. */
    public void drawPositioned(Texture texture, float x, float y, float width, float height, float rotation) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        texture.bind();
        GLES20.glUniform1i(textureHandle, 0);
        drawSquare(x, y, width, height, rotation);
    }

    /** Draws the texture at its own size in dp, centred on centerX, centerY. */
    public void draw(Texture texture, float centerX, float centerY, float rotation) {
        float width = texture.getWidth() / view.getDensity();
        float height = texture.getHeight() / view.getDensity();
        drawPositioned(texture, centerX - width / 2, centerY - height / 2, width, height, rotation);
    }
}
