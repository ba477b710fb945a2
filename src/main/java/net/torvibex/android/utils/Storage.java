package net.torvibex.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * Storage
 *
 * Functions to write and read from shared preferences.
 *
 */

public class Storage
{

    /**
     * Each key names a separate preferences file. Token and update flag share "notifications".
     */
    private static final String AUTHORIZATION_KEY = "authorization";

    private static final String SESSION_KEY = "session";

    private static final String NOTIFICATIONS_KEY = "notifications";

    /**
     * Returns authorization data.
     * @param context Context.
     * @return Authorization data.
     */
    public static HashMap<String, String> getAuthorizationData(Context context)
    {

        // Context must not be null. These methods do not check it, unlike the Notifications
        // wrappers.
        SharedPreferences preferences = context.getSharedPreferences(AUTHORIZATION_KEY, Context.MODE_PRIVATE);
        String value = preferences.getString("data", null);

        if(value != null)
        {

            Type type = new TypeToken<HashMap<String, String>>(){}.getType();
            // The value is stored as JSON. A map saved as null is written as "null" and reads back
            // as null.
            return new Gson().fromJson(value, type);

        }

        return null;

    }

    /**
     * Saves authorization data.
     * @param authorization Authorization data.
     * @param context Context.
     */
    public static void saveAuthorizationData(HashMap<String, String> authorization, Context context)
    {

        SharedPreferences preferences = context.getSharedPreferences(AUTHORIZATION_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("data", new Gson().toJson(authorization));
        // apply writes to disk asynchronously. Reads right after see the new value in memory.
        editor.apply();

    }

    /**
     * Removes authorization data.
     * @param context Context.
     */
    public static void removeAuthorizationData(Context context)
    {

        SharedPreferences preferences = context.getSharedPreferences(AUTHORIZATION_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.remove("data");
        editor.apply();

    }

    /**
     * Returns the session token.
     * @param context Context.
     * @return Session token.
     */
    public static String getSessionToken(Context context)
    {

        SharedPreferences preferences = context.getSharedPreferences(SESSION_KEY, Context.MODE_PRIVATE);
        // Null when no token was saved or it was removed.
        return preferences.getString("token", null);

    }

    /**
     * Saves the session token.
     * @param token Session token.
     * @param context Context.
     */
    public static void saveSessionToken(String token, Context context)
    {

        SharedPreferences preferences = context.getSharedPreferences(SESSION_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("token", token);
        editor.apply();

    }

    /**
     * Removes the session token.
     * @param context Context.
     */
    public static void removeSessionToken(Context context)
    {

        SharedPreferences preferences = context.getSharedPreferences(SESSION_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.remove("token");
        editor.apply();

    }

    /**
     * Returns the firebase notification token.
     * @param context Context.
     * @return Token.
     */
    public static String getNotificationToken(Context context)
    {

        SharedPreferences preferences = context.getSharedPreferences(NOTIFICATIONS_KEY, Context.MODE_PRIVATE);
        return preferences.getString("token", null);

    }

    /**
     * Saves the firebase notification token.
     * @param token Firebase notification token.
     * @param context Context.
     */
    public static void saveNotificationToken(String token, Context context)
    {

        SharedPreferences preferences = context.getSharedPreferences(NOTIFICATIONS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("token", token);
        // Saving always raises the updated flag, even when the same token is saved again.
        editor.putBoolean("updated", true);
        editor.apply();

    }

    /**
     * Sets the firebase notification token update flag.
     * @param value Update flag.
     * @param context Context.
     */
    public static void setNotificationTokenUpdated(boolean value, Context context)
    {

        SharedPreferences preferences = context.getSharedPreferences(NOTIFICATIONS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // This overwrites the flag set by saveNotificationToken in the same file.
        editor.putBoolean("updated", value);
        editor.apply();

    }

    /**
     * Checks the firebase notification token update.
     * @param context Context.
     * @return Update flag.
     */
    public static boolean isNotificationTokenUpdated(Context context)
    {

        SharedPreferences preferences = context.getSharedPreferences(NOTIFICATIONS_KEY, Context.MODE_PRIVATE);
        // False when the flag was never written.
        return preferences.getBoolean("updated", false);

    }

}
