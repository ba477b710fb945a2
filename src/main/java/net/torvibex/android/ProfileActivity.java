/*
 * Shows one cached profile and lets the signed-in user like or skip it, open a chat, toggle it as
 * a favorite or report it. onCreate reads the two ids, loads the profile from Cache, fills the
 * header and photo slider, and wires the action buttons. Like, skip and the chat button first pass
 * through getActiveUserProfile, so an unfilled own profile stops them with a dialog. Like and skip
 * then call API.evaluateEncounter, and the favorite menu item calls API.addFavorite or
 * API.removeFavorite. Both kinds of reply write their results back into Cache before the screen
 * reports to its caller.
 */
package net.torvibex.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;

import net.torvibex.android.api.API;
import net.torvibex.android.api.APIListener;
import net.torvibex.android.cache.Cache;
import net.torvibex.android.models.Chat;
import net.torvibex.android.models.Favorite;
import net.torvibex.android.models.Photo;
import net.torvibex.android.models.Profile;
import net.torvibex.android.utils.DeviceUtils;
import net.torvibex.android.views.ErrorDialogs;
import net.torvibex.android.views.PhotoSliderAdapter;

/**
 * Shows the cached profile given by "profile_id" to the user given by "user_id". Like and skip
 * evaluate it and return RESULT_OK with "refresh" 1; a changed favorite returns RESULT_OK with
 * "refresh" 2 on exit.
 */
public class ProfileActivity extends AppCompatActivity {

    /**
     * Id of the signed-in user; 0 means the extra was missing and onCreate closes the screen.
     */
    private long userId;
    /**
     * When this equals userId the screen shows one's own profile, which hides the action buttons
     * and the options menu.
     */
    private long profileId;
    /**
     * Stays null only when onCreate finished early, which is why onCreateOptionsMenu checks it.
     */
    private Profile profile;

    /**
     * Assigned near the end of onCreate, so it is still null if the screen closed early;
     * showProgressBar checks for that.
     */
    private ProgressBar progressBar;

    /**
     * Set once the favorite was added or removed, so onBackPressed tells the caller to reload.
     */
    private boolean refresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        Intent intent = getIntent();
        userId = intent.getLongExtra("user_id", 0L);
        profileId = intent.getLongExtra("profile_id", 0L);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only a cached profile can be shown; without one the screen closes at once.
        profile = Cache.getInstance(getApplicationContext()).getProfile(profileId);
        // Returning here leaves every later view unwired and skips the analytics event. A
        // profileId of 0 is not tested directly and only closes the screen if the cache has no
        // profile for it.
        if (userId == 0 || profile == null) {
            finish();
            return;
        }

        // The formatted name carries the age, e.g. "Anna, 25".
        TextView nameView = findViewById(R.id.name);
        nameView.setText(profile.getFormattedName());

        TextView locationView = findViewById(R.id.location);
        locationView.setText(profile.getFormattedLocation());

        findViewById(R.id.vip_icon).setVisibility(profile.isVip() ? View.VISIBLE : View.GONE);
        findViewById(R.id.online).setVisibility(profile.isOnline() ? View.VISIBLE : View.GONE);

        final TextView photoCounterLabel = findViewById(R.id.photo_counter_label);
        ViewPager photoSlider = findViewById(R.id.photo_slider);
        if (profile.getPhotosNumber() > 0) {
            PhotoSliderAdapter adapter = new PhotoSliderAdapter(profile.getPhotosList(), PhotoSliderAdapter.SCALE_CENTER_CROP, this);
            adapter.setItemClickListener(new PhotoSliderAdapter.ItemClickListener() {
                @Override
                public void onItemClick(Photo photo, int position) {
                    // The viewer opens read-only at the tapped photo.
                    Bundle bundle = new Bundle();
                    bundle.putLong("user_id", userId);
                    bundle.putSerializable("profile", profile);
                    bundle.putBoolean("editable", false);
                    bundle.putInt("position", position);
                    Intent intent = new Intent(ProfileActivity.this, ProfilePhotoActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            photoSlider.setAdapter(adapter);
            photoSlider.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // position is zero-based, so the third of 5 photos reads "3/5".
                    photoCounterLabel.setText(Integer.toString(position + 1) + "/" + Integer.toString(profile.getPhotosNumber()));
                }
            });
            // The page listener only fires on later page changes, so the first page's label is set
            // here.
            photoCounterLabel.setText("1/" + Integer.toString(profile.getPhotosNumber()));
        } else {
            photoSlider.setVisibility(View.GONE);
            photoCounterLabel.setVisibility(View.GONE);
        }

        // One's own profile gets no actions.
        LinearLayout actionsLayout = findViewById(R.id.actions);
        actionsLayout.setVisibility(profileId != userId ? View.VISIBLE : View.GONE);

        Button skipButton = findViewById(R.id.action_skip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                evaluate(false);
            }
        });

        Button likeButton = findViewById(R.id.action_like);
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                evaluate(true);
            }
        });

        Button messageButton = findViewById(R.id.action_message);
        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChat();
            }
        });

        progressBar = findViewById(R.id.progress_bar);

        // Logged only for profiles that are actually shown, because the early return above skips
        // it.
        FirebaseAnalytics.getInstance(this).logEvent("navigate_profile", null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated only for someone else's cached profile. Otherwise the favorite item
        // is absent, and onPrepareOptionsMenu has to null-check it.
        if (profile != null && profileId != userId) {
            getMenuInflater().inflate(R.menu.profile_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The favorite item names the action that a tap would take.
        MenuItem favoriteItem = menu.findItem(R.id.action_favorite);
        if (favoriteItem != null) {
            // This re-reads the cache each time the menu is prepared; invalidateOptionsMenu after
            // a toggle is what makes the title flip.
            favoriteItem.setTitle(isFavorite() ? R.string.profile_favorite_remove : R.string.profile_favorite_add);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed so that a changed favorite is reported the same way as
            // with the back key.
            onBackPressed();
        } else if (item.getItemId() == R.id.action_favorite) {
            toggleFavorite();
        } else if (item.getItemId() == R.id.action_complain) {
            Bundle bundle = new Bundle();
            bundle.putLong("user_id", userId);
            bundle.putLong("profile_id", profileId);
            Intent intent = new Intent(this, ProfileComplainActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Without a favorite change no result is set, so the caller receives the default
        // RESULT_CANCELED.
        if (refresh) {
            Intent intent = new Intent();
            intent.putExtra("refresh", 2);
            setResult(RESULT_OK, intent);
        }
        super.onBackPressed();
    }

    private void showProgressBar(boolean show) {
        if (progressBar != null) {
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns the own profile when it is filled in. Otherwise it shows the fill dialog and returns
     * null; a missing own profile returns null without a dialog.
     */
    private Profile getActiveUserProfile() {
        // Only the cache is consulted, with no server call.
        Profile userProfile = Cache.getInstance(getApplicationContext()).getProfile(userId);
        if (userProfile != null && !userProfile.isActive()) {
            ErrorDialogs.showProfileFillDialog(userProfile, this);
            return null;
        }
        return userProfile;
    }

    /**
     * Error 4 carries the own profile, which has to be filled in first. Any other code shows the
     * server's message.
     */
    private void showError(int errorCode, String message, JsonObject response) {
        // A code-4 reply without a "profile" object shows nothing at all.
        if (errorCode == 4) {
            if (response != null && response.has("profile") && response.get("profile").isJsonObject()) {
                Profile userProfile = Profile.parseJSON(response.get("profile").getAsJsonObject());
                // The server's copy of the own profile is cached, so later getActiveUserProfile
                // checks read it.
                Cache.getInstance(getApplicationContext()).addProfile(userProfile);
                ErrorDialogs.showProfileFillDialog(userProfile, this);
            }
        } else {
            ErrorDialogs.showErrorMessage(message, this);
        }
    }

    /**
     * Likes or skips the shown profile, then closes with "refresh" 1 so the caller moves on.
     */
    private void evaluate(final boolean liked) {
        if (getActiveUserProfile() == null) {
            return;
        }

        // Touch stays blocked while the request runs, so no second tap can start another
        // evaluation; both callbacks unblock it before anything else.
        DeviceUtils.allowScreenInteraction(this, false);
        showProgressBar(true);
        API.evaluateEncounter(profileId, liked, getApplicationContext(), new APIListener() {
            @Override
            public void onResponse(JsonObject response) {
                DeviceUtils.allowScreenInteraction(ProfileActivity.this, true);
                showProgressBar(false);
                // A null reply leaves the screen open and nothing changed.
                if (response != null) {
                    // The flags keep the dating screen from offering this profile again.
                    if (liked) {
                        profile.setLiked(true);
                    } else {
                        profile.setSkipped(true);
                    }
                    // mutual is overwritten only when the reply carries it; otherwise the cached
                    // value stays.
                    if (response.has("mutual")) {
                        profile.setMutual(response.get("mutual").getAsBoolean());
                    }
                    Cache.getInstance(getApplicationContext()).addProfile(profile);

                    FirebaseAnalytics.getInstance(ProfileActivity.this).logEvent(liked ? "event_likes_add" : "event_likes_skip", null);

                    Intent intent = new Intent();
                    intent.putExtra("refresh", 1);
                    setResult(RESULT_OK, intent);
                    // Finishing here bypasses onBackPressed, so "refresh" 1 is returned even if a
                    // favorite was toggled earlier on this screen.
                    finish();
                }
            }

            @Override
            public void onError(int errorCode, String message, Long id, JsonObject response) {
                DeviceUtils.allowScreenInteraction(ProfileActivity.this, true);
                showProgressBar(false);
                showError(errorCode, message, response);
            }
        });
    }

    /**
     * Opens a writable chat with the shown profile, as the mutuals list does.
     */
    private void openChat() {
        if (getActiveUserProfile() == null) {
            return;
        }

        // The chat is built locally rather than fetched; its user id is the other side, profileId.
        Chat chat = new Chat();
        chat.setCreated(true);
        chat.setReadonly(false);
        chat.setUserId(profileId);

        Bundle bundle = new Bundle();
        bundle.putLong("user_id", userId);
        bundle.putSerializable("chat", chat);
        Intent intent = new Intent(this, MessagesChatActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * The cached favorites list tells whether the profile is a favorite.
     */
    private boolean isFavorite() {
        // Membership comes from the cached favorites only, not from the server.
        return Cache.getInstance(getApplicationContext()).getFavorite(profileId) != null;
    }

    private void toggleFavorite() {
        // The direction is fixed before the request and captured as final, so the callback updates
        // the cache in the same direction the request took.
        final boolean add = !isFavorite();

        APIListener listener = new APIListener() {
            @Override
            public void onResponse(JsonObject response) {
                if (response != null) {
                    Cache cache = Cache.getInstance(getApplicationContext());
                    if (add) {
                        Favorite favorite = new Favorite();
                        favorite.setUserId(profileId);
                        // Seconds, by integer division: 12,345,678 ms becomes 12,345.
                        favorite.setTime(System.currentTimeMillis() / 1000);
                        cache.addFavorite(favorite);
                    } else {
                        cache.removeFavorite(profileId);
                    }
                    // Set on both add and remove, so adding and then removing the favorite still
                    // reports "refresh" 2.
                    refresh = true;
                    invalidateOptionsMenu();

                    ErrorDialogs.showMessage(getString(add ? R.string.profile_favorite_added : R.string.profile_favorite_removed), ProfileActivity.this);
                    FirebaseAnalytics.getInstance(ProfileActivity.this).logEvent(add ? "event_favorites_add" : "event_favorites_remove", null);
                }
            }

            @Override
            public void onError(int errorCode, String message, Long id, JsonObject response) {
                // Unlike evaluate, the toggle never blocks touch or shows progress, so there is
                // nothing to undo here.
                showError(errorCode, message, response);
            }
        };

        if (add) {
            API.addFavorite(profileId, getApplicationContext(), listener);
        } else {
            API.removeFavorite(profileId, getApplicationContext(), listener);
        }
    }
}
