/*
 * Holds search filters and a notifications value, read from a Gson JsonObject whose keys are in
 * snake_case. Each key is copied only when present, so a partial object leaves the other fields at
 * 0 or null. No serializer is defined here, and no exception is caught while parsing.
 */
package net.torvibex.android.models;

import com.google.gson.JsonObject;

import java.io.Serializable;

public class Settings implements Serializable{

    private String searchGender;
    /**
     * Kept as a string, so whatever text arrives under search_age is stored without any numeric
     * check.
     */
    private String searchAge;
    /**
     * The country is held both as an id and as a display name, each filled from its own key.
     * parseJSON does not check that the two agree.
     */
    private long searchCountryId;
    private String searchCountryName;
    /**
     * The city uses the same id and name pairing as the country, with no check between the two
     * fields.
     */
    private long searchCityId;
    private String searchCityName;
    private int searchPurpose;
    /**
     * A long read from the "notifications" key; nothing in this class interprets it.
     */
    private long notifications;

    public String getSearchGender() {
        return searchGender;
    }

    public void setSearchGender(String searchGender) {
        this.searchGender = searchGender;
    }

    public String getSearchAge() {
        return searchAge;
    }

    public void setSearchAge(String searchAge) {
        this.searchAge = searchAge;
    }

    public long getSearchCountryId() {
        return searchCountryId;
    }

    public void setSearchCountryId(long searchCountryId) {
        this.searchCountryId = searchCountryId;
    }

    public String getSearchCountryName() {
        return searchCountryName;
    }

    public void setSearchCountryName(String searchCountryName) {
        this.searchCountryName = searchCountryName;
    }

    public long getSearchCityId() {
        return searchCityId;
    }

    public void setSearchCityId(long searchCityId) {
        this.searchCityId = searchCityId;
    }

    public String getSearchCityName() {
        return searchCityName;
    }

    public void setSearchCityName(String searchCityName) {
        this.searchCityName = searchCityName;
    }

    public int getSearchPurpose() {
        return searchPurpose;
    }

    public void setSearchPurpose(int searchPurpose) {
        this.searchPurpose = searchPurpose;
    }

    public long getNotifications() {
        return notifications;
    }

    public void setNotifications(long notifications) {
        this.notifications = notifications;
    }

    /**
     * Returns null only when the object itself is null. Otherwise it returns a Settings whose
     * fields reflect whichever keys were present.
     */
    public static Settings parseJSON(JsonObject jsonObject) {
        Settings settings = null;

        if(jsonObject != null) {
            // With no try block, a value the Gson accessor cannot convert, such as text under
            // search_country_id, throws out of this method to the caller.
            settings = new Settings();

            if(jsonObject.has("search_gender")) {
                settings.setSearchGender(jsonObject.get("search_gender").getAsString());
            }

            if(jsonObject.has("search_age")) {
                settings.setSearchAge(jsonObject.get("search_age").getAsString());
            }

            if(jsonObject.has("search_country_id")) {
                settings.setSearchCountryId(jsonObject.get("search_country_id").getAsLong());
            }

            if(jsonObject.has("search_country_name")) {
                settings.setSearchCountryName(jsonObject.get("search_country_name").getAsString());
            }

            if(jsonObject.has("search_city_id")) {
                settings.setSearchCityId(jsonObject.get("search_city_id").getAsLong());
            }

            if(jsonObject.has("search_city_name")) {
                settings.setSearchCityName(jsonObject.get("search_city_name").getAsString());
            }

            if(jsonObject.has("search_purpose")) {
                settings.setSearchPurpose(jsonObject.get("search_purpose").getAsInt());
            }

            if(jsonObject.has("notifications")) {
                settings.setNotifications(jsonObject.get("notifications").getAsLong());
            }
        }

        return settings;
    }

}
