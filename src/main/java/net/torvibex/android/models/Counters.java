/*
 * Holds four integer counts, for messages, likes, mutuals and visits, parsed from a Gson
 * JsonObject and written back with Gson under the same field names. Because those names match,
 * toJSON output uses exactly the keys parseJSON reads. Account nests one Counters under its
 * "counters" key.
 */
package net.torvibex.android.models;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.Serializable;

public class Counters implements Serializable {

	private int messages;
	private int likes;
	private int mutuals;
	private int visits;

	/**
	 * Every count starts at 0, which is also what parseJSON leaves for any key the object lacks.
	 */
	public Counters() {
		messages = 0;
		likes = 0;
		mutuals = 0;
		visits = 0;
	}

	public int getMessages() {
		return messages;
	}

	public void setMessages(int messages) {
		this.messages = messages;
	}

	public int getLikes() {
		return likes;
	}

	public void setLikes(int likes) {
		this.likes = likes;
	}

	public int getMutuals() {
		return mutuals;
	}

	public void setMutuals(int mutuals) {
		this.mutuals = mutuals;
	}

	public int getVisits() {
		return visits;
	}

	public void setVisits(int visits) {
		this.visits = visits;
	}

	/**
	 * Parse counters from json object
	 * @param jsonObject JSON object
	 * @return Counters
	 */
	public static Counters parseJSON(JsonObject jsonObject) {
		Counters built = null;

		if(jsonObject != null) {
			 try {
				 built = new Counters();

				 if(jsonObject.has("messages")) {
					 built.setMessages(jsonObject.get("messages").getAsInt());
				 }

				 if(jsonObject.has("likes")) {
					 built.setLikes(jsonObject.get("likes").getAsInt());
				 }

				 if(jsonObject.has("mutuals")) {
					 built.setMutuals(jsonObject.get("mutuals").getAsInt());
				 }

				 if(jsonObject.has("visits")) {
					 built.setVisits(jsonObject.get("visits").getAsInt());
				 }
			 } catch(JsonParseException e) {
				 // Unlike the other parsers here, this failure is not logged; the caller only
				 // receives null.
				 built = null;
			 }
		 }

		return built;
	}

	/**
	 * Get counters JSON
	 * @return Counters JSON
	 */
	public String toJSON() {
		Gson gson = new Gson();

		return gson.toJson(this, Counters.class);
	}

}
