/*
 * Pairs a user id with a time in seconds. The pair is parsed from an org.json JSONObject and
 * written out by Gson under the same keys, userId and time.
 */
package net.torvibex.android.models;

import android.content.Context;
import android.text.format.DateUtils;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class Favorite {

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
		// time is stored in seconds and DateUtils expects milliseconds, so 1000 becomes 1000000.
		// The flags show an abbreviated month and day without the year.
		return DateUtils.formatDateTime(context, time * 1000, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
	}

	/**
	 * Parse favorite from json object
	 * @param jsonObject JSON object
	 * @return Favorite
	 */
	public static Favorite parseJSON(JSONObject jsonObject) {
		Favorite favorite = null;

		if(jsonObject != null) {
			 try {
				 // Absent keys leave 0. A value that cannot be read as a long throws
				 // JSONException, and the method then returns null.
				 favorite = new Favorite();

				 if(jsonObject.has("userId")) {
					 favorite.setUserId(jsonObject.getLong("userId"));
				 }

				 if(jsonObject.has("time")) {
					 favorite.setTime(jsonObject.getLong("time"));
				 }
			 } catch(JSONException e) {
				 e.printStackTrace();
				 favorite = null;
			 }
		 }

		return favorite;
	}

	/**
	 * Get favorite JSON
	 * @return Favorite JSON
	 */
	public String toJSON() {
		Gson gson = new Gson();

		return gson.toJson(this, Favorite.class);
	}

}
