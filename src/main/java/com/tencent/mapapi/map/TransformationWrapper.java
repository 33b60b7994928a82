/*
 * Wraps two Transformation instances and answers format by passing type and args unchanged to
 * delegate.
 */
package com.tencent.mapapi.map;

final class TransformationWrapper extends Transformation {
	final Transformation other;
	final Transformation delegate;

	TransformationWrapper(final Transformation other,
			final Transformation delegate) {
		this.other = other;
		this.delegate = delegate;
	}

	@Override
	public final String format(final int type, final int... args) {
		return this.delegate.format(type, args);
	}
}
