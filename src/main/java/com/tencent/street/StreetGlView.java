/*
 * Adds only a Context constructor to GLSurfaceView.
 */
package com.tencent.street;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The surface the panorama is rendered on.
 */
public final class StreetGlView extends GLSurfaceView {
	public StreetGlView(Context context) {
		super(context);
	}
}
