/*
 * Catchable carrying a failure: each getValue call rethrows the same stored throwable.
 */
package com.mivatro.mobile.background;

public class CatchableException<V, T extends Throwable> implements Catchable<V, T> {

	private T throwable;
	
	public CatchableException(T throwable) {
		this.throwable = throwable;
	}
	
	@Override
	public V getValue() throws T {
		throw throwable;
	}
}
