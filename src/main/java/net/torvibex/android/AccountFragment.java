/*
 * Shows the signed-in user's account screen: a header built from the cached profile, menu rows
 * that open favorites and settings, and a grid of featured profiles loaded from the server. The
 * user id comes from the fragment arguments. Header taps open the edit screen, and
 * onActivityResult refreshes the header from the cache once an edit returns OK. The host activity
 * is held in a field between onAttach and onDetach. Click handlers and the featured-list callback
 * check that field, so they do nothing after the fragment is detached. A logout requested by the
 * settings screen is passed on to MainActivity.
 */
package net.torvibex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import net.torvibex.android.api.API;
import net.torvibex.android.api.APIListener;
import net.torvibex.android.cache.Cache;
import net.torvibex.android.models.Account;
import net.torvibex.android.models.Avatar;
import net.torvibex.android.models.Profile;
import net.torvibex.android.views.ErrorDialogs;
import net.torvibex.android.views.FeaturedAdapter;

public class AccountFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach. Outside that window it is null, and each launch
     * helper and API callback checks it before use.
     */
    private FragmentActivity context;

    private Account account;
    private Profile profile;
    /**
     * Read from the "user_id" argument and 0 when that is absent. Every navigation and fetch path
     * treats 0 as "no account" and does nothing.
     */
    private long userId;

    private ImageView profilePhotoView;
    private TextView profileNameView;
    private TextView profileLocationView;
    private LinearLayout featuredLayout;
    private GridView featuredGridView;
    /**
     * Starts out empty and is replaced after a successful featured fetch. The grid's item-click
     * listener reads this field at click time, so it always reads from the current adapter.
     */
    private FeaturedAdapter featuredAdapter;
    private CircularProgressIndicator progressIndicator;

    /**
     * Only REQUEST_PROFILE_EDIT and REQUEST_SETTINGS are handled in onActivityResult. Results
     * coming back for the other three codes are ignored.
     */
    private final int REQUEST_PROFILE = 1;
    private final int REQUEST_PROFILE_EDIT = 2;
    private final int REQUEST_FAVORITES = 3;
    private final int REQUEST_SETTINGS = 4;
    private final int REQUEST_FEATURE = 5;

    /* LIFECYCLES */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* Set the main layout */
        View view = inflater.inflate(R.layout.fragment_account, container, false);

        /* Get ID of the user account */
        Bundle arguments = getArguments();
        // Without arguments, userId stays 0 and account and profile stay null. The header then
        // shows empty text, and every click handler and the featured fetch are no-ops.
        if(arguments != null) {
            this.userId = arguments.getLong("user_id", 0);
            // The context used here was stored by onAttach, which the fragment lifecycle runs
            // before onCreateView.
            this.account = Cache.getInstance(context).getAccount(userId);
            this.profile = Cache.getInstance(context).getProfile(userId);
        }

        /* Set action bar title */
        MainActivity activity = (MainActivity) getActivity();
        if(activity != null) {
            activity.setActionBarTitle(R.string.account_title);
        }

        /* Setup views */
        ConstraintLayout profileLayout = view.findViewById(R.id.profile);
        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editProfile(userId, context);
            }
        });

        profilePhotoView = view.findViewById(R.id.profile_photo);
        profilePhotoView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                editProfile(userId, context);
            }
        });
        if(profile != null) {
            Avatar avatar = profile.getAvatar();
            if(avatar != null) {
                int placeholderId;
                // Any gender value other than "male" picks the female placeholder. The same
                // drawable is shown while loading and if loading fails. When there is no avatar,
                // no image request is made and the view keeps whatever the inflated layout gave
                // it.
                if(this.profile.getGender().equals("male")) {
                    placeholderId = R.drawable.photo_male_rounded;
                } else {
                    placeholderId = R.drawable.photo_female_rounded;
                }

                Glide.with(this)
                        .load(avatar.getPreview75())
                        .apply(RequestOptions.circleCropTransform()
                                .placeholder(placeholderId)
                                .error(placeholderId))
                        .into(profilePhotoView);
            }
        }

        profileNameView = view.findViewById(R.id.profile_name);
        // Passing null clears the text when no cached profile exists.
        profileNameView.setText(profile != null ? profile.getFormattedName() : null);
        profileNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editProfile(userId, context);
            }
        });

        profileLocationView = view.findViewById(R.id.profile_location);
        profileLocationView.setText(profile != null ? profile.getFormattedLocation() : null);
        profileLocationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editProfile(userId, context);
            }
        });

        ConstraintLayout menuFavorites = view.findViewById(R.id.menu_favorites);
        menuFavorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both checks must pass: a fragment with no user, or one that is already detached,
                // ignores the tap.
                if (userId != 0 && context != null) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("user_id", userId);
                    Intent intent = new Intent(context, FavoritesActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, REQUEST_FAVORITES);
                }
            }
        });

        ConstraintLayout menuSettings = view.findViewById(R.id.menu_settings);
        menuSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (userId != 0 && context != null) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("user_id", userId);
                    Intent intent = new Intent(context, SettingsActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, REQUEST_SETTINGS);
                }
            }
        });

        progressIndicator = view.findViewById(R.id.progress_indicator);
        featuredLayout = view.findViewById(R.id.featured);
        featuredGridView = view.findViewById(R.id.featured_grid);
        // An empty adapter is attached right away so the grid has one before getFeatured's
        // response arrives; the callback later swaps in a filled adapter.
        featuredAdapter = new FeaturedAdapter(new ArrayList<Long>(), context);
        featuredGridView.setAdapter(featuredAdapter);
        featuredGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 holds the add-featured entry, whose id is 0, so this check skips it.
                // Any other entry opens ProfileActivity with both the viewer's id and the tapped
                // profile's id.
                Long profileId = (Long) featuredAdapter.getItem(position);
                if(userId != 0 && profileId != 0) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("user_id", userId);
                    bundle.putLong("profile_id", profileId);
                    Intent intent = new Intent(context, ProfileActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, REQUEST_PROFILE);
                }
            }
        });

        /* Get list of featured profiles from API */
        getFeatured();

        /* Log analytics event */
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        // Logged on every view creation, so returning to this screen logs the event again.
        analytics.logEvent("navigate_account", null);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After an edit, the header is re-read from the cache rather than from the returned
        // Intent. The photo is loaded through getPhotoPreview(200, 200) here, while onCreateView
        // uses the avatar's 75 preview.
        if(requestCode == REQUEST_PROFILE_EDIT && resultCode == Activity.RESULT_OK && userId != 0 && context != null) {
            profile = Cache.getInstance(context).getProfile(userId);
            if(profile != null) {
                int placeholderId;
                if(profile.getGender().equals("male")) {
                    placeholderId = R.drawable.photo_male_rounded;
                } else {
                    placeholderId = R.drawable.photo_female_rounded;
                }

                Glide.with(context)
                        .load(profile.getPhotoPreview(200, 200))
                        .apply(RequestOptions.circleCropTransform()
                                .placeholder(placeholderId)
                                .error(placeholderId))
                        .into(profilePhotoView);
                profileNameView.setText(profile.getFormattedName());
                profileLocationView.setText(profile.getFormattedLocation());
            }
        } else if(requestCode == REQUEST_SETTINGS && resultCode == Activity.RESULT_OK) {
            // The settings screen signals logout through a boolean "logout" extra. A missing extra
            // reads as false, and nothing happens.
            if(data != null) {
                /* Get result and logout */
                if(data.getBooleanExtra("logout", false)) {
                    MainActivity activity = (MainActivity) getActivity();
                    if(activity != null) {
                        activity.logout();
                    }
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity host is stored, and it is cast to FragmentActivity. A non-Activity
        // context leaves the field null, which disables every guarded action.
        if(context instanceof Activity) {
            this.context = (FragmentActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the field is how pending API callbacks detect the detach: they test context for
        // null before touching views.
        this.context = null;
    }

    /* LAYOUT */

    private void showProgressIndicator(boolean show) {
        // The field is null until onCreateView runs, so early calls are ignored.
        if(progressIndicator != null) {
            progressIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /* MISC */

    private void editProfile(long id, Context context) {
        // A zero id or a null context makes the tap a silent no-op.
        if(id != 0 && context != null) {
            Bundle bundle = new Bundle();
            bundle.putLong("user_id", id);
            Intent intent = new Intent(context, AccountEditActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_PROFILE_EDIT);
        }
    }

    /* ATOMS */

    private void getFeatured() {
        // All three conditions must hold: a known user, views already built by onCreateView, and a
        // fragment that is still attached. Otherwise no request is sent and the progress indicator
        // is never shown.
        if(userId != 0 && featuredGridView != null && context != null) {
            /* Display progress */
            showProgressIndicator(true);

            // The application context is passed to the API call rather than the activity itself.
            API.getFeatured(context.getApplicationContext(), new APIListener() {
                @Override
                public void onResponse(JsonObject data) {
                    // Nothing is filled in once the fragment is detached.
                    if(data != null && context != null) {
                        // Both keys must be present, or the grid is left unchanged. The progress
                        // indicator is still hidden further down either way.
                        if(data.has("users") && data.has("profiles")) {
                            try {
                                ArrayList<Long> profileIds = new ArrayList<>();
                                if(data.has("users") && data.get("users").isJsonArray()) {
                                    JsonArray users = data.get("users").getAsJsonArray();
                                    if(users != null) {
                                        /* Leading 0 entry for the "add featured" item */
                                        profileIds.add(0L);
                                        // Example: users [12, 0, 37] gives profileIds [0, 12, 37].
                                        // Server zeros are dropped, so only the leading entry
                                        // carries id 0. A non-numeric element makes getAsLong
                                        // throw, which lands in the catch with the grid unchanged.
                                        for (JsonElement user : users) {
                                            long dataUserId = user.getAsLong();
                                            if(dataUserId != 0) {
                                                profileIds.add(dataUserId);
                                            }
                                        }
                                    }
                                }

                                if(data.has("profiles") && data.get("profiles").isJsonArray()) {
                                    JsonArray profiles = data.get("profiles").getAsJsonArray();
                                    int profilesCount = profiles.size();
                                    if(profilesCount > 0) {
                                        for(int i = 0; i < profilesCount; i++) {
                                            // Each parsed profile is added to the cache before the
                                            // adapter is built. Entries for which parseJSON
                                            // returns null are skipped.
                                            Profile item = Profile.parseJSON(profiles.get(i).getAsJsonObject());
                                            if(item != null) {
                                                /* Add profile to the cache */
                                                Cache.getInstance(context.getApplicationContext()).addProfile(item);
                                            }
                                        }
                                    }
                                }

                                // Whenever "users" is a JSON array, even an empty one, this list
                                // holds at least the leading 0. The section then shows with only
                                // the add item. It is hidden only when "users" is not an array.
                                if(profileIds.size() > 0) {
                                    featuredLayout.setVisibility(View.VISIBLE);
                                    featuredAdapter = new FeaturedAdapter(profileIds, context);
                                    // Tapping the add item opens AccountFeatureActivity only for
                                    // an active cached profile. An inactive profile gets the
                                    // fill-profile dialog instead, and with no cached profile
                                    // nothing happens.
                                    featuredAdapter.setAddFeaturedListener(new FeaturedAdapter.AddFeaturedListener() {
                                        @Override
                                        public void onClick() {
                                            if (userId != 0 && context != null) {
                                                Profile profile = Cache.getInstance(context.getApplicationContext()).getProfile(userId);
                                                if(profile != null && profile.isActive()) {
                                                    Bundle bundle = new Bundle();
                                                    bundle.putLong("user_id", userId);
                                                    Intent intent = new Intent(context, AccountFeatureActivity.class);
                                                    intent.putExtras(bundle);
                                                    startActivityForResult(intent, REQUEST_FEATURE);
                                                } else if(profile != null) {
                                                    ErrorDialogs.showProfileFillDialog(profile, context);
                                                }
                                            }
                                        }
                                    });
                                    // This replaces the empty adapter set in onCreateView. The
                                    // item-click listener picks up the new one through the field.
                                    featuredGridView.setAdapter(featuredAdapter);
                                } else {
                                    /* If no profiles, hide the layout */
                                    featuredLayout.setVisibility(View.GONE);
                                }
                            } catch(Exception e) {
                                // Any exception during parsing or binding is printed and
                                // swallowed. The progress indicator is hidden after this block
                                // regardless.
                                e.printStackTrace();
                            }
                        }
                    }

                    /* Hide progress */
                    showProgressIndicator(false);
                }

                // A failed fetch hides the progress indicator and shows the server's message. No
                // retry is made, and the featured section keeps its previous state.
                @Override
                public void onError(int statusCode, String errorMessage, Long id, JsonObject data) {
                    /* Hide progress */
                    showProgressIndicator(false);

                    /* Display error message */
                    ErrorDialogs.showErrorMessage(errorMessage, context);
                }
            });
        }
    }

}
