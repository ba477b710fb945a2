/*
 * Lets a user request account recovery by email. The typed address is trimmed, checked for length
 * and against an address pattern, and only then sent to the API. Screen interaction is blocked and
 * a progress bar shown while the request runs. A successful reply shows a confirmation dialog
 * whose OK button closes the screen. Failures re-enable the screen and show a message picked by
 * status code.
 */
package net.torvibex.android;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.torvibex.android.api.API;
import net.torvibex.android.api.APIListener;
import net.torvibex.android.utils.DeviceUtils;
import net.torvibex.android.views.ErrorDialogs;

public class AccountRecoverActivity extends AppCompatActivity {

    private ProgressBar progressBar;

    /* LIFECYCLES */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_recover);

        /* Setup action bar */
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        /* Setup view */
        final EditText emailEditText = findViewById(R.id.email_input);
        final Button recoverButton = findViewById(R.id.action_recover);
        recoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /* Validate email text field */
                String email = emailEditText.getText().toString().trim();
                if(email.length() == 0 || email.length() > 254) {
                    ErrorDialogs.showErrorDialog(null,getString(R.string.error_credentials_email_invalid), getString(R.string.action_ok), null, AccountRecoverActivity.this);
                    return;
                } else {
                    // The local part allows letters, digits and the listed symbols. Each domain
                    // label must start and end with a letter or digit and is 1 to 63 characters (1
                    // + up to 61 + 1). The dotted groups are optional, so a single-label domain
                    // such as "user@localhost" also matches.
                    Pattern emailPattern = Pattern.compile("^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$");
                    Matcher emailMatcher = emailPattern.matcher(email);
                    if(!emailMatcher.matches()) {
                        ErrorDialogs.showErrorDialog(null,getString(R.string.error_credentials_email_invalid), getString(R.string.action_ok), null, AccountRecoverActivity.this);
                        return;
                    }
                }

                /* Try to recover account */
                recoverAccount(email);
            }
        });

        progressBar = findViewById(R.id.progress_bar);

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
        analytics.logEvent("navigate_account_recover", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch(menuItem.getItemId()) {
            // The toolbar's up arrow behaves like the back button. The switch then falls through
            // to the superclass call.
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /* API */

    private void recoverAccount(String email) {
        /* Disable screen interaction */
        DeviceUtils.allowScreenInteraction(this, false);

        /* Display progress bar */
        showProgressBar(true);

        // Interaction is disabled and the progress bar shown before the request. Each non-success
        // path below re-enables both.
        API.recoverAccount(email, getApplicationContext(), new APIListener() {
            @Override
            public void onResponse(JsonObject data) {
                // On success, interaction stays disabled and the progress bar stays visible until
                // the dialog's OK button finishes the activity. A null response is treated as a
                // silent failure: the screen is re-enabled with no message.
                if (data != null) {
                    ErrorDialogs.showErrorDialog(
                            null,
                            getString(R.string.account_recover_success),
                            getString(R.string.action_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            },
                            AccountRecoverActivity.this
                    );
                } else {
                    /* Enable screen interaction */
                    DeviceUtils.allowScreenInteraction(AccountRecoverActivity.this, true);

                    /* Hide progress bar */
                    showProgressBar(false);
                }
            }

            @Override
            public void onError(int statusCode, String errorMessage, Long id, JsonObject data) {
                /* Enable screen interaction */
                DeviceUtils.allowScreenInteraction(AccountRecoverActivity.this, true);

                /* Hide progress bar */
                showProgressBar(false);

                /* Check status code */
                if(statusCode == 2) {
                    // Status codes 2 and 5 get specific credential messages, and every other code
                    // gets the general auth message. The server's errorMessage is not shown on
                    // this screen.
                    ErrorDialogs.showErrorDialog(null,getString(R.string.error_credentials_invalid), getString(R.string.action_ok), null, AccountRecoverActivity.this);
                } else if(statusCode == 5) {
                    ErrorDialogs.showErrorDialog(null,getString(R.string.error_credentials_unrecognized), getString(R.string.action_ok), null, AccountRecoverActivity.this);
                } else {
                    ErrorDialogs.showErrorMessage(getString(R.string.error_auth_general), AccountRecoverActivity.this);
                }
            }
        });
    }

    /* LAYOUT */

    private void showProgressBar(boolean show) {
        if(progressBar != null) {
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

}
