/*
 * Decides where the app starts: it clears the cache, then either loads the account with a stored
 * session token or signs in again from stored provider data, and ends by opening MainActivity or
 * LoginActivity. authorize picks one of three provider calls by the stored provider code; each
 * success saves the returned token, installs it in API and continues with getAccount. getAccount
 * fills an Account from the reply, caches it and the profile, and starts MainActivity with the
 * user id. Failures go through showErrorMessage, which either sends the user to login or offers a
 * retry of the same path, and a code 1 from getAccount discards the token and signs in again.
 */
package net.torvibex.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;

import java.util.HashMap;

import net.torvibex.android.api.API;
import net.torvibex.android.api.APIError;
import net.torvibex.android.api.APIListener;
import net.torvibex.android.cache.Cache;
import net.torvibex.android.models.Account;
import net.torvibex.android.models.Counters;
import net.torvibex.android.models.Profile;
import net.torvibex.android.utils.AdsManager;
import net.torvibex.android.utils.NetworkUtils;
import net.torvibex.android.utils.Storage;
import net.torvibex.android.views.ErrorDialogs;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The platform property and launch events are logged before any network call, so they are
        // recorded even when the app moves on to login at once.
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
        analytics.setUserProperty("platform", "android");
        analytics.logEvent("event_launch", null);
        analytics.logEvent("navigate_splash", null);

        // Reset cache
        Cache cache = Cache.getInstance(getApplicationContext());
        // Cleared on every launch, so the account and profile that getAccount caches later come
        // from this start-up's reply.
        cache.clear();

        // Auth
        String sessionToken = Storage.getSessionToken(this);
        // A stored token is used first and is set on API before the account request that depends
        // on it; without one, the stored provider data is used to sign in.
        if (sessionToken != null) {
            // Account
            API.setSessionToken(sessionToken);
            this.getAccount();
        } else {
            this.authorize();
        }

        // Started after the sign-in path has been dispatched, whichever branch ran.
        AdsManager.getInstance().initialize(getApplicationContext());
    }

    //
    // Private methods
    //

    private void authorize() {
        // Needs both "provider" and "uid" keys; missing data, a null provider or any provider code
        // other than "3", "7" or "8" opens the login screen. The whole map is passed to the chosen
        // provider call.
        HashMap<String, String> data = Storage.getAuthorizationData(this);
        if (data != null && data.containsKey("provider") && data.containsKey("uid")) {
            String provider = data.get("provider");
            String uid = data.get("uid");
            if (provider != null) {
                // The three branches run the same steps and differ only in the API call, the
                // method name sent to the error log and the analytics event names.
                if (provider.equals("3")) {
                    // Facebook
                    API.fbAuthorize(data, getApplicationContext(), new APIListener() {
                        @Override
                        public void onResponse(JsonObject data) {
                            // A reply without a "token" field does not arrive as an error, so it
                            // goes straight to login without a message.
                            if (data != null && data.has("token")) {
                                String sessionToken = data.get("token").getAsString();
                                // Saved before getAccount runs, so a later launch or a retry takes
                                // the getAccount path instead of signing in again.
                                Storage.saveSessionToken(sessionToken, SplashActivity.this);
                                API.setSessionToken(sessionToken);

                                FirebaseAnalytics.getInstance(SplashActivity.this).logEvent("event_authorize_fb", null);

                                SplashActivity.this.getAccount();
                            } else {
                                SplashActivity.this.showLoginActivity(SplashActivity.this);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg, Long id, JsonObject error) {
                            // Runs first, so codes 7 and 8 already open login here; the lines
                            // below only decide about logging.
                            SplashActivity.this.showErrorMessage(errorCode, errorMsg, SplashActivity.this);

                            // Codes 7 and 8 are not sent to the server log; every other code is,
                            // with the provider method name and, when present, the error body as
                            // "params".
                            if (!APIError.contains(errorCode, new int[]{7, 8})) {
                                HashMap<String, String> errorInfo = new HashMap<>();
                                errorInfo.put("code", Integer.toString(errorCode));
                                errorInfo.put("message", errorMsg);
                                errorInfo.put("method", "fb.authorize");
                                if (error != null) {
                                    errorInfo.put("params", error.toString());
                                }
                                API.logError(errorInfo, SplashActivity.this.getApplicationContext());
                            }

                            // Logged for every error code, including those left out of the server
                            // log.
                            FirebaseAnalytics.getInstance(SplashActivity.this).logEvent("event_authorize_fb_error", null);
                        }
                    });
                } else if (provider.equals("7")) {
                    // VK
                    API.vkAuthorize(data, getApplicationContext(), new APIListener() {
                        @Override
                        public void onResponse(JsonObject data) {
                            if (data != null && data.has("token")) {
                                String sessionToken = data.get("token").getAsString();
                                Storage.saveSessionToken(sessionToken, SplashActivity.this);
                                API.setSessionToken(sessionToken);

                                FirebaseAnalytics.getInstance(SplashActivity.this).logEvent("event_authorize_vk", null);

                                SplashActivity.this.getAccount();
                            } else {
                                SplashActivity.this.showLoginActivity(SplashActivity.this);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg, Long id, JsonObject error) {
                            SplashActivity.this.showErrorMessage(errorCode, errorMsg, SplashActivity.this);

                            if (!APIError.contains(errorCode, new int[]{7, 8})) {
                                HashMap<String, String> errorInfo = new HashMap<>();
                                errorInfo.put("code", Integer.toString(errorCode));
                                errorInfo.put("message", errorMsg);
                                errorInfo.put("method", "vk.authorize");
                                if (error != null) {
                                    errorInfo.put("params", error.toString());
                                }
                                API.logError(errorInfo, SplashActivity.this.getApplicationContext());
                            }

                            FirebaseAnalytics.getInstance(SplashActivity.this).logEvent("event_authorize_vk_error", null);
                        }
                    });
                } else if (provider.equals("8")) {
                    // Odnoklassniki
                    API.okAuthorize(data, getApplicationContext(), new APIListener() {
                        @Override
                        public void onResponse(JsonObject data) {
                            if (data != null && data.has("token")) {
                                String sessionToken = data.get("token").getAsString();
                                Storage.saveSessionToken(sessionToken, SplashActivity.this);
                                API.setSessionToken(sessionToken);

                                FirebaseAnalytics.getInstance(SplashActivity.this).logEvent("event_authorize_ok", null);

                                SplashActivity.this.getAccount();
                            } else {
                                SplashActivity.this.showLoginActivity(SplashActivity.this);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg, Long id, JsonObject error) {
                            SplashActivity.this.showErrorMessage(errorCode, errorMsg, SplashActivity.this);

                            if (!APIError.contains(errorCode, new int[]{7, 8})) {
                                HashMap<String, String> errorInfo = new HashMap<>();
                                errorInfo.put("code", Integer.toString(errorCode));
                                errorInfo.put("message", errorMsg);
                                errorInfo.put("method", "ok.authorize");
                                if (error != null) {
                                    errorInfo.put("params", error.toString());
                                }
                                API.logError(errorInfo, SplashActivity.this.getApplicationContext());
                            }

                            FirebaseAnalytics.getInstance(SplashActivity.this).logEvent("event_authorize_ok_error", null);
                        }
                    });
                } else {
                    // A provider code outside the three handled ones is treated like having no
                    // stored data.
                    this.showLoginActivity(this);
                }
            } else {
                this.showLoginActivity(this);
            }
        } else {
            this.showLoginActivity(this);
        }
    }

    /**
     * Requests the account with the session token already set on API. The reply's "account" object
     * is copied into a new Account one field at a time, each only if present, and the profile,
     * when present, is cached on its own. A reply without an "account" object, or any exception
     * while reading it, shows the general sign-in error and opens login.
     */
    private void getAccount() {
        API.getAccount(getApplicationContext(), new APIListener() {
            @Override
            public void onResponse(JsonObject data) {
                // A null reply makes data.has throw, and the catch below handles it like a
                // malformed reply.
                try {
                    if (data.has("account") && data.get("account").isJsonObject()) {
                        JsonObject accountData = data.getAsJsonObject("account");

                        // Fill account
                        Account account = new Account();
                        if (accountData.has("uid")) {
                            account.setUserId(accountData.get("uid").getAsLong());
                        }
                        if (accountData.has("balance")) {
                            account.setBalance(accountData.get("balance").getAsInt());
                        }
                        if (accountData.has("vip")) {
                            account.setVip(accountData.get("vip").getAsBoolean());
                        }
                        if (accountData.has("status")) {
                            account.setStatus(accountData.get("status").getAsInt());
                        }
                        if (accountData.has("locale")) {
                            account.setLocale(accountData.get("locale").getAsString());
                        }
                        if (accountData.has("counters")) {
                            // getAsJsonObject throws when "counters" is not an object, and that
                            // exception also ends in the catch.
                            Counters counters = Counters.parseJSON(accountData.get("counters").getAsJsonObject());
                            account.setCounters(counters);
                        }
                        if (accountData.has("notifier")) {
                            account.setNotifier(accountData.get("notifier").getAsString());
                        }
                        if (accountData.has("profile")) {
                            Profile profile = Profile.parseJSON(accountData.get("profile").getAsJsonObject());
                            Cache cache = Cache.getInstance(SplashActivity.this.getApplicationContext());
                            cache.addProfile(profile);
                        }
                        // The profile is cached before the account, so both are in the cache
                        // before MainActivity starts.
                        Cache cache = Cache.getInstance(SplashActivity.this.getApplicationContext());
                        cache.addAccount(account);

                        Bundle extras = new Bundle();
                        // The account's user id is the only extra passed to MainActivity.
                        extras.putLong("user_id", account.getUserId());

                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                        intent.putExtras(extras);
                        startActivity(intent);
                        // Finishing removes the splash from the back stack, so Back from
                        // MainActivity does not return here.
                        finish();
                    } else {
                        ErrorDialogs.showErrorMessage(SplashActivity.this.getString(R.string.error_auth_general), SplashActivity.this);

                        SplashActivity.this.showLoginActivity(SplashActivity.this);

                        FirebaseAnalytics.getInstance(SplashActivity.this).logEvent("event_account_get_error", null);
                    }
                } catch (Exception err) {
                    ErrorDialogs.showErrorMessage(SplashActivity.this.getString(R.string.error_auth_general), SplashActivity.this);

                    SplashActivity.this.showLoginActivity(SplashActivity.this);

                    FirebaseAnalytics.getInstance(SplashActivity.this).logEvent("event_account_get_error", null);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg, Long id, JsonObject error) {
                // Code 1 drops the stored token and falls back to sign-in from provider data; with
                // no usable data that ends at login, otherwise a new token is fetched and
                // getAccount runs again.
                if (errorCode == 1) {
                    Storage.removeSessionToken(SplashActivity.this);
                    SplashActivity.this.authorize();
                } else {
                    // Other codes get the shared handling: login for most of them, a retry dialog
                    // for 100.
                    SplashActivity.this.showErrorMessage(errorCode, errorMsg, SplashActivity.this);
                }
            }
        });
    }

    /**
     * Repeats what failed: the account request while a session token is stored, the sign-in
     * otherwise (as onCreate chooses).
     */
    private void retry() {
        if (Storage.getSessionToken(this) != null) {
            this.getAccount();
        } else {
            this.authorize();
        }
    }

    /**
     * Finishes the splash in every case, so only the opened login screen remains.
     */
    private void showLoginActivity(Context context) {
        startActivity(new Intent(context, LoginActivity.class));
        finish();
    }

    /**
     * Does nothing once the activity is finishing, so a late callback cannot open a second screen
     * or dialog. Codes 1, 7, 8 and any unlisted code go to login. Only 100 offers a retry, which
     * reloads the account while a session token is stored and signs in again otherwise.
     */
    private void showErrorMessage(int errorCode, String errorMsg, Context context) {
        // Every call site in this class passes this activity as the context.
        if (context != null && !this.isFinishing()) {
            if (errorCode == 1) {
                this.showLoginActivity(context);
            } else if (errorCode == 7) {
                this.showLoginActivity(context);
            } else if (errorCode == 8) {
                this.showLoginActivity(context);
            } else if (errorCode == 100) {
                // Network
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    ErrorDialogs.showNetworkErrorDialog(context, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            SplashActivity.this.retry();
                        }
                    });
                } else {
                    ErrorDialogs.showErrorDialog(
                            this.getString(R.string.error_title),
                            this.getString(R.string.error_general),
                            this.getString(R.string.action_retry),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    SplashActivity.this.retry();
                                }
                            },
                            context
                    );
                }
            } else {
                // Any code not listed above also opens login, with no message.
                this.showLoginActivity(context);
            }
        }
    }
}
