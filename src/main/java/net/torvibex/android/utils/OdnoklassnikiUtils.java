/*
 * Converts an Odnoklassniki user JSON object into the string map used for social sign-in, tagged
 * with provider code 8. It fills defaults for birthday, country and city, and returns null for a
 * null user or when any field read throws.
 */
package net.torvibex.android.utils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * OdnoklassnikiUtils
 *
 * It contains a collection of Odnoklassniki SDK functions that do not have direct methods.
 *
 */

public class OdnoklassnikiUtils
{

    /**
     * Parses a user from a JSON response.
     * @param user User in Json.
     * @return User in HashMap.
     */
    public static HashMap<String, String> parseUser(JSONObject user)
    {

        try
        {

            HashMap<String, String> result = new HashMap<>();
            result.put("provider", "8");

            if(user != null)
            {

                if(user.has("uid"))
                {
                    result.put("uid", user.getString("uid"));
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
                    // Any value other than female, including an empty one, is stored as male.
                    result.put("gender", user.getString("gender").equals("female") ? "female" : "male");
                }

                result.put("birthday", "0000-01-01");

                if(user.has("birthday"))
                {

                    String birthday = user.getString("birthday");
                    // A hyphen-separated date with three parts is kept as is, so 1990-05-17 stays
                    // 1990-05-17; any other shape keeps the 0000-01-01 default.
                    String[] dateParts = birthday.split("\\-");

                    if(dateParts.length == 3)
                    {
                        result.put("birthday", dateParts[0] + "-" + dateParts[1] + "-" + dateParts[2]);
                    }

                    else
                    {
                        result.put("birthday", "0000-01-01");
                    }

                }

                // Country and city are always 0 for this provider.
                result.put("country", "0");
                result.put("city", "0");

                return result;

            }

        }

        catch(Exception ex)
        {
        }

        return null;

    }

}
