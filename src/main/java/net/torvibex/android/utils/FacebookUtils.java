package net.torvibex.android.utils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * FacebookUtils
 *
 * It contains a collection of Facebook SDK functions that do not have direct methods.
 *
 */

public class FacebookUtils
{

    /**
     * Parses a user from a Graph API "me" response.
     * @param user User in Json.
     * @return User in HashMap.
     */
    public static HashMap<String, String> parseUser(JSONObject user)
    {

        try
        {

            HashMap<String, String> result = new HashMap<>();
            // The keys and defaults match VkontakteUtils.parseUser and OdnoklassnikiUtils.parseUser,
            // with provider "3".
            result.put("provider", "3");

            if(user != null)
            {

                if(user.has("id"))
                {
                    result.put("uid", user.getString("id"));
                }

                if(user.has("email"))
                {
                    result.put("email", user.getString("email"));
                }

                if(user.has("first_name"))
                {
                    result.put("name", user.getString("first_name"));
                }

                if(user.has("gender"))
                {
                    // Any value other than exactly "female" maps to "male".
                    result.put("gender", user.getString("gender").equals("female") ? "female" : "male");
                }

                result.put("birthday", "0000-01-01");

                if(user.has("birthday"))
                {

                    // Facebook gives "MM/DD/YYYY", or "MM/DD" when the year is hidden: "05/07/1990"
                    // gives "1990-05-07" and "05/07" gives "0000-05-07".
                    String[] dateParts = user.getString("birthday").split("/");

                    if(dateParts.length == 3)
                    {
                        result.put("birthday", dateParts[2] + "-" + dateParts[0] + "-" + dateParts[1]);
                    }

                    else if(dateParts.length == 2)
                    {
                        result.put("birthday", "0000-" + dateParts[0] + "-" + dateParts[1]);
                    }

                }

                // The location is a Facebook page, not a country or city id, so both stay "0".
                result.put("country", "0");
                result.put("city", "0");

                return result;

            }

        }

        catch(Exception ex)
        {
        }

        // Null when user is null or any getString throws.
        return null;

    }

}
