/*
 * Catchable carrying a successful result, which getValue returns and never throws.
 */
package com.mivatro.mobile.background;

public class CatchableValue<V, T extends Throwable> implements Catchable<V, T> {

	private V value;
	
	public CatchableValue(V value) {
		this.value = value;
	}
	
	@Override
	public V getValue() {
		return value;
	}
}
