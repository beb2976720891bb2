/*
 * Each GET runs on its own thread. run reads a 200 body fully into memory, decodes it, and posts
 * the outcome to the main looper. There, a null result stands for failure.
 */
package com.evtato.tagcp.network;

import android.os.Handler;
import android.os.Looper;

import com.evtato.tagcp.common.LOG;
import com.evtato.tagcp.network.CpNetworkInterface.CpNetworkStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP GET on its own thread. The body of a 200 answer goes to the listener's completeNetwork,
 * anything else to its failNetwork, both on the main thread.
 */
public class CpHttpGet extends Thread {

	private String _url = null;
	private CpNetworkStatus _requestCode = null;
	private CpNetworkInterface _listener = null;
	/**
	 * Tied to the main looper when the object is built, so callbacks reach the main thread
	 * whichever thread constructed this.
	 */
	private Handler _handler = new Handler(Looper.getMainLooper());

	public CpHttpGet(String url, CpNetworkStatus requestCode, CpNetworkInterface listener) {
		this._url = url;
		this._requestCode = requestCode;
		this._listener = listener;
	}

	@Override
	public void run() {
		LOG.debug(">> run");
		LOG.debug("++ url : " + _url);

		String data = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(_url).openConnection();
			LOG.debug("++ responseCode : " + conn.getResponseCode());
			// Any other status leaves data null and so ends in failNetwork; a 200 with an empty
			// body gives "" and goes to completeNetwork.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int length;
				while ((length = in.read(buffer)) != -1) {
					out.write(buffer, 0, length);
				}
				in.close();
				// Decoded once after all bytes are in, so a UTF-8 character split across two
				// 4096-byte reads stays whole.
				data = out.toString("UTF-8");
			}
			conn.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}

		final String result = data;
		_handler.post(new Runnable() {

			@Override
			public void run() {
				if (result == null) {
					_listener.failNetwork();
				} else {
					_listener.completeNetwork(_requestCode, result);
				}
			}
		});
	}
}
