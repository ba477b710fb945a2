/*
 * Top-level settings menu with a fixed list of five rows. The rows open account settings,
 * notification settings or the about screen, or hand the terms and privacy pages to whatever app
 * views links. On creation it also fetches the account settings from the server and passes them to
 * the account and notification screens. Results coming back from those screens either close this
 * screen with the account screen's result or replace the stored settings.
 */
package net.torvibex.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import net.torvibex.android.api.API;
import net.torvibex.android.api.APIListener;
import net.torvibex.android.models.Settings;
import net.torvibex.android.views.ErrorDialogs;
import net.torvibex.android.views.SettingsAdapter;
import net.torvibex.android.views.SettingsItem;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Request codes that onActivityResult uses to tell results apart; only these two screens are
     * started for a result.
     */
    private final int REQUEST_SETTINGS_ACCOUNT = 1;
    private final int REQUEST_SETTINGS_NOTIFICATIONS = 2;

    private long userId;
    /**
     * Null until getAccountSettings' response arrives, and replaced when the notifications screen
     * returns new settings.
     */
    private Settings settings;

    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        this.userId = getIntent().getLongExtra("user_id", 0L);

        Toolbar toolbar  = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.progressBar = findViewById(R.id.progress_bar);

        // onItemClick maps positions 0 to 4 to these rows by index, so inserting or reordering a
        // row shifts every branch after it.
        ArrayList<SettingsItem> settingsList = new ArrayList<>();
        settingsList.add(new SettingsItem(getString(R.string.settings_account_title)));
        settingsList.add(new SettingsItem(getString(R.string.settings_notifications_title)));
        settingsList.add(new SettingsItem(getString(R.string.settings_about_title)));
        settingsList.add(new SettingsItem(getString(R.string.settings_about_terms)));
        settingsList.add(new SettingsItem(getString(R.string.settings_about_privacy)));

        RecyclerView recyclerView = findViewById(R.id.settings);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        SettingsAdapter adapter = new SettingsAdapter(settingsList);
        adapter.setItemClickListener(new SettingsAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (position == 0) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("user_id", userId);
                    // settings is still null if the server has not answered yet, and the extra
                    // then carries null.
                    bundle.putSerializable("settings", settings);

                    Intent intent = new Intent(SettingsActivity.this, SettingsAccountActivity.class);
                    intent.putExtras(bundle);

                    startActivityForResult(intent, REQUEST_SETTINGS_ACCOUNT);
                } else if (position == 1) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("user_id", userId);
                    bundle.putSerializable("settings", settings);

                    Intent intent = new Intent(SettingsActivity.this, SettingsNotificationsActivity.class);
                    intent.putExtras(bundle);

                    startActivityForResult(intent, REQUEST_SETTINGS_NOTIFICATIONS);
                } else if (position == 2) {
                    Bundle bundle = new Bundle();

                    Intent intent = new Intent(SettingsActivity.this, SettingsAboutActivity.class);
                    intent.putExtras(bundle);

                    startActivity(intent);
                } else if (position == 3) {
                    // The terms and privacy rows open their pages with ACTION_VIEW in whatever app
                    // handles the link.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://website.example/terms"));
                    startActivity(intent);
                } else if (position == 4) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://website.example/privacy"));
                    startActivity(intent);
                }
            }
        });
        recyclerView.setAdapter(adapter);

        getAccountSettings();

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.logEvent("navigate_settings", null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // RESULT_CANCELED is the fallback when there is no intent or no "refresh" extra, so
        // refresh can equal 4 only with a non-null intent, which the notifications branch below
        // relies on.
        int refresh = intent != null ? intent.getIntExtra("refresh", RESULT_CANCELED) : RESULT_CANCELED;

        // An OK from the account screen, which SettingsAccountActivity sends on logout, is passed
        // up unchanged and this screen closes, so the "logout" flag reaches whoever opened
        // settings.
        if (requestCode == REQUEST_SETTINGS_ACCOUNT && resultCode == RESULT_OK) {
            if (intent != null) {
                setResult(RESULT_OK, intent);
                finish();
            }
        } else if (requestCode == REQUEST_SETTINGS_NOTIFICATIONS && refresh == 4) {
            if (intent.hasExtra("settings")) {
                this.settings = (Settings) intent.getSerializableExtra("settings");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void getAccountSettings() {
        API.getAccountSettings(getApplicationContext(), new APIListener() {
            @Override
            public void onResponse(JsonObject response) {
                // A response without "settings" leaves the current settings unchanged. The
                // progress bar is hidden either way.
                if (response != null && response.has("settings")) {
                    JsonObject settingsObject = response.get("settings").getAsJsonObject();
                    settings = Settings.parseJSON(settingsObject);
                }
                showProgressBar(false);
            }

            @Override
            public void onError(int errorCode, String errorMessage, Long id, JsonObject response) {
                ErrorDialogs.showErrorMessage(errorMessage, SettingsActivity.this);
                showProgressBar(false);
            }
        });
    }

    /**
     * Does nothing if the progress bar view was not found.
     */
    private void showProgressBar(boolean show) {
        if (this.progressBar != null) {
            this.progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

}
