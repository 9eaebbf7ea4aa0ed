/*
 * Base class for every drawable element: holds position, size, layer, visibility and a TouchState
 * that records a press which began inside its bounds. A node built with a SpriteGroup parent
 * registers with that parent and takes the parent's Scene; one built from a Scene has no parent.
 * Each frame step runs onStep only for visible, unremoved, stepping nodes, and render runs draw
 * only for visible, unremoved nodes. Subclasses read getTouch during onStep rather than reacting
 * inside onTouch.
 */
package graphics.sprite;

import android.view.MotionEvent;

import app.opengl.TexturedQuad;

/**
 * Base class for drawn sprites, which have position, size,
 * and the ability to handle touch events relative to their
 * bounds.
 *
 */
public abstract class Node {
	private int layer;
	private float posX;
	private float posY;
	private float width;
	private float height;
	private boolean visible;
	private boolean stepping;
	private SpriteGroup parent;
	private boolean removed;
	private Scene scene;
	private TouchState touch;
	
	public class TouchState {
		public boolean pressed;
		public float localX;
		public float localY;
		public float rawX;
		public float rawY;
		
		public TouchState() {
			pressed = false;
		}
	}
	
	public Node(Scene scene) {
		layer = 0;
		posX = 0;
		posY = 0;
		width = 0;
		height = 0;
		visible = true;
		stepping = true;
		removed = false;
		touch = new TouchState();
		parent = null;
		this.scene = scene;
	}
	
	/**
	 * The parent sorts its children as soon as this node is added, while its layer is still 0.
	 * With a null parent, scene stays null, so getScale and getRenderer would throw
	 * NullPointerException.
	 */
	public Node(SpriteGroup parent) {
		layer = 0;
		posX = 0;
		posY = 0;
		width = 0;
		height = 0;
		visible = true;
		stepping = true;
		removed = false;
		touch = new TouchState();
		this.parent = parent;
		if (parent != null) {
			parent.addChild(this);
			scene = parent.getScene();
		}
	}

	public abstract void draw();

	public void step(float secondsElapsed) {
		if (isVisible() && !isRemoved() && isStepping()) {
			onStep(secondsElapsed);
		}
	}
	
	public void setBounds(float newX, float newY, 
			float newWidth, float newHeight) {
		posX = newX;
		posY = newY;
		width = newWidth;
		height = newHeight;
		onResize();
	}

    /**
     * Sets the layer (i. e. Z-order) of the Sprite.
     */
    public void setLayer(int newLayer) {
        // The parent's order is not updated here; it changes only when sortChildren runs or
        // another child is added.
        layer = newLayer;
    }

    /**
     * Sets whether the node is visible.  An invisible node is neither
     * drawn nor stepped.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Local coordinates, inclusive on every edge: for a width of 40, both x = 0 and x = 40 count
     * as inside.
     */
    protected boolean contains(float x, float y) {
        if (0 <= x && x <= width && 0 <= y && y <= height) {
            return true;
        }
        else {
            return false; 
        }
    }
	
    /**
     * Incoming local coordinates are in the parent's space and are shifted by this node's
     * position; a node at (10, 20) given (15, 25) stores (5, 5). A down event outside the bounds
     * leaves the state untouched, up always clears pressed, and move only tracks while pressed, so
     * dragging off the node keeps updating. Returns true only for a down inside the bounds.
     */
    public boolean onTouch(int eventCode, float x, float y, 
    		float localX, float localY) {
    	boolean contained = false;
        switch (eventCode) { 
        case MotionEvent.ACTION_DOWN:
            localX = localX-posX;
            localY = localY-posY;
            if (contains(localX, localY)) {
            	contained = true;
            	touch.pressed = true;
            	touch.localX = localX;
            	touch.localY = localY;
            	touch.rawX = x;
            	touch.rawY = y;
            }
            break;
        case MotionEvent.ACTION_UP:
        	touch.pressed = false;
        	break;
        case MotionEvent.ACTION_MOVE:
        	if (touch.pressed) {
        		touch.localX = localX-posX;
        		touch.localY = localY-posY;
        		touch.rawX = x;
        		touch.rawY = y;
        	}
        	break;
        default: 
        	break;
        }
        return contained;
    }
    
    /**
     * Gets the scale (screen density of the scene's view).
     */
    public float getScale() {
    	return scene.getDensity();
    }

    public abstract void onStep(float secondsElapsed);

    /**
     * Repositions the Node.
     * @param newX	New X position.
     * @param newY	New Y position.
     */
    public void setPosition(float newX, float newY) {
        posX = newX;
        posY = newY;
        onResize();
    }
    
    /**
     * Resizes the Node.
     * @param newWidth	New width.
     * @param newHeight	New height.
     */
    public void setSize(float newWidth, float newHeight) {
        width = newWidth;
        height = newHeight;
        onResize();
    }
    
    public int getLayer() {
        return layer;
    }
    
    public Scene getScene() {
		return scene;
	}

	public TexturedQuad getRenderer() {
		return scene.getRenderer();
	}

	public float getHeight() {
        return height;
    }

	public TouchState getTouch() {
		return touch;
	}

	public float getWidth() {
        return width;
    }

    public float getX() {
        return posX;
    }

    public float getY() {
        return posY;
    }

	public void render() {
		if (isVisible() && !isRemoved()) {
			draw();
		}
	}

	public boolean isStepping() {
		return stepping;
	}

	public boolean isRemoved() {
		return removed;
	}

	public boolean isVisible() {
		return visible;
	}
	
	protected void onResize() {
		
	}
	
	/**
	 * The parent queues the node and drops it at the end of its next step, so a child removing
	 * itself mid-pass does not shift the parent's loop.
	 */
	public void remove() {
		removed = true;
		if (parent != null) {
			parent.scheduleRemoval(this);
			parent = null;
		}
	}
}
