/*
 * Lets the user choose one of three purposes for their profile with radio buttons and saves the
 * choice to the server. onCreate preselects the button matching the cached profile's purpose; the
 * save menu item maps the checked button back to 1, 2 or 3 and passes it to updatePurpose. That
 * method locks the screen, sends the update, caches the profile the server returns and finishes
 * with RESULT_OK, or unlocks the screen again on failure.
 */
package net.torvibex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;

import java.util.HashMap;

import net.torvibex.android.api.API;
import net.torvibex.android.api.APIListener;
import net.torvibex.android.cache.Cache;
import net.torvibex.android.models.Profile;
import net.torvibex.android.utils.DeviceUtils;
import net.torvibex.android.views.ErrorDialogs;

public class AccountEditPurposeActivity extends AppCompatActivity
{
    private RadioGroup purposeRadioGroup;
    private ProgressBar progressBar;

    /**
     * From the "user_id" extra; 0 leaves profile null.
     */
    private long userId;

    /**
     * Cached profile; while it is null no button is preselected here and saving does nothing.
     */
    private Profile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_edit_purpose);

        userId = getIntent().getLongExtra("user_id", 0);
        if(userId != 0)
        {
            profile = Cache.getInstance(getApplicationContext()).getProfile(userId);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        purposeRadioGroup = findViewById(R.id.purpose);
        // Default for a cached purpose outside 1 to 3, so for example a purpose of 0 checks the
        // first button.
        int checked = R.id.purpose_1;
        if (profile != null)
        {
            if (profile.getPurpose() == 1)
            {
                checked = R.id.purpose_1;
            }
            else if (profile.getPurpose() == 2)
            {
                checked = R.id.purpose_2;
            }
            else if (profile.getPurpose() == 3)
            {
                checked = R.id.purpose_3;
            }

            // With no profile this is skipped and the group keeps whatever state the layout gives
            // it.
            purposeRadioGroup.check(checked);
        }

        progressBar = findViewById(R.id.progress_bar);

        /* Analytics */
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("navigate_account_edit_purpose", null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The inflated menu supplies the save item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.profile_edit_section_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if(id == android.R.id.home)
        {
            onBackPressed();
        }
        else if(id == R.id.action_save)
        {
            // Saving needs a cached profile; without one the tap is ignored.
            if (profile != null)
            {
                // Stays 0 when no button is checked, and 0 is then sent to the server.
                int purpose = 0;
                int checkedId = purposeRadioGroup.getCheckedRadioButtonId();
                if (checkedId == R.id.purpose_1)
                {
                    purpose = 1;
                }
                else if (checkedId == R.id.purpose_2)
                {
                    purpose = 2;
                }
                else if (checkedId == R.id.purpose_3)
                {
                    purpose = 3;
                }

                updatePurpose(purpose);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private void updatePurpose(int purpose)
    {
        // The request names the section "purpose" and sends the value as a decimal string, so
        // purpose 2 becomes "2".
        HashMap<String, String> fields = new HashMap<>();

        fields.put("section", "purpose");
        fields.put("purpose", Integer.toString(purpose));

        DeviceUtils.allowScreenInteraction(AccountEditPurposeActivity.this, false);
        showProgressBar(true);
        // On success the profile from the server, not the local one, is cached and returned to the
        // caller under "profile".
        API.updateAccount(fields, getApplicationContext(), new APIListener()
        {
            @Override
            public void onResponse(JsonObject result)
            {
                if(result != null && result.has("profile"))
                {
                    try
                    {
                        // This local shadows the field, so the field keeps the profile loaded in
                        // onCreate.
                        Profile profile = Profile.parseJSON(result.get("profile").getAsJsonObject());
                        if(profile != null)
                        {
                            Cache.getInstance(getApplicationContext()).addProfile(profile);

                            Bundle bundle = new Bundle();
                            bundle.putSerializable("profile", profile);

                            Intent returnIntent = new Intent();
                            returnIntent.putExtras(bundle);
                            setResult(Activity.RESULT_OK, returnIntent);

                            /* Analytics */
                            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(AccountEditPurposeActivity.this);
                            mFirebaseAnalytics.logEvent("event_account_update_purpose", null);

                            finish();
                        }
                        else
                        {
                            DeviceUtils.allowScreenInteraction(AccountEditPurposeActivity.this, true);
                            showProgressBar(false);
                        }
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();

                        DeviceUtils.allowScreenInteraction(AccountEditPurposeActivity.this, true);
                        showProgressBar(false);
                    }
                }
                else
                {
                    DeviceUtils.allowScreenInteraction(AccountEditPurposeActivity.this, true);
                    showProgressBar(false);
                }
            }

            @Override
            public void onError(int errorCode, String message, Long userId, JsonObject errors)
            {
                // Every error shows the server's message and unlocks the screen so the user can
                // save again.
                ErrorDialogs.showErrorMessage(message, AccountEditPurposeActivity.this);

                DeviceUtils.allowScreenInteraction(AccountEditPurposeActivity.this, true);
                showProgressBar(false);
            }
        });
    }

    private void showProgressBar(boolean visibility)
    {
        if(progressBar != null)
        {
            progressBar.setVisibility((visibility ? View.VISIBLE : View.GONE));
        }
    }
}
