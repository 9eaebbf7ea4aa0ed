package graphics.sprite;

import android.content.Context;
import android.view.MotionEvent;

import app.opengl.BaseGLView;
import app.opengl.ColorQuad;
import app.opengl.TexturedQuad;

/**
 * Container and manager of the sprite hierarchy and its
 * renderers.
 *
 */
public class Scene {
	private BaseGLView view;
	private TexturedQuad renderer;
	private ColorQuad colorQuad;
	private SpriteGroup group;
	private float offsetX;
	private float offsetY;
	
	public Scene(BaseGLView view) {
		this.view = view;
		group = new SpriteGroup(this);
		offsetX = 0;
		offsetY = 0;
	}
	
	/**
	 * Renders the scene.
	 */
	public void render() {
		group.render();
	}
	
	/**
	 * Call this from your View when a touch event occurs.
	 * @param event	Event received by the View.
	 */
	public void dispatchTouch(MotionEvent event) {
		// The mask strips the pointer index bits, so multi-pointer events arrive as their base
		// action codes.
		int code = event.getAction() & MotionEvent.ACTION_MASK;
		// Local coordinates are converted from pixels to density-independent units and then
		// shifted by the scene offset; the raw pixel values are passed unchanged.
		float x = event.getX()/view.getDensity()-offsetX;
		float y = event.getY()/view.getDensity()-offsetY;
		group.onTouch(code, event.getX(), event.getY(), x, y);
	}
	
	/**
	 * Steps the scene by the specified number of seconds.
	 * @param secondsElapsed	Seconds since the last update.
	 */
	public void step(float secondsElapsed) {
		group.step(secondsElapsed);
	}

	/**
	 * Sets the offset and applies it to both renderers.  "init"
	 * must have been called before.
	 * @param x	X coordinate of the offset.
	 * @param y	Y coordinate of the offset.
	 */
	public void setOffset(float x, float y) {
		offsetX = x;
		offsetY = y;
		// The renderers are created in init, so calling this earlier throws on the null renderer.
		renderer.setOffset(offsetX, offsetY);
		colorQuad.setOffset(offsetX, offsetY);
	}

	public Context getContext() {
		return view.getContext();
	}

	public float getDensity() {
		return view.getDensity();
	}
	
	public BaseGLView getView() {
		return view;
	}

	public float getOffsetY() {
		return offsetY;
	}
	
	public ColorQuad getColorQuad() {
		return colorQuad;
	}

	public SpriteGroup getGroup() {
		return group;
	}

	public TexturedQuad getRenderer() {
		return renderer;
	}

	/**
	 * Creates the renderers and applies the current offset to them.
	 * It must be called at least once.
	 */
	public void init() {
		// Each call replaces both renderers and reapplies the stored offset, so an offset set
		// before init is not lost.
		renderer = new TexturedQuad(view);
		colorQuad = new ColorQuad(view);
		setOffset(offsetX, offsetY);		
	}
}
