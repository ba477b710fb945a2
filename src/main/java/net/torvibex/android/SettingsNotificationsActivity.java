/*
 * Shows the notification preferences held in a Settings object as nineteen switches, lets the user
 * change them, and saves them to the server. onCreate takes the Settings from the launching intent
 * and sets each switch from one bit of its notification bitmask. The save menu item packs the
 * switches back into a bitmask with the same bit pairing, writes it into that Settings and hands
 * it to updateNotificationSettings. On a successful reply the updated Settings goes back to the
 * caller as the activity result and the screen closes; on failure the screen stays open and
 * usable.
 */
package net.torvibex.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;

import java.util.HashMap;

import net.torvibex.android.api.API;
import net.torvibex.android.api.APIListener;
import net.torvibex.android.models.Settings;
import net.torvibex.android.utils.DeviceUtils;
import net.torvibex.android.views.ErrorDialogs;

public class SettingsNotificationsActivity extends AppCompatActivity {

    // Settings
    private SwitchMaterial notifyEmailSwitch;
    private SwitchMaterial notifyPushSwitch;
    private SwitchMaterial notifyBrowserSwitch;
    private SwitchMaterial notifyMessengerSwitch;
    private SwitchMaterial notifyMessagesSwitch;
    private SwitchMaterial notifySocialSwitch;
    private SwitchMaterial notifySoundsSwitch;
    private SwitchMaterial notifyNewsSwitch;
    private SwitchMaterial notifyLikesSwitch;
    private SwitchMaterial notifyMutualsSwitch;
    private SwitchMaterial notifyGiftsSwitch;
    private SwitchMaterial notifyVisitsSwitch;
    private SwitchMaterial notifyCommentsSwitch;
    private SwitchMaterial notifyFavoritesSwitch;
    private SwitchMaterial notifyStreamsSwitch;
    private SwitchMaterial notifyMeetingsSwitch;
    private SwitchMaterial notifyUsersNewSwitch;
    private SwitchMaterial notifyUsersOnlineSwitch;
    private SwitchMaterial notifyUsersInterestingSwitch;
    private ProgressBar progressBar;

    // Data
    private long userId;
    /**
     * Null when the launching intent carried no "settings" extra; then every switch starts off and
     * saving does nothing.
     */
    private Settings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_notifications);

        // Get params
        Intent intent = getIntent();
        // Falls back to 0 when the extra is absent.
        this.userId = intent.getLongExtra("user_id", 0);
        this.settings = (Settings)intent.getSerializableExtra("settings");

        // Set toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // Shows the up arrow, whose tap arrives in onOptionsItemSelected as android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Settings
        long notifications =  0;
        // Each switch below reads one bit of this mask, and the save handler in
        // onOptionsItemSelected must pair every switch with the same power of two. Example: a mask
        // of 5 (binary 101) checks the email switch (1) and the browser switch (4) and leaves the
        // other seventeen off. Bits above 262144 are not read here, and saving replaces the whole
        // mask, so they are not kept.
        if (settings != null) {
            notifications = settings.getNotifications();
        }
        this.notifyEmailSwitch = findViewById(R.id.notify_email);
        this.notifyEmailSwitch.setChecked((notifications & 1) > 0);
        this.notifyPushSwitch = findViewById(R.id.notify_push);
        this.notifyPushSwitch.setChecked((notifications & 2) > 0);
        this.notifyBrowserSwitch = findViewById(R.id.notify_browser);
        this.notifyBrowserSwitch.setChecked((notifications & 4) > 0);
        this.notifyMessengerSwitch = findViewById(R.id.notify_messenger);
        this.notifyMessengerSwitch.setChecked((notifications & 8) > 0);
        this.notifySocialSwitch = findViewById(R.id.notify_social);
        this.notifySocialSwitch.setChecked((notifications & 16) > 0);
        this.notifySoundsSwitch = findViewById(R.id.notify_sounds);
        this.notifySoundsSwitch.setChecked((notifications & 32) > 0);
        this.notifyNewsSwitch = findViewById(R.id.notify_news);
        this.notifyNewsSwitch.setChecked((notifications & 64) > 0);
        // The bit values follow the order in this block, not the field order: messages is 128,
        // after news at 64 and not next to messenger at 8.
        this.notifyMessagesSwitch = findViewById(R.id.notify_messages);
        this.notifyMessagesSwitch.setChecked((notifications & 128) > 0);
        this.notifyLikesSwitch = findViewById(R.id.notify_likes);
        this.notifyLikesSwitch.setChecked((notifications & 256) > 0);
        this.notifyMutualsSwitch = findViewById(R.id.notify_mutuals);
        this.notifyMutualsSwitch.setChecked((notifications & 512) > 0);
        this.notifyVisitsSwitch = findViewById(R.id.notify_visits);
        this.notifyVisitsSwitch.setChecked((notifications & 1024) > 0);
        this.notifyFavoritesSwitch = findViewById(R.id.notify_favorites);
        this.notifyFavoritesSwitch.setChecked((notifications & 2048) > 0);
        this.notifyGiftsSwitch = findViewById(R.id.notify_gifts);
        this.notifyGiftsSwitch.setChecked((notifications & 4096) > 0);
        this.notifyCommentsSwitch = findViewById(R.id.notify_comments);
        this.notifyCommentsSwitch.setChecked((notifications & 8192) > 0);
        this.notifyStreamsSwitch = findViewById(R.id.notify_streams);
        this.notifyStreamsSwitch.setChecked((notifications & 16384) > 0);
        this.notifyMeetingsSwitch = findViewById(R.id.notify_meetings);
        this.notifyMeetingsSwitch.setChecked((notifications & 32768) > 0);
        this.notifyUsersNewSwitch = findViewById(R.id.notify_users_new);
        this.notifyUsersNewSwitch.setChecked((notifications & 65536) > 0);
        this.notifyUsersOnlineSwitch = findViewById(R.id.notify_users_online);
        this.notifyUsersOnlineSwitch.setChecked((notifications & 131072) > 0);
        this.notifyUsersInterestingSwitch = findViewById(R.id.notify_users_interesting);
        this.notifyUsersInterestingSwitch.setChecked((notifications & 262144) > 0);

        // Progress
        this.progressBar = findViewById(R.id.progress_bar);

        // Track screen
        FirebaseAnalytics.getInstance(this).logEvent("navigate_settings_notifications", null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_save) {
            if (this.settings != null) {
                // Every term is zero or a distinct power of two, so XOR never cancels a bit and
                // gives the same result as OR. Example: only email and browser checked gives 1 ^ 4
                // = 5, the mask that onCreate turns back into those two switches.
                long notificationFlags = 0
                        ^ (this.notifyEmailSwitch.isChecked() ? 1 : 0 )
                        ^ (this.notifyPushSwitch.isChecked() ? 2 : 0 )
                        ^ (this.notifyBrowserSwitch.isChecked() ? 4 : 0 )
                        ^ (this.notifyMessengerSwitch.isChecked() ? 8 : 0 )
                        ^ (this.notifySocialSwitch.isChecked() ? 16 : 0 )
                        ^ (this.notifySoundsSwitch.isChecked() ? 32 : 0 )
                        ^ (this.notifyNewsSwitch.isChecked() ? 64 : 0 )
                        ^ (this.notifyMessagesSwitch.isChecked() ? 128 : 0 )
                        ^ (this.notifyLikesSwitch.isChecked() ? 256 : 0 )
                        ^ (this.notifyMutualsSwitch.isChecked() ? 512 : 0 )
                        ^ (this.notifyVisitsSwitch.isChecked() ? 1024 : 0 )
                        ^ (this.notifyFavoritesSwitch.isChecked() ? 2048 : 0 )
                        ^ (this.notifyGiftsSwitch.isChecked() ? 4096 : 0 )
                        ^ (this.notifyCommentsSwitch.isChecked() ? 8192 : 0 )
                        ^ (this.notifyStreamsSwitch.isChecked() ? 16384 : 0 )
                        ^ (this.notifyMeetingsSwitch.isChecked() ? 32768 : 0 )
                        ^ (this.notifyUsersNewSwitch.isChecked() ? 65536 : 0 )
                        ^ (this.notifyUsersOnlineSwitch.isChecked()  ? 131072 : 0 )
                        ^ (this.notifyUsersInterestingSwitch.isChecked() ? 262144 : 0 );
                // The Settings object is changed before the request, so it already holds the new
                // mask when it is returned to the caller on success.
                this.settings.setNotifications(notificationFlags);
                updateNotificationSettings(this.settings);
            }
        }

        // Both handled items still fall through to the superclass, whose result is returned for
        // every item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sends only the notifications section, with the mask as a decimal string, to
     * API.updateAccountSettings. While the request runs, touches are blocked and the progress bar
     * is shown; each outcome below either finishes the activity or restores both.
     */
    private void updateNotificationSettings(final Settings settings) {
        if (settings != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("section", "notifications");
            params.put("notifications", Long.toString(settings.getNotifications()));

            // Named reference to the activity for use inside the anonymous listener, where this
            // would mean the listener.
            final SettingsNotificationsActivity context = this;

            DeviceUtils.allowScreenInteraction(this, false);
            showProgressBar(true);
            API.updateAccountSettings(params, getApplicationContext(), new APIListener() {
                @Override
                public void onResponse(JsonObject data) {
                    // A null reply counts as failure without any message: the screen is unlocked
                    // and stays open so the user can save again.
                    if (data != null) {
                        Bundle extras = new Bundle();
                        extras.putSerializable("settings", settings);
                        // The caller receives the updated Settings and a refresh value of 4
                        // together with RESULT_OK.
                        extras.putInt("refresh", 4);
                        Intent intent = new Intent();
                        intent.putExtras(extras);
                        setResult(RESULT_OK, intent);

                        FirebaseAnalytics.getInstance(context).logEvent("event_account_settings_update", null);

                        finish();
                    } else {
                        DeviceUtils.allowScreenInteraction(context, true);
                        showProgressBar(false);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg, Long id, JsonObject error) {
                    // Unlike the null-reply path, this one shows the server's message before
                    // unlocking the screen.
                    ErrorDialogs.showErrorMessage(errorMsg, context);

                    DeviceUtils.allowScreenInteraction(context, true);
                    showProgressBar(false);
                }
            });
        }
    }

    //
    // Private
    //

    private void showProgressBar(boolean show) {
        // Skips the change when the progress bar view was not found in the layout.
        if (this.progressBar != null) {
            this.progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
