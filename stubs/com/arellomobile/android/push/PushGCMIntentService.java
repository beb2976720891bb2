/*
 * Stand-in for the push service's client (Pushwoosh's PushGCMIntentService), which is not available here: an
 * IntentService that hands each intent the push service delivers to the callbacks a subclass overrides. A message
 * (com.google.android.c2dm.intent.RECEIVE) goes to onMessage; a registration (com.google.android.c2dm.intent.REGISTRATION)
 * goes to onRegistered with its registration_id, to onUnregistered (with the id registered last) when it says
 * "unregistered", or with its "error" to onRecoverableError (SERVICE_NOT_AVAILABLE, the push service being
 * unreachable for now) or onError (any other error).
 */
package com.arellomobile.android.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public abstract class PushGCMIntentService extends IntentService
{
	private static final String PREFERENCE_NAME = "com.arellomobile.android.push";

	public PushGCMIntentService()
	{
		super("PushGCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent InIntent)
	{
		if (InIntent == null)
			return;

		String Action = InIntent.getAction();
		if ("com.google.android.c2dm.intent.RECEIVE".equals(Action))
		{
			onMessage(this, InIntent);
		}
		else if ("com.google.android.c2dm.intent.REGISTRATION".equals(Action))
		{
			SharedPreferences SP = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
			String Error = InIntent.getStringExtra("error");
			String RegistrationId = InIntent.getStringExtra("registration_id");
			if (Error != null)
			{
				if ("SERVICE_NOT_AVAILABLE".equals(Error))
					onRecoverableError(this, Error);
				else
					onError(this, Error);
			}
			else if (InIntent.getStringExtra("unregistered") != null)
			{
				String LastId = SP.getString("registration_id", null);
				SP.edit().remove("registration_id").commit();
				onUnregistered(this, LastId);
			}
			else if (RegistrationId != null)
			{
				SP.edit().putString("registration_id", RegistrationId).commit();
				onRegistered(this, RegistrationId);
			}
		}
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	/**
	 * An error that may pass (the push service unreachable for now). Answers whether registering should be tried
	 * again; this stand-in registers nothing itself, so the answer is only the subclass's to give.
	 */
	protected boolean onRecoverableError(Context context, String errorId)
	{
		return true;
	}
}
