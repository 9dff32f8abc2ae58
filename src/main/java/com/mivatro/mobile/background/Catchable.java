/*
 * Holder whose getValue either returns a stored result or rethrows a stored failure.
 */
package com.mivatro.mobile.background;

public interface Catchable<V, T extends Throwable> {
	V getValue() throws T;
}
