/*
 * Wraps one mutable value with an integer index. setValue resets the index to zero, so to keep an
 * index, call setIndex after setValue.
 */
package app.util;

public class ValueHolder<T> {

	/**
	 * 任意の１属性と、それに付随するインデックスを保持する。
	 */
	
	private T value;
	private int index;
	
	public ValueHolder(T value) {
		this.value = value;
		this.index = 0;		
	}
	
	public T getValue() {
		return this.value;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}
	
	public void setValue(T value) {
		this.value = value;
		this.index = 0;
	}
	
	public int getIndex() {
		return this.index;
	}
}
