/*
 * Lets the user edit the basic profile fields (name, gender, birthday with age, country and city)
 * and sends them to the account API. onCreate fills the views from the cached profile found by the
 * "user_id" extra and wires each row. The name is edited in a dialog and the birthday in a date
 * picker. Country and city are chosen in child activities whose results arrive in
 * onActivityResult. The fields birthday, age, country and city hold the pending values between
 * those callbacks, and the save menu item checks them in order before passing them to
 * updateBasicInfo.
 */
package net.torvibex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import net.torvibex.android.api.API;
import net.torvibex.android.api.APIListener;
import net.torvibex.android.cache.Cache;
import net.torvibex.android.models.City;
import net.torvibex.android.models.Country;
import net.torvibex.android.models.Profile;
import net.torvibex.android.utils.DeviceUtils;
import net.torvibex.android.views.BirthdayPicker;
import net.torvibex.android.views.ErrorDialogs;

public class AccountEditBasicActivity extends AppCompatActivity {

    /**
     * Stays 0 when the intent has no "user_id" extra; then profile stays null and every view falls
     * back to empty or the "no answer" text.
     */
    private long userId;
    /**
     * Cached profile read once in onCreate; while it is null the save action does nothing.
     */
    private Profile profile;

    private TextView nameTextView;

    private Spinner genderSpinner;
    /**
     * Pending birthday as yyyy-MM-dd, taken from the profile or from the date picker; it is sent
     * only together with a non-zero age.
     */
    private String birthday;
    /**
     * Starts as the profile's stored age and is recomputed only when a date is picked; 0 blocks
     * saving.
     */
    private int age;

    private TextView countryTextView;
    private TextView cityTextView;
    /**
     * Kept in step with countryTextView; its id selects the city list and is sent as country_id.
     */
    private Country country;
    /**
     * Reset to id 0 whenever a different country is picked, so a city from the previous country
     * cannot be saved with the new one.
     */
    private City city;

    private ProgressBar progressBar;

    /**
     * Request codes that onActivityResult uses to tell the country and city picker results apart.
     */
    private final int REQUEST_COUNTRY = 1;
    private final int REQUEST_CITY = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_edit_basic);

        // Get user id from intent
        Intent intent = getIntent();
        // With no extra the default 0 skips the cache lookup and the form opens empty.
        userId = intent.getLongExtra("user_id", 0);
        if(userId != 0) {
            // Get profile from cache
            profile = Cache.getInstance(getApplicationContext()).getProfile(userId);
        }

        // Set toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Name
        nameTextView = findViewById(R.id.name);
        nameTextView.setText(profile != null ? profile.getName() : null);
        ConstraintLayout nameContainer = findViewById(R.id.name_container);
        nameContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Inflate the layout
                LayoutInflater layoutInflater = getLayoutInflater();
                View dialogView = layoutInflater.inflate(R.layout.account_edit_name_dialog, null);
                final EditText nameEditText = dialogView.findViewById(R.id.name);
                // Set name
                nameEditText.setText(profile != null ? profile.getName() : null);
                // Create dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(AccountEditBasicActivity.this, R.style.AppTheme_Dialog_Default));
                builder.setTitle(R.string.profile_name);
                builder.setView(dialogView);
                // OK trims the input and accepts it only when it is non-empty and every character
                // is an ASCII letter, a character from the listed Unicode ranges, a hyphen,
                // whitespace, a comma, a period or an apostrophe. Otherwise an error dialog
                // appears and the label keeps its old text. Only the label changes here, because
                // save reads the name back from nameTextView.
                builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // Get input
                        String name = nameEditText.getText().toString().trim();
                        // Check validation
                        if(name.length() > 0 && name.matches("^[a-zA-Z-\\s,.'A-Za-z\u0100-\u017f\u0180-\u024f\u0400-\u0481\u048a-\u04ff\u0500-\u0525\u10a0-\u10c5\u10d0-\u10fa\u10fc\u13a0-\u13f4\u1401-\u166c\u166f-\u167f\u1e00-\u1eff\u3400-\u4db5\u4e00-\u9fcb]+$")) {
                            nameTextView.setText(name);
                        } else {
                            ErrorDialogs.showErrorMessage(getString(R.string.profile_fill_name_title), AccountEditBasicActivity.this);
                        }
                    }
                });
                // Cancel has no listener, so dismissing the dialog leaves the label unchanged.
                builder.setNegativeButton(R.string.action_cancel, null);
                builder.show();
            }
        });

        // Gender
        String[] genders = new String[] {
            getString(R.string.profile_gender_male),
            getString(R.string.profile_gender_female)
        };
        genderSpinner = findViewById(R.id.gender_spinner);
        ArrayAdapter<String> genderArrayAdapter = new ArrayAdapter<>(this, R.layout.account_edit_spinner_item, genders);
        genderArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(genderArrayAdapter);
        // Position 0 is male and 1 is female. Any gender other than "male", or a missing profile,
        // selects female; save maps the position back the same way.
        genderSpinner.setSelection(profile != null && profile.getGender().equals("male") ? 0 : 1);

        // Birthday
        birthday = profile != null ? profile.getBirthday() : null;
        age = profile != null ? profile.getAge() : 0;
        final TextView birthdayTextView = findViewById(R.id.birthday);
        birthdayTextView.setText(profile != null ? profile.getFormattedBirthday(this) : null);
        ConstraintLayout birthdayContainer = findViewById(R.id.birthday_container);
        birthdayContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final BirthdayPicker birthdayPicker = new BirthdayPicker();
                birthdayPicker.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        // The calendar starts at the current time and only its date fields are
                        // replaced; month is 0-based, as the picker delivers it.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        birthday = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
                        // Age is the difference of calendar years, less one while this year's
                        // birthday has not come yet.
                        Calendar today = Calendar.getInstance();
                        age = today.get(Calendar.YEAR) - year;
                        // Both sides compare 0-based months. If the picked month is 5 with day 10
                        // and today is month 5 day 9, the year difference is lowered by one; from
                        // day 10 on it stays.
                        if(today.get(Calendar.MONTH) < month || (today.get(Calendar.MONTH) == month && today.get(Calendar.DAY_OF_MONTH) < dayOfMonth)) {
                            age--;
                        }
                        // The label shows the full month name, which is separate from the
                        // yyyy-MM-dd string that gets sent.
                        birthdayTextView.setText(new SimpleDateFormat("MMMM d, yyyy").format(calendar.getTime()));
                    }
                });
                birthdayPicker.show(getSupportFragmentManager(), "birthday");
            }
        });

        // Country
        country = profile != null ? new Country(profile.getCountryId(), profile.getCountry()) : null;
        // Set country
        countryTextView = findViewById(R.id.country);
        // Id 0 counts as no country and shows the "no answer" text. The Country object is still
        // built with id 0, so the city row refuses to open.
        countryTextView.setText(profile != null && profile.getCountryId() != 0 ? profile.getCountry() : getString(R.string.profile_general_no_answer));
        ConstraintLayout countryContainer = findViewById(R.id.country_container);
        countryContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putLong("user_id", userId);
                // Open countries activity
                Intent countriesIntent = new Intent(AccountEditBasicActivity.this, AccountEditCountryActivity.class);
                countriesIntent.putExtras(bundle);
                // The chosen Country comes back through onActivityResult under REQUEST_COUNTRY.
                startActivityForResult(countriesIntent, REQUEST_COUNTRY);
            }
        });

        // City
        city = profile != null ? new City(profile.getCityId(), profile.getCity()) : null;
        // Set city
        cityTextView = findViewById(R.id.city);
        cityTextView.setText(profile != null && profile.getCityId() != 0 ? profile.getCity() : getString(R.string.profile_general_no_answer));
        ConstraintLayout cityContainer = findViewById(R.id.city_container);
        cityContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cities are listed per country, so the picker opens only once a country with a
                // non-zero id is set; it receives that Country serialized under "country".
                if(country != null && country.getId() != 0) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("user_id", userId);
                    bundle.putSerializable("country", country);
                    // Open cities activity
                    Intent citiesIntent = new Intent(AccountEditBasicActivity.this, AccountEditCityActivity.class);
                    citiesIntent.putExtras(bundle);
                    startActivityForResult(citiesIntent, REQUEST_CITY);
                } else {
                    // Show message
                    ErrorDialogs.showErrorMessage(getString(R.string.profile_country_select), AccountEditBasicActivity.this);
                }
            }
        });

        // Progress bar
        progressBar = findViewById(R.id.progress_bar);

        // Google analytics
        FirebaseAnalytics.getInstance(this).logEvent("navigate_account_edit_basic", null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflates the menu that holds action_save, which onOptionsItemSelected handles.
        inflater.inflate(R.menu.profile_edit_section_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();

        if(id == android.R.id.home) {
            onBackPressed();
        } else if(id == R.id.action_save) {
            // Saving needs a cached profile; without one the tap has no effect.
            if(profile != null) {
                // Parameters
                HashMap<String, String> params = new HashMap<>();
                params.put("name", nameTextView.getText().toString());
                params.put("gender", genderSpinner.getSelectedItemPosition() == 0 ? "male" : "female");
                // Checks run in the order birthday, country, city. The first failure shows its
                // message and returns before any request, and the partly filled params map is
                // discarded. A birthday equal to the literal "0000-01-01" is rejected just like a
                // null birthday or an age of 0.
                if(birthday != null && !birthday.equals("0000-01-01") && age != 0) {
                    params.put("birthday", birthday);
                    params.put("age", Integer.toString(age));
                } else {
                    // Show message
                    ErrorDialogs.showErrorMessage(getString(R.string.profile_fill_age_title), this);
                    return super.onOptionsItemSelected(item);
                }
                if(country != null && country.getId() != 0) {
                    params.put("country_id", Long.toString(country.getId()));
                } else {
                    // Show message
                    ErrorDialogs.showErrorMessage(getString(R.string.profile_country_select), this);
                    return super.onOptionsItemSelected(item);
                }
                if(city != null && city.getId() != 0) {
                    params.put("city_id", Long.toString(city.getId()));
                } else {
                    // Show message
                    ErrorDialogs.showErrorMessage(getString(R.string.profile_city_select), this);
                    return super.onOptionsItemSelected(item);
                }
                // Send request
                updateBasicInfo(profile.getUserId(), params);
            }
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code, or a result that is not OK such as a back press from the picker,
        // leaves the fields untouched.
        if(requestCode == REQUEST_COUNTRY && resultCode == Activity.RESULT_OK) {
            if(data != null && data.hasExtra("country")) {
                Country newCountry = (Country) data.getSerializableExtra("country");
                // Picking the same country id keeps the current city. A different id replaces city
                // with id 0 and the "no answer" label, so save will ask for a new city.
                if(newCountry != null && (country == null || newCountry.getId() != country.getId())) {
                    country = newCountry;
                    countryTextView.setText(country.getName());
                    city = new City(0, getString(R.string.profile_general_no_answer));
                    cityTextView.setText(city.getName());
                }
            }
        } else if(requestCode == REQUEST_CITY && resultCode == Activity.RESULT_OK) {
            if(data != null && data.hasExtra("city")) {
                // Unlike the country branch, the returned city is taken as it is, without
                // comparing ids.
                city = (City) data.getSerializableExtra("city");
                cityTextView.setText(city != null ? city.getName() : null);
            }
        }
    }

    /**
     * Adds section=general to the fields, blocks screen interaction and shows the progress bar
     * until the API answers. Every path that does not finish the activity unblocks the screen and
     * hides the bar again. Only onError shows a message; an empty or unparseable response just
     * restores the form without one.
     */
    private void updateBasicInfo(long userId, HashMap<String, String> params) {
        // Parameters
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("section", "general");
        parameters.putAll(params);
        // Forbid screen interaction
        DeviceUtils.allowScreenInteraction(this, false);
        // Show progress bar
        showProgressBar(true);
        API.updateAccount(parameters, getApplicationContext(), new APIListener() {
            @Override
            public void onResponse(JsonObject response) {
                if(response != null && response.has("profile")) {
                    try {
                        Profile profile = Profile.parseJSON(response.get("profile").getAsJsonObject());
                        if(profile != null) {
                            // The cache is refreshed before the profile goes back to the caller
                            // under "profile", so later cache reads for this user see the saved
                            // values.
                            Cache.getInstance(getApplicationContext()).addProfile(profile);
                            // Return to profile
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("profile", profile);
                            Intent backIntent = new Intent();
                            backIntent.putExtras(bundle);
                            setResult(RESULT_OK, backIntent);
                            // Google analytics
                            FirebaseAnalytics.getInstance(AccountEditBasicActivity.this).logEvent("event_account_update_basic", null);
                            // Close form
                            finish();
                        } else {
                            // Allow screen interaction
                            DeviceUtils.allowScreenInteraction(AccountEditBasicActivity.this, true);
                            // Hide progress bar
                            showProgressBar(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Allow screen interaction
                        DeviceUtils.allowScreenInteraction(AccountEditBasicActivity.this, true);
                        // Hide progress bar
                        showProgressBar(false);
                    }
                } else {
                    // Allow screen interaction
                    DeviceUtils.allowScreenInteraction(AccountEditBasicActivity.this, true);
                    // Hide progress bar
                    showProgressBar(false);
                }
            }
            @Override
            public void onError(int errorCode, String error, Long profileId, JsonObject data) {
                // Show message
                ErrorDialogs.showErrorMessage(error, AccountEditBasicActivity.this);
                // Allow screen interaction
                DeviceUtils.allowScreenInteraction(AccountEditBasicActivity.this, true);
                // Hide progress bar
                showProgressBar(false);
            }
        });
    }

    /**
     * The null check covers a layout in which findViewById found no progress bar.
     */
    private void showProgressBar(boolean show) {
        if(progressBar != null) {
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

}
