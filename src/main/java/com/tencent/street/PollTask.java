/*
 * A timer task that checks each tick whether errors are queued and the network is back.
 */
package com.tencent.street;

import java.util.TimerTask;

/**
 * After a load error, reloads the last street once the network is available.
 */
final class PollTask extends TimerTask {
	private final StreetView view;

	PollTask(StreetView view) {
		this.view = view;
	}

	@Override
	public void run() {
		synchronized (view.errorMessages) {
			if (view.errorMessages.isEmpty() || !NetworkUtil.isNetworkAvailable(StreetView.getAppContext())) {
				return;
			}
			// Clearing before the reload means a batch of errors triggers one reload; the reload
			// runs outside the lock.
			view.errorMessages.clear();
		}
		StreetView.reloadLastStreet();
	}
}
