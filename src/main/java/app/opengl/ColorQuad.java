package app.opengl;

// SKELETON: to be written
public class ColorQuad {
    public ColorQuad(BaseGLView view) { }
    public void setOffset(float x, float y) { }
    public void setColor(int argb) { }
    public void drawRect(float x, float y, float width, float height) { }
}
