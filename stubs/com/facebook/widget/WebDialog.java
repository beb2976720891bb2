// Stand-in for the Facebook SDK's requests (invite) dialog: an AlertDialog showing the params' "title" and
// "message" with a Send button (onComplete(values, null), values being the params) and a Cancel button or back
// press (onComplete(null, FacebookOperationCanceledException)).
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog extends AlertDialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	WebDialog(Context context, final Bundle params, final OnCompleteListener listener) {
		super(context);
		setTitle(params.getString("title"));
		setMessage(params.getString("message"));
		setButton(BUTTON_POSITIVE, "Send", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Send hands back a copy of the params, whereas the SDK's dialog returns the
				// values the server answered.
				if (listener != null)
					listener.onComplete(new Bundle(params), null);
			}
		});
		setButton(BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancel();
			}
		});
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (listener != null)
					listener.onComplete(null, new FacebookOperationCanceledException("dialog cancelled"));
			}
		});
	}

	public static class RequestsDialogBuilder {
		private final Context context;
		private final Bundle params;
		private OnCompleteListener listener;

		/**
		 * session is ignored here, whereas the SDK's builder uses it for the dialog's access
		 * token.
		 */
		public RequestsDialogBuilder(Context context, Session session, Bundle params) {
			this.context = context;
			this.params = params == null ? new Bundle() : params;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, params, listener);
		}
	}
}
