package net.torvibex.android.models;

import android.content.Context;
import android.text.format.DateUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.torvibex.android.R;

/**
 * Serializable user profile. toJSON writes the server's keys, so parseJSON reads both the server
 * reply and the cached text. The flags liked, mutual, favorited and skipped are set by the client
 * only.
 */
public class Profile implements Serializable {

	@SerializedName("uid")
	private long userId;
	private String name;
	private String gender;
	private String birthday;
	private int age;
	@SerializedName("country_id")
	private long countryId;
	private String country;
	@SerializedName("city_id")
	private long cityId;
	private String city;
	private int purpose;
	private int relationship;
	private int sexuality;
	@SerializedName("body_type")
	private int bodyType;
	@SerializedName("hair_color")
	private int hairColor;
	@SerializedName("eye_color")
	private int eyeColor;
	private int height;
	private int weight;
	private int character;
	private int living;
	private int kids;
	private int smoking;
	private int drinking;
	private int[] languages = new int[0];
	private Avatar avatar;
	private ArrayList<Photo> photos = new ArrayList<>();
	private boolean online;
	private boolean vip;
	private boolean active;
	private int balance;

	private boolean liked;
	private boolean mutual;
	private boolean favorited;
	private boolean skipped;

	public long getUserId() {
		return userId;
	}

	public String getName() {
		return name;
	}

	/**
	 * Name and age, e.g. "Anna, 25". The age is left out while it is unset (0).
	 */
	public String getFormattedName() {
		String result = (name != null ? name : "");

		if(age > 0) {
			result += ", " + age;
		}

		return result;
	}

	/**
	 * City and country, e.g. "Riga, Latvia". Whichever is empty is left out.
	 */
	public String getFormattedLocation() {
		String result = (city != null ? city : "");

		if(country != null && country.length() > 0) {
			result += (result.length() > 0 ? ", " : "") + country;
		}

		return result;
	}

	public String getGender() {
		return gender;
	}

	public String getBirthday() {
		return birthday;
	}

	public int getAge() {
		return age;
	}

	/**
	 * The birthday as a long date, e.g. "May 7, 1990". An unknown year ("0000-..."), which
	 * includes the unset value "0000-01-01", gives the "no answer" label.
	 */
	public String getFormattedBirthday(Context context) {
		if(birthday != null && !birthday.startsWith("0000")) {
			try {
				Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(birthday);

				return DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
			} catch(ParseException e) {
				e.printStackTrace();
			}
		}

		return context.getString(R.string.profile_general_no_answer);
	}

	public long getCountryId() {
		return countryId;
	}

	public String getCountry() {
		return country;
	}

	public long getCityId() {
		return cityId;
	}

	public String getCity() {
		return city;
	}

	public int getPurpose() {
		return purpose;
	}

	public int getRelationship() {
		return relationship;
	}

	public int getSexuality() {
		return sexuality;
	}

	public int getBodyType() {
		return bodyType;
	}

	public int getHairColor() {
		return hairColor;
	}

	public int getEyeColor() {
		return eyeColor;
	}

	public int getHeight() {
		return height;
	}

	public int getWeight() {
		return weight;
	}

	public int getCharacter() {
		return character;
	}

	public int getLiving() {
		return living;
	}

	public int getKids() {
		return kids;
	}

	public int getSmoking() {
		return smoking;
	}

	public int getDrinking() {
		return drinking;
	}

	/**
	 * Ids of the languages the user speaks.
	 */
	public int[] getLanguages() {
		return languages;
	}

	public Avatar getAvatar() {
		return avatar;
	}

	/**
	 * The avatar preview that fits the size: 35x35, 75x75 or else 200x200. Null without an avatar.
	 */
	public String getPhotoPreview(int width, int height) {
		if(avatar == null) {
			return null;
		}

		if(width <= 35 && height <= 35) {
			return avatar.getPreview35();
		} else if(width <= 75 && height <= 75) {
			return avatar.getPreview75();
		}

		return avatar.getPreview200();
	}

	public ArrayList<Photo> getPhotosList() {
		return photos;
	}

	public int getPhotosNumber() {
		return photos.size();
	}

	public boolean hasPhoto(long photoId) {
		for(Photo photo : photos) {
			if(photo.getId() == photoId) {
				return true;
			}
		}

		return false;
	}

	public void addPhoto(Photo photo) {
		photos.add(photo);
	}

	public boolean isOnline() {
		return online;
	}

	public boolean isVip() {
		return vip;
	}

	public void setVip(boolean vip) {
		this.vip = vip;
	}

	/**
	 * True when name, gender, birthday, country and city are filled in.
	 */
	public boolean isActive() {
		return active;
	}

	public int getBalance() {
		return balance;
	}

	public void setBalance(int balance) {
		this.balance = balance;
	}

	public boolean isLiked() {
		return liked;
	}

	public void setLiked(boolean liked) {
		this.liked = liked;
	}

	public void setMutual(boolean mutual) {
		this.mutual = mutual;
	}

	public void setFavorited(boolean favorited) {
		this.favorited = favorited;
	}

	public boolean isSkipped() {
		return skipped;
	}

	public void setSkipped(boolean skipped) {
		this.skipped = skipped;
	}

	/**
	 * Parse profile from json object
	 * @param jsonObject JSON object
	 * @return User profile
	 */
	public static Profile parseJSON(JsonObject jsonObject) {
		// Returns null for null input or when a value has the wrong type. Absent and null keys
		// leave the defaults 0, false, null and empty lists.
		Profile profile = null;

		if(jsonObject != null) {
			try {
				profile = new Profile();

				if(has(jsonObject, "uid")) {
					profile.userId = jsonObject.get("uid").getAsLong();
				}

				if(has(jsonObject, "name")) {
					profile.name = jsonObject.get("name").getAsString();
				}

				if(has(jsonObject, "gender")) {
					profile.gender = jsonObject.get("gender").getAsString();
				}

				if(has(jsonObject, "birthday")) {
					profile.birthday = jsonObject.get("birthday").getAsString();
				}

				if(has(jsonObject, "age")) {
					profile.age = jsonObject.get("age").getAsInt();
				}

				if(has(jsonObject, "country_id")) {
					profile.countryId = jsonObject.get("country_id").getAsLong();
				}

				if(has(jsonObject, "country")) {
					profile.country = jsonObject.get("country").getAsString();
				}

				if(has(jsonObject, "city_id")) {
					profile.cityId = jsonObject.get("city_id").getAsLong();
				}

				if(has(jsonObject, "city")) {
					profile.city = jsonObject.get("city").getAsString();
				}

				// Personal answers, 0 meaning no answer
				profile.purpose = getInt(jsonObject, "purpose");
				profile.relationship = getInt(jsonObject, "relationship");
				profile.sexuality = getInt(jsonObject, "sexuality");
				profile.bodyType = getInt(jsonObject, "body_type");
				profile.hairColor = getInt(jsonObject, "hair_color");
				profile.eyeColor = getInt(jsonObject, "eye_color");
				profile.height = getInt(jsonObject, "height");
				profile.weight = getInt(jsonObject, "weight");
				profile.character = getInt(jsonObject, "character");
				profile.living = getInt(jsonObject, "living");
				profile.kids = getInt(jsonObject, "kids");
				profile.smoking = getInt(jsonObject, "smoking");
				profile.drinking = getInt(jsonObject, "drinking");

				if(has(jsonObject, "languages")) {
					JsonArray languages = jsonObject.get("languages").getAsJsonArray();
					profile.languages = new int[languages.size()];

					for(int i = 0; i < languages.size(); i++) {
						profile.languages[i] = languages.get(i).getAsInt();
					}
				}

				// Avatar.parseJSON reads both the server's "35x35" keys and the "preview35" field
				// names that toJSON writes.
				if(has(jsonObject, "avatar")) {
					profile.avatar = Avatar.parseJSON(jsonObject.get("avatar").getAsJsonObject());
				}

				if(has(jsonObject, "photos")) {
					JsonArray photos = jsonObject.get("photos").getAsJsonArray();

					for(int i = 0; i < photos.size(); i++) {
						Photo photo = Photo.parseJSON(photos.get(i).getAsJsonObject());

						if(photo != null) {
							profile.photos.add(photo);
						}
					}
				}

				if(has(jsonObject, "online")) {
					profile.online = jsonObject.get("online").getAsBoolean();
				}

				if(has(jsonObject, "vip")) {
					profile.vip = jsonObject.get("vip").getAsBoolean();
				}

				if(has(jsonObject, "active")) {
					profile.active = jsonObject.get("active").getAsBoolean();
				}

				profile.balance = getInt(jsonObject, "balance");

				// Client-side flags, present only in the cached text
				if(has(jsonObject, "liked")) {
					profile.liked = jsonObject.get("liked").getAsBoolean();
				}

				if(has(jsonObject, "mutual")) {
					profile.mutual = jsonObject.get("mutual").getAsBoolean();
				}

				if(has(jsonObject, "favorited")) {
					profile.favorited = jsonObject.get("favorited").getAsBoolean();
				}

				if(has(jsonObject, "skipped")) {
					profile.skipped = jsonObject.get("skipped").getAsBoolean();
				}
			} catch(RuntimeException e) {
				e.printStackTrace();
				profile = null;
			}
		}

		return profile;
	}

	/**
	 * Get profile JSON
	 * @return Profile JSON
	 */
	public String toJSON() {
		// The @SerializedName keys are the server's, so parseJSON reads this text back. Null
		// fields are left out.
		Gson gson = new Gson();

		return gson.toJson(this, Profile.class);
	}

	private static boolean has(JsonObject jsonObject, String key) {
		return jsonObject.has(key) && !jsonObject.get(key).isJsonNull();
	}

	private static int getInt(JsonObject jsonObject, String key) {
		return has(jsonObject, key) ? jsonObject.get(key).getAsInt() : 0;
	}

}
