/*
 * Public mutable fields only; nothing here is checked or derived.
 */
package com.tencent.street.data;

/**
 * A place shown near a panorama.
 */
public final class Poi extends Pojo {
	public String name;
	public double x;
	public double y;
}
