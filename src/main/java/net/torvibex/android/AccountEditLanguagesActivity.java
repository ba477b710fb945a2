/*
 * Android screen where the user picks the languages on their profile and sends the choice to the
 * server. onCreate reads user_id from the intent and loads the cached account and profile. When an
 * account exists, it fetches the language list for the account's locale, from the cache first and
 * otherwise from the API, and caches what the API returns. populateLanguages turns the id-to-name
 * JSON map into Language items, marks those already on the cached profile and swaps in a new
 * adapter. On save, the selected ids are posted as a comma-separated string; a parsed profile in
 * the reply is cached, returned as the activity result, and the screen finishes.
 */
package net.torvibex.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.torvibex.android.api.API;
import net.torvibex.android.api.APIListener;
import net.torvibex.android.cache.Cache;
import net.torvibex.android.models.Account;
import net.torvibex.android.models.Language;
import net.torvibex.android.models.Profile;
import net.torvibex.android.utils.DeviceUtils;
import net.torvibex.android.views.ErrorDialogs;
import net.torvibex.android.views.LanguagesAdapter;

public class AccountEditLanguagesActivity extends AppCompatActivity {

    private RecyclerView languagesRecyclerView;
    /**
     * Starts as an empty adapter so the list has one before any data arrives; populateLanguages
     * replaces it.
     */
    private LanguagesAdapter languagesAdapter;

    /**
     * Stays 0 when the intent has no user_id extra; account and profile then stay null and no
     * languages are loaded.
     */
    private long userId;
    private Account account;
    /**
     * Used only to preselect languages; the update callback declares its own local profile, so
     * this field keeps the cached value.
     */
    private Profile profile;

    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_edit_languages);

        userId = getIntent().getLongExtra("user_id", 0);

        if (userId != 0) {
            account = Cache.getInstance(getApplicationContext()).getAccount(userId);
            profile = Cache.getInstance(getApplicationContext()).getProfile(userId);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Nothing in this class shows the bar before loading; populateLanguages hides it only once
        // a non-empty list is shown, so its visibility while loading comes from the layout.
        progressBar = findViewById(R.id.progress_bar);

        languagesRecyclerView = findViewById(R.id.languages);
        languagesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        languagesAdapter = new LanguagesAdapter(new ArrayList<Language>());
        languagesRecyclerView.setAdapter(languagesAdapter);

        // Without an account there is no locale to look up, so the list stays empty and the save
        // action sends nothing because the item count is 0.
        if (account != null) {
            // Search cache for language JSON
            getLanguages(account.getLocale(), this);
        }

        // Log analytics event.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("navigate_account_edit_languages", null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.profile_edit_section_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_save) {
            // The adapter is replaced once languages load, so the selection comes from whichever
            // adapter is current. The empty one in place while they load sends nothing.
            if (languagesAdapter != null && languagesAdapter.getItemCount() > 0) {
                // Get selected languages
                updateLanguages(languagesAdapter.getSelectedLanguages());
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Get languages locally or from server
     */
    private void getLanguages(final String locale, final Context context) {
        // The cache is keyed by locale, and a cached entry skips the network call entirely, so the
        // list is not refreshed while an entry exists.
        JsonObject jsonObject = Cache.getInstance(context).getLanguages(locale);

        if (jsonObject != null && jsonObject.isJsonObject()) {
            populateLanguages(jsonObject);
        } else {
            // Get languages from server
            API.getLanguages(getApplicationContext(), new APIListener() {
                @Override
                public void onResponse(JsonObject response) {
                    // A null response or one without a "languages" key is dropped silently: no
                    // dialog is shown and the list stays empty.
                    if (response != null) {
                        if (response.has("languages")) {
                            try {
                                // The locale is not passed to the API call and serves only as the
                                // cache key. If "languages" is not a JSON object, this throws and
                                // the catch logs it before anything is cached; errors thrown later
                                // inside populateLanguages are caught the same way, but after the
                                // cache write.
                                JsonObject languagesSource = response.get("languages").getAsJsonObject();

                                // Add languages to cache
                                Cache.getInstance(context).addLanguages(locale, languagesSource);
                                populateLanguages(languagesSource);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage, Long idUser, JsonObject errorContent) {
                    // Show error message
                    ErrorDialogs.showErrorMessage(errorMessage, context);
                }
            });
        }
    }

    /**
     * Populate languages in recycler view
     */
    private void populateLanguages(JsonObject jsonObject) {
        if (jsonObject != null) {
            // Map language object
            ArrayList<Language> languages = new ArrayList<Language>();

            // Keys are numeric ids and values are display names; for example
            // {"3":"English","7":"French"} yields two Language items with ids 3 and 7, in the
            // order of the object's entries.
            for (Map.Entry<String, JsonElement> languageJSON : jsonObject.entrySet()) {
                if (languageJSON != null) {
                    // A non-numeric key throws NumberFormatException and a non-primitive value
                    // makes getAsString throw; either propagates to the caller.
                    int idLanguage = Integer.valueOf(languageJSON.getKey());
                    String languageName = languageJSON.getValue().getAsString();

                    // Map language object
                    Language language = new Language();
                    language.setId(idLanguage);
                    language.setName(languageName);
                    // Without a cached profile, every language starts unselected.
                    language.setSelected(profile != null && language.exists(profile.getLanguages()));

                    // Add language
                    languages.add(language);
                }
            }

            // Create custom adapter
            if (languages.size() > 0) {
                // An empty map skips this block, leaving the original empty adapter in place and
                // the progress bar as it was.
                languagesAdapter = new LanguagesAdapter(languages);
                languagesRecyclerView.setAdapter(languagesAdapter);

                // Hide progress bar
                showProgressBar(false);
            }
        }
    }

    /**
     * Update languages on server
     */
    private void updateLanguages(int[] languageIds) {
        // Null sends nothing, but an empty array is still sent, as an empty string.
        if (languageIds != null) {
            StringBuffer stringBuffer = new StringBuffer();

            // A comma follows every id except the last, so [2, 5, 9] becomes "2,5,9".
            for (int i = 0, length = languageIds.length; i < length; i++) {
                stringBuffer.append(languageIds[i]);

                if (i < (length - 1)) {
                    stringBuffer.append(",");
                }
            }

            // Create field list
            HashMap<String, String> fields = new HashMap<String, String>();
            // Tells the server which account section the "languages" value updates.
            fields.put("section", "languages");
            fields.put("languages", stringBuffer.toString());

            // Disable user interaction
            DeviceUtils.allowScreenInteraction(this, false);

            // Show progress bar
            showProgressBar(true);

            // Update account section
            API.updateAccount(fields, getApplicationContext(), new APIListener() {
                @Override
                public void onResponse(JsonObject response) {
                    if (response != null && response.has("profile")) {
                        try {
                            JsonElement profileJSON = response.get("profile");
                            // Throws if "profile" is not a JSON object; the catch below then
                            // restores the screen without showing a message.
                            Profile profile = Profile.parseJSON(profileJSON.getAsJsonObject());

                            if (profile != null) {
                                // Store profile in cache
                                Cache.getInstance(getApplicationContext()).addProfile(profile);

                                // Update profile in parent activity
                                Bundle extras = new Bundle();
                                // putSerializable requires Profile to be Serializable; the parent
                                // activity reads it under the "profile" key.
                                extras.putSerializable("profile", profile);

                                Intent data = new Intent();
                                data.putExtras(extras);

                                // Set before finish() so the caller receives RESULT_OK together
                                // with the updated profile.
                                setResult(RESULT_OK, data);

                                // Track analytics event
                                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(AccountEditLanguagesActivity.this);
                                mFirebaseAnalytics.logEvent("event_account_update_languages", null);
                                // Interaction is not re-enabled on this path because the activity
                                // is closing.
                                finish();
                            } else {
                                // Enable user interaction
                                DeviceUtils.allowScreenInteraction(AccountEditLanguagesActivity.this, true);

                                // Hide progress bar
                                showProgressBar(false);
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            // Enable user interaction
                            DeviceUtils.allowScreenInteraction(AccountEditLanguagesActivity.this, true);

                            // Hide progress bar
                            showProgressBar(false);
                        }
                    } else {
                        // Enable user interaction
                        DeviceUtils.allowScreenInteraction(AccountEditLanguagesActivity.this, true);

                        // Hide progress bar
                        showProgressBar(false);
                    }
                }
                // Shows the server's message, then unblocks the screen and hides the bar so the
                // user can try saving again.
                @Override
                public void onError(int errorCode, String errorMessage, Long idUser, JsonObject errorContent) {
                    // Show error message
                    ErrorDialogs.showErrorMessage(errorMessage, AccountEditLanguagesActivity.this);

                    // Enable user interaction
                    DeviceUtils.allowScreenInteraction(AccountEditLanguagesActivity.this, true);

                    // Hide progress bar
                    showProgressBar(false);
                }
            });
        }
    }

    /**
     * Guarded because findViewById returns null when the layout has no progress_bar view.
     */
    private void showProgressBar(boolean visible) {
        if (progressBar != null) {
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
