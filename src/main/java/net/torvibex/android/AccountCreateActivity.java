/*
 * Collects a sign-up form, checks each field on the device, then registers the account and signs
 * the user in. Gender, birthday, country and city live in fields that the click handlers and
 * onActivityResult fill, and the register button reads them all at once. A valid form goes to
 * createAccount, which stores the returned session token and chains into getAccount; that call
 * loads the account, caches it with its profile and opens MainActivity. The screen stays locked
 * behind a progress bar from the first request until the flow finishes, and every failure path
 * unlocks it again.
 */
package net.torvibex.android;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import net.torvibex.android.api.API;
import net.torvibex.android.api.APIListener;
import net.torvibex.android.cache.Cache;
import net.torvibex.android.models.Account;
import net.torvibex.android.models.City;
import net.torvibex.android.models.Counters;
import net.torvibex.android.models.Country;
import net.torvibex.android.models.Profile;
import net.torvibex.android.utils.DeviceUtils;
import net.torvibex.android.utils.Storage;
import net.torvibex.android.views.BirthdayPicker;
import net.torvibex.android.views.ErrorDialogs;

public class AccountCreateActivity extends AppCompatActivity {

    /**
     * Holds either "male" or "female". onCreate sets it to "male" and only the two gender buttons
     * change it, so it is never empty by the time register is pressed.
     */
    private String gender;
    private int age;
    /**
     * Birth date in yyyy-MM-dd form, as sent to the API. It stays null until a date is picked, and
     * the register check rejects null.
     */
    private String birthday;
    /**
     * Country and city come back from the picker activities. An id of 0 means no valid choice, and
     * the register and city-picker checks both test for it.
     */
    private Country country;
    private City city;
    /**
     * Request codes that let onActivityResult tell the country picker's result apart from the city
     * picker's.
     */
    private final int REQUEST_COUNTRY = 1;
    private final int REQUEST_CITY = 2;

    private ProgressBar progressBar;

    private EditText countryEditText;
    private EditText cityEditText;

    private MaterialButton genderMaleButton;
    private MaterialButton genderFemaleButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_create);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final EditText nameEditText = findViewById(R.id.name_input);

        // Male is preselected, so the male button starts with the active stroke and text color
        // while the female button keeps its layout defaults.
        gender = "male";
        genderMaleButton = findViewById(R.id.gender_male_button);

        genderMaleButton.setStrokeColorResource(R.color.buttons_gender_border_active_color);
        genderMaleButton.setTextColor(Color.parseColor("#1282fc"));

        // Each gender listener sets the field and swaps the active and inactive styling between
        // the two buttons, so only the chosen one is highlighted.
        genderMaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gender = "male";

                genderMaleButton.setStrokeColorResource(R.color.buttons_gender_border_active_color);
                genderMaleButton.setTextColor(Color.parseColor("#1282fc"));

                genderFemaleButton.setStrokeColorResource(R.color.buttons_gender_border_color);
                genderFemaleButton.setTextColor(Color.parseColor("#757575"));
            }
        });

        // Assigned after the male listener is attached. That listener reads this field only when
        // clicked, and by then onCreate has finished.
        genderFemaleButton = findViewById(R.id.gender_female_button);

        genderFemaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gender = "female";

                genderMaleButton.setStrokeColorResource(R.color.buttons_gender_border_color);
                genderMaleButton.setTextColor(Color.parseColor("#757575"));

                genderFemaleButton.setStrokeColorResource(R.color.buttons_gender_border_active_color);
                genderFemaleButton.setTextColor(Color.parseColor("#1282fc"));
            }
        });

        final EditText birthdayEditText = findViewById(R.id.birthday_input);

        // Removing the key listener stops typing, so this field can be filled only by the date
        // picker. The country and city fields use the same approach.
        birthdayEditText.setKeyListener(null);
        birthdayEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BirthdayPicker fragment = new BirthdayPicker();

                // Month arrives zero-based from DatePicker, and Calendar also uses zero-based
                // months, so it is set unchanged. The same Calendar feeds both the stored API
                // string and the displayed text.
                fragment.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {

                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, day);

                        // yyyy-MM-dd is the form sent to the server. For example, day 5 with month
                        // index 2 in year Y becomes Y-03-05.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

                        birthday = simpleDateFormat.format(calendar.getTime());

                        Calendar nowCalendar = Calendar.getInstance();

                        // Age counts calendar years only, as the current year minus the birth
                        // year. Month and day are not considered.
                        age = nowCalendar.get(Calendar.YEAR) - year;

                        // MMMM d, yyyy shows the full month name in the device's default locale.
                        // This string is for display only.
                        simpleDateFormat =  new SimpleDateFormat("MMMM d, yyyy");

                        birthdayEditText.setText(simpleDateFormat.format(calendar.getTime()));
                    }
                });

                fragment.show(getSupportFragmentManager(), "birthday");
            }
        });

        countryEditText = findViewById(R.id.country_input);

        countryEditText.setKeyListener(null);
        countryEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AccountCreateActivity.this, AccountEditCountryActivity.class);

                startActivityForResult(intent, REQUEST_COUNTRY);
            }
        });

        cityEditText = findViewById(R.id.city_input);

        cityEditText.setKeyListener(null);
        cityEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The city picker receives the chosen country in its extras, so it opens only
                // after a country with a non-zero id is set. Otherwise the user is told to pick a
                // country first.
                if(country != null && country.getId() != 0) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("country", country);

                    Intent intent = new Intent(AccountCreateActivity.this, AccountEditCityActivity.class);
                    intent.putExtras(bundle);

                    startActivityForResult(intent, REQUEST_CITY);
                }
                else {
                    ErrorDialogs.showErrorMessage(getString(R.string.profile_country_select), AccountCreateActivity.this);
                }
            }
        });

        final EditText emailEditText = findViewById(R.id.email_input);
        final EditText passwordEditText = findViewById(R.id.password_input);

        Button registerButton = findViewById(R.id.register_button);

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checks run in form order and stop at the first failure, showing one dialog for
                // that field. The name must be non-empty after trimming and must then match a
                // pattern of ASCII letters, hyphens, whitespace, commas, periods, apostrophes and
                // the listed Unicode letter ranges.
                String name = nameEditText.getText().toString().trim();

                if(name.length() == 0) {
                    ErrorDialogs.showErrorDialog(null, getString(R.string.profile_name_enter), getString(R.string.action_ok), null, AccountCreateActivity.this);

                    return;
                }
                else if(!name.matches("^[a-zA-Z-\\s,.'A-Za-z\u0100-\u017f\u0180-\u024f\u0400-\u0481\u048a-\u04ff\u0500-\u0525\u10a0-\u10c5\u10d0-\u10fa\u10fc\u13a0-\u13f4\u1401-\u166c\u166f-\u167f\u1e00-\u1eff\u3400-\u4db5\u4e00-\u9fcb]+$")) {
                    ErrorDialogs.showErrorDialog(null, getString(R.string.profile_fill_name_title), getString(R.string.action_ok), null, AccountCreateActivity.this);

                    return;
                }

                if(gender == null || gender.length() == 0) {
                    ErrorDialogs.showErrorDialog(null, getString(R.string.profile_gender_select), getString(R.string.action_ok), null, AccountCreateActivity.this);

                    return;
                }

                // The literal "0000-01-01" is also treated as no birthday entered.
                if(birthday == null || birthday.equals("0000-01-01")) {
                    ErrorDialogs.showErrorDialog(null, getString(R.string.profile_birthday_enter), getString(R.string.action_ok), null, AccountCreateActivity.this);

                    return;
                }

                // Picking a new country resets city to id 0. The check below therefore forces the
                // user to pick a city again after changing country.
                if(country == null || country.getId() == 0) {
                    ErrorDialogs.showErrorDialog(null, getString(R.string.profile_country_select), getString(R.string.action_ok), null, AccountCreateActivity.this);

                    return;
                }

                if(city == null || city.getId() == 0) {
                    ErrorDialogs.showErrorDialog(null, getString(R.string.profile_city_select), getString(R.string.action_ok), null, AccountCreateActivity.this);

                    return;
                }

                // Email must be 1 to 254 characters after trimming. It must also match
                // local@domain, where each dot-separated domain label is 1 to 63 characters,
                // starts and ends with a letter or digit, and may contain hyphens inside.
                String email = emailEditText.getText().toString().trim();

                if(email.length() == 0 || email.length() > 254) {
                    ErrorDialogs.showErrorDialog(null, getString(R.string.error_credentials_email_invalid), getString(R.string.action_ok), null, AccountCreateActivity.this);

                    return;
                }
                else if(!email.matches("^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$")) {
                    ErrorDialogs.showErrorDialog(null, getString(R.string.error_credentials_email_invalid), getString(R.string.action_ok), null, AccountCreateActivity.this);

                    return;
                }

                // The password is trimmed before checking, so surrounding spaces are neither
                // counted nor sent. Lengths of 6 to 60 inclusive pass: 5 fails and 60 passes.
                String password = passwordEditText.getText().toString().trim();

                if(password.length() < 6 || password.length() > 60) {
                    ErrorDialogs.showErrorDialog(null, getString(R.string.error_credentials_password_invalid), getString(R.string.action_ok), null, AccountCreateActivity.this);

                    return;
                }

                // Every value is sent as a string, and the long country and city ids are
                // converted.
                HashMap<String, String> params = new HashMap<>();

                params.put("name", name);
                params.put("gender", gender);
                params.put("birthday", birthday);
                params.put("country", Long.toString(country.getId()));
                params.put("city", Long.toString(city.getId()));
                params.put("email", email);
                params.put("password", password);

                createAccount(params);
            }
        });

        // The progress bar is looked up after the listeners are attached, but before any of them
        // can run. showProgressBar null-checks it anyway.
        progressBar = findViewById(R.id.progress_bar);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        firebaseAnalytics.logEvent("navigate_account_create", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button. The superclass result is still
        // returned.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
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

        // Only RESULT_OK results that carry the expected extra change state. A cancelled picker
        // leaves the previous choice and text as they were.
        if(requestCode == REQUEST_COUNTRY) {
            if(resultCode == RESULT_OK) {
                if(data != null && data.hasExtra("country")) {
                    country = (Country) data.getSerializableExtra("country");

                    if(country != null && country.getId() != 0) {
                        countryEditText.setText(country.getName());

                        // A new country invalidates the chosen city
                        city = new City(0, "");

                        cityEditText.setText(null);
                    }
                }
            }
        }
        else if(requestCode == REQUEST_CITY) {
            if(resultCode == RESULT_OK) {
                if(data != null && data.hasExtra("city")) {
                    city = (City) data.getSerializableExtra("city");

                    // A returned city with id 0 replaces the field but leaves the old text, and
                    // the register check then rejects it.
                    if(city != null && city.getId() != 0) {
                        cityEditText.setText(city.getName());
                    }
                }
            }
        }
    }

    /**
     * Locks the screen and shows progress before the request. Every branch that does not continue
     * into getAccount unlocks it again.
     */
    private void createAccount(HashMap<String, String> params) {
        DeviceUtils.allowScreenInteraction(this, false);
        showProgressBar(true);

        APIListener listener = new APIListener() {
            @Override
            public void onResponse(JsonObject response) {
                // A response without a token counts as a failure, but it only unlocks the screen
                // and shows no message.
                if(response != null && response.has("token")) {
                    // getAccount is called without the token, so the token is set on API first. It
                    // is also persisted through Storage for later sessions.
                    String sessionToken = response.get("token").getAsString();
                    Storage.saveSessionToken(sessionToken, AccountCreateActivity.this);
                    API.setSessionToken(sessionToken);

                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(AccountCreateActivity.this);
                    firebaseAnalytics.logEvent("event_account_create", null);

                    getAccount(response);
                }
                else {
                    DeviceUtils.allowScreenInteraction(AccountCreateActivity.this, true);
                    showProgressBar(false);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage, Long userId, JsonObject response) {
                DeviceUtils.allowScreenInteraction(AccountCreateActivity.this, true);
                showProgressBar(false);

                // Error code 2 shows the required-credentials dialog and 6 the already-exists
                // dialog. Any other code gets a general auth message.
                if(errorCode == 2) {
                    ErrorDialogs.showErrorDialog(null, getString(R.string.error_credentials_required), getString(R.string.action_ok), null, AccountCreateActivity.this);
                }
                else if(errorCode == 6) {
                    ErrorDialogs.showErrorDialog(null, getString(R.string.error_credentials_exists), getString(R.string.action_ok), null, AccountCreateActivity.this);
                }
                else {
                    ErrorDialogs.showErrorMessage(getString(R.string.error_auth_general), AccountCreateActivity.this);
                }
            }
        };

        API.createAccount(params, getApplicationContext(), listener);
    }

    private void getAccount(JsonObject authResponse) {
        // The account request runs only when the create response carried a token. Otherwise it
        // takes the same failure path as a bad account response.
        if(authResponse != null && authResponse.has("token")) {

            APIListener listener = new APIListener() {
                @Override
                public void onResponse(JsonObject response) {
                    // Parsing is wrapped in try so that a malformed field, such as a non-numeric
                    // uid, ends in the error path instead of throwing out of the callback.
                    try {
                        // A response without an account object is treated as a failure.
                        if(response.has("account") && response.get("account").isJsonObject()) {
                            JsonObject accountJSON = response.getAsJsonObject("account");

                            Account account = new Account();

                            // Each account field is optional and is copied only when present.
                            if(accountJSON.has("uid")) {
                                account.setUserId(accountJSON.get("uid").getAsLong());
                            }

                            if(accountJSON.has("locale")) {
                                account.setLocale(accountJSON.get("locale").getAsString());
                            }

                            if(accountJSON.has("counters")) {
                                Counters accountCounters = Counters.parseJSON(accountJSON.get("counters").getAsJsonObject());

                                account.setCounters(accountCounters);
                            }

                            if(accountJSON.has("notifier")) {
                                account.setNotifier(accountJSON.get("notifier").getAsString());
                            }

                            // The profile is cached on its own, and its balance is copied onto the
                            // account.
                            if(accountJSON.has("profile")) {
                                Profile accountProfile = Profile.parseJSON(accountJSON.get("profile").getAsJsonObject());

                                account.setBalance(accountProfile.getBalance());

                                Cache.getInstance(getApplicationContext()).addProfile(accountProfile);
                            }

                            Cache.getInstance(getApplicationContext()).addAccount(account);

                            Bundle bundle = new Bundle();
                            // MainActivity receives the user id. finish removes this screen so
                            // back cannot return to sign-up, and the lock is left on because the
                            // activity is closing.
                            bundle.putLong("user_id", account.getUserId());

                            Intent intent = new Intent(AccountCreateActivity.this, MainActivity.class);
                            intent.putExtras(bundle);

                            startActivity(intent);
                            finish();
                        }
                        else {
                            ErrorDialogs.showErrorMessage(getString(R.string.error_auth_general), AccountCreateActivity.this);
                            DeviceUtils.allowScreenInteraction(AccountCreateActivity.this, true);
                            showProgressBar(false);

                            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(AccountCreateActivity.this);
                            firebaseAnalytics.logEvent("event_account_get_error", null);
                        }
                    } catch (Exception e) {
                        ErrorDialogs.showErrorMessage(getString(R.string.error_auth_general), AccountCreateActivity.this);
                        DeviceUtils.allowScreenInteraction(AccountCreateActivity.this, true);
                        showProgressBar(false);

                        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(AccountCreateActivity.this);
                        firebaseAnalytics.logEvent("event_account_get_error", null);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage, Long userId, JsonObject response) {
                    ErrorDialogs.showErrorMessage(getString(R.string.error_auth_general), AccountCreateActivity.this);
                    DeviceUtils.allowScreenInteraction(AccountCreateActivity.this, true);
                    showProgressBar(false);

                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(AccountCreateActivity.this);
                    firebaseAnalytics.logEvent("event_account_get_error", null);
                }
            };

            API.getAccount(this, listener);
        }
        else {
            ErrorDialogs.showErrorMessage(getString(R.string.error_auth_general), this);
            DeviceUtils.allowScreenInteraction(this, true);
            showProgressBar(false);

            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            firebaseAnalytics.logEvent("event_account_get_error", null);
        }
    }

    /**
     * Shows or hides the spinner. GONE, unlike INVISIBLE, also frees its layout space, and a
     * missing view is skipped.
     */
    private void showProgressBar(boolean show) {
        if(progressBar != null) {
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
