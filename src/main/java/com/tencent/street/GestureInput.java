/*
 * Pinch detection for a touch view. A second finger going down starts a pinch with a baseline
 * distance. Each move offers the change in distance to the callback, and the baseline advances
 * only when the callback accepts the step. The final up or cancel ends the pinch and always calls
 * onTouchReleased.
 */
package com.tencent.street;

import android.view.MotionEvent;

/**
 * Two-finger pinch: claims the events while two fingers are down and reports the change of their
 * distance.
 */
public final class GestureInput {

	public interface GestureCallback {
		void onTouchReleased();

		void onPinchStart(float x1, float y1, float x2, float y2);

		/**
		 * @param distanceChange growth of the finger distance since the last accepted step
		 * @return true when the step was taken
		 */
		boolean onZoomStep(double distanceChange);
	}

	private final GestureCallback callback;
	private boolean pinching;
	/**
	 * The finger distance at the pinch start or at the last accepted step.
	 */
	private double lastDistance;

	public GestureInput(GestureCallback callback) {
		this.callback = callback;
	}

	public boolean handleTouch(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_POINTER_DOWN:
			// Only the second finger starts a pinch; a third finger (pointer count 3) leaves the
			// state as it is.
			if (event.getPointerCount() == 2) {
				pinching = true;
				lastDistance = distance(event);
				callback.onPinchStart(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
			}
			// The return value tells the caller whether this handler claims the event.
			return pinching;
		case MotionEvent.ACTION_MOVE:
			if (pinching && event.getPointerCount() >= 2) {
				double d = distance(event);
				// Rejected steps do not move the baseline, so small changes add up: from 200, a
				// move to 205 that is rejected and then a move to 212 offers 12.
				if (callback.onZoomStep(d - lastDistance)) {
					lastDistance = d;
				}
			}
			return pinching;
		// Lifting one of two fingers keeps the pinch, but later one-finger moves fail the pointer
		// check; a new second finger restarts with a fresh baseline.
		case MotionEvent.ACTION_POINTER_UP:
			return pinching;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean was = pinching;
			pinching = false;
			// Sent on every final up or cancel, even when no pinch took place.
			callback.onTouchReleased();
			// Tells the caller whether the gesture that just ended was a pinch.
			return was;
		default:
			return false;
		}
	}

	private static double distance(MotionEvent event) {
		// Uses pointer indices 0 and 1, the first two fingers currently down.
		return Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}
}
