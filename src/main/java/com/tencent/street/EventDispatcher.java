/*
 * Keeps one shared map from integer event types to lists of listeners and calls each listener's
 * onEvent when its type is dispatched. addListener creates a type's list on first use and skips
 * duplicates, and removeListener takes a listener out again. Dispatch copies the list to an array
 * before calling listeners, so a callback can add or remove listeners without disturbing the loop
 * in progress. dispatchDataEvent always uses type 14 and runs its callbacks while holding the same
 * lock that clearListeners takes.
 */
package com.tencent.street;

import java.util.ArrayList;
import java.util.Hashtable;

public final class EventDispatcher {
	private static EventDispatcher instance;
	private Hashtable<Integer, ArrayList<EventListener>> listeners;
	/**
	 * A zero-length array used only as a monitor, shared by clearListeners and dispatchDataEvent.
	 */
	private final byte[] lock = new byte[0];
	
	private EventDispatcher() {
		listeners = new Hashtable<Integer, ArrayList<EventListener>>();
	}
	
	/**
	 * Creates the instance on the first call, and every later call returns that same object.
	 */
	public static EventDispatcher getInstance() {
		if (instance == null) {
			instance = new EventDispatcher();
		}
		return instance;
	}
	
	public void clearListeners() {
		synchronized(lock) {
			listeners.clear();
		}
	}
	
	/**
	 * The final put is what stores a newly created list; for an existing list it just puts back
	 * the same object. contains uses equals, so an equal listener is never added twice.
	 */
	public synchronized void addListener(int type, EventListener listener) {
		ArrayList<EventListener> typeListeners;
		if (listeners.containsKey(type)) {
			typeListeners = listeners.get(type);
		} else {
			typeListeners = new ArrayList<EventListener>();
		}
		synchronized(typeListeners) {
			if (!typeListeners.contains(listener)) {
				typeListeners.add(listener);
			}
		}
		listeners.put(type, typeListeners);
	}
	
	public boolean dispatchEvent(int type) {
		return dispatchEventData(type, null);
	}
	
	/**
	 * Returns false only when no list was ever created for the type, and true otherwise, even when
	 * removals have left the list empty.
	 */
	public boolean dispatchEventData(int type, Object data) {
		ArrayList<EventListener> typeListeners = listeners.get(type);
		if (typeListeners == null) {
			return false;
		}
		EventListener[] snapshot = typeListeners
			.toArray(new EventListener[typeListeners.size()]);
		for (EventListener eventListener : snapshot) {
			eventListener.onEvent(type, data);
		}
		return true;
	}
	
	public boolean dispatchDataEvent(Object data) {
		final int type = 14;
		ArrayList<EventListener> typeListeners = listeners.get(type);
		if (typeListeners == null) {
			return false;
		}
		EventListener[] snapshot = typeListeners
				.toArray(new EventListener[typeListeners.size()]);
		// While these callbacks run, clearListeners waits on the same lock.
		synchronized(lock){
			for (EventListener eventListener : snapshot) {
				eventListener.onEvent(type, data);
			}
		}
		return true;
	}
	
	/**
	 * An unknown type or an absent listener changes nothing, and an emptied list stays in the map.
	 */
	public void removeListener(int type, EventListener listener) {
		if (!listeners.containsKey(type)) {
			return;
		}
		ArrayList<EventListener> typeListeners = listeners.get(type);
		synchronized (typeListeners) {
			typeListeners.remove(listener);
		}
	}

	// EventListener interface
	public interface EventListener {
		void onEvent(int event, Object eventData);
	}
}
