package com.evtato.tagcp.common;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {

	/**
	 * The value under key in the JSON object text json, as a String; null when the key is absent.
	 */
	public static String GetObjectJsonType(String json, String key) throws JSONException {
		JSONObject jo = new JSONObject(json);
		if (!jo.has(key)) {
			return null;
		}
		return jo.getString(key);
	}

	/**
	 * The lines LOG has kept, one a line, oldest first.
	 */
	public static String getLog(Context context) {
		synchronized (LOG.LINES) {
			return TextUtils.join("\n", LOG.LINES);
		}
	}

	public static void clearLog(Context context) {
		synchronized (LOG.LINES) {
			LOG.LINES.clear();
		}
	}
}
