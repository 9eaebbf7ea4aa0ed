/*
 * Draws a string with an Android Paint into a power-of-two bitmap, uploads it as a texture and
 * draws it, optionally scrolling it as a ticker. configure sizes the node to fontSize times
 * maxLength wide and one line high, in scene units, and allocates the bitmap. setText, setColor
 * and configure set dirty; draw repaints and re-uploads only when dirty or when no texture exists
 * yet. onStep updates the scroll state that draw reads.
 */
package graphics.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import app.opengl.Texture;
import app.opengl.TexturedQuad;

/**
 * Sprite that displays text at a specific size.
 *
 */
public class TextSprite extends Node {
	private Canvas canvas;
	private Bitmap bitmap;
	private float baseline;
	private String text;
	private Paint paint;
	private Texture texture;
	private float maxLength;
	private float fontSize;
	private boolean scrolling;
	private float scrollPause;
	private float scrollOffset;
	private boolean scrollActive;
	private float viewWidth;
	private float textWidth;
	private float scrollEnd;
	private boolean dirty;
	
	public TextSprite(SpriteGroup parent, float fontSize, float maxLength) {
		super(parent);
		dirty = true;
		text = "";
		paint = new Paint();
		paint.setColor(0xFFFFFFFF);
		paint.setAntiAlias(true);
		this.maxLength = maxLength;
		configure(fontSize, maxLength);
	}
	
	/**
	 * Text is painted in pixels (fontSize times scale), while the bounds stay in scene units and
	 * assume each character is fontSize wide. Example: fontSize 10 and maxLength 20 at scale 2
	 * give a 200-unit node needing 400 pixels, rounded up to a 512-pixel texture.
	 */
	private void configure(float newFontSize, float newMaxLength) {
		fontSize = newFontSize;
		paint.setTextSize(fontSize*getScale());
		Paint.FontMetrics metrics = paint.getFontMetrics();
		baseline = -metrics.top;
		float width = fontSize*newMaxLength;
		float height = (metrics.bottom-metrics.top)/getScale();
		int textureWidth = (int)(width*getScale());
		int textureHeight = (int)(height*getScale());
		int newTexWidth = 2;
		int newTexHeight = 2;
		while (newTexWidth < textureWidth) {
			newTexWidth *= 2;
		}
		while (newTexHeight < textureHeight) {
			newTexHeight *= 2;
		}
		bitmap = Bitmap.createBitmap(
				newTexWidth, newTexHeight, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		setBounds(getX(), getY(), width, height);
		dirty = true;
	}
	
	private void redraw() {
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		canvas.drawText(text, 0, baseline, paint);
	}

	@Override
	public void draw() {
		if (!isVisible()) return;
		TexturedQuad renderer = getRenderer();
		if (texture == null) {
			redraw();
			texture = new Texture(bitmap);
			dirty = false;
		}
		else if (dirty) {
			redraw();
			texture.setBitmap(bitmap);
			dirty = false;
		}
		float wide = bitmap.getWidth()/getScale();
		float high = bitmap.getHeight()/getScale();
		// While scrolling, a second copy is drawn at scrollEnd, textWidth plus five font sizes
		// after the first, so the text wraps around with a gap.
		if (scrollActive) {
			renderer.draw(texture, getX()+scrollOffset+wide*0.5f,
					getY()+high*0.5f, 0);
			renderer.draw(texture, getX()+scrollEnd+wide*0.5f,
					getY()+high*0.5f, 0);
		}
		else {
			renderer.draw(texture, getX()+wide*0.5f,
					getY()+high*0.5f, 0);
		}
	}
	
	public void setText(String newText) {
		if (text.equals(newText)) return;
		// Text of maxLength characters or more is cut to maxLength - 1: with maxLength 20, a
		// 25-character string keeps 19.
		if (newText.length() >= maxLength) {
			newText = newText.substring(0, (int)maxLength-1);
		}
		text = newText;
		textWidth = fontSize*text.length();
		scrollOffset = 0;
		scrollPause = 3.0f;
		dirty = true;
	}
	
	public void setScrolling(boolean scrolling, float viewWidth) {
		this.scrolling = scrolling;
		scrollActive = false;
		scrollPause = 3.0f;
		this.viewWidth = viewWidth;
		scrollOffset = 0;
		scrollEnd = 10000.0f;
	}

	@Override
	public boolean onTouch(int eventCode, float x, float y,
			float localX, float localY) {
		super.onTouch(eventCode, x, y, localX, localY);
		return false;
	}

	/**
	 * Scrolls only when enabled and the text is wider than viewWidth. The offset stays at 0 during
	 * the pause, then moves left 15 units per second; once the first copy is fully past (below
	 * -textWidth) it jumps to the trailing copy's place.
	 */
	@Override
	public void onStep(float secondsElapsed) {
		boolean scroll = false;
		if (scrolling) {
			if (viewWidth < textWidth) {
				scroll = true;
				if (scrollPause > 0) {
					scrollPause -= secondsElapsed;
					scrollOffset = 0;
				}
				else {
					if (scrollOffset < -textWidth) {
						scrollOffset = scrollEnd;
					}
					scrollOffset -= secondsElapsed*15.0f;
				}
				scrollEnd = scrollOffset+textWidth+5.0f*fontSize;
			}
		}
		scrollActive = scroll;
	}

	public void setColor(int color) {
		paint.setColor(color);
		dirty = true;
	}

	public void setTextResource(int resourceId) {
		setText(getScene().getContext().getString(resourceId));
	}

	/**
	 * Positions the sprite, adjusting the Y coordinate so 
	 * that the specified Y coordinate corresponds to the zero X
	 * position on the text baseline.
	 */
	public void setPositionAdjusted(float x, float y) {
		// baseline is in pixels, so it is divided by the scale to convert it to scene units before
		// the top edge is moved up.
		setPosition(x, y-baseline/getScale());
	}
	
	@Override
	public void remove() {
		if (texture != null) {
			texture.deleteTexture();
			texture = null;
		}
		super.remove();
	}
}
