/*
 * A timer task that merges redraws: whatever was queued in the view's frameMessages since the last
 * tick yields one requestRender, and an empty queue yields none.
 */
package com.tencent.street;

import java.util.TimerTask;

/**
 * Turns the redraw requests queued since the last run into one render.
 */
final class FrameTask extends TimerTask {
	private final StreetView view;

	FrameTask(StreetView view) {
		this.view = view;
	}

	@Override
	public void run() {
		synchronized (view.frameMessages) {
			if (view.frameMessages.isEmpty()) {
				return;
			}
			view.frameMessages.clear();
		}
		// Called after the lock is released, so threads queuing messages are not held up by the
		// render request.
		view.glView.requestRender();
	}
}
