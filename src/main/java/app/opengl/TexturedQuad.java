package app.opengl;

// SKELETON: to be written
public class TexturedQuad {
    public TexturedQuad(BaseGLView view) { }
    public void setOffset(float x, float y) { }
    public void drawScaled(Texture texture, float x, float y, float width, float height) { }
    public void drawPositioned(Texture texture, float x, float y, float width, float height, float rotation) { }
    public void draw(Texture texture, float centerX, float centerY, float rotation) { }
}
