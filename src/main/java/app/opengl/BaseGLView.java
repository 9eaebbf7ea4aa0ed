package app.opengl;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES 2.0 surface that is its own renderer. Each frame calls update with the seconds since
 * the previous frame; touches are kept and handed to handleTouch on the GL thread at the start of
 * the next frame, so a touch never lands in the middle of one. Sizes are in dp.
 */
public abstract class BaseGLView extends GLSurfaceView implements GLSurfaceView.Renderer {
    private float density;
    private int surfaceWidth;
    private int surfaceHeight;
    private long lastFrameTime;
    private final ArrayList<MotionEvent> pendingTouches = new ArrayList<>();

    public BaseGLView(Context context) {
        super(context);
        initialize();
    }

    public BaseGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        density = getResources().getDisplayMetrics().density;
        if (!isInEditMode()) {
            setEGLContextClientVersion(2);
            setRenderer(this);
        }
    }

    public float getDensity() {
        return density;
    }

    public float getWidthDP() {
        return surfaceWidth / density;
    }

    public float getHeightDP() {
        return surfaceHeight / density;
    }

    /**
     * The surface height in dp, whatever a subclass makes of getHeightDP; the quads project over it.
     */
    final float getSurfaceHeightDP() {
        return surfaceHeight / density;
    }

    /**
     * Plays the system click; posted, since buttons click on the GL thread.
     */
    public void playClickSound() {
        post(new Runnable() {
            @Override
            public void run() {
                playSoundEffect(SoundEffectConstants.CLICK);
            }
        });
    }

    /**
     * Called once a frame with the seconds since the last frame (0 for the first).
     */
    protected abstract void update(float seconds);

    protected void handleTouch(MotionEvent event) {
    }

    /**
     * Called on each size change, in pixels, before the first frame at that size.
     */
    public void onSurfaceSizeChanged(GL10 gl, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        synchronized (pendingTouches) {
            pendingTouches.add(MotionEvent.obtain(event));
        }
        return true;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glEnable(GLES20.GL_BLEND);
        // Textures come from bitmaps with premultiplied alpha, so the source is not scaled again.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        lastFrameTime = 0;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        onSurfaceSizeChanged(gl, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        long now = System.nanoTime();
        float seconds = (lastFrameTime == 0) ? 0 : (now - lastFrameTime) / 1e9f;
        lastFrameTime = now;
        MotionEvent[] touches;
        synchronized (pendingTouches) {
            touches = pendingTouches.toArray(new MotionEvent[0]);
            pendingTouches.clear();
        }
        for (MotionEvent touch : touches) {
            handleTouch(touch);
            touch.recycle();
        }
        update(seconds);
    }
}
