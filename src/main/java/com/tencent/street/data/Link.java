/*
 * Point's position and svid plus rdid, all public mutable fields.
 */
package com.tencent.street.data;

/**
 * A neighbouring panorama that can be stepped to, on road rdid.
 */
public final class Link extends Point {
	public String rdid;
}
