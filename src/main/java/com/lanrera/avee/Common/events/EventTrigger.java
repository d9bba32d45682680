/*
 * fire runs the listeners in the order they were added; the copy-on-write list lets a listener be
 * added during fire, and it takes part from the next fire on.
 */
package com.lanrera.avee.Common.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventTrigger {
	private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

	public void addListener(Runnable listener) {
		listeners.add(listener);
	}

	public void fire() {
		for (Runnable listener : listeners) {
			listener.run();
		}
	}
}
