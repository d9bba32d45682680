/*
 * get returns fallback until set is first called, and from then on returns the last value set,
 * null included.
 */
package com.lanrera.avee.Common.events;

/**
 * Keeps the value last set, so that a reader that comes later still gets it.
 */
public class Store<T> {
	private volatile T value;
	private volatile boolean isSet;

	public T get(T fallback) {
		return isSet ? value : fallback;
	}

	public void set(T value) {
		this.value = value;
		isSet = true;
	}
}
