package net.torvibex.android.models;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * A chat message with its sender, type, text and time in seconds. Type 3 is a gift, whose text
 * is the gift image's URL.
 */
public class Message {

	private long senderId;
	private int type;
	private String text;
	private long time;

	public long getSenderId() {
		return senderId;
	}

	public void setSenderId(long senderId) {
		this.senderId = senderId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * The text as written: the app sends it HTML-encoded (TextUtils.htmlEncode) and the server keeps it so.
	 */
	public String getText() {
		return htmlDecode(text);
	}

	public void setText(String text) {
		this.text = text;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	/**
	 * The gift image URL held in the text, with "https://" added like Photo.getUrl.
	 */
	public String getGiftUrl() {
		return (text.startsWith("https://") ? text : "https://" + text);
	}

	/**
	 * Undoes TextUtils.htmlEncode; "&amp;" goes last so an encoded entity stays as written.
	 */
	static String htmlDecode(String text) {
		if(text == null) {
			return null;
		}

		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
	}

	public String getFormattedTime(Context context) {
		// Today's messages show the time of day, older ones also the date without the year.
		long time = this.time * 1000;

		if(DateUtils.isToday(time)) {
			return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME);
		}

		return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_TIME);
	}

}
