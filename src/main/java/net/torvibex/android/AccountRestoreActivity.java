/*
 * Offers a single button that asks the API to restore the account whose id arrives in the
 * "user_id" extra. While the request runs, screen interaction is blocked and a progress bar is
 * shown. On success the activity returns RESULT_OK to its caller and closes. On failure the screen
 * is re-enabled and the server's error message is displayed.
 */
package net.torvibex.android;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;

import java.util.Objects;

import net.torvibex.android.api.API;
import net.torvibex.android.api.APIListener;
import net.torvibex.android.utils.DeviceUtils;
import net.torvibex.android.views.ErrorDialogs;

public class AccountRestoreActivity extends AppCompatActivity {

    private ProgressBar progressBar;

    /* LIFECYCLES */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_restore);

        /* Get extras */
        final long userId = getIntent().getLongExtra("user_id", 0);

        /* Setup action bar */
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        /* Setup view */
        final Button restoreButton = findViewById(R.id.action_restore);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A missing extra yields 0, and the button then does nothing.
                if(userId != 0) {
                    restoreAccount(userId);
                }
            }
        });

        progressBar = findViewById(R.id.progress_bar);

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
        // The logged event name differs from this class's own name, so analytics reports list it
        // under "navigate_account_deleted".
        analytics.logEvent("navigate_account_deleted", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch(menuItem.getItemId()) {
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

    private void restoreAccount(long userId) {
        /* Disable screen interaction */
        DeviceUtils.allowScreenInteraction(this, false);

        /* Display progress bar */
        showProgressBar(true);

        // Interaction is blocked and the progress bar shown before the call. Both failure paths
        // below undo these steps.
        API.restoreAccount(userId, getApplicationContext(), new APIListener() {
            @Override
            public void onResponse(JsonObject data) {
                if (data != null) {
                    // RESULT_OK tells the launching screen that the restore went through. A null
                    // response instead re-enables the screen quietly, with no message.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    /* Enable screen interaction */
                    DeviceUtils.allowScreenInteraction(AccountRestoreActivity.this, true);

                    /* Hide progress bar */
                    showProgressBar(false);
                }
            }

            // Unlike the recovery screen, this one shows the server-provided message directly
            // before re-enabling interaction.
            @Override
            public void onError(int statusCode, String errorMessage, Long id, JsonObject data) {
                /* Display error message */
                ErrorDialogs.showErrorMessage(errorMessage, AccountRestoreActivity.this);

                /* Enable screen interaction */
                DeviceUtils.allowScreenInteraction(AccountRestoreActivity.this, true);

                /* Hide progress bar */
                showProgressBar(false);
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
