/*
 * Describes one photo by id, size label and URL. It is built either by the full constructor or
 * from a Gson JsonObject by parseJSON.
 */
package net.torvibex.android.models;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.Serializable;

public class Photo implements Serializable {

	private long id;
	private String size;
	private String url;

	public Photo() {}

	public Photo(long id, String size, String url) {
		this.id = id;
		this.size = size;
		this.url = url;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getUrl() {
		return (url == null || url.startsWith("https://") ? url : "https://" + url);
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Parse photo from json object
	 * @param jsonObject JSON object
	 * @return Photo
	 */
	public static Photo parseJSON(JsonObject jsonObject) {
		Photo photo = null;

		if(jsonObject != null) {
			 try {
				 // Missing keys leave id at 0 and the strings null. A JsonParseException discards
				 // the photo and returns null.
				 photo = new Photo();

				 if(jsonObject.has("id")) {
					 photo.setId(jsonObject.get("id").getAsLong());
				 }

				 if(jsonObject.has("size")) {
					 photo.setSize(jsonObject.get("size").getAsString());
				 }

				 if(jsonObject.has("url")) {
					 photo.setUrl(jsonObject.get("url").getAsString());
				 }
			 } catch(JsonParseException e) {
				 e.printStackTrace();
				 photo = null;
			 }
		 }

		return photo;
	}

}
