package app.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;

// SKELETON: to be written
public abstract class BaseGLView extends GLSurfaceView {
    public BaseGLView(Context context) { super(context); }
    public BaseGLView(Context context, AttributeSet attrs) { super(context, attrs); }
    public float getDensity() { return 1; }
    public float getWidthDP() { return 0; }
    public float getHeightDP() { return 0; }
    public void playClickSound() { }
    protected abstract void update(float seconds);
    protected void handleTouch(MotionEvent event) { }
    public void onSurfaceSizeChanged(GL10 gl, int width, int height) { }
}
