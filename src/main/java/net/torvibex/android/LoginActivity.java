/*
 * Shows the sign-in screen and turns an e-mail or social login into an app session. The e-mail
 * button opens a separate screen. Each social button starts its SDK's login, and the result comes
 * back through onActivityResult to the callback built by initFacebook, initVkontakte or
 * initOdnoklassniki. That callback fetches the user's profile from the network, parses it into a
 * string map, saves it and passes it to authorize, which asks the app's own API for a session
 * token. getAccount then loads the account with that token, caches it with its profile and opens
 * the main screen; on failure the screen is unlocked and an error, ban or restore screen is shown.
 */
package net.torvibex.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.VKApiCallback;
import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;
import com.vk.api.sdk.exceptions.VKAuthException;
import com.vk.api.sdk.requests.VKRequest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.torvibex.android.api.API;
import net.torvibex.android.api.APIListener;
import net.torvibex.android.cache.Cache;
import net.torvibex.android.models.Account;
import net.torvibex.android.models.Counters;
import net.torvibex.android.models.Profile;
import net.torvibex.android.utils.DeviceUtils;
import net.torvibex.android.utils.FacebookUtils;
import net.torvibex.android.utils.NetworkUtils;
import net.torvibex.android.utils.Notifications;
import net.torvibex.android.utils.OdnoklassnikiUtils;
import net.torvibex.android.utils.Storage;
import net.torvibex.android.utils.VkontakteUtils;
import net.torvibex.android.views.ErrorDialogs;

import org.json.JSONObject;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkAuthListener;
import ru.ok.android.sdk.OkListener;
import ru.ok.android.sdk.OkRequestMode;
import ru.ok.android.sdk.util.OkAuthType;

/**
 * The SDK callbacks are kept in fields because onActivityResult receives the result of every
 * sign-in attempt and must hand it to each of them; a null field means that SDK is skipped there.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Created in initFacebook and registered with the shared LoginManager; onActivityResult feeds
     * every activity result into it so the registered FacebookCallback fires.
     */
    private CallbackManager facebookCallbackManager;
    /**
     * Built in initVkontakte and never registered with the SDK; it only acts when onActivityResult
     * passes it to VK.onActivityResult.
     */
    private VKAuthCallback vkontakteCallback;
    /**
     * Built in initOdnoklassniki; onActivityResult passes it to
     * Odnoklassniki.onAuthActivityResult, which reports success, error or cancel through it.
     */
    private OkAuthListener odnoklassnikiAuthListener;

    /**
     * Looked up after the buttons are wired; showProgressBar tolerates it being null.
     */
    private ProgressBar progressBar;

    /**
     * Request code for AccountRestoreActivity, used in every code-8 branch; onActivityResult
     * compares against it to show the restore-success message.
     */
    private final int REQUEST_PROFILE_RESTORE = 1;

    /**
     * Wires the four sign-in buttons and the terms link, then builds the three SDK callbacks
     * before the screen can handle any tap or activity result.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // E-mail login opens its own screen without the network check that the social buttons use.
        Button loginEmail = findViewById(R.id.login_button_email);
        loginEmail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, LoginEmailActivity.class);
                LoginActivity.this.startActivity(intent);
            }
        });

        Button loginFacebook = findViewById(R.id.login_button_facebook);
        loginFacebook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The social login is started, and its analytics event logged, only when the
                // network check returns true; otherwise the tap does nothing here.
                if (NetworkUtils.checkNetwork(LoginActivity.this)) {
                    // The comma-separated list splits into five permission names, from
                    // "public_profile" to "user_location"; they cover the email, gender, birthday
                    // and location fields asked for later in the Graph request in initFacebook.
                    String permissions = "public_profile,email,user_gender,user_birthday,user_location";
                    String[] permissionsArray = permissions.split(",");
                    // The login result comes back through onActivityResult, which forwards it to
                    // facebookCallbackManager and so to the callback registered in initFacebook.
                    LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Arrays.asList(permissionsArray));

                    // The event records that login was started, not that it succeeded; success is
                    // logged separately as "event_login_fb".
                    FirebaseAnalytics.getInstance(LoginActivity.this).logEvent("navigate_login_fb", null);
                }
            }
        });

        Button loginVkontakte = findViewById(R.id.login_button_vkontakte);
        loginVkontakte.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (NetworkUtils.checkNetwork(LoginActivity.this)) {
                    // Two scopes are requested: email and photos.
                    List<VKScope> permissions = Arrays.asList(VKScope.EMAIL, VKScope.PHOTOS);
                    // The outcome returns via onActivityResult to vkontakteCallback, which then
                    // runs onLogin or onLoginFailed.
                    VK.login(LoginActivity.this, permissions);

                    FirebaseAnalytics.getInstance(LoginActivity.this).logEvent("navigate_login_vk", null);
                }
            }
        });

        Button loginOdnoklassniki = findViewById(R.id.login_button_odnoklassniki);
        loginOdnoklassniki.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (NetworkUtils.checkNetwork(LoginActivity.this)) {
                    String redirectUri = LoginActivity.this.getString(R.string.odnoklassniki_app_scheme) + "://"
                            + LoginActivity.this.getString(R.string.odnoklassniki_app_host);
                    // getInstance works here because initOdnoklassniki has already called
                    // createInstance during onCreate; the result returns through onActivityResult
                    // to odnoklassnikiAuthListener.
                    Odnoklassniki.getInstance().requestAuthorization(LoginActivity.this,
                            redirectUri, OkAuthType.ANY, "VALUABLE_ACCESS", "LONG_ACCESS_TOKEN");

                    FirebaseAnalytics.getInstance(LoginActivity.this).logEvent("navigate_login_ok", null);
                }
            }
        });

        TextView terms = findViewById(R.id.login_terms);
        // LinkMovementMethod makes links inside the terms text respond to taps.
        terms.setMovementMethod(LinkMovementMethod.getInstance());

        progressBar = findViewById(R.id.progress_bar);

        // The return value is ignored; this check runs once when the screen opens, apart from the
        // checks made before each social login.
        NetworkUtils.checkNetwork(this);

        // These must run in onCreate, before any tap: the Odnoklassniki button depends on the
        // instance created in initOdnoklassniki, and onActivityResult skips any SDK whose callback
        // field is still null.
        initFacebook();
        initVkontakte();
        initOdnoklassniki();

        Notifications.subscribe("unauthorized", this);

        FirebaseAnalytics.getInstance(this).logEvent("navigate_login", null);
    }

    /**
     * Every result is offered to all three SDK handlers, whatever its request code; only
     * afterwards is the restore request checked, and super is called last.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (facebookCallbackManager != null) {
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
        if (vkontakteCallback != null) {
            VK.onActivityResult(requestCode, resultCode, data, vkontakteCallback);
        }
        if (odnoklassnikiAuthListener != null) {
            Odnoklassniki.getInstance().onAuthActivityResult(requestCode, resultCode, data, odnoklassnikiAuthListener);
        }

        // A successful restore only shows a message here; nothing in this branch retries the
        // sign-in or opens the main screen.
        if (requestCode == REQUEST_PROFILE_RESTORE && resultCode == RESULT_OK) {
            // Восстановление профиля прошло успешно
            ErrorDialogs.showErrorMessage(getString(R.string.account_restore_success), LoginActivity.this);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Picks the API call from the provider value in userData: "3" goes to fbAuthorize, "7" to
     * vkAuthorize and "8" to okAuthorize. Any other provider value leaves the method without a
     * call or a message. Each branch locks the screen and shows the progress bar; on a token it
     * stores the session and continues in getAccount, which keeps the screen locked until it
     * navigates or fails.
     */
    private void authorize(HashMap<String, String> userData) {
        // A null map, or one lacking "provider" or "uid", shows the general error from the else
        // branch below.
        if (userData != null && userData.containsKey("provider") && userData.containsKey("uid")) {
            String provider = userData.get("provider");
            String uid = userData.get("uid");

            // A "provider" key mapped to null passes containsKey above but falls through here with
            // no message.
            if (provider != null) {
                if (provider.equals("3")) {
                    // Блокируем взаимодействие пользователя с экраном
                    DeviceUtils.allowScreenInteraction(this, false);
                    // From here on, every exit path must unlock the screen and hide the bar again;
                    // each callback branch below, and getAccount, does so.
                    showProgressBar(true);

                    // Авторизуем пользователя в API
                    API.fbAuthorize(userData, getApplicationContext(), new APIListener() {
                        // Only the "token" field is required; a null response or one without it
                        // unlocks the screen without showing any message.
                        public void onResponse(JsonObject response) {
                            if (response != null && response.has("token")) {
                                // Получаем и сохраняем токен сессии
                                String sessionToken = response.get("token").getAsString();
                                // The token is saved persistently and set on API before getAccount
                                // issues the account request.
                                Storage.saveSessionToken(sessionToken, LoginActivity.this);
                                API.setSessionToken(sessionToken);
                                FirebaseAnalytics.getInstance(LoginActivity.this).logEvent("event_authorize_fb", null);
                                // Получаем данные пользователя
                                getAccount(response);
                            } else {
                                DeviceUtils.allowScreenInteraction(LoginActivity.this, true);
                                showProgressBar(false);
                            }
                        }

                        // Code 7 opens the banned screen and code 8 the restore screen, both with
                        // the server's userId as "user_id"; the restore screen is started for a
                        // result so onActivityResult can report success. Any other code shows the
                        // general error.
                        public void onError(int code, String error, Long userId, JsonObject response) {
                            // Разблокируем взаимодействие пользователя с экраном
                            DeviceUtils.allowScreenInteraction(LoginActivity.this, true);
                            showProgressBar(false);
                            // For example, code 7 with userId 42 opens AccountBannedActivity with
                            // the extra "user_id" = 42, and this screen stays open underneath.
                            if (code == 7) {
                                // Аккаунт заблокирован
                                Bundle bundle = new Bundle();
                                bundle.putLong("user_id", userId);
                                Intent bannedIntent = new Intent(LoginActivity.this, AccountBannedActivity.class);
                                bannedIntent.putExtras(bundle);
                                LoginActivity.this.startActivity(bannedIntent);
                            } else if (code == 8) {
                                // Профиль удален, но возможно восстановление
                                Bundle bundle = new Bundle();
                                bundle.putLong("user_id", userId);
                                Intent restoreIntent = new Intent(LoginActivity.this, AccountRestoreActivity.class);
                                restoreIntent.putExtras(bundle);
                                LoginActivity.this.startActivityForResult(restoreIntent, REQUEST_PROFILE_RESTORE);
                            } else {
                                // Возникла ошибка, выводим сообщение
                                ErrorDialogs.showErrorMessage(getString(R.string.error_auth_general), LoginActivity.this);
                            }
                            // The error event is logged for every code, including the ban and
                            // restore cases.
                            FirebaseAnalytics.getInstance(LoginActivity.this).logEvent("event_authorize_fb_error", null);
                        }
                    });

                } else if (provider.equals("7")) {
                    // Блокируем взаимодействие пользователя с экраном
                    DeviceUtils.allowScreenInteraction(this, false);
                    // Provider "7" follows the same steps as "3", through vkAuthorize and with its
                    // own analytics event names.
                    showProgressBar(true);

                    // Авторизуем пользователя в API
                    API.vkAuthorize(userData, getApplicationContext(), new APIListener() {
                        // A missing token here also unlocks the screen without showing a message.
                        public void onResponse(JsonObject response) {
                            if (response != null && response.has("token")) {
                                // Получаем и сохраняем токен сессии
                                String sessionToken = response.get("token").getAsString();
                                Storage.saveSessionToken(sessionToken, LoginActivity.this);
                                API.setSessionToken(sessionToken);
                                FirebaseAnalytics.getInstance(LoginActivity.this).logEvent("event_authorize_vk", null);
                                // Получаем данные пользователя
                                getAccount(response);
                            } else {
                                showProgressBar(false);
                                DeviceUtils.allowScreenInteraction(LoginActivity.this, true);
                            }
                        }

                        // Same code-to-screen mapping as the other providers: 7 opens the banned
                        // screen, 8 the restore screen for a result, anything else the general
                        // error.
                        public void onError(int code, String error, Long userId, JsonObject response) {
                            // Разблокируем взаимодействие пользователя с экраном
                            DeviceUtils.allowScreenInteraction(LoginActivity.this, true);
                            showProgressBar(false);
                            if (code == 7) {
                                // Аккаунт заблокирован
                                Bundle bundle = new Bundle();
                                bundle.putLong("user_id", userId);
                                Intent bannedIntent = new Intent(LoginActivity.this, AccountBannedActivity.class);
                                bannedIntent.putExtras(bundle);
                                LoginActivity.this.startActivity(bannedIntent);
                            } else if (code == 8) {
                                // Профиль удален, но возможно восстановление
                                Bundle bundle = new Bundle();
                                bundle.putLong("user_id", userId);
                                Intent restoreIntent = new Intent(LoginActivity.this, AccountRestoreActivity.class);
                                restoreIntent.putExtras(bundle);
                                LoginActivity.this.startActivityForResult(restoreIntent, REQUEST_PROFILE_RESTORE);
                            } else {
                                // Возникла ошибка, выводим сообщение
                                ErrorDialogs.showErrorMessage(getString(R.string.error_auth_general), LoginActivity.this);
                            }
                            // Logged for every error code, as in the other branches.
                            FirebaseAnalytics.getInstance(LoginActivity.this).logEvent("event_authorize_vk_error", null);
                        }
                    });

                } else if (provider.equals("8")) {
                    // Блокируем взаимодействие пользователя с экраном
                    DeviceUtils.allowScreenInteraction(this, false);
                    // Provider "8" repeats the same flow through okAuthorize, with its own
                    // analytics event names.
                    showProgressBar(true);

                    // Авторизуем пользователя в API
                    API.okAuthorize(userData, getApplicationContext(), new APIListener() {
                        // Without a token the screen is unlocked and no message is shown.
                        public void onResponse(JsonObject response) {
                            if (response != null && response.has("token")) {
                                // Получаем и сохраняем токен сессии
                                String sessionToken = response.get("token").getAsString();
                                Storage.saveSessionToken(sessionToken, LoginActivity.this);
                                API.setSessionToken(sessionToken);
                                FirebaseAnalytics.getInstance(LoginActivity.this).logEvent("event_authorize_ok", null);
                                // Получаем данные пользователя
                                getAccount(response);
                            } else {
                                DeviceUtils.allowScreenInteraction(LoginActivity.this, true);
                                showProgressBar(false);
                            }
                        }

                        // Code 7 opens the banned screen, 8 the restore screen for a result, and
                        // any other code the general error.
                        public void onError(int code, String error, Long userId, JsonObject response) {
                            // Разблокируем взаимодействие пользователя с экраном
                            DeviceUtils.allowScreenInteraction(LoginActivity.this, true);
                            showProgressBar(false);
                            if (code == 7) {
                                // Аккаунт заблокирован
                                Bundle bundle = new Bundle();
                                bundle.putLong("user_id", userId);
                                Intent bannedIntent = new Intent(LoginActivity.this, AccountBannedActivity.class);
                                bannedIntent.putExtras(bundle);
                                LoginActivity.this.startActivity(bannedIntent);
                            } else if (code == 8) {
                                // Профиль удален, но возможно восстановление
                                Bundle bundle = new Bundle();
                                bundle.putLong("user_id", userId);
                                Intent restoreIntent = new Intent(LoginActivity.this, AccountRestoreActivity.class);
                                restoreIntent.putExtras(bundle);
                                LoginActivity.this.startActivityForResult(restoreIntent, REQUEST_PROFILE_RESTORE);
                            } else {
                                // Возникла ошибка, выводим сообщение
                                ErrorDialogs.showErrorMessage(getString(R.string.error_auth_general), LoginActivity.this);
                            }
                            // Logged for every error code, including 7 and 8.
                            FirebaseAnalytics.getInstance(LoginActivity.this).logEvent("event_authorize_ok_error", null);
                        }
                    });
                }
            }
        } else {
            // This is the path for a null map or missing keys; the screen was never locked, so
            // there is nothing to undo.
            ErrorDialogs.showErrorMessage(getString(R.string.error_auth_general), this);
        }
    }

    /**
     * Runs after the session token has been stored. It asks API for the account, builds an Account
     * from whichever fields are present, caches the embedded profile and the account, then
     * replaces this screen with MainActivity. Every failure path shows an error (for API errors,
     * through showErrorMessage), unlocks the screen, hides the bar and logs
     * "event_account_get_error".
     */
    private void getAccount(JsonObject authResponse) {
        if (authResponse != null && authResponse.has("token")) {
            // Получаем данные пользователя из API
            API.getAccount(getApplicationContext(), new APIListener() {
                public void onResponse(JsonObject response) {
                    // The try sends any exception into the same error handling as a missing
                    // account: a null response throwing on has, or a field of the wrong JSON type
                    // making a getAs call throw.
                    try {
                        // The "account" value must be a JSON object; a missing key, a JSON null or
                        // a primitive all take the else branch.
                        if (response.has("account") && response.get("account").isJsonObject()) {
                            JsonObject accountObject = response.getAsJsonObject("account");

                            // Обрабатываем JSON и создаем модель данных аккаунта
                            Account account = new Account();
                            if (accountObject.has("uid")) {
                                account.setUserId(accountObject.get("uid").getAsLong());
                            }
                            if (accountObject.has("balance")) {
                                account.setBalance(accountObject.get("balance").getAsInt());
                            }
                            if (accountObject.has("vip")) {
                                account.setVip(accountObject.get("vip").getAsBoolean());
                            }
                            if (accountObject.has("status")) {
                                account.setStatus(accountObject.get("status").getAsInt());
                            }
                            if (accountObject.has("locale")) {
                                account.setLocale(accountObject.get("locale").getAsString());
                            }
                            if (accountObject.has("counters")) {
                                // getAsJsonObject throws if "counters" is not an object, and the
                                // catch below handles that.
                                account.setCounters(Counters.parseJSON(accountObject.get("counters").getAsJsonObject()));
                            }
                            if (accountObject.has("notifier")) {
                                account.setNotifier(accountObject.get("notifier").getAsString());
                            }
                            if (accountObject.has("profile")) {
                                // Получаем и сохраняем данные профиля
                                Profile profile = Profile.parseJSON(accountObject.get("profile").getAsJsonObject());
                                Cache.getInstance(getApplicationContext()).addProfile(profile);
                            }

                            // Сохраняем аккаунт в хранилище данных
                            Cache.getInstance(getApplicationContext()).addAccount(account);

                            // Авторизация прошла успешно. Переходим в главный раздел приложения
                            Bundle bundle = new Bundle();
                            // MainActivity receives the account's user id as "user_id".
                            bundle.putLong("user_id", account.getUserId());
                            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                            intent.putExtras(bundle);
                            LoginActivity.this.startActivity(intent);
                            // finish removes the login screen from the back stack, so Back from
                            // the main screen does not return here.
                            LoginActivity.this.finish();

                        } else {
                            // Возникла ошибка при получении данных пользователя, выводим сообщение на экран
                            ErrorDialogs.showErrorMessage(getString(R.string.error_auth_general), LoginActivity.this);

                            // Разблокируем взаимодействие пользователя с экраном
                            DeviceUtils.allowScreenInteraction(LoginActivity.this, true);
                            showProgressBar(false);

                            FirebaseAnalytics.getInstance(LoginActivity.this).logEvent("event_account_get_error", null);
                        }
                    } catch (Exception ex) {
                        // Возникла ошибка при получении данных пользователя, выводим сообщение на экран
                        ErrorDialogs.showErrorMessage(getString(R.string.error_auth_general), LoginActivity.this);

                        // Разблокируем взаимодействие пользователя с экраном
                        DeviceUtils.allowScreenInteraction(LoginActivity.this, true);
                        showProgressBar(false);

                        FirebaseAnalytics.getInstance(LoginActivity.this).logEvent("event_account_get_error", null);
                    }
                }

                // API errors on this request go through showErrorMessage, so codes 7 and 8 open
                // the ban or restore screen here too.
                public void onError(int code, String error, Long userId, JsonObject response) {
                    DeviceUtils.allowScreenInteraction(LoginActivity.this, true);
                    showProgressBar(false);
                    showErrorMessage(code, error, userId);

                    FirebaseAnalytics.getInstance(LoginActivity.this).logEvent("event_account_get_error", null);
                }
            });
        } else {
            // Возникла ошибка при получении данных пользователя, выводим сообщение на экран
            ErrorDialogs.showErrorMessage(getString(R.string.error_auth_general), this);

            // Разблокируем взаимодействие пользователя с экраном
            DeviceUtils.allowScreenInteraction(this, true);
            // Reached when getAccount is called without a token in the response; the screen is
            // unlocked as on the other failure paths.
            showProgressBar(false);

            FirebaseAnalytics.getInstance(this).logEvent("event_account_get_error", null);
        }
    }

    /**
     * Creates the callback manager and registers one login callback on the shared LoginManager. On
     * success it sends a Graph "me" request, parses the reply with FacebookUtils and passes it to
     * authorize; a cancel shows a dedicated message without analytics, and errors show the general
     * one.
     */
    private void initFacebook() {
        facebookCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
            public void onSuccess(LoginResult loginResult) {
                // Получаем данные о пользователе
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            public void onCompleted(JSONObject userObject, GraphResponse response) {
                                // Only the Graph error is checked here; the JSON object is passed
                                // to FacebookUtils.parseUser as it came.
                                if (response.getError() == null) {

                                    HashMap<String, String> userData = FacebookUtils.parseUser(userObject);
                                    // The same key check that authorize makes is done first, so a
                                    // bad parse is reported with the Facebook error event rather
                                    // than reaching authorize.
                                    if (userData != null && userData.containsKey("provider") && userData.containsKey("uid")) {
                                        // Сохраняем данные пользователя
                                        Storage.saveAuthorizationData(userData, LoginActivity.this);

                                        // Авторизуемся в API
                                        FirebaseAnalytics.getInstance(LoginActivity.this).logEvent("event_login_fb", null);
                                        authorize(userData);
                                    } else {
                                        // Не удалось получить данные пользователя
                                        ErrorDialogs.showErrorMessage(getString(R.string.error_auth_general), LoginActivity.this);
                                        FirebaseAnalytics.getInstance(LoginActivity.this).logEvent("event_login_fb_error", null);
                                    }
                                } else {
                                    // Возникли ошибки
                                    ErrorDialogs.showErrorMessage(getString(R.string.error_auth_general), LoginActivity.this);
                                    FirebaseAnalytics.getInstance(LoginActivity.this).logEvent("event_login_fb_error", null);
                                }
                            }
                        });

                Bundle parameters = new Bundle();
                // These fields match the permissions asked for in the Facebook button's click
                // handler: id, names, email, gender, birthday and location.
                parameters.putString("fields", "id,first_name,last_name,email,gender,birthday,location");

                request.setParameters(parameters);
                // The request runs in the background; onCompleted above receives the reply.
                request.executeAsync();
            }

            public void onCancel() {
                // Cancelling uses its own message and logs no analytics event.
                ErrorDialogs.showErrorMessage(getString(R.string.error_auth_fb_login), LoginActivity.this);
            }

            public void onError(FacebookException exception) {
                // After an authorization exception, an existing access token is logged out, so the
                // next attempt does not carry it over.
                if (exception instanceof FacebookAuthorizationException) {
                    if (AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut();
                    }
                }

                ErrorDialogs.showErrorMessage(getString(R.string.error_auth_general), LoginActivity.this);
                FirebaseAnalytics.getInstance(LoginActivity.this).logEvent("event_login_fb_error", null);
            }
        });
    }

    /**
     * Only builds the callback object; VK reports to it when onActivityResult passes it to
     * VK.onActivityResult.
     */
    private void initVkontakte() {
        vkontakteCallback = new VKAuthCallback() {
            public void onLogin(VKAccessToken token) {
                // After login, users.get is called with the listed profile fields and the SDK's
                // API version.
                VK.execute(new VKRequest<JSONObject>("users.get", VK.getApiVersion())
                        .addParam("fields", "first_name,last_name,sex,bdate,country,city"), new VKApiCallback<JSONObject>() {
                    public void success(JSONObject response) {
                        // Получаем данные пользователя из результата
                        HashMap<String, String> userData = VkontakteUtils.parseUser(response, token);
                        if (userData != null && userData.containsKey("provider") && userData.containsKey("uid")) {
                            // Сохраняем данные пользователя
                            Storage.saveAuthorizationData(userData, LoginActivity.this);

                            // Авторизуемся в API
                            FirebaseAnalytics.getInstance(LoginActivity.this).logEvent("event_login_vk", null);
                            authorize(userData);
                        } else {
                            // Не удалось получить данные пользователя
                            ErrorDialogs.showErrorMessage(getString(R.string.error_auth_general), LoginActivity.this);
                            FirebaseAnalytics.getInstance(LoginActivity.this).logEvent("event_login_vk_error", null);
                        }
                    }

                    // A failed users.get request shows the general error and logs the VK error
                    // event.
                    public void fail(Exception exception) {
                        // Возникли ошибки
                        ErrorDialogs.showErrorMessage(getString(R.string.error_auth_general), LoginActivity.this);
                        FirebaseAnalytics.getInstance(LoginActivity.this).logEvent("event_login_vk_error", null);
                    }
                });
            }

            public void onLoginFailed(VKAuthException exception) {
                // A cancelled login shows its own message and logs nothing; any other failure
                // shows the general error and logs the VK error event.
                if (exception.isCanceled()) {
                    ErrorDialogs.showErrorMessage(getString(R.string.error_auth_vk_login), LoginActivity.this);
                } else {
                    // Возникли ошибки
                    ErrorDialogs.showErrorMessage(getString(R.string.error_auth_general), LoginActivity.this);
                    FirebaseAnalytics.getInstance(LoginActivity.this).logEvent("event_login_vk_error", null);
                }
            }
        };
    }

    /**
     * createInstance runs on every onCreate with the app id and key from string resources; the
     * Odnoklassniki button and onActivityResult both rely on it through getInstance.
     */
    private void initOdnoklassniki() {
        Odnoklassniki.createInstance(this, this.getString(R.string.odnoklassniki_app_id), this.getString(R.string.odnoklassniki_app_key));

        odnoklassnikiAuthListener = new OkAuthListener() {
            public void onSuccess(JSONObject token) {
                // Without an instance the success callback does nothing, leaving no message.
                if (Odnoklassniki.hasInstance()) {
                    // users.getCurrentUser is requested with no parameters and the default request
                    // mode.
                    Odnoklassniki.getInstance().requestAsync("users.getCurrentUser",
                            null,
                            OkRequestMode.getDEFAULT(),
                            new OkListener() {
                                public void onSuccess(JSONObject userObject) {
                                    // The reply is parsed into the same provider/uid map as the
                                    // other networks before the key check.
                                    HashMap<String, String> userData = OdnoklassnikiUtils.parseUser(userObject);
                                    if (userData != null && userData.containsKey("provider") && userData.containsKey("uid")) {
                                        // Сохраняем данные пользователя
                                        Storage.saveAuthorizationData(userData, LoginActivity.this);

                                        // Авторизуемся в API
                                        FirebaseAnalytics.getInstance(LoginActivity.this).logEvent("event_login_ok", null);
                                        authorize(userData);
                                    } else {
                                        // Не удалось получить данные пользователя
                                        ErrorDialogs.showErrorMessage(getString(R.string.error_auth_general), LoginActivity.this);
                                        FirebaseAnalytics.getInstance(LoginActivity.this).logEvent("event_login_ok_error", null);
                                    }
                                }

                                // A failed user request shows the general error and logs the
                                // Odnoklassniki error event.
                                public void onError(String error) {
                                    // Возникли ошибки
                                    ErrorDialogs.showErrorMessage(getString(R.string.error_auth_general), LoginActivity.this);
                                    FirebaseAnalytics.getInstance(LoginActivity.this).logEvent("event_login_ok_error", null);
                                }
                            });
                }
            }

            public void onError(String error) {
                // Stored tokens are cleared on an auth error, if an instance exists, so a retry
                // starts without them.
                if (Odnoklassniki.hasInstance())
                    Odnoklassniki.getInstance().clearTokens();

                // Возникли ошибки
                ErrorDialogs.showErrorMessage(getString(R.string.error_auth_general), LoginActivity.this);
                FirebaseAnalytics.getInstance(LoginActivity.this).logEvent("event_login_ok_error", null);
            }

            // Cancelling shows a dedicated message and logs nothing.
            public void onCancel(String error) {
                ErrorDialogs.showErrorMessage(getString(R.string.error_auth_ok_login), LoginActivity.this);
            }
        };
    }

    /**
     * Maps an API error code to a screen: 7 opens AccountBannedActivity, 8 opens
     * AccountRestoreActivity for a result, and any other code shows the general error. getAccount
     * uses it, while the authorize callbacks repeat the same mapping inline.
     */
    private void showErrorMessage(int code, String error, long userId) {
        if (code == 7) {
            // Аккаунт заблокирован
            Bundle bundle = new Bundle();
            // The user id from the API error is handed to the banned screen as "user_id".
            bundle.putLong("user_id", userId);
            Intent intent = new Intent(this, AccountBannedActivity.class);
            intent.putExtras(bundle);
            this.startActivity(intent);
        } else if (code == 8) {
            // Профиль удален, но возможно восстановление
            Bundle bundle = new Bundle();
            bundle.putLong("user_id", userId);
            Intent intent = new Intent(this, AccountRestoreActivity.class);
            intent.putExtras(bundle);
            // Started for a result with REQUEST_PROFILE_RESTORE so that onActivityResult can show
            // the restore-success message.
            this.startActivityForResult(intent, REQUEST_PROFILE_RESTORE);
        } else {
            // Возникла ошибка, выводим сообщение
            ErrorDialogs.showErrorMessage(getString(R.string.error_auth_general), this);
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden bar takes no layout space; a null bar is ignored.
     */
    private void showProgressBar(boolean showProgressBar) {
        if (progressBar != null) {
            progressBar.setVisibility(showProgressBar ? View.VISIBLE : View.GONE);
        }
    }

}
