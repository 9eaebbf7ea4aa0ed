package graphics.sprite;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.opengl.Texture;
import app.util.DebugLog;

/**
 * Sprite that draws the texture of its current frame, rotated
 * by its rotation.
 *
 */

public class FrameSprite extends Node {
	/**
	 * Only one slot is ever allocated, so frameIndex is always 0 and setFrame accepts only frame
	 * 0.
	 */
	private Texture frames[];
	private int frameIndex;
	private float rotation;
	
	public FrameSprite(SpriteGroup parent, int resource) {
		super(parent);
		
		frames = new Texture[1];
		
		// The size comes from the bitmap in pixels divided by scene density, so the sprite's
		// bounds are in density-independent units.
		Bitmap bitmap = BitmapFactory.decodeResource(
				getScene().getView().getContext().getResources(),
				resource);
		setBitmap(bitmap);
		frameIndex = 0;
		rotation = 0;
	}
	
	@Override
	public void draw() {
		if (frames[frameIndex] != null) {
			getRenderer().drawPositioned(frames[frameIndex],
					getX(), getY(), getWidth(), getHeight(), rotation);
		}		
	}
	
	/**
	 * Sets the bitmap for the specified frame.
	 * @param frame	Zero-based index of the frame.
	 * @param bitmap	New bitmap to use for the frame.
	 */
	public void setFrame(int frame, Bitmap bitmap) {
		DebugLog.assertTrue(frame < frames.length);
		// The old texture is deleted before replacement so repeated calls do not leak GPU
		// textures.
		if (frames[frame] != null) {
			frames[frame].deleteTexture();
		}
		frames[frame] = new Texture(bitmap);
		// Every frame change resizes the sprite to that bitmap, so frames of different sizes
		// change the bounds.
		setSize(bitmap.getWidth()/getScene().getDensity(),
				bitmap.getHeight()/getScene().getDensity());
	}
	
	/**
	 * Sets the bitmap for the first (and only) frame.
	 * @param bitmap	New bitmap to use for the frame.
	 */
	public void setBitmap(Bitmap bitmap) {
		setFrame(0, bitmap);
	}
	
	@Override
	public boolean onTouch(int eventCode, float x, float y,
			float localX, float localY) {
		super.onTouch(eventCode, x, y, localX, localY);
		// Returning false lets touch dispatch continue to later siblings even when this sprite was
		// hit.
		return false;
	}

	@Override
	public void onStep(float secondsElapsed) {
		
	}
	
	@Override
	public void remove() {
		for (Texture frame : frames) {
			if (frame != null) frame.deleteTexture();
		}
		// After removal the array is null, so draw, setFrame or getCurrentFrame would throw if
		// called.
		frames = null;
		super.remove();
	}
	
	public Texture getCurrentFrame() {
		return frames[frameIndex];
	}
}
