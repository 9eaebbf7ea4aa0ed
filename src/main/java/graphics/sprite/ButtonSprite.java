package graphics.sprite;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.opengl.Texture;
import app.opengl.TexturedQuad;

/**
 * A button is a rectangular node that displays an image.  The
 * image is stretched to fill the button size.
 *
 */
public class ButtonSprite extends Node {
	/**
	 * Called once per press that is released while still inside the button.
	 */
	public interface ClickListener {
		void onClick(ButtonSprite button);
	}
	
	/**
	 * Note: In this interface, "enter" and "exit" refer to whether the
	 * pointer enters the button's area (either by dragging onto the
	 * button or pressing within the button's area), or leaves the
	 * button's area.
	 *
	 */
	public interface StateListener {
		void onExit(ButtonSprite source);
		void onEnter(ButtonSprite source);
	}
	
	private Texture defaultTexture;
	private Texture pressedTexture;
	private Texture disabledTexture;
	private Texture hoverTexture;
	private ClickListener clickListener;
	private StateListener stateListener;
	private boolean wasPressed = false;
	private boolean hovering = false;
	private boolean enabled = true;
	private boolean hoverEnabled = false;
	
	public ButtonSprite(SpriteGroup parent, int resourceId) {
		super(parent);
		
		Bitmap bitmap = BitmapFactory.decodeResource(
				getScene().getView().getContext().getResources(), 
				resourceId);
		defaultTexture = new Texture(bitmap);
		setSize(bitmap.getWidth()/getScene().getDensity(),
				bitmap.getHeight()/getScene().getDensity());
	}
	
	private void notifyEnter() {
		if (stateListener != null) {
			stateListener.onEnter(this);
		}
	}
	
	private void notifyExit() {
		if (stateListener != null) {
			stateListener.onExit(this);
		}
	}
	
	private void notifyClick() {
		if (clickListener != null) {
			clickListener.onClick(this);
		}
		// The click sound plays even when no listener is set.
		getScene().getView().playClickSound();
	}

	@Override
	public void draw() {
		TexturedQuad renderer = getRenderer();
		Texture texture = defaultTexture;
		// With no disabled texture, a disabled button falls through to the hover or default image,
		// but never shows the pressed image.
		if (enabled || disabledTexture == null) {
			if (enabled && hovering && pressedTexture != null) {
				texture = pressedTexture;
			}
			else if (hoverEnabled && hoverTexture != null) {
				texture = hoverTexture;
			}
		}
		else {
			texture = disabledTexture;
		}
		renderer.drawScaled(texture, 
				getX(), getY(), getWidth(), getHeight());
	}

	public void setClickListener(ClickListener listener) {
		clickListener = listener;
	}
	
	public void setStateListener(StateListener listener) {
		stateListener = listener;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public void onStep(float secondsElapsed) {
		TouchState touch = getTouch();
		// While disabled or hidden, wasPressed and hovering are frozen, so a press started before
		// disabling can still click after re-enabling if released inside.
		if (!enabled || !isVisible()) return;
		// The touch state holds node-local coordinates, already offset by the node position.
		boolean contains = contains(touch.localX, touch.localY);
		// A click fires on the first step after release, only when the last recorded position is
		// inside the bounds; fast press and release within one step are missed.
		if (wasPressed && !touch.pressed && contains) {
			notifyClick();
		}
		boolean newHovering = (touch.pressed && contains);
		if (newHovering != hovering) {
			if (newHovering) {
				notifyEnter();
			}
			else {
				notifyExit();
			}
			hovering = newHovering;
		}
		// Recorded last so the next step can detect the pressed-to-released edge.
		wasPressed = touch.pressed;
	}

	/**
	 * Sets the texture to use when the button is disabled.  If no
	 * disabled texture is specified, the default or hover texture
	 * is used.
	 * @param resourceId	Image to use for the disabled image.
	 */
	public void setDisabledTexture(int resourceId) {
		Bitmap bitmap = BitmapFactory.decodeResource(
				getScene().getView().getContext().getResources(), 
				resourceId);
		// Replacing an existing disabled, pressed or hover texture does not delete the previous
		// one.
		disabledTexture = new Texture(bitmap);
	}
	
	public void setHoverEnabled(boolean enabled) {
		hoverEnabled = enabled;
	}
	
	public void setPressedTexture(int resourceId) {
		Bitmap bitmap = BitmapFactory.decodeResource(
				getScene().getView().getContext().getResources(), 
				resourceId);
		pressedTexture = new Texture(bitmap);
	}
	
	public void setHoverTexture(int resourceId) {
		Bitmap bitmap = BitmapFactory.decodeResource(
				getScene().getView().getContext().getResources(), 
				resourceId);
		hoverTexture = new Texture(bitmap);
	}
	
	@Override
	public void remove() {
		if (defaultTexture != null) {
			defaultTexture.deleteTexture();
			defaultTexture = null;
		}
		if (pressedTexture != null) {
			pressedTexture.deleteTexture();
			pressedTexture = null;
		}
		if (disabledTexture != null) {
			disabledTexture.deleteTexture();
			disabledTexture = null;
		}
		if (hoverTexture != null) {
			hoverTexture.deleteTexture();
			hoverTexture = null;
		}
		super.remove();
	}
}
