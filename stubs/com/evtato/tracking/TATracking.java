// Stand-in for the maker's install-tracking service (TATracking), an ad-attribution service that is
// not rebuilt: each call is written with its values to Android's log under the tag "TATracking".
package com.evtato.tracking;

import android.util.Log;

public class TATracking {

	public static final String TAG = "TATracking";

	public static void traceInstall(String contentsId, String referrer, String adId, String androidId) {
		Log.d(TAG, "traceInstall(" + contentsId + ", " + referrer + ", " + adId + ", " + androidId + ")");
	}

	public static void traceCharacter(String contentsId, String userKey, String referrer, String androidId,
			String serverName, String characterId, String paymentAmountUSD, String characterMoneyAmount) {
		Log.d(TAG, "traceCharacter(" + contentsId + ", " + userKey + ", " + referrer + ", " + androidId + ", "
				+ serverName + ", " + characterId + ", " + paymentAmountUSD + ", " + characterMoneyAmount + ")");
	}
}
