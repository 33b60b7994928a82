/*
 * A mutable holder with public fields; Link extends it with a road id.
 */
package com.tencent.street.data;

/**
 * A panorama position in Mercator metres, with the id of the panorama taken there.
 */
public class Point extends Pojo {
	public double x;
	public double y;
	public String svid;
}
