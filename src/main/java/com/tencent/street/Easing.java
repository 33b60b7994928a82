/*
 * Animation easing that slows toward the end value.
 */
package com.tencent.street;

public final class Easing {
	/**
	 * Quadratic ease-out from begin to begin + change over duration ms; t past duration gives the
	 * end value.
	 */
	public static double ease(long t, float begin, float change, long duration) {
		// This also covers a duration of 0 for t >= 0, so the division below is never by zero.
		if (t >= duration) {
			return begin + change;
		}
		double x = (double) t / duration;
		// For begin 0, change 100, duration 1000 and t 500: x is 0.5, and 0 - 100*0.5*(-1.5) gives
		// 75.
		return begin - change * x * (x - 2.0);
	}
}
