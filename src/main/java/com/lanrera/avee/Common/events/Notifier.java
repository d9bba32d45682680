/*
 * send hands one value to every listener in the order they were added, on the caller's thread; the
 * copy-on-write list lets listeners be added during a send without disturbing it.
 */
package com.lanrera.avee.Common.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Notifier<T> {
	public interface Listener<T> {
		void onEvent(T value);
	}

	private final List<Listener<T>> listeners = new CopyOnWriteArrayList<>();

	public void addListener(Listener<T> listener) {
		listeners.add(listener);
	}

	public void send(T value) {
		for (Listener<T> listener : listeners) {
			listener.onEvent(value);
		}
	}
}
