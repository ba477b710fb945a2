/*
 * Holds a user id, a time in seconds and an integer status, parsed from an org.json JSONObject.
 * toJSON writes the same three field names through Gson, so its output matches the keys parseJSON
 * reads.
 */
package net.torvibex.android.models;

import android.content.Context;
import android.text.format.DateUtils;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class Like {

	private long userId;
	private long time;
	private int status;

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

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getFormattedTime(Context context) {
		// The multiplication by 1000 is needed because the stored time is in seconds and DateUtils
		// takes milliseconds. The date shows an abbreviated month and day with no year.
		return DateUtils.formatDateTime(context, time * 1000, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
	}

	/**
	 * Parse like from json object
	 * @param jsonObject JSON object
	 * @return Like
	 */
	public static Like parseJSON(JSONObject jsonObject) {
		Like like = null;

		if(jsonObject != null) {
			 try {
				 // Any key the object lacks stays at 0. An unconvertible value throws
				 // JSONException, and the method returns null rather than a partial Like.
				 like = new Like();

				 if(jsonObject.has("userId")) {
					 like.setUserId(jsonObject.getLong("userId"));
				 }

				 if(jsonObject.has("time")) {
					 like.setTime(jsonObject.getLong("time"));
				 }

				 if(jsonObject.has("status")) {
					 like.setStatus(jsonObject.getInt("status"));
				 }
			 } catch(JSONException e) {
				 e.printStackTrace();
				 like = null;
			 }
		 }

		return like;
	}

	/**
	 * Get like JSON
	 * @return Like JSON
	 */
	public String toJSON() {
		Gson gson = new Gson();

		return gson.toJson(this, Like.class);
	}

}
