/*
 * Node that keeps its children sorted by layer and passes step, render and touch to them in that
 * order. Step and render stop once the group is removed. Children that remove themselves are
 * queued and taken out only after every child has stepped, because the loops use a count read
 * before the pass.
 */
package graphics.sprite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Container for multiple Nodes.
 *
 */
public class SpriteGroup extends Node {
	private ArrayList<Node> children = new ArrayList<Node>();
	private ArrayList<Node> pendingRemoval = new ArrayList<Node>();

	public SpriteGroup(Scene scene) {
		super(scene);
	}

	@Override
	public void draw() {
	}

	@Override
	public void step(float secondsElapsed) {
		if (isRemoved()) return;
		onStep(secondsElapsed);
		int count = children.size();
		for (int i = 0; i < count; i++) {
			children.get(i).step(secondsElapsed);
		}
		count = pendingRemoval.size();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				children.remove(pendingRemoval.get(i));
			}
			pendingRemoval.clear();
		}
	}
    
	void addChild(Node node) {
		children.add(node);
		sortChildren();
	}

	@Override
	public boolean onTouch(int eventCode, float x, float y, float localX, float localY) {
		// The group updates its own touch state first. The first child that reports a down inside
		// its bounds ends the loop, so the children after it miss that event.
		super.onTouch(eventCode, x, y, localX, localY);
		for (Node child : children) {
			if (child.onTouch(eventCode, x, y, localX, localY)) return true;
		}
		return false;
	}

	@Override
	public void onStep(float secondsElapsed) {
		
	}

	void scheduleRemoval(Node node) {
		pendingRemoval.add(node);
	}
	
	@Override
	public void render() {
		if (isRemoved()) return;
		draw();
		int count = children.size();
		for (int i = 0; i < count; i++) {
			children.get(i).render();
		}
	}
	
	@Override
	public void remove() {
		clear();
		super.remove();
	}
	
	/**
	 * Each child's remove queues it in pendingRemoval, and that queue is then discarded along with
	 * the child list.
	 */
	public void clear() {
		int count = children.size();
		for (int i = 0; i < count; i++) {
			children.get(i).remove();
		}
		children.clear();
		pendingRemoval.clear();
	}
	
	public void sortChildren() {
		Collections.sort(children, new Comparator<Node>() {
			@Override
			public int compare(Node lhs, Node rhs) {
				// Lower layers sort first, so they are drawn first and also offered touches first.
				return lhs.getLayer()-rhs.getLayer();
			}
			
		});
	}
}
