package net.torvibex.android.models;

import android.content.Context;
import android.text.format.DateUtils;

import java.io.Serializable;

import net.torvibex.android.R;

/**
 * A chat with one user: unread counter, last message with its sender and time (seconds).
 * Read-only chats can be read but not answered.
 */
public class Chat implements Serializable {

	private long userId;
	private int counter;
	private long lastUserId;
	private String lastMessage;
	private long lastTime;
	private boolean readonly;
	private boolean created;

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public int getCounter() {
		return counter;
	}

	public void setCounter(int counter) {
		this.counter = counter;
	}

	public void setLastUserId(long lastUserId) {
		this.lastUserId = lastUserId;
	}

	/**
	 * The last message, HTML-decoded like Message.getText. When it was not sent by the chat's user,
	 * it is the own one and gets the "You:" prefix.
	 */
	public String getLastMessage(Context context) {
		String message = (lastMessage != null ? Message.htmlDecode(lastMessage) : "");

		if(lastUserId != 0 && lastUserId != userId) {
			message = context.getString(R.string.messenger_last_message_own, message);
		}

		return message;
	}

	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
	}

	public long getLastTime() {
		return lastTime;
	}

	public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}

	public String getFormattedTime(Context context) {
		// Today's chats show the time of day, older ones the date without the year.
		long time = lastTime * 1000;

		if(DateUtils.isToday(time)) {
			return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME);
		}

		return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
	}

	public boolean isReadonly() {
		return readonly;
	}

	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	public void setCreated(boolean created) {
		this.created = created;
	}

}
