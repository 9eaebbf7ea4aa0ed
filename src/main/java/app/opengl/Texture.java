package app.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * A GL texture made from a bitmap. Create, change and delete it on the GL thread.
 */
public class Texture {
    private final int[] id = new int[1];
    private int width;
    private int height;

    public Texture(Bitmap bitmap) {
        GLES20.glGenTextures(1, id, 0);
        setBitmap(bitmap);
    }

    /**
     * Loads a drawable; its bitmap is freed once it is in the texture.
     */
    public Texture(Context context, int drawableId) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
        GLES20.glGenTextures(1, id, 0);
        setBitmap(bitmap);
        bitmap.recycle();
    }

    /** Width in pixels. */
    public float getWidth() {
        return width;
    }

    /** Height in pixels. */
    public float getHeight() {
        return height;
    }

    /**
     * Replaces the texture's image with the bitmap, which the caller keeps.
     */
    public void setBitmap(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id[0]);
        // No mipmaps and clamped edges, so bitmaps of any size work on GL ES 2.0.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Uploaded with premultiplied alpha, as BaseGLView's blending expects.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    public void deleteTexture() {
        GLES20.glDeleteTextures(1, id, 0);
        id[0] = 0;
    }

    /** Binds the texture to the active unit (TexturedQuad). */
    void bind() {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id[0]);
    }
}
