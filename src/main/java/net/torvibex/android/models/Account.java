/*
 * Holds an account's id, balance, flags, locale, notifier and a nested Counters, built from a Gson
 * JsonObject by parseJSON and written out by toJSON. Gson names its output keys after the fields,
 * so toJSON emits the same keys parseJSON reads and its output can be parsed again.
 * getFormattedBalance turns the balance into a number followed by one of three coin words taken
 * from string resources.
 */
package net.torvibex.android.models;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.Serializable;
import java.util.Locale;

import net.torvibex.android.R;

public class Account implements Serializable {

	private long userId;
	private int balance;
	private boolean vip;
	private int status;
	private String locale;
	private String notifier;

	private Counters counters;

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public int getBalance() {
		return balance;
	}

	public void setBalance(int balance) {
		this.balance = balance;
	}

	public String getFormattedBalance(Context context) {
		String result = null;

		if(context != null) {
			String coins[] = {
				context.getString(R.string.profile_purchases_coins_one),
				context.getString(R.string.profile_purchases_coins_many),
				context.getString(R.string.profile_purchases_coins_single)
			};

			String formattedCoins = null;

			// Only the language part of the current configuration locale is compared with "ru",
			// which takes a different plural rule from the default branch.
			if(context.getResources().getConfiguration().locale.getLanguage().equals(new Locale("ru").getLanguage())) {
				// Maps the last digit, capped at 5, to an index into coins: 0 and 5-9 use
				// coins[2], 1 uses coins[0], and 2-4 use coins[1].
				int types[] = {2, 0, 1, 1, 1, 2};

				// A remainder of 5 to 19 out of 100 takes coins[2] whatever the last digit is. For
				// example, 12 gives coins[2], 21 falls through to digit 1 and coins[0], and 3
				// gives coins[1].
				if(balance % 100 > 4 && balance % 100 < 20) {
					formattedCoins = coins[2];
				} else {
					formattedCoins = coins[types[Math.min(balance % 10, 5)]];
				}
			} else {
				// Other languages use coins[0] only for exactly 1, so both 0 and 2 take coins[1].
				if(balance == 1) {
					formattedCoins = coins[0];
				} else {
					formattedCoins = coins[1];
				}
			}

			result = Integer.toString(balance) + " " + formattedCoins;
		}

		return result;
	}

	public boolean isVip() {
		return vip;
	}

	public void setVip(boolean vip) {
		this.vip = vip;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public Counters getCounters() {
		return counters;
	}

	public void setCounters(Counters counters) {
		this.counters = counters;
	}

	public String getNotifier() {
		return notifier;
	}

	public void setNotifier(String notifier) {
		this.notifier = notifier;
	}

	/**
	 * Parse account from json object
	 * @param jsonObject JSON object
	 * @return User account
	 */
	public static Account parseJSON(JsonObject jsonObject) {
		Account account = null;

		if(jsonObject != null) {
			 try {
				 // Any key the object lacks leaves its field at the Java default of 0, false or
				 // null.
				 account = new Account();

				 if(jsonObject.has("userId")) {
					 account.setUserId(jsonObject.get("userId").getAsLong());
				 }

				 if(jsonObject.has("balance")) {
					 account.setBalance(jsonObject.get("balance").getAsInt());
				 }

				 if(jsonObject.has("vip")) {
					 account.setVip(jsonObject.get("vip").getAsBoolean());
				 }

				 if(jsonObject.has("status")) {
					 account.setStatus(jsonObject.get("status").getAsInt());
				 }

				 if(jsonObject.has("locale")) {
					 account.setLocale(jsonObject.get("locale").getAsString());
				 }

				 if(jsonObject.has("counters")) {
					 // The nested object goes through Counters.parseJSON, which may return null,
					 // and in that case counters stays null.
					 account.setCounters(Counters.parseJSON(jsonObject.get("counters").getAsJsonObject()));
				 }

				 if(jsonObject.has("notifier")) {
					 account.setNotifier(jsonObject.get("notifier").getAsString());
				 }
			 } catch(JsonParseException e) {
				 e.printStackTrace();
				 // On a JsonParseException the partly filled account is discarded so callers never
				 // get a half-parsed object.
				 account = null;
			 }
		 }

		return account;
	}

	/**
	 * Get account JSON
	 * @return Account JSON
	 */
	public String toJSON() {
		Gson gson = new Gson();

		return gson.toJson(this, Account.class);
	}

}
