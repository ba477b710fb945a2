package net.torvibex.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;

import net.torvibex.android.api.API;
import net.torvibex.android.api.APIListener;
import net.torvibex.android.cache.Cache;
import net.torvibex.android.models.Favorite;
import net.torvibex.android.models.Profile;
import net.torvibex.android.views.ErrorDialogs;
import net.torvibex.android.views.FavoritesAdapter;

/**
 * Shows the favorites of the account given by "user_id", and reloads them on swipe or when a
 * profile opened from the list returns RESULT_OK.
 */
public class FavoritesActivity extends AppCompatActivity {

    private long userId;

    private LinearLayout splashLayout;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView favoritesRecyclerView;
    private FavoritesAdapter favoritesAdapter;

    private final int REQUEST_PROFILE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);

        userId = getIntent().getLongExtra("user_id", 0L);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        splashLayout = findViewById(R.id.splash);
        progressBar = findViewById(R.id.progress_bar);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getFavorites(true);
            }
        });

        favoritesRecyclerView = findViewById(R.id.favorites);
        favoritesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        favoritesAdapter = new FavoritesAdapter(new ArrayList<Favorite>(), this);
        favoritesRecyclerView.setAdapter(favoritesAdapter);
        getFavorites(false);

        FirebaseAnalytics.getInstance(this).logEvent("navigate_favorites", null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_PROFILE && resultCode == RESULT_OK) {
            getFavorites(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showProgressBar(boolean show) {
        if (progressBar != null) {
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void getFavorites(final boolean isSwipeToRefresh) {
        if (userId == 0) {
            return;
        }

        API.getFavorites(getApplicationContext(), new APIListener() {
            @Override
            public void onResponse(JsonObject obj) {
                if (obj != null && obj.has("favorites") && obj.has("profiles")) {
                    try {
                        Cache cache = Cache.getInstance(getApplicationContext());

                        // Profiles are cached first, so that addFavorite can flag them.
                        if (obj.get("profiles").isJsonArray()) {
                            JsonArray profiles = obj.get("profiles").getAsJsonArray();
                            for (int i = 0; i < profiles.size(); i++) {
                                Profile profile = Profile.parseJSON(profiles.get(i).getAsJsonObject());
                                if (profile != null) {
                                    cache.addProfile(profile);
                                }
                            }
                        }

                        // Keys are user ids as decimal strings, each with the time "t" in seconds.
                        ArrayList<Favorite> favorites = new ArrayList<>();
                        if (obj.get("favorites").isJsonObject()) {
                            for (Map.Entry<String, JsonElement> entry : obj.get("favorites").getAsJsonObject().entrySet()) {
                                JsonObject favoriteObj = entry.getValue().getAsJsonObject();
                                Favorite favorite = new Favorite();
                                favorite.setUserId(Long.parseLong(entry.getKey()));
                                if (favoriteObj.has("t")) {
                                    favorite.setTime(favoriteObj.get("t").getAsLong());
                                }
                                favorites.add(favorite);
                                cache.addFavorite(favorite);
                            }
                        }

                        if (favorites.size() > 0) {
                            splashLayout.setVisibility(View.GONE);
                            favoritesAdapter = new FavoritesAdapter(favorites, FavoritesActivity.this);
                            favoritesAdapter.setItemClickListener(new FavoritesAdapter.ItemClickListener() {
                                @Override
                                public void onItemClick(Favorite favorite) {
                                    Bundle bundle = new Bundle();
                                    bundle.putLong("user_id", userId);
                                    bundle.putLong("profile_id", favorite.getUserId());
                                    Intent intent = new Intent(FavoritesActivity.this, ProfileActivity.class);
                                    intent.putExtras(bundle);
                                    startActivityForResult(intent, REQUEST_PROFILE);
                                }
                            });
                            favoritesRecyclerView.setAdapter(favoritesAdapter);
                        } else {
                            favoritesAdapter.clear();
                            splashLayout.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (isSwipeToRefresh) {
                    swipeRefreshLayout.setRefreshing(false);
                } else {
                    showProgressBar(false);
                }
            }

            @Override
            public void onError(int errorCode, String message, Long id, JsonObject response) {
                ErrorDialogs.showErrorMessage(message, FavoritesActivity.this);
                if (isSwipeToRefresh) {
                    swipeRefreshLayout.setRefreshing(false);
                } else {
                    showProgressBar(false);
                }
            }
        });
    }
}
