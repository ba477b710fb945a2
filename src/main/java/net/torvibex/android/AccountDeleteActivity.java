/*
 * Asks for a reason and an optional message, confirms, then deletes the account through the API.
 * Confirming maps the checked radio button to a numeric reason and calls deleteAccount, which
 * locks the screen while the request runs. On success it clears stored authorization data, opens
 * LoginActivity and closes the task's activities. On failure or an empty response it unlocks the
 * screen.
 */
package net.torvibex.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;

import net.torvibex.android.api.API;
import net.torvibex.android.api.APIListener;
import net.torvibex.android.utils.DeviceUtils;
import net.torvibex.android.utils.Storage;
import net.torvibex.android.views.ErrorDialogs;

public class AccountDeleteActivity extends AppCompatActivity {

    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_delete);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final RadioGroup reasonRadioGroup = findViewById(R.id.reasons);
        final EditText messageEditText = findViewById(R.id.message);

        Button actionRemove = findViewById(R.id.action_remove);

        actionRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Deletion starts only from this dialog's positive button. The negative button
                // just closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(AccountDeleteActivity.this, R.style.AppTheme_Dialog_Default));

                builder.setMessage(R.string.account_delete_confirm);

                builder.setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int checkedRadioButtonId = reasonRadioGroup.getCheckedRadioButtonId();

                        // No selection or an unknown button counts as the first reason
                        int reasonId = 1;

                        // Buttons map in order personal, partner, rude, notifications, ads and
                        // other to 1 through 6. For example, checking the ads button sends 5.
                        if(checkedRadioButtonId == R.id.reason_personal) {
                            reasonId = 1;
                        }
                        else if(checkedRadioButtonId == R.id.reason_partner) {
                            reasonId = 2;
                        }
                        else if(checkedRadioButtonId == R.id.reason_rude) {
                            reasonId = 3;
                        }
                        else if(checkedRadioButtonId == R.id.reason_notifications) {
                            reasonId = 4;
                        }
                        else if(checkedRadioButtonId == R.id.reason_ads) {
                            reasonId = 5;
                        }
                        else if(checkedRadioButtonId == R.id.reason_other) {
                            reasonId = 6;
                        }

                        // The message is trimmed and may be empty, and it is sent either way.
                        String message = messageEditText.getText().toString().trim();

                        deleteAccount(reasonId, message);

                        // The dialog is dismissed after the request starts, and the progress bar
                        // and screen lock then take over.
                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton(R.string.action_no, null);

                builder.show();
            }
        });

        progressBar = findViewById(R.id.progress_bar);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        firebaseAnalytics.logEvent("navigate_settings_account_delete", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like back. The superclass result is still returned.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Disables interaction and shows progress before the request. Only the failure branches
     * restore them, because success leaves this screen.
     */
    private void deleteAccount(int reasonId, String message) {
        DeviceUtils.allowScreenInteraction(this, false);
        showProgressBar(true);

        APIListener listener = new APIListener() {
            @Override
            public void onResponse(JsonObject response) {
                // A null response is treated as a failure without a message, which only unlocks
                // the screen.
                if(response != null) {
                    // Authorization data is cleared before navigating, so LoginActivity opens with
                    // no stored session.
                    Storage.removeAuthorizationData(AccountDeleteActivity.this);

                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(AccountDeleteActivity.this);
                    firebaseAnalytics.logEvent("event_account_delete", null);

                    Intent intent = new Intent(AccountDeleteActivity.this, LoginActivity.class);

                    // finishAffinity closes this activity and the ones below it with the same
                    // affinity, so back cannot return to screens of the deleted account.
                    ActivityCompat.startActivity(AccountDeleteActivity.this, intent, null);
                    ActivityCompat.finishAffinity(AccountDeleteActivity.this);
                }
                else {
                    DeviceUtils.allowScreenInteraction(AccountDeleteActivity.this, true);
                    showProgressBar(false);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage, Long userId, JsonObject response) {
                // The server-provided error message is shown as it is, and the user can retry.
                ErrorDialogs.showErrorMessage(errorMessage, AccountDeleteActivity.this);
                DeviceUtils.allowScreenInteraction(AccountDeleteActivity.this, true);
                showProgressBar(false);
            }
        };

        API.deleteAccount(reasonId, message, getApplicationContext(), listener);
    }

    /**
     * Shows or hides the spinner, using GONE so its layout space is freed, and skips a missing
     * view.
     */
    private void showProgressBar(boolean show) {
        if(progressBar != null) {
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
