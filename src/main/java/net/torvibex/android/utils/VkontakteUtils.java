/*
 * Reports VK SDK login state and converts a VK users response into the string map used for social
 * sign-in, tagged with provider code 7. parseUser reads the response array, takes the email from
 * the access token rather than the user object, and fills defaults for birthday, country and city.
 * A missing response key, an empty array or any JSON error gives null.
 */
package net.torvibex.android.utils;

import com.vk.api.sdk.VK;
import com.vk.api.sdk.auth.VKAccessToken;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * VkontakteUtils
 *
 * It contains a collection of Vkontakte SDK functions that do not have direct methods.
 *
 */

public class VkontakteUtils
{

    /**
     * Checks if the user is logged in through the VK SDK.
     * @return True value if user is logged in.
     */
    public static boolean isLoggedIn()
    {
        return VK.isLoggedIn();
    }

    /**
     * Parses a user from a JSON response.
     * @param object Object.
     * @param token Token.
     * @return User in HashMap.
     */
    public static HashMap<String, String> parseUser(JSONObject object, VKAccessToken token)
    {

        try
        {

            HashMap<String, String> result = new HashMap<>();
            result.put("provider", "7");

            // A null object throws here and the catch turns that into null as well.
            if(!object.has("response"))
            {
                return null;
            }

            JSONArray array = object.getJSONArray("response");

            if(array.length() > 0)
            {

                // Only the first user in the array is read; later entries are ignored.
                JSONObject user = array.getJSONObject(0);

                if(user.has("id"))
                {
                    result.put("uid", user.getString("id"));
                }

                if(token != null && token.getEmail() != null)
                {
                    result.put("email", token.getEmail());
                }

                if(user.has("first_name"))
                {
                    result.put("name", user.getString("first_name"));
                }

                if(user.has("sex"))
                {
                    // A sex value of 1 maps to female and every other value to male.
                    result.put("gender", user.getString("sex").equals("1") ? "female" : "male");
                }

                result.put("birthday", "0000-01-01");

                if(user.has("bdate"))
                {

                    String birthday = user.getString("bdate");
                    // VK dates are day.month with an optional year; parts are reordered and single
                    // digits padded, so 5.3.1990 becomes 1990-03-05 and 5.3 becomes 0000-03-05.
                    String[] dateParts = birthday.split("\\.");

                    if(dateParts.length == 3)
                    {
                        result.put("birthday", dateParts[2] + "-" + (dateParts[1].length() == 1 ? "0" + dateParts[1] : dateParts[1]) + "-" + (dateParts[0].length() == 1 ? "0" + dateParts[0] : dateParts[0]));
                    }

                    else if(dateParts.length == 2)
                    {
                        result.put("birthday", "0000" + "-" + (dateParts[1].length() == 1 ? "0" + dateParts[1] : dateParts[1]) + "-" + (dateParts[0].length() == 1 ? "0" + dateParts[0] : dateParts[0]));
                    }

                    else
                    {
                        result.put("birthday", "0000-01-01");
                    }

                }

                result.put("country", "0");

                if(user.has("country"))
                {

                    // getJSONObject throws if country is not an object, and the catch below then
                    // discards the whole result.
                    JSONObject country = user.getJSONObject("country");

                    if(country.has("id"))
                    {
                        result.put("country", Long.toString(country.getLong("id")));
                    }

                }

                result.put("city", "0");

                if(user.has("city"))
                {

                    JSONObject city = user.getJSONObject("city");

                    if(city.has("id"))
                    {
                        result.put("city", Long.toString(city.getLong("id")));
                    }

                }

            }

            else
            {
                // An empty response array gives null, the same as a missing response key.
                result = null;
            }

            return result;

        }

        catch(Exception ex)
        {
            return null;
        }

    }

}
