/*
 * Account settings screen: shows the avatar and name of the profile that Cache holds for the
 * "user_id" extra, and offers logout and account deletion. After confirmation, logout finishes
 * with RESULT_OK and a "logout" extra set to true, which SettingsActivity passes on to its own
 * caller. Deletion opens AccountDeleteActivity with the user id.
 */
package net.torvibex.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.analytics.FirebaseAnalytics;

import net.torvibex.android.cache.Cache;
import net.torvibex.android.models.Avatar;
import net.torvibex.android.models.Profile;
import net.torvibex.android.models.Settings;

public class SettingsAccountActivity extends AppCompatActivity {

    private long userId;
    private Profile profile;
    private Settings settings;

    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_account);

        Intent intent = getIntent();
        this.userId = intent.getLongExtra("user_id", 0L);
        // Taken from Cache rather than from the intent, so it is null when no profile with this id
        // is cached; the avatar and name code below checks for that.
        this.profile = Cache.getInstance(this).getProfile(this.userId);
        // Passed in by SettingsActivity, and null if its settings request had not answered before
        // this screen was opened.
        this.settings = (Settings) intent.getSerializableExtra("settings");

        Toolbar toolbar  = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ImageView accountPhoto = findViewById(R.id.account_photo);
        accountPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        Avatar avatar = this.profile != null ? this.profile.getAvatar() : null;
        if (avatar != null) {
            // Any gender value other than "male" gets the female placeholder, and the same image
            // is shown while loading and when loading fails.
            int placeholder = this.profile.getGender().equals("male") ? R.drawable.photo_male_rounded : R.drawable.photo_female_rounded;

            RequestOptions avatarOptions = RequestOptions
                    .circleCropTransform()
                    .placeholder(placeholder)
                    .error(placeholder);

            // Loads avatar.getPreview200() cropped to a circle into the account photo view.
            Glide.with(this)
                    .load(avatar.getPreview200())
                    .apply(avatarOptions)
                    .into(accountPhoto);
        }

        TextView accountName = findViewById(R.id.account_name);
        // With no cached profile the name is set to null text.
        accountName.setText(this.profile != null ? this.profile.getName() : null);
        accountName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        Button accountLogoutButton = findViewById(R.id.account_logout);
        accountLogoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(SettingsAccountActivity.this, R.style.AppTheme_Dialog_Default));
                alertBuilder.setMessage(R.string.settings_account_logout_confirm);
                alertBuilder.setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Bundle bundle = new Bundle();
                        // SettingsActivity checks only RESULT_OK and passes this whole intent on,
                        // so the flag is read further up the chain.
                        bundle.putBoolean("logout", true);

                        Intent intent = new Intent();
                        intent.putExtras(bundle);

                        setResult(RESULT_OK, intent);

                        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(SettingsAccountActivity.this);
                        firebaseAnalytics.logEvent("event_account_logout", null);

                        // Finishing returns to SettingsActivity, whose onActivityResult then
                        // finishes it too.
                        finish();
                    }
                });
                alertBuilder.setNegativeButton(R.string.action_no, null);
                alertBuilder.show();

                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(SettingsAccountActivity.this);
                // Logged as soon as the dialog opens, whatever the user answers.
                firebaseAnalytics.logEvent("navigate_settings_account_logout", null);
            }
        });

        TextView accountDeleteButton = findViewById(R.id.account_delete);
        accountDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a user id the tap does nothing.
                if (userId != 0) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("user_id", userId);

                    Intent intent = new Intent(SettingsAccountActivity.this, AccountDeleteActivity.class);
                    intent.putExtras(bundle);

                    startActivity(intent);
                }
            }
        });

        this.progressBar = findViewById(R.id.progress_bar);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.logEvent("navigate_settings_account", null);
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

    /**
     * Opens AccountEditActivity for the given user, and does nothing when the id is 0 or context
     * is null.
     */
    private void editProfile(long userId, Context context) {
        if (userId != 0 && context != null) {
            Bundle bundle = new Bundle();
            bundle.putLong("user_id", userId);

            Intent intent = new Intent(context, AccountEditActivity.class);
            intent.putExtras(bundle);

            startActivity(intent);
        }
    }

}
