package com.evtato.tagcp.common;

import android.content.Context;
import android.provider.Settings;

/**
 * Facts about the device the SDK reports.
 */
public class DeviceAppInfo {

	public static String getAndroidId(Context context) {
		LOG.debug(">> getAndroidId");
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
