/*
 * Describes a profile image by its id, main URL, size label and three preview strings. It is built
 * either from a Gson JsonObject by parseJSON or directly through the full constructor. getUrl adds
 * an https scheme when the stored URL lacks one, while the preview getters return their strings
 * unchanged.
 */
package net.torvibex.android.models;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.Serializable;

public class Avatar implements Serializable {

	private long id;
	private String url;
	private String size;
	private String preview35;
	private String preview75;
	private String preview200;

	public Avatar() {}

	public Avatar(long id, String url, String size, String preview35, String preview75, String preview200) {
		this.id = id;
		this.url = url;
		this.size = size;
		this.preview35 = preview35;
		this.preview75 = preview75;
		this.preview200 = preview200;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUrl() {
		return (url == null || url.startsWith("https://") ? url : "https://" + url);
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getPreview35() {
		return preview35;
	}

	public void setPreview35(String preview35) {
		this.preview35 = preview35;
	}

	public String getPreview75() {
		return preview75;
	}

	public void setPreview75(String preview75) {
		this.preview75 = preview75;
	}

	public String getPreview200() {
		return preview200;
	}

	public void setPreview200(String preview200) {
		this.preview200 = preview200;
	}

	/**
	 * Parse avatar from json object
	 * @param jsonObject JSON object
	 * @return Avatar
	 */
	public static Avatar parseJSON(JsonObject jsonObject) {
		Avatar avatar = null;

		if(jsonObject != null) {
			 try {
				 // Keys missing from the object leave id at 0 and the strings null.
				 avatar = new Avatar();

				 if(jsonObject.has("id")) {
					 avatar.setId(jsonObject.get("id").getAsLong());
				 }

				 if(jsonObject.has("url")) {
					 avatar.setUrl(jsonObject.get("url").getAsString());
				 }

				 if(jsonObject.has("size")) {
					 avatar.setSize(jsonObject.get("size").getAsString());
				 }

				 // Each preview accepts two key spellings. The preview-named key is read second,
				 // so when both are present its value overwrites the size-named one.
				 if(jsonObject.has("35x35")) {
					 avatar.setPreview35(jsonObject.get("35x35").getAsString());
				 }

				 if(jsonObject.has("preview35")) {
					 avatar.setPreview35(jsonObject.get("preview35").getAsString());
				 }

				 if(jsonObject.has("75x75")) {
					 avatar.setPreview75(jsonObject.get("75x75").getAsString());
				 }

				 if(jsonObject.has("preview75")) {
					 avatar.setPreview75(jsonObject.get("preview75").getAsString());
				 }

				 if(jsonObject.has("200x200")) {
					 avatar.setPreview200(jsonObject.get("200x200").getAsString());
				 }

				 if(jsonObject.has("preview200")) {
					 avatar.setPreview200(jsonObject.get("preview200").getAsString());
				 }
			 } catch(JsonParseException e) {
				 e.printStackTrace();
				 // A JsonParseException drops the partly filled avatar and returns null.
				 avatar = null;
			 }
		 }

		return avatar;
	}

}
