package com.evtato.tagcp.common;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's debug log: each line goes to Android's log under TAG and is kept for Util.getLog.
 */
public class LOG {
	public static final String TAG = "TAGCP";

	/* Lines written so far; Util.getLog shows them and Util.clearLog empties them. */
	static final List<String> LINES = new ArrayList<String>();

	public static void debug(String message) {
		Log.d(TAG, message);
		synchronized (LINES) {
			LINES.add(message);
		}
	}

	public static void debug(String format, Object... args) {
		debug(String.format(format, args));
	}
}
