// Stand-in for com.vk.api.sdk.VK of the VK SDK for Android (com.vk:android-sdk-core 3.x), which is not served.
// Sign-in is not rebuilt: login starts an Activity for result and the identity comes from that result's extras.
package com.vk.api.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;
import com.vk.api.sdk.exceptions.VKAuthException;
import com.vk.api.sdk.requests.VKRequest;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

public class VK
{

    // Request code and action of the VK app's sign-in, as the real SDK uses them
    private static final int AUTH_CODE = 282;
    private static final String AUTH_ACTION = "com.vkontakte.android.action.SDK_AUTH";

    // Extras of the last successful sign-in (user_id, access_token, email, first_name, ...)
    private static Bundle session;

    /**
     * Starts the sign-in Activity for result.
     * @param activity Activity that receives the result.
     * @param scopes Requested scopes.
     */
    public static void login(Activity activity, Collection<VKScope> scopes)
    {
        activity.startActivityForResult(new Intent(AUTH_ACTION), AUTH_CODE);
    }

    /**
     * Hands a sign-in result to the callback.
     * @return False value if the result is not a sign-in result.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKAuthCallback callback)
    {

        if(requestCode != AUTH_CODE)
        {
            return false;
        }

        Bundle extras = data != null ? data.getExtras() : null;

        if(resultCode != Activity.RESULT_OK || extras == null)
        {
            callback.onLoginFailed(new VKAuthException(true));
        }

        else if(value(extras, "user_id") == null || value(extras, "access_token") == null)
        {
            callback.onLoginFailed(new VKAuthException(false));
        }

        else
        {
            session = extras;
            callback.onLogin(new VKAccessToken(value(extras, "email")));
        }

        return true;

    }

    /**
     * Reads an extra of any type as text, as the sign-in result's extras may be numbers.
     */
    private static String value(Bundle extras, String key)
    {
        Object value = extras.get(key);
        return value != null ? value.toString() : null;
    }

    public static boolean isLoggedIn()
    {
        return session != null;
    }

    public static String getApiVersion()
    {
        return "5.90";
    }

    /**
     * Runs a request. VK can't be reached here: "users.get" is answered from the sign-in result's
     * extras (each requested field from the extra of that name, country and city as {"id": ...});
     * anything else fails. The callback runs on the main thread.
     */
    @SuppressWarnings("unchecked")
    public static <T> void execute(VKRequest<T> request, VKApiCallback<? super T> callback)
    {

        Bundle extras = session;

        new Handler(Looper.getMainLooper()).post(() -> {

            try
            {

                if(extras == null || !request.getMethod().equals("users.get"))
                {
                    throw new Exception("VK is not available");
                }

                JSONObject user = new JSONObject();
                user.put("id", value(extras, "user_id"));

                String fields = request.getParams().get("fields");

                for(String field : (fields != null ? fields : "").split(","))
                {

                    String value = value(extras, field);

                    if(value != null)
                    {
                        user.put(field, field.equals("country") || field.equals("city") ? new JSONObject().put("id", value) : value);
                    }

                }

                callback.success((T) new JSONObject().put("response", new JSONArray().put(user)));

            }

            catch(Exception ex)
            {
                callback.fail(ex);
            }

        });

    }

}
