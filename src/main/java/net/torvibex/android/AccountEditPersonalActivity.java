/*
 * Lets the user edit the personal section of a cached profile through twelve drop-down lists, then
 * sends the choices to the account API. onCreate reads a user id from the launching intent and
 * loads that profile from the cache. It fills each list with labels chosen by the profile's gender
 * and preselects the stored value. The save menu action gathers each list's position into a string
 * map, which updatePersonalInfo sends with a section name while the screen is locked and a
 * progress bar shows. A reply holding a parsed profile caches it, returns it to the caller as the
 * activity result and closes the screen; any other outcome unlocks the screen so the user can try
 * again.
 */
package net.torvibex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.torvibex.android.api.API;
import net.torvibex.android.api.APIListener;
import net.torvibex.android.cache.Cache;
import net.torvibex.android.models.Profile;
import net.torvibex.android.utils.DeviceUtils;
import net.torvibex.android.views.ErrorDialogs;

/**
 * Each list's position doubles as the stored code: position 0 is always the no-answer entry and is
 * sent as 0, so codes 1..n line up with the labels after it. Height and weight are the only lists
 * whose positions are shifted into measurement values.
 */
public class AccountEditPersonalActivity extends AppCompatActivity {

    /**
     * Id taken from the "user_id" extra; 0 means the extra was absent, and then no cache lookup is
     * made.
     */
    private long userId;
    /**
     * Profile taken from the cache in onCreate; it supplies the gender used to pick labels and the
     * starting selections, and save only sends data while it is non-null.
     */
    private Profile profile;

    /**
     * One list per personal field; onCreate fills them and the save action reads their selected
     * positions, so both places must agree on each list's order.
     */
    private Spinner relationshipSpinner;
    private Spinner sexualitySpinner;
    private Spinner bodyTypeSpinner;
    private Spinner hairColorSpinner;
    private Spinner eyeColorSpinner;
    private Spinner heightSpinner;
    private Spinner weightSpinner;
    private Spinner characterSpinner;
    private Spinner livingSpinner;
    private Spinner kidsSpinner;
    private Spinner smokingSpinner;
    private Spinner drinkingSpinner;
    /**
     * Shown while the update request runs; it is assigned last in onCreate, which is why
     * showProgressBar checks it for null.
     */
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_edit_personal);
        Intent intent = getIntent();
        // getLongExtra returns the default 0 when the launching intent carries no id.
        userId = intent.getLongExtra("user_id", 0);
        if (userId != 0) {
            profile = Cache.getInstance(getApplicationContext()).getProfile(userId);
        }
        //init toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the Up arrow, whose clicks arrive in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Entry 0 is shared by every list and means no answer. The other labels come from the male
        // set when the gender is exactly "male" and from the female set for any other value, so
        // the list length is the same either way and each position keeps one meaning.
        String[] relationship = new String[]{
                getString(R.string.profile_general_no_answer),
                getString(profile.getGender().equals("male") ? R.string.profile_relationship_male_1 : R.string.profile_relationship_female_1),
                getString(profile.getGender().equals("male") ? R.string.profile_relationship_male_2 : R.string.profile_relationship_female_2),
                getString(profile.getGender().equals("male") ? R.string.profile_relationship_male_3 : R.string.profile_relationship_female_3)
        };

        relationshipSpinner = findViewById(R.id.relationship_spinner);
        // The closed spinner uses the app's own row layout while the opened list uses the platform
        // drop-down row; every list below repeats this pairing.
        ArrayAdapter<String> relationshipAdapter = new ArrayAdapter<>(this, R.layout.account_edit_spinner_item, relationship);
        relationshipAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        relationshipSpinner.setAdapter(relationshipAdapter);
        // The stored code is used directly as the position, so a code of 2 selects the third
        // label; codes for this list must stay within 0..3.
        relationshipSpinner.setSelection(profile.getRelationship());

        // Five entries, so sexuality codes 0..4 map to positions one to one.
        String[] sexuality = new String[]{
                getString(R.string.profile_general_no_answer),
                getString(profile.getGender().equals("male") ? R.string.profile_sexuality_male_1 : R.string.profile_sexuality_female_1),
                getString(profile.getGender().equals("male") ? R.string.profile_sexuality_male_2 : R.string.profile_sexuality_female_2),
                getString(profile.getGender().equals("male") ? R.string.profile_sexuality_male_3 : R.string.profile_sexuality_female_3),
                getString(profile.getGender().equals("male") ? R.string.profile_sexuality_male_4 : R.string.profile_sexuality_female_4)
        };

        sexualitySpinner = findViewById(R.id.sexuality_spinner);
        ArrayAdapter<String> sexualityAdapter = new ArrayAdapter<>(this, R.layout.account_edit_spinner_item, sexuality);
        sexualityAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sexualitySpinner.setAdapter(sexualityAdapter);
        sexualitySpinner.setSelection(profile.getSexuality());

        // Eight entries: no answer plus seven labels, so body type codes run 0..7.
        String[] bodyType = new String[]{
                getString(R.string.profile_general_no_answer),
                getString(profile.getGender().equals("male") ? R.string.profile_body_type_male_1 : R.string.profile_body_type_female_1),
                getString(profile.getGender().equals("male") ? R.string.profile_body_type_male_2 : R.string.profile_body_type_female_2),
                getString(profile.getGender().equals("male") ? R.string.profile_body_type_male_3 : R.string.profile_body_type_female_3),
                getString(profile.getGender().equals("male") ? R.string.profile_body_type_male_4 : R.string.profile_body_type_female_4),
                getString(profile.getGender().equals("male") ? R.string.profile_body_type_male_5 : R.string.profile_body_type_female_5),
                getString(profile.getGender().equals("male") ? R.string.profile_body_type_male_6 : R.string.profile_body_type_female_6),
                getString(profile.getGender().equals("male") ? R.string.profile_body_type_male_7 : R.string.profile_body_type_female_7)
        };

        bodyTypeSpinner = findViewById(R.id.body_type_spinner);
        ArrayAdapter<String> bodyTypeAdapter = new ArrayAdapter<>(this, R.layout.account_edit_spinner_item, bodyType);
        bodyTypeAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bodyTypeSpinner.setAdapter(bodyTypeAdapter);
        bodyTypeSpinner.setSelection(profile.getBodyType());

        // Ten entries, giving hair color codes 0..9.
        String[] hairColor = new String[]{
                getString(R.string.profile_general_no_answer),
                getString(profile.getGender().equals("male") ? R.string.profile_hair_color_male_1 : R.string.profile_hair_color_female_1),
                getString(profile.getGender().equals("male") ? R.string.profile_hair_color_male_2 : R.string.profile_hair_color_female_2),
                getString(profile.getGender().equals("male") ? R.string.profile_hair_color_male_3 : R.string.profile_hair_color_female_3),
                getString(profile.getGender().equals("male") ? R.string.profile_hair_color_male_4 : R.string.profile_hair_color_female_4),
                getString(profile.getGender().equals("male") ? R.string.profile_hair_color_male_5 : R.string.profile_hair_color_female_5),
                getString(profile.getGender().equals("male") ? R.string.profile_hair_color_male_6 : R.string.profile_hair_color_female_6),
                getString(profile.getGender().equals("male") ? R.string.profile_hair_color_male_7 : R.string.profile_hair_color_female_7),
                getString(profile.getGender().equals("male") ? R.string.profile_hair_color_male_8 : R.string.profile_hair_color_female_8),
                getString(profile.getGender().equals("male") ? R.string.profile_hair_color_male_9 : R.string.profile_hair_color_female_9)
        };

        hairColorSpinner = findViewById(R.id.hair_color_spinner);
        ArrayAdapter<String> hairColorAdapter = new ArrayAdapter<>(this, R.layout.account_edit_spinner_item, hairColor);
        hairColorAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hairColorSpinner.setAdapter(hairColorAdapter);
        hairColorSpinner.setSelection(profile.getHairColor());

        // Seven entries, giving eye color codes 0..6.
        String[] eyeColor = new String[]{
                getString(R.string.profile_general_no_answer),
                getString(profile.getGender().equals("male") ? R.string.profile_eye_color_male_1 : R.string.profile_eye_color_female_1),
                getString(profile.getGender().equals("male") ? R.string.profile_eye_color_male_2 : R.string.profile_eye_color_female_2),
                getString(profile.getGender().equals("male") ? R.string.profile_eye_color_male_3 : R.string.profile_eye_color_female_3),
                getString(profile.getGender().equals("male") ? R.string.profile_eye_color_male_4 : R.string.profile_eye_color_female_4),
                getString(profile.getGender().equals("male") ? R.string.profile_eye_color_male_5 : R.string.profile_eye_color_female_5),
                getString(profile.getGender().equals("male") ? R.string.profile_eye_color_male_6 : R.string.profile_eye_color_female_6)
        };

        eyeColorSpinner = findViewById(R.id.eye_color_spinner);
        ArrayAdapter<String> eyeColorAdapter = new ArrayAdapter<>(this, R.layout.account_edit_spinner_item, eyeColor);
        eyeColorAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        eyeColorSpinner.setAdapter(eyeColorAdapter);
        eyeColorSpinner.setSelection(profile.getEyeColor());

        // Height labels run from 100 to 220 in steps of one after the no-answer entry, 122 entries
        // in all; the two ends are labelled with ≤ and ≥ as open bounds.
        String heightUnit = getString(R.string.profile_height_unit);
        List<String> height = new ArrayList<String>();
        height.add(getString(R.string.profile_general_no_answer));
        for (int i = 100; i <= 220; i++) {
            if (i == 100) {
                height.add("≤ " + i + " " + heightUnit);
            } else if (i == 220) {
                height.add("≥ " + i + " " + heightUnit);
            } else {
                height.add(i + " " + heightUnit);
            }
        }

        heightSpinner = findViewById(R.id.height_spinner);
        ArrayAdapter<String> heightAdapter = new ArrayAdapter<>(this, R.layout.account_edit_spinner_item, height);
        heightAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        heightSpinner.setAdapter(heightAdapter);

        // A value of 0 or below leaves the spinner on its default first entry, no answer.
        // Otherwise the value is shifted so 100 lands on position 1: for 185, 185 - 100 + 1
        // selects position 86.
        int heightValue = profile.getHeight();
        if (heightValue > 0) {
            heightSpinner.setSelection(heightValue - 100 + 1);
        }

        // Weight follows the same scheme from 40 to 150, giving 1 + 111 = 112 entries.
        String weightUnit = getString(R.string.profile_weight_unit);
        List<String> weight = new ArrayList<String>();
        weight.add(getString(R.string.profile_general_no_answer));
        for (int i = 40; i <= 150; i++) {
            if (i == 40) {
                weight.add("≤ " + i + " " + weightUnit);
            } else if (i == 150) {
                weight.add("≥ " + i + " " + weightUnit);
            } else {
                weight.add(i + " " + weightUnit);
            }
        }

        weightSpinner = findViewById(R.id.weight_spinner);
        ArrayAdapter<String> weightAdapter = new ArrayAdapter<>(this, R.layout.account_edit_spinner_item, weight);
        weightAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        weightSpinner.setAdapter(weightAdapter);
        // For 60, 60 - 40 + 1 selects position 21; 0 or below keeps the no-answer entry.
        int weightValue = profile.getWeight();
        if (weightValue > 0) {
            weightSpinner.setSelection(weightValue - 40 + 1);
        }

        // Eight entries, so character codes run 0..7.
        String[] character = new String[]{
                getString(R.string.profile_general_no_answer),
                getString(profile.getGender().equals("male") ? R.string.profile_character_male_1 : R.string.profile_character_female_1),
                getString(profile.getGender().equals("male") ? R.string.profile_character_male_2 : R.string.profile_character_female_2),
                getString(profile.getGender().equals("male") ? R.string.profile_character_male_3 : R.string.profile_character_female_3),
                getString(profile.getGender().equals("male") ? R.string.profile_character_male_4 : R.string.profile_character_female_4),
                getString(profile.getGender().equals("male") ? R.string.profile_character_male_5 : R.string.profile_character_female_5),
                getString(profile.getGender().equals("male") ? R.string.profile_character_male_6 : R.string.profile_character_female_6),
                getString(profile.getGender().equals("male") ? R.string.profile_character_male_7 : R.string.profile_character_female_7)
        };

        characterSpinner = findViewById(R.id.character_spinner);
        ArrayAdapter<String> characterAdapter = new ArrayAdapter<>(this, R.layout.account_edit_spinner_item, character);
        characterAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        characterSpinner.setAdapter(characterAdapter);
        characterSpinner.setSelection(profile.getCharacter());

        // Six entries, giving living codes 0..5.
        String[] living = new String[]{
                getString(R.string.profile_general_no_answer),
                getString(profile.getGender().equals("male") ? R.string.profile_living_male_1 : R.string.profile_living_female_1),
                getString(profile.getGender().equals("male") ? R.string.profile_living_male_2 : R.string.profile_living_female_2),
                getString(profile.getGender().equals("male") ? R.string.profile_living_male_3 : R.string.profile_living_female_3),
                getString(profile.getGender().equals("male") ? R.string.profile_living_male_4 : R.string.profile_living_female_4),
                getString(profile.getGender().equals("male") ? R.string.profile_living_male_5 : R.string.profile_living_female_5)
        };

        livingSpinner = findViewById(R.id.living_spinner);
        ArrayAdapter<String> livingAdapter = new ArrayAdapter<>(this, R.layout.account_edit_spinner_item, living);
        livingAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        livingSpinner.setAdapter(livingAdapter);
        livingSpinner.setSelection(profile.getLiving());

        // Five entries, giving kids codes 0..4.
        String[] kids = new String[]{
                getString(R.string.profile_general_no_answer),
                getString(profile.getGender().equals("male") ? R.string.profile_kids_male_1 : R.string.profile_kids_female_1),
                getString(profile.getGender().equals("male") ? R.string.profile_kids_male_2 : R.string.profile_kids_female_2),
                getString(profile.getGender().equals("male") ? R.string.profile_kids_male_3 : R.string.profile_kids_female_3),
                getString(profile.getGender().equals("male") ? R.string.profile_kids_male_4 : R.string.profile_kids_female_4)
        };

        kidsSpinner = findViewById(R.id.kids_spinner);
        ArrayAdapter<String> kidsAdapter = new ArrayAdapter<>(this, R.layout.account_edit_spinner_item, kids);
        kidsAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        kidsSpinner.setAdapter(kidsAdapter);
        kidsSpinner.setSelection(profile.getKids());

        // Six entries, giving smoking codes 0..5.
        String[] smoking = new String[]{
                getString(R.string.profile_general_no_answer),
                getString(profile.getGender().equals("male") ? R.string.profile_smoking_male_1 : R.string.profile_smoking_female_1),
                getString(profile.getGender().equals("male") ? R.string.profile_smoking_male_2 : R.string.profile_smoking_female_2),
                getString(profile.getGender().equals("male") ? R.string.profile_smoking_male_3 : R.string.profile_smoking_female_3),
                getString(profile.getGender().equals("male") ? R.string.profile_smoking_male_4 : R.string.profile_smoking_female_4),
                getString(profile.getGender().equals("male") ? R.string.profile_smoking_male_5 : R.string.profile_smoking_female_5)
        };

        smokingSpinner = findViewById(R.id.smoking_spinner);
        ArrayAdapter<String> smokingAdapter = new ArrayAdapter<>(this, R.layout.account_edit_spinner_item, smoking);
        smokingAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        smokingSpinner.setAdapter(smokingAdapter);
        smokingSpinner.setSelection(profile.getSmoking());

        // Five entries, giving drinking codes 0..4.
        String[] drinking = new String[]{
                getString(R.string.profile_general_no_answer),
                getString(profile.getGender().equals("male") ? R.string.profile_drinking_male_1 : R.string.profile_drinking_female_1),
                getString(profile.getGender().equals("male") ? R.string.profile_drinking_male_2 : R.string.profile_drinking_female_2),
                getString(profile.getGender().equals("male") ? R.string.profile_drinking_male_3 : R.string.profile_drinking_female_3),
                getString(profile.getGender().equals("male") ? R.string.profile_drinking_male_4 : R.string.profile_drinking_female_4)
        };

        drinkingSpinner = findViewById(R.id.drinking_spinner);
        ArrayAdapter<String> drinkingAdapter = new ArrayAdapter<>(this, R.layout.account_edit_spinner_item, drinking);
        drinkingAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        drinkingSpinner.setAdapter(drinkingAdapter);
        drinkingSpinner.setSelection(profile.getDrinking());

        progressBar = findViewById(R.id.progress_bar);
        // Records that this screen was opened; a separate event is logged only after a successful
        // save.
        FirebaseAnalytics.getInstance(this).logEvent("navigate_account_edit_personal", null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflates the menu that holds the save action handled in onOptionsItemSelected.
        inflater.inflate(R.menu.profile_edit_section_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled cases break out to the superclass call, so its result is what this method
        // returns for every item.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up behaves like the back key: the screen closes without sending anything or
                // setting a result.
                onBackPressed();
                break;
            case R.id.action_save:
                // When no profile was loaded, save sends nothing and the screen stays open.
                if (profile != null) {
                    HashMap<String, String> info = new HashMap<>();
                    // Keys are the field names the account API receives; each value is the list
                    // position as a decimal string, so a no-answer choice is sent as "0".
                    info.put("relationship", Integer.toString(relationshipSpinner.getSelectedItemPosition()));
                    info.put("sexuality", Integer.toString(sexualitySpinner.getSelectedItemPosition()));
                    info.put("body_type", Integer.toString(bodyTypeSpinner.getSelectedItemPosition()));
                    info.put("hair_color", Integer.toString(hairColorSpinner.getSelectedItemPosition()));
                    info.put("eye_color", Integer.toString(eyeColorSpinner.getSelectedItemPosition()));
                    // Turns the height position back into a value; this undoes the offset used
                    // when selecting. Position 0 gives 0, position 1 gives 100, position 71 gives
                    // 170, and position 121 gives 220.
                    info.put("height", Integer.toString(heightSpinner.getSelectedItemPosition() > 0 ? heightSpinner.getSelectedItemPosition() + 100 - 1 : 0));
                    // Turns the weight position back into a value; this undoes the offset used
                    // when selecting. Position 0 gives 0, position 1 gives 40, position 36 gives
                    // 75, and position 111 gives 150.
                    info.put("weight", Integer.toString(weightSpinner.getSelectedItemPosition() > 0 ? weightSpinner.getSelectedItemPosition() + 40 - 1 : 0));
                    info.put("character", Integer.toString(characterSpinner.getSelectedItemPosition()));
                    info.put("living", Integer.toString(livingSpinner.getSelectedItemPosition()));
                    info.put("kids", Integer.toString(kidsSpinner.getSelectedItemPosition()));
                    info.put("smoking", Integer.toString(smokingSpinner.getSelectedItemPosition()));
                    info.put("drinking", Integer.toString(drinkingSpinner.getSelectedItemPosition()));

                    // The user id sent comes from the loaded profile, not from the intent extra.
                    updatePersonalInfo(profile.getUserId(), info);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Only defers to the default back handling.
        super.onBackPressed();
    }


    /**
     * Sends the field map to the account API and handles the outcome in the listener; the screen
     * stays locked with the progress bar visible until one of the listener methods runs.
     */
    private void updatePersonalInfo(long userId, HashMap<String, String> personal) {
        //prepare parameters
        HashMap<String, String> params = new HashMap<>();
        // The section name tells the API which group of fields these are; putAll runs after it, so
        // a "section" key in the field map would replace it.
        params.put("section", "personal");
        params.putAll(personal);

        // Touch input is blocked so the lists cannot change and save cannot be pressed again while
        // the request is pending; each failure path below undoes this along with the progress bar.
        DeviceUtils.allowScreenInteraction(this, false);

        showProgressBar(true);

        API.updateAccount(params, getApplicationContext(), new APIListener() {
            @Override
            public void onResponse(JsonObject response) {
                // A null reply or one without a "profile" member is treated as failure: the screen
                // is unlocked and the progress bar hidden, but no message is shown.
                if (response != null && response.has("profile")) {
                    try {
                        Profile userProfile = Profile.parseJSON(response.get("profile").getAsJsonObject());
                        // parseJSON returning null is handled the same way as a missing profile.
                        if (userProfile == null) {
                            DeviceUtils.allowScreenInteraction(AccountEditPersonalActivity.this, true);
                            showProgressBar(false);
                        } else {
                            // The returned profile is stored in the same cache that onCreate read
                            // from, before the result is built.
                            Cache.getInstance(getApplicationContext()).addProfile(userProfile);

                            //return the updated profile as the result
                            Bundle bundle = new Bundle();
                            // The caller receives the updated profile under the "profile" key;
                            // putSerializable requires Profile to be Serializable.
                            bundle.putSerializable("profile", userProfile);

                            Intent resultIntent = new Intent();
                            resultIntent.putExtras(bundle);
                            setResult(Activity.RESULT_OK, resultIntent);
                            FirebaseAnalytics.getInstance(AccountEditPersonalActivity.this).logEvent("event_account_update_personal", null);
                            // The screen is not unlocked on this path because the activity is
                            // closing.
                            finish();
                        }
                    } catch (Exception e) {
                        // Any exception while parsing or storing the reply is printed and the form
                        // is made usable again, without a message to the user.
                        e.printStackTrace();
                        DeviceUtils.allowScreenInteraction(AccountEditPersonalActivity.this, true);
                        showProgressBar(false);
                    }
                } else {
                    DeviceUtils.allowScreenInteraction(AccountEditPersonalActivity.this, true);
                    showProgressBar(false);
                }
            }

            @Override
            public void onError(int statusCode, String errorMessage, Long id, JsonObject errorData) {
                // Only this error path shows the user a message, using the text the API supplied.
                ErrorDialogs.showErrorMessage(errorMessage, AccountEditPersonalActivity.this);
                DeviceUtils.allowScreenInteraction(AccountEditPersonalActivity.this, true);
                showProgressBar(false);
            }
        });
    }


    private void showProgressBar(boolean show) {
        // Skips the change when the bar has not been assigned.
        if (progressBar != null) {
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }


}
