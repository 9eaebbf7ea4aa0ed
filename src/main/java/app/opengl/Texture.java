package app.opengl;

import android.content.Context;
import android.graphics.Bitmap;

// SKELETON: to be written
public class Texture {
    public Texture(Bitmap bitmap) { }
    public Texture(Context context, int drawableId) { }
    public float getWidth() { return 1; }
    public float getHeight() { return 1; }
    public void setBitmap(Bitmap bitmap) { }
    public void deleteTexture() { }
}
