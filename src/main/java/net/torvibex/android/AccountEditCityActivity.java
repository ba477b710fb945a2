/*
 * Shows the cities of the country passed in the "country" extra and returns the tapped one to the
 * caller as the "city" extra with RESULT_OK. onCreate sets up an empty list and immediately loads
 * all cities of that country. The search button reloads the list with the trimmed query. Each
 * successful response builds a new CitiesAdapter that replaces the previous one. If no country was
 * passed, nothing is loaded and the search button does nothing.
 */
package net.torvibex.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import net.torvibex.android.models.City;
import net.torvibex.android.models.Country;
import net.torvibex.android.views.CitiesAdapter;
import net.torvibex.android.views.ErrorDialogs;

public class AccountEditCityActivity extends AppCompatActivity {

    /**
     * Read from the intent; null disables both the first load and searching.
     */
    private Country country;

    private EditText searchEditText;

    private CitiesAdapter citiesAdapter;
    private RecyclerView citiesRecyclerView;

    private ProgressBar progressBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_edit_city);

        // Get country from intent
        country = (Country) getIntent().getSerializableExtra("country");

        // Set toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Search
        searchEditText = findViewById(R.id.search_input);
        Button searchButton = findViewById(R.id.search_button);
        // An empty query goes through the same call as the first load, so it lists all cities
        // again.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(country != null) {
                    String query = searchEditText.getText().toString().trim();
                    if(query.length() > 0) {
                        // Search cities in country
                        getCities(country.getId(), query);
                    } else {
                        // Get all cities in country
                        getCities(country.getId(), "");
                    }
                }
            }
        });

        // Cities
        citiesRecyclerView = findViewById(R.id.cities);
        citiesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The empty adapter keeps the list valid until the first response replaces it.
        citiesAdapter = new CitiesAdapter(new ArrayList<City>());
        citiesRecyclerView.setAdapter(citiesAdapter);
        // Get all cities in country
        if(country != null) {
            getCities(country.getId(), "");
        }

        // Progress bar
        progressBar = findViewById(R.id.progress_bar);

        // Google analytics
        FirebaseAnalytics.getInstance(this).logEvent("navigate_account_edit_city", null);
    }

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

    /**
     * Each response replaces the whole list with a fresh adapter, so results are never merged with
     * those of an earlier query.
     */
    private void getCities(long countryId, String query) {
        // API call
        API.getCities(countryId, query, getApplicationContext(), new APIListener() {
            @Override
            public void onResponse(JsonObject response) {
                if(response != null && response.has("cities")) {
                    try {
                        // "cities" is an object keyed by numeric city id. Each value is an object
                        // with optional name, region and area strings, and values that are not
                        // objects are skipped.
                        JsonObject jsonCities = response.get("cities").getAsJsonObject();
                        ArrayList<City> cities = new ArrayList<>();
                        if(jsonCities != null) {
                            for(Map.Entry<String, JsonElement> data : jsonCities.entrySet()) {
                                if(data != null) {
                                    // A key that is not a number throws; the catch below prints
                                    // the stack trace and leaves the previous list on screen.
                                    long id = Long.parseLong(data.getKey());
                                    if(data.getValue().isJsonObject()) {
                                        JsonObject jsonCity = data.getValue().getAsJsonObject();
                                        if(jsonCity != null) {
                                            City city = new City();
                                            city.setId(id);
                                            if(jsonCity.has("name")) {
                                                city.setName(jsonCity.get("name").getAsString());
                                            }
                                            if(jsonCity.has("region")) {
                                                city.setRegion(jsonCity.get("region").getAsString());
                                            }
                                            if(jsonCity.has("area")) {
                                                city.setArea(jsonCity.get("area").getAsString());
                                            }
                                            cities.add(city);
                                        }
                                    }
                                }
                            }
                        }
                        // Re-init the adapter
                        citiesAdapter = new CitiesAdapter(cities);
                        // Set click listener
                        citiesAdapter.setItemClickListener(new CitiesAdapter.ItemClickListener() {
                            @Override
                            public void onItemClick(City city) {
                                // The tapped city reaches the caller's onActivityResult under
                                // REQUEST_CITY, where it replaces the pending city.
                                if(city != null) {
                                    // Return to previous page
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("city", city);
                                    Intent backIntent = new Intent();
                                    backIntent.putExtras(bundle);
                                    setResult(RESULT_OK, backIntent);
                                    // Finish current activity
                                    finish();
                                }
                            }
                        });
                        // Add adapter to the recyclerview
                        citiesRecyclerView.setAdapter(citiesAdapter);
                        // Hide progress bar
                        showProgressBar(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Errors only show the message; the list keeps its previous contents and the progress
            // bar is left as it was.
            @Override
            public void onError(int errorCode, String error, Long profileId, JsonObject data) {
                // Show message
                ErrorDialogs.showErrorMessage(error, AccountEditCityActivity.this);
            }
        });
    }

    /**
     * The progress bar is hidden only after a parsed response; error and parse-failure paths do
     * not touch it.
     */
    private void showProgressBar(boolean show) {
        if(progressBar != null) {
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

}
