package com.evtato.tagcp.network;

/**
 * Called back on the main thread by CpHttpGet with the answer of one request.
 */
public interface CpNetworkInterface {

	/* The kinds of request */
	public enum CpNetworkStatus {
		PROMOTION_LIST,
		PROMOTION_HTML
	}

	/**
	 * data is the answer's body, read as UTF-8.
	 */
	public void completeNetwork(CpNetworkStatus requestCode, String data);

	/**
	 * The request could not be made or the server did not answer 200.
	 */
	public void failNetwork();
}
