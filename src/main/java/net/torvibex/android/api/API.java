package net.torvibex.android.api;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.torvibex.android.R;
import net.torvibex.android.utils.MultipartRequest;
import net.torvibex.android.utils.Signatures;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * API
 *
 * Calls the server's methods. Each call is a form-encoded POST to the base URL plus the method
 * name; the reply reaches the listener on the main thread.
 *
 */

public class API
{

    /**
     * Base URL, replaced by the system property "api.url" when it is set.
     */
    private static final String BASE_URL = "https://app.example/api/";

    /**
     * Code passed to onError when no readable reply came.
     */
    private static final int NETWORK_ERROR = 100;

    private static String sessionToken;

    private static RequestQueue queue;

    /**
     * Sets the session token sent with every following call.
     * @param token Session token.
     */
    public static void setSessionToken(String token)
    {
        sessionToken = token;
    }

    // Authorization

    /**
     * Signs in with email and password (account.authorize → token).
     */
    public static void authorizeAccount(String email, String password, Context context, APIListener listener)
    {

        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);

        send("account.authorize", params, context, listener);

    }

    /**
     * Creates an account (account.create → token).
     */
    public static void createAccount(HashMap<String, String> params, Context context, APIListener listener)
    {
        send("account.create", params, context, listener);
    }

    /**
     * Sends a password recovery email (account.recover).
     */
    public static void recoverAccount(String email, Context context, APIListener listener)
    {

        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);

        send("account.recover", params, context, listener);

    }

    /**
     * Restores a deleted account (account.restore).
     */
    public static void restoreAccount(long userId, Context context, APIListener listener)
    {

        HashMap<String, String> params = new HashMap<>();
        params.put("uid", Long.toString(userId));

        send("account.restore", params, context, listener);

    }

    /**
     * Signs in with Facebook data (fb.authorize → token).
     */
    public static void fbAuthorize(HashMap<String, String> data, Context context, APIListener listener)
    {
        send("fb.authorize", data, context, listener);
    }

    /**
     * Signs in with VK data (vk.authorize → token).
     */
    public static void vkAuthorize(HashMap<String, String> data, Context context, APIListener listener)
    {
        send("vk.authorize", data, context, listener);
    }

    /**
     * Signs in with Odnoklassniki data (ok.authorize → token).
     */
    public static void okAuthorize(HashMap<String, String> data, Context context, APIListener listener)
    {
        send("ok.authorize", data, context, listener);
    }

    /**
     * Reports an error to the server (errors.log); the reply is ignored.
     */
    public static void logError(HashMap<String, String> info, Context context)
    {
        send("errors.log", info, context, null);
    }

    // Account

    /**
     * Returns the account (account.get → account).
     */
    public static void getAccount(Context context, APIListener listener)
    {
        send("account.get", new HashMap<String, String>(), context, listener);
    }

    /**
     * Tells the server the user is online (account.heartbeat); the reply is ignored.
     */
    public static void sendAccountHeartbeat(Context context)
    {
        send("account.heartbeat", new HashMap<String, String>(), context, null);
    }

    /**
     * Updates a section of the profile (account.update → profile).
     */
    public static void updateAccount(HashMap<String, String> params, Context context, APIListener listener)
    {
        send("account.update", params, context, listener);
    }

    /**
     * Deletes the account (account.delete).
     */
    public static void deleteAccount(int reasonId, String message, Context context, APIListener listener)
    {

        HashMap<String, String> params = new HashMap<>();
        params.put("reason", Integer.toString(reasonId));
        params.put("message", message);

        send("account.delete", params, context, listener);

    }

    /**
     * Returns the account settings (account.settings.get → settings).
     */
    public static void getAccountSettings(Context context, APIListener listener)
    {
        send("account.settings.get", new HashMap<String, String>(), context, listener);
    }

    /**
     * Updates a section of the account settings (account.settings.update → settings).
     */
    public static void updateAccountSettings(HashMap<String, String> params, Context context, APIListener listener)
    {
        send("account.settings.update", params, context, listener);
    }

    /**
     * Subscribes the device to notifications (notifications.subscribe).
     */
    public static void subscribeToNotifications(byte channel, String token, Context context, APIListener listener)
    {

        HashMap<String, String> params = new HashMap<>();
        params.put("channel", Byte.toString(channel));
        params.put("token", token);

        send("notifications.subscribe", params, context, listener);

    }

    // Photos

    /**
     * Uploads a photo file as the part "photo" (photos.upload → photo, profile).
     */
    public static void uploadPhoto(String filePath, final Context context, final APIListener listener)
    {

        MultipartRequest request = new MultipartRequest(Request.Method.POST, getURL("photos.upload"), getHeaders(), filePath, new Response.Listener<NetworkResponse>()
        {

            @Override
            public void onResponse(NetworkResponse response)
            {
                deliver(new String(response.data, StandardCharsets.UTF_8), context, listener);
            }

        }, getErrorListener(context, listener));

        getQueue(context).add(request);

    }

    /**
     * Makes a photo the avatar (photos.avatar → profile).
     */
    public static void setAccountAvatar(long photoId, Context context, APIListener listener)
    {

        HashMap<String, String> params = new HashMap<>();
        params.put("photo_id", Long.toString(photoId));

        send("photos.avatar", params, context, listener);

    }

    /**
     * Removes a photo (photos.remove → profile).
     */
    public static void removePhoto(long photoId, Context context, APIListener listener)
    {

        HashMap<String, String> params = new HashMap<>();
        params.put("photo_id", Long.toString(photoId));

        send("photos.remove", params, context, listener);

    }

    // Directories

    /**
     * Returns the countries (countries.get → countries).
     */
    public static void getCountries(Context context, APIListener listener)
    {
        send("countries.get", new HashMap<String, String>(), context, listener);
    }

    /**
     * Returns the cities of a country matching the query (cities.get → cities).
     */
    public static void getCities(long countryId, String query, Context context, APIListener listener)
    {

        HashMap<String, String> params = new HashMap<>();
        params.put("country_id", Long.toString(countryId));
        params.put("query", query);

        send("cities.get", params, context, listener);

    }

    /**
     * Returns the languages (languages.get → languages).
     */
    public static void getLanguages(Context context, APIListener listener)
    {
        send("languages.get", new HashMap<String, String>(), context, listener);
    }

    // Dating

    /**
     * Returns the next encounters (encounters.get → encounters, profiles).
     */
    public static void getEncounters(boolean clear, Context context, APIListener listener)
    {

        HashMap<String, String> params = new HashMap<>();
        params.put("clear", clear ? "1" : "0");

        send("encounters.get", params, context, listener);

    }

    /**
     * Likes or skips an encounter (encounters.evaluate → mutual).
     */
    public static void evaluateEncounter(long userId, boolean liked, Context context, APIListener listener)
    {

        HashMap<String, String> params = new HashMap<>();
        params.put("uid", Long.toString(userId));
        params.put("liked", liked ? "1" : "0");

        send("encounters.evaluate", params, context, listener);

    }

    /**
     * Records a visit to a profile (visits.add).
     */
    public static void addVisit(long userId, Context context, APIListener listener)
    {
        send("visits.add", getUserParams(userId), context, listener);
    }

    /**
     * Returns the visitors (visits.get → visits, profiles).
     */
    public static void getVisits(Context context, APIListener listener)
    {
        send("visits.get", new HashMap<String, String>(), context, listener);
    }

    /**
     * Returns the received likes (likes.get → likes, profiles).
     */
    public static void getLikes(Context context, APIListener listener)
    {
        send("likes.get", new HashMap<String, String>(), context, listener);
    }

    /**
     * Likes back a user who liked the account (likes.add → mutual).
     */
    public static void addLike(long userId, Context context, APIListener listener)
    {
        send("likes.add", getUserParams(userId), context, listener);
    }

    /**
     * Skips a received like (likes.skip).
     */
    public static void skipLike(long userId, Context context, APIListener listener)
    {
        send("likes.skip", getUserParams(userId), context, listener);
    }

    /**
     * Returns the mutual likes (mutuals.get → likes, profiles).
     */
    public static void getMutualLikes(Context context, APIListener listener)
    {
        send("mutuals.get", new HashMap<String, String>(), context, listener);
    }

    /**
     * Archives a mutual like (mutuals.archive).
     */
    public static void archiveMutualLike(long userId, Context context, APIListener listener)
    {
        send("mutuals.archive", getUserParams(userId), context, listener);
    }

    /**
     * Returns the favorites (favorites.get → favorites, profiles).
     */
    public static void getFavorites(Context context, APIListener listener)
    {
        send("favorites.get", new HashMap<String, String>(), context, listener);
    }

    /**
     * Adds a user to the favorites (favorites.add).
     */
    public static void addFavorite(long userId, Context context, APIListener listener)
    {
        send("favorites.add", getUserParams(userId), context, listener);
    }

    /**
     * Removes a user from the favorites (favorites.remove).
     */
    public static void removeFavorite(long userId, Context context, APIListener listener)
    {
        send("favorites.remove", getUserParams(userId), context, listener);
    }

    /**
     * Complains about a user (complaints.add).
     */
    public static void addComplaint(long userId, int type, int reason, Context context, APIListener listener)
    {

        HashMap<String, String> params = getUserParams(userId);
        params.put("type", Integer.toString(type));
        params.put("reason", Integer.toString(reason));

        send("complaints.add", params, context, listener);

    }

    // Messages

    /**
     * Returns the chats (chats.get → chats, profiles).
     */
    public static void getChats(Context context, APIListener listener)
    {
        send("chats.get", new HashMap<String, String>(), context, listener);
    }

    /**
     * Returns the messages of a chat and marks them read (messages.get → messages).
     */
    public static void getMessages(long userId, Context context, APIListener listener)
    {
        send("messages.get", getUserParams(userId), context, listener);
    }

    /**
     * Sends a message (messages.send → created, chat, message).
     */
    public static void sendMessage(long userId, String text, Context context, APIListener listener)
    {

        HashMap<String, String> params = getUserParams(userId);
        params.put("text", text);

        send("messages.send", params, context, listener);

    }

    // Coins

    /**
     * Returns the featured users (featured.get → users, profiles).
     */
    public static void getFeatured(Context context, APIListener listener)
    {
        send("featured.get", new HashMap<String, String>(), context, listener);
    }

    /**
     * Puts the account among the featured users for coins (featured.add → balance).
     */
    public static void addFeatured(Context context, APIListener listener)
    {
        send("featured.add", new HashMap<String, String>(), context, listener);
    }

    /**
     * Sends a store purchase for confirmation (purchases.process → balance, vip).
     */
    public static void processPurchase(HashMap<String, String> params, Context context, APIListener listener)
    {
        send("purchases.process", params, context, listener);
    }

    // Transport

    /**
     * Returns params holding the user id "uid".
     */
    private static HashMap<String, String> getUserParams(long userId)
    {

        HashMap<String, String> params = new HashMap<>();
        params.put("uid", Long.toString(userId));

        return params;

    }

    /**
     * Sends a form-encoded POST to the method and passes the reply to the listener, if any.
     */
    private static void send(String method, final Map<String, String> params, final Context context, final APIListener listener)
    {

        StringRequest request = new StringRequest(Request.Method.POST, getURL(method), new Response.Listener<String>()
        {

            @Override
            public void onResponse(String response)
            {
                deliver(response, context, listener);
            }

        }, getErrorListener(context, listener))
        {

            @Override
            protected Map<String, String> getParams()
            {
                return params;
            }

            @Override
            public Map<String, String> getHeaders()
            {
                return API.getHeaders();
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response)
            {
                // Volley falls back to ISO-8859-1 when the reply names no charset.
                return Response.success(new String(response.data, StandardCharsets.UTF_8), HttpHeaderParser.parseCacheHeaders(response));
            }

        };

        // Replies are never taken from the cache: a POST's cache key ignores its params.
        request.setShouldCache(false);

        getQueue(context).add(request);

    }

    /**
     * Returns the error listener: a reply body that came with an HTTP error is still read.
     */
    private static Response.ErrorListener getErrorListener(final Context context, final APIListener listener)
    {

        return new Response.ErrorListener()
        {

            @Override
            public void onErrorResponse(VolleyError error)
            {
                deliver(error.networkResponse != null ? new String(error.networkResponse.data, StandardCharsets.UTF_8) : null, context, listener);
            }

        };

    }

    /**
     * Parses a reply body and calls the listener: "response" → onResponse, "error" → onError,
     * anything else → onError with code 100.
     */
    private static void deliver(String body, Context context, APIListener listener)
    {

        if(listener == null)
        {
            return;
        }

        JsonObject reply = null;

        try
        {

            JsonElement element = JsonParser.parseString(body);

            if(element.isJsonObject())
            {
                reply = element.getAsJsonObject();
            }

        }

        catch(Exception ex)
        {
            // A null or malformed body counts as no reply.
        }

        if(reply != null && reply.has("response") && reply.get("response").isJsonObject())
        {
            listener.onResponse(reply.getAsJsonObject("response"));
        }

        else if(reply != null && reply.has("error") && reply.get("error").isJsonObject())
        {

            JsonObject error = reply.getAsJsonObject("error");

            int code = error.has("code") ? error.get("code").getAsInt() : NETWORK_ERROR;
            String message = error.has("message") && !error.get("message").isJsonNull() ? error.get("message").getAsString() : null;
            long id = error.has("id") && !error.get("id").isJsonNull() ? error.get("id").getAsLong() : 0L;

            listener.onError(code, message, id, error);

        }

        else
        {
            listener.onError(NETWORK_ERROR, context.getString(R.string.error_general), 0L, null);
        }

    }

    /**
     * Returns the request headers, with the session token once it is set.
     */
    private static Map<String, String> getHeaders()
    {

        HashMap<String, String> headers = new HashMap<>();
        headers.put("User-Agent", Signatures.getUserAgent());
        headers.put("Accept-Language", Signatures.getAcceptLanguage());

        if(sessionToken != null)
        {
            headers.put("Authorization", "Bearer " + sessionToken);
        }

        return headers;

    }

    /**
     * Returns the URL of a server method.
     */
    private static String getURL(String method)
    {
        return System.getProperty("api.url", BASE_URL) + method;
    }

    /**
     * Returns the request queue, created on first use.
     */
    private static RequestQueue getQueue(Context context)
    {

        if(queue == null)
        {
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }

        return queue;

    }

}
