// Stand-in for the Facebook SDK's graph request: executeAsync sends the params and the session's access token to
// <graph server>/<graphPath> (GET in the query, POST as a form) on a background thread and hands the Response to
// the callback on the main thread. The graph server is Settings.setGraphUrl's address.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.model.GraphObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	private static final String TAG = "Request";

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
		this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
		this.callback = callback;
	}

	/**
	 * Returns nothing and runs on a plain new thread, unlike the SDK, whose executeAsync returns a
	 * RequestAsyncTask.
	 */
	public void executeAsync() {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread("Request " + graphPath) {
			@Override
			public void run() {
				final Response response = execute();
				if (callback != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onCompleted(response);
						}
					});
				}
			}
		}.start();
	}

	private Response execute() {
		// The SDK sends to Facebook's graph server. This stub sends to the address from Settings,
		// and with none set it fails with status -1 before connecting.
		String base = Settings.getGraphUrl();
		if (base == null || base.isEmpty())
			return failed(-1, "no graph server set (Settings.setGraphUrl)");
		try {
			String token = session == null ? null : session.getAccessToken();
			if (token != null && Settings.isLoggingBehaviorEnabled(LoggingBehavior.INCLUDE_ACCESS_TOKENS))
				Log.d(TAG, "access_token " + token);
			StringBuilder form = new StringBuilder();
			for (String key : parameters.keySet())
				appendParameter(form, key, String.valueOf(parameters.get(key)));
			if (token != null)
				appendParameter(form, "access_token", token);

			String address = base + (base.endsWith("/") ? "" : "/") + graphPath;
			if (httpMethod == HttpMethod.GET && form.length() > 0)
				address += "?" + form;
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			try {
				connection.setRequestMethod(httpMethod.name());
				if (httpMethod == HttpMethod.POST) {
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = connection.getOutputStream();
					out.write(form.toString().getBytes(StandardCharsets.UTF_8));
					out.close();
				}
				int status = connection.getResponseCode();
				// An HTTP error keeps only the status and reason phrase, whereas the SDK reads an
				// error from the answer's body.
				if (status >= 400)
					return failed(status, connection.getResponseMessage());
				InputStream in = connection.getInputStream();
				String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				in.close();
				if (Settings.isLoggingBehaviorEnabled(LoggingBehavior.INCLUDE_RAW_RESPONSES))
					Log.d(TAG, graphPath + " answered " + body);
				return new Response(new GraphObject(new JSONObject(body)), null);
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			return failed(-1, e.toString());
		}
	}

	private Response failed(int status, String message) {
		FacebookRequestError error = new FacebookRequestError(status, message);
		if (Settings.isLoggingBehaviorEnabled(LoggingBehavior.DEVELOPER_ERRORS))
			Log.w(TAG, graphPath + " failed: " + error);
		return new Response(null, error);
	}

	private static void appendParameter(StringBuilder form, String key, String value) throws Exception {
		if (form.length() > 0)
			form.append('&');
		form.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
	}
}
