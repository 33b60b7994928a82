package com.tencent.street;

/**
 * A street request that could not be completed.
 */
public final class NetException extends Exception {
	/** the device has no network */
	public static final int NO_NETWORK = 1;
	/** the network is up but the request failed */
	public static final int REQUEST_FAILED = 2;

	private final int errorType;

	public NetException(String url) {
		super(url);
		// The network is checked when the exception is built, so the type reflects the state at
		// that moment; this needs StreetView.getAppContext to be available.
		errorType = NetworkUtil.isNetworkAvailable(StreetView.getAppContext()) ? REQUEST_FAILED : NO_NETWORK;
	}

	public int getErrorType() {
		return errorType;
	}
}
