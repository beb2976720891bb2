// Stand-in for the Facebook SDK's session: the sign-in state and access token. Opening starts the sign-in screen
// for a result (an Intent with the action Session.ACTION_LOGIN and the extras "permissions" and "login_behavior";
// request code 64206 unless the OpenRequest sets one); onActivityResult opens the session with the result's extra
// "access_token" (RESULT_OK) or closes it as CLOSED_LOGIN_FAILED. The status callback hears OPENED, the failure and
// CLOSED.
package com.facebook;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {

	public static final String ACTION_LOGIN = "com.facebook.LOGIN";
	public static final String EXTRA_ACCESS_TOKEN = "access_token";
	static final int DEFAULT_REQUEST_CODE = 64206;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private final Activity activity;
		private StatusCallback callback;
		private SessionLoginBehavior loginBehavior = SessionLoginBehavior.SSO_WITH_FALLBACK;
		private int requestCode = DEFAULT_REQUEST_CODE;
		private List<String> permissions = new ArrayList<String>();

		public OpenRequest(Activity activity) {
			this.activity = activity;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			this.loginBehavior = loginBehavior;
			return this;
		}

		public OpenRequest setRequestCode(int requestCode) {
			this.requestCode = requestCode;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = new ArrayList<String>(permissions);
			return this;
		}
	}

	private static Session activeSession;

	private final Context context;
	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private List<String> permissions = new ArrayList<String>();
	private OpenRequest pendingRequest;
	private StatusCallback callback;

	public Session(Context context) {
		this.context = context;
	}

	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	public static synchronized void setActiveSession(Session session) {
		activeSession = session;
	}

	/** Makes a new session the active one and, when the login UI is allowed, opens it for reading. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		if (allowLoginUI)
			session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public List<String> getPermissions() {
		return Collections.unmodifiableList(permissions);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void openForRead(OpenRequest request) {
		open(request);
	}

	public void openForPublish(OpenRequest request) {
		open(request);
	}

	private void open(OpenRequest request) {
		state = SessionState.OPENING;
		pendingRequest = request;
		callback = request.callback;
		Intent signIn = new Intent(ACTION_LOGIN);
		signIn.putStringArrayListExtra("permissions", new ArrayList<String>(request.permissions));
		signIn.putExtra("login_behavior", request.loginBehavior.name());
		try {
			request.activity.startActivityForResult(signIn, request.requestCode);
		} catch (ActivityNotFoundException e) {
			pendingRequest = null;
			finish(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("no sign-in screen: " + e.getMessage()));
		}
	}

	/** Takes the sign-in screen's result; false when it answers no request of this session. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		OpenRequest request = pendingRequest;
		if (request == null || requestCode != request.requestCode)
			return false;
		pendingRequest = null;
		String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
		if (resultCode == Activity.RESULT_OK && token != null) {
			accessToken = token;
			permissions = new ArrayList<String>(request.permissions);
			finish(SessionState.OPENED, null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			finish(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException("sign-in cancelled"));
		} else {
			finish(SessionState.CLOSED_LOGIN_FAILED, new FacebookAuthorizationException("sign-in gave no access token"));
		}
		return true;
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		permissions = new ArrayList<String>();
		pendingRequest = null;
		finish(SessionState.CLOSED, null);
	}

	private void finish(SessionState newState, Exception exception) {
		state = newState;
		if (callback != null)
			callback.call(this, newState, exception);
	}
}
