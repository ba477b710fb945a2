/*
 * Pairs a user id with a time in seconds. toJSON writes userId and time through Gson, and
 * VisitsCache stores that text and later rebuilds the Visit with parseJSON, which reads the same
 * two keys.
 */
package net.torvibex.android.models;

import android.content.Context;
import android.text.format.DateUtils;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class Visit {

	private long userId;
	private long time;

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getFormattedTime(Context context) {
		// Seconds are multiplied by 1000 because DateUtils expects milliseconds. The result shows
		// an abbreviated month and day without the year.
		return DateUtils.formatDateTime(context, time * 1000, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
	}

	/**
	 * Parse visit from json object
	 * @param jsonObject JSON object
	 * @return Visit
	 */
	public static Visit parseJSON(JSONObject jsonObject) {
		Visit visit = null;

		if(jsonObject != null) {
			try {
				// Missing keys stay at 0. A value that cannot be read as a long throws
				// JSONException, and null is returned.
				visit = new Visit();

				if(jsonObject.has("userId")) {
					visit.setUserId(jsonObject.getLong("userId"));
				}

				if(jsonObject.has("time")) {
					visit.setTime(jsonObject.getLong("time"));
				}
			} catch(JSONException e) {
				e.printStackTrace();
				visit = null;
			}
		}

		return visit;
	}

	/**
	 * Get visit JSON
	 * @return Visit JSON
	 */
	public String toJSON() {
		Gson gson = new Gson();

		return gson.toJson(this, Visit.class);
	}

}
