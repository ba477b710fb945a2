/*
 * Loads the country list from the API once in onCreate and lets the user pick a country, returning
 * it as the "country" extra with RESULT_OK. getCountries parses the response into Country objects.
 * It then swaps a new CountriesAdapter into the RecyclerView, with a click listener that sets the
 * result and finishes the activity.
 */
package net.torvibex.android;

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
import java.util.Map;

import net.torvibex.android.api.API;
import net.torvibex.android.api.APIListener;
import net.torvibex.android.models.Country;
import net.torvibex.android.views.CountriesAdapter;
import net.torvibex.android.views.ErrorDialogs;

public class AccountEditCountryActivity extends AppCompatActivity {

    private CountriesAdapter countriesAdapter;
    private RecyclerView countriesRecyclerView;

    private ProgressBar progressBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_edit_country);

        // Set toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Countries
        countriesRecyclerView = findViewById(R.id.countries);
        countriesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The empty adapter keeps the list valid until the response arrives.
        countriesAdapter = new CountriesAdapter(new ArrayList<Country>());
        countriesRecyclerView.setAdapter(countriesAdapter);
        // Get countries
        getCountries();

        // Progress bar
        progressBar = findViewById(R.id.progress_bar);

        // Google analytics
        FirebaseAnalytics.getInstance(this).logEvent("navigate_account_edit_country", null);
    }

    /**
     * No menu is inflated, so the toolbar shows only the up arrow handled below.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();

        if(id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void getCountries() {
        // API call
        API.getCountries(getApplicationContext(), new APIListener() {
            @Override
            public void onResponse(JsonObject response) {
                if(response != null && response.has("countries")) {
                    try {
                        JsonObject jsonCountries = response.get("countries").getAsJsonObject();
                        ArrayList<Country> countries = new ArrayList<>();
                        if(jsonCountries != null) {
                            // "countries" maps each numeric id key to the country name as a plain
                            // string. A non-numeric key or a non-string value throws into the
                            // catch, which leaves the empty list in place.
                            for(Map.Entry<String, JsonElement> data : jsonCountries.entrySet()) {
                                if(data != null) {
                                    long id = Long.valueOf(data.getKey());
                                    String name = data.getValue().getAsString();
                                    Country country = new Country();
                                    country.setId(id);
                                    country.setName(name);
                                    countries.add(country);
                                }
                            }
                        }
                        // An empty result keeps the initial empty adapter and does not hide the
                        // progress bar.
                        if(countries.size() > 0) {
                            // Re-init the adapter
                            countriesAdapter = new CountriesAdapter(countries);
                            // Set click listener
                            countriesAdapter.setItemClickListener(new CountriesAdapter.ItemClickListener() {
                                @Override
                                public void onItemClick(Country country) {
                                    if(country != null) {
                                        // Return to previous page
                                        Bundle bundle = new Bundle();
                                        bundle.putSerializable("country", country);
                                        Intent backIntent = new Intent();
                                        backIntent.putExtras(bundle);
                                        // The caller receives this under REQUEST_COUNTRY and
                                        // resets its city when the id differs from the current
                                        // country.
                                        setResult(RESULT_OK, backIntent);
                                        // Finish current activity
                                        finish();
                                    }
                                }
                            });
                            // Add adapter to the recyclerview
                            countriesRecyclerView.setAdapter(countriesAdapter);
                            // Hide progress bar
                            showProgressBar(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Shows the API's message only; the list stays as it was and nothing is retried.
            @Override
            public void onError(int errorCode, String error, Long profileId, JsonObject data) {
                // Show message
                ErrorDialogs.showErrorMessage(error, AccountEditCountryActivity.this);
            }
        });
    }

    private void showProgressBar(boolean show) {
        if(progressBar != null) {
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

}
