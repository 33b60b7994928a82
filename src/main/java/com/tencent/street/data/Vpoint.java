/*
 * Public fields only; the link list starts empty rather than null.
 */
package com.tencent.street.data;

import java.util.ArrayList;

/**
 * A panorama and the neighbours linked to it.
 */
public final class Vpoint extends Pojo {
	public String svid;
	public ArrayList<Link> linkList = new ArrayList<Link>();
}
