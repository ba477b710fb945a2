/*
 * Signs a user in with email and password. The login button checks the input on the device, then
 * authorizeAccount sends the credentials. It saves the returned session token on disk and in the
 * API client, and passes the response to getAccount, which loads the account, caches it and its
 * profile, and opens the main screen. While a request runs, the screen is locked and the progress
 * bar shown; each failure path unlocks and hides them again. Some server error codes open separate
 * banned and restore screens, and a restore that returns RESULT_OK is confirmed in
 * onActivityResult.
 */
package net.torvibex.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;

import net.torvibex.android.api.API;
import net.torvibex.android.api.APIListener;
import net.torvibex.android.cache.Cache;
import net.torvibex.android.models.Account;
import net.torvibex.android.models.Counters;
import net.torvibex.android.models.Profile;
import net.torvibex.android.utils.DeviceUtils;
import net.torvibex.android.utils.Storage;
import net.torvibex.android.views.ErrorDialogs;

public class LoginEmailActivity extends AppCompatActivity {

    private ProgressBar progressBar;

    /**
     * Request code passed to startActivityForResult for the restore screen; onActivityResult
     * matches on it to show the success message.
     */
    private final int REQUEST_PROFILE_RESTORE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_email);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final EditText emailEditText = findViewById(R.id.email_input);
        final EditText passwordEditText = findViewById(R.id.password_input);

        Button loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed before the checks, so surrounding spaces never count toward the
                // 254-character limit.
                String email = emailEditText.getText().toString().trim();
                // Empty input or more than 254 characters is rejected before the pattern runs;
                // each failed check shows a dialog and returns, so no request is sent.
                if(email.length() == 0 || email.length() > 254) {
                    ErrorDialogs.showErrorDialog(null, getString(R.string.error_credentials_email_invalid),
                            getString(R.string.action_ok), null, LoginEmailActivity.this);
                    return;
                }
                // Allows a local part of letters, digits and symbols, then @, then one or more
                // dot-separated labels of 1 to 63 characters that start and end with a letter or
                // digit. For example, a.b@x-y.com passes and a@b passes too, but a@-x.com fails
                // because a label may not start with a hyphen.
                if(!email.matches("^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$")) {
                    ErrorDialogs.showErrorDialog(null, getString(R.string.error_credentials_email_invalid),
                            getString(R.string.action_ok), null, LoginEmailActivity.this);
                    return;
                }
                // The password is trimmed as well, so the 6 to 60 limit counts characters after
                // trimming; e.g. "  abc12  " becomes abc12, 5 long, and is rejected.
                String password = passwordEditText.getText().toString().trim();
                if(password.length() < 6 || password.length() > 60) {
                    ErrorDialogs.showErrorDialog(null, getString(R.string.error_credentials_password_invalid),
                            getString(R.string.action_ok), null, LoginEmailActivity.this);
                    return;
                }
                authorizeAccount(email, password);
            }
        });

        TextView forgotLabel = findViewById(R.id.forgot_label);
        forgotLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentAccountRecover = new Intent(LoginEmailActivity.this, AccountRecoverActivity.class);
                startActivity(intentAccountRecover);
            }
        });

        Button registerButton = findViewById(R.id.register_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentAccountCreate = new Intent(LoginEmailActivity.this, AccountCreateActivity.class);
                startActivity(intentAccountCreate);
            }
        });

        progressBar = findViewById(R.id.progress_bar);

        // Logs the screen visit once per creation of this activity.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("navigate_login_email", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow behaves like the back key; the call still falls through to the
        // superclass.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the restore screen gives feedback; a cancelled restore
        // leaves the form as it was.
        if(requestCode == REQUEST_PROFILE_RESTORE && resultCode == RESULT_OK) {
            ErrorDialogs.showErrorMessage(getString(R.string.account_restore_success), LoginEmailActivity.this);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Locks the screen and shows progress before the request so the user cannot submit twice. Only
     * the failure paths release the lock, because on success getAccount keeps it until it either
     * opens the main screen or fails.
     */
    private void authorizeAccount(String email, String password) {
        DeviceUtils.allowScreenInteraction(LoginEmailActivity.this, false);
        showProgressBar(true);
        API.authorizeAccount(email, password, this, new APIListener() {
            @Override
            public void onResponse(JsonObject response) {
                // A reply without a token ends the attempt silently: the screen is unlocked and no
                // dialog is shown.
                if(response == null || !response.has("token")) {
                    DeviceUtils.allowScreenInteraction(LoginEmailActivity.this, true);
                    showProgressBar(false);
                    return;
                }
                String token = response.get("token").getAsString();
                // The token is kept for later launches and set on the API client before getAccount
                // runs, so the account request is made after the session is set.
                Storage.saveSessionToken(token, LoginEmailActivity.this);
                API.setSessionToken(token);

                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(LoginEmailActivity.this);
                mFirebaseAnalytics.logEvent("event_authorize_email", null);

                // The whole login response is passed on; getAccount uses it only to check that a
                // token is present.
                getAccount(response);
            }

            @Override
            public void onError(int errorCode, String errorReason, Long errorId, JsonObject errorData) {
                DeviceUtils.allowScreenInteraction(LoginEmailActivity.this, true);
                showProgressBar(false);

                // Codes 2 and 5 show different credential messages; 7 and 8 open the banned and
                // restore screens with errorId as the user id; any other code shows a generic
                // message.
                if(errorCode == 2) {
                    ErrorDialogs.showErrorDialog(null, getString(R.string.error_credentials_invalid),
                            getString(R.string.action_ok), null, LoginEmailActivity.this);

                } else if(errorCode == 5) {
                    ErrorDialogs.showErrorDialog(null, getString(R.string.error_credentials_unrecognized),
                            getString(R.string.action_ok), null, LoginEmailActivity.this);

                } else if(errorCode == 7) {
                    Bundle extras = new Bundle();
                    extras.putLong("user_id", errorId);
                    Intent intentAccountBanned = new Intent(LoginEmailActivity.this, AccountBannedActivity.class);
                    intentAccountBanned.putExtras(extras);
                    startActivity(intentAccountBanned);

                } else if(errorCode == 8) {
                    Bundle extras = new Bundle();
                    extras.putLong("user_id", errorId);
                    Intent intentAccountRestore = new Intent(LoginEmailActivity.this, AccountRestoreActivity.class);
                    intentAccountRestore.putExtras(extras);
                    // Started for a result so onActivityResult can confirm a successful restore.
                    startActivityForResult(intentAccountRestore, REQUEST_PROFILE_RESTORE);

                } else {
                    ErrorDialogs.showErrorMessage(getString(R.string.error_auth_general), LoginEmailActivity.this);
                }
            }
        });
    }

    /**
     * Second step of login: fetches the account now that the token is set, builds an Account from
     * whichever fields are present, caches it and opens MainActivity.
     */
    private void getAccount(JsonObject data) {
        if(data == null || !data.has("token")) {
            // With no token in the data, no account request is made and the flow ends with the
            // generic message and an analytics event.
            ErrorDialogs.showErrorMessage(getString(R.string.error_auth_general), LoginEmailActivity.this);
            DeviceUtils.allowScreenInteraction(LoginEmailActivity.this, true);
            showProgressBar(false);

            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(LoginEmailActivity.this);
            mFirebaseAnalytics.logEvent("event_account_get_error", null);
            return;
        }
        API.getAccount(this, new APIListener() {
            @Override
            public void onResponse(JsonObject response) {
                try {
                    // Missing or non-object account data ends the flow the same way as the catch
                    // below: generic message, unlocked screen and an error event.
                    if (response == null || !response.has("account") || !response.get("account").isJsonObject()) {
                        ErrorDialogs.showErrorMessage(getString(R.string.error_auth_general), LoginEmailActivity.this);
                        DeviceUtils.allowScreenInteraction(LoginEmailActivity.this, true);
                        showProgressBar(false);

                        FirebaseAnalytics mFirebase = FirebaseAnalytics.getInstance(LoginEmailActivity.this);
                        mFirebase.logEvent("event_account_get_error", null);
                        return;
                    }
                    JsonObject account = response.getAsJsonObject("account");
                    Account accountObject = new Account();
                    // Each field is optional; an absent one leaves whatever the new Account holds,
                    // and that value of uid is what MainActivity receives as the user id.
                    if (account.has("uid")) {
                        accountObject.setUserId(account.get("uid").getAsLong());
                    }
                    if (account.has("locale")) {
                        accountObject.setLocale(account.get("locale").getAsString());
                    }
                    if (account.has("counters")) {
                        accountObject.setCounters(Counters.parseJSON(account.get("counters").getAsJsonObject()));
                    }
                    if (account.has("notifier")) {
                        accountObject.setNotifier(account.get("notifier").getAsString());
                    }
                    if (account.has("profile")) {
                        // Only the balance is copied from the profile into the account; the full
                        // profile is cached on its own.
                        Profile profileObject = Profile.parseJSON(account.get("profile").getAsJsonObject());
                        accountObject.setBalance(profileObject.getBalance());
                        Cache.getInstance(getApplicationContext()).addProfile(profileObject);
                    }
                    // Cached before MainActivity starts, because MainActivity reads the account
                    // back from the cache by the user id passed in the extras.
                    Cache.getInstance(getApplicationContext()).addAccount(accountObject);

                    Bundle extras = new Bundle();
                    extras.putLong("user_id", accountObject.getUserId());

                    Intent intentMain = new Intent(LoginEmailActivity.this, MainActivity.class);
                    intentMain.putExtras(extras);
                    startActivity(intentMain);

                    // Finishing removes the login screen, so back from the main screen does not
                    // return here.
                    finish();

                } catch (Exception error) {
                    // Any parse failure, such as a field of the wrong JSON type, lands here and is
                    // handled like a malformed reply.
                    ErrorDialogs.showErrorMessage(getString(R.string.error_auth_general), LoginEmailActivity.this);
                    DeviceUtils.allowScreenInteraction(LoginEmailActivity.this, true);
                    showProgressBar(false);

                    FirebaseAnalytics mFirebase = FirebaseAnalytics.getInstance(LoginEmailActivity.this);
                    mFirebase.logEvent("event_account_get_error", null);
                }
            }

            @Override
            public void onError(int errorCode, String errorReason, Long errorId, JsonObject errorData) {
                DeviceUtils.allowScreenInteraction(LoginEmailActivity.this, true);
                showProgressBar(false);

                // Unlike authorizeAccount, this listener shows no credential messages; only 7 and
                // 8 are sent to their own screens.
                if(errorCode == 7) {
                    Bundle extras = new Bundle();
                    extras.putLong("user_id", errorId);
                    Intent intentAccountBanned = new Intent(LoginEmailActivity.this, AccountBannedActivity.class);
                    intentAccountBanned.putExtras(extras);
                    startActivity(intentAccountBanned);

                } else if(errorCode == 8) {
                    Bundle extras = new Bundle();
                    extras.putLong("user_id", errorId);
                    Intent intentAccountRestore = new Intent(LoginEmailActivity.this, AccountRestoreActivity.class);
                    intentAccountRestore.putExtras(extras);
                    startActivityForResult(intentAccountRestore, REQUEST_PROFILE_RESTORE);

                } else {
                    ErrorDialogs.showErrorMessage(getString(R.string.error_auth_general), LoginEmailActivity.this);
                }
            }
        });
    }

    /**
     * The null check keeps this harmless if it is called before onCreate has found the view.
     */
    private void showProgressBar(boolean show) {
        if(progressBar != null) {
            progressBar.setVisibility(show ? ProgressBar.VISIBLE : ProgressBar.GONE);
        }
    }
}
