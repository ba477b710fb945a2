/*
 * Shows dating candidates one at a time, each with a photo slider and like and skip buttons.
 * Candidate IDs arrive from the server in batches stored in encounters, and their profiles go into
 * Cache. encountersOffset marks the candidate on screen, and loadNext moves forward past
 * candidates already liked or skipped, fetching a new batch at the end. evaluate sends a like or
 * skip, marks the cached profile, then calls loadNext, while encountersRetries stops fetching
 * after two batches in a row with no usable candidate and the splash is shown instead. Network
 * calls are asynchronous, so callbacks check context, which onAttach sets and onDetach clears.
 */
package net.torvibex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.torvibex.android.api.API;
import net.torvibex.android.api.APIListener;
import net.torvibex.android.cache.Cache;
import net.torvibex.android.models.Photo;
import net.torvibex.android.models.Profile;
import net.torvibex.android.views.ErrorDialogs;
import net.torvibex.android.views.PhotoSliderAdapter;

/**
 * Expects to be hosted by a MainActivity, because onCreateView casts the activity to that type to
 * set the title.
 */
public class DatingFragment extends Fragment
{
    /**
     * Request code for ProfileActivity, which a photo tap opens; onActivityResult checks the
     * result against it.
     */
    private final int REQUEST_PROFILE;
    /**
     * Request code for DatingSettingsActivity, which the search settings menu item opens.
     */
    private final int REQUEST_SEARCH;

    /**
     * The signed-in user's ID from the "user_id" argument; while it is 0, getEncounters sends
     * nothing and the settings item does nothing.
     */
    private long userId;
    /**
     * Host activity, set in onAttach and null after onDetach; asynchronous callbacks check it
     * before using Cache, dialogs or analytics.
     */
    private FragmentActivity context;

    private LinearLayout splashLayout;
    private ProgressBar progressBar;
    private ConstraintLayout encountersLayout;
    private TextView nameTextView;
    private ImageView vipImageView;
    private ImageView onlineImageView;
    private TextView locationTextView;
    private ViewPager photoSlider;
    private ConstraintLayout photoCounter;
    private TextView photoCounterLabel;
    private LinearLayout navigationLayout;

    /**
     * Candidate user IDs of the current batch; each getEncounters response that carries an
     * "encounters" array replaces the whole array.
     */
    private long[] encounters;
    /**
     * Index into encounters of the candidate on screen; -1 means none, so showEncounter shows the
     * splash.
     */
    private int encountersOffset;
    /**
     * Consecutive batches with no usable candidate; at 2, loadEncounters stops asking the server
     * until a search settings change resets it.
     */
    private int encountersRetries;

    public DatingFragment()
    {
        REQUEST_PROFILE = 1;
        REQUEST_SEARCH = 2;
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             final ViewGroup root, final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_dating, root, false);

        // Without arguments userId stays 0, so no encounters are ever requested.
        final Bundle arguments = getArguments();
        if (arguments != null)
            userId = arguments.getLong("user_id", 0L);

        final MainActivity mainActivity = (MainActivity)getActivity();
        if (mainActivity != null)
            mainActivity.setActionBarTitle(R.string.dating_title);

        splashLayout = view.findViewById(R.id.splash);
        progressBar = view.findViewById(R.id.progress_bar);
        encountersLayout = view.findViewById(R.id.encounters);
        nameTextView = view.findViewById(R.id.name);
        vipImageView = view.findViewById(R.id.vip_icon);
        onlineImageView = view.findViewById(R.id.online);
        locationTextView = view.findViewById(R.id.location);
        photoSlider = view.findViewById(R.id.photo_slider);
        photoCounter = view.findViewById(R.id.photo_counter);
        photoCounterLabel = view.findViewById(R.id.photo_counter_label);
        navigationLayout = view.findViewById(R.id.navigation);

        // Skip and like both go through evaluate, which reports to the server before moving on.
        final FloatingActionButton skipButton = view.findViewById(R.id.navigation_skip);
        skipButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                evaluate(false);
            }
        });

        final FloatingActionButton likeButton = view.findViewById(R.id.navigation_like);
        likeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                evaluate(true);
            }
        });

        // Offset -1 marks that nothing is shown yet; with no batch loaded, loadNext(false) fetches
        // from the server instead of stepping forward.
        encountersOffset = -1;
        encountersRetries = 0;

        loadNext(false);

        // context was set by onAttach, which runs before onCreateView.
        final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent("navigate_dating", null);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the search settings item never
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // A missing result intent counts as refresh 0, which matches neither case below.
        final int refresh = intent == null ? 0 : intent.getIntExtra("refresh", 0);

        if (requestCode == REQUEST_PROFILE && resultCode == Activity.RESULT_OK)
        {
            // The viewed profile was evaluated, move on to the next one
            if (refresh == 1)
                loadNext(false);
        }
        else if (requestCode == REQUEST_SEARCH && resultCode == Activity.RESULT_OK)
        {
            // Search settings changed, reload encounters from the server
            if (refresh == 3)
            {
                // The new search criteria get two fresh attempts, and refresh true is passed to
                // the server as the clear flag.
                encountersRetries = 0;
                loadNext(true);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu,
                                    @NonNull final MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.dating_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem menuItem)
    {
        // Ignored while userId is unknown or the fragment is detached.
        if (menuItem.getItemId() == R.id.dating_search_settings && userId != 0 && context != null)
        {
            final Cache cache = Cache.getInstance(context.getApplicationContext());
            final Profile profile = cache.getProfile(userId);

            // An inactive own profile gets the profile fill dialog; with no cached profile nothing
            // happens.
            if (profile != null && profile.isActive())
            {
                final Bundle bundle = new Bundle();
                bundle.putLong("user_id", userId);

                final Intent intent = new Intent(context, DatingSettingsActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_SEARCH);
            }
            else if (profile != null)
                ErrorDialogs.showProfileFillDialog(profile, context);
        }

        // The superclass result is returned for every item, including the settings item.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onAttach(@NonNull final Context context)
    {
        super.onAttach(context);

        // A context that is not an Activity leaves the field unchanged.
        if (context instanceof Activity)
            this.context = (FragmentActivity)context;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Callbacks that arrive after this see null and skip their UI work.
        context = null;
    }

    private void showProgressBar(final boolean flag)
    {
        if (progressBar != null)
            progressBar.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    private void showEncounter()
    {
        // A missing batch, or any offset outside it including the -1 set at the retry limit, shows
        // the splash.
        if (encounters == null || encountersOffset < 0 || encountersOffset >= encounters.length ||
                context == null)
        {
            encountersLayout.setVisibility(View.GONE);
            splashLayout.setVisibility(View.VISIBLE);

            return;
        }

        final long encounterId = encounters[encountersOffset];
        final Cache cache = Cache.getInstance(context.getApplicationContext());
        final Profile encounter = cache.getProfile(encounterId);

        // With no cached profile for the ID, the layout stays as it was and no visit is recorded.
        if (encounter != null)
        {
            if (nameTextView != null)
                nameTextView.setText(encounter.getFormattedName());

            if (locationTextView != null)
                locationTextView.setText(encounter.getFormattedLocation());

            if (vipImageView != null)
                vipImageView.setVisibility((encounter.isVip() ? View.VISIBLE : View.GONE));

            if (onlineImageView != null)
                onlineImageView.setVisibility((encounter.isOnline() ? View.VISIBLE : View.GONE));

            if (photoSlider != null)
            {
                // Each candidate gets a new adapter, which replaces the previous candidate's
                // photos.
                final PhotoSliderAdapter adapter = new PhotoSliderAdapter(encounter.getPhotosList(),
                        PhotoSliderAdapter.SCALE_CENTER_CROP, context);

                adapter.setItemClickListener(new PhotoSliderAdapter.ItemClickListener()
                {
                    @Override
                    public void onItemClick(final Photo photo, final int position)
                    {
                        if (context != null)
                        {
                            final Bundle bundle = new Bundle();
                            bundle.putLong("user_id", userId);
                            // ProfileActivity receives both the viewer and the viewed ID; a result
                            // with refresh 1 moves on to the next candidate.
                            bundle.putLong("profile_id", encounter.getUserId());

                            final Intent intent = new Intent(context, ProfileActivity.class);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, REQUEST_PROFILE);
                        }
                    }
                });

                photoSlider.setAdapter(adapter);
                // Only the shown encounter's listener stays
                photoSlider.clearOnPageChangeListeners();
                photoSlider.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
                {
                    @Override
                    public void onPageScrollStateChanged(int state) {}

                    @Override
                    public void onPageScrolled(int position,
                                               float positionOffset, int positionOffsetPixels) {}

                    @Override
                    public void onPageSelected(int position)
                    {
                        if (photoCounterLabel != null && position >= 0)
                        {
                            // position counts from 0, so the third of five photos reads "3/5".
                            photoCounterLabel.setText(Integer.toString(position + 1) + "/" +
                                    Integer.toString(encounter.getPhotosNumber()));
                        }
                    }
                });
            }

            if (photoCounter != null && photoCounterLabel != null)
            {
                photoCounter.setVisibility(encounter.getPhotosNumber() > 0 ?
                        View.VISIBLE : View.GONE);

                // The new adapter starts on the first page, so the label restarts at 1.
                photoCounterLabel.setText("1/" + Integer.toString(encounter.getPhotosNumber()));
            }

            if (navigationLayout != null)
                navigationLayout.setVisibility(View.VISIBLE);

            encountersLayout.setVisibility(View.VISIBLE);
            splashLayout.setVisibility(View.GONE);

            // A visit is recorded every time a candidate is displayed, including when the same one
            // is shown again.
            addVisit(encounterId);
        }
    }

    /**
     * Wraps getEncounters with the retry limit: a batch is usable when at least one ID has a
     * cached profile not yet liked or skipped. For example, from 0, two all-invalid batches in a
     * row raise the count to 2 and report maxReached, while any usable batch resets it to 0.
     */
    private void loadEncounters(final boolean refresh, final EncountersLoadCallback callback)
    {
        // Stop requesting after two consecutive loads without any usable profile
        if (encountersRetries < 2)
        {
            showProgressBar(true);

            getEncounters(refresh, new EncountersResultCallback()
            {
                @Override
                public void onResult(final long[] encounters)
                {
                    boolean allInvalid = true;

                    if (encounters != null && encounters.length > 0)
                    {
                        for (int i = 0; i < encounters.length; i++)
                        {
                            // isValidProfile reads the field, which getEncounters has already set
                            // to this same array on success.
                            if (isValidProfile(i))
                            {
                                allInvalid = false;
                                break;
                            }
                        }
                    }

                    if (allInvalid)
                        encountersRetries++;
                    else
                        encountersRetries = 0;

                    showProgressBar(false);

                    // After a failed request the array is null here, so the batch counts as all
                    // invalid.
                    callback.onLoaded(encounters, allInvalid, encountersRetries >= 2);
                }
            });
        }
        else
            callback.onLoaded(null, false, true);
    }

    /**
     * Moves to the next showable candidate. With refresh false and IDs left after the offset, it
     * steps forward and recurses past liked, skipped or uncached ones; otherwise it fetches a
     * batch, with refresh passed on as the server's clear flag. For example, in a batch of 3,
     * offset 1 moves to 2, and at offset 2 a new batch is loaded.
     */
    private void loadNext(final boolean refresh)
    {
        // An offset of -1 with a non-empty batch moves to index 0.
        if (!refresh && encounters != null && encountersOffset < encounters.length - 1)
        {
            encountersOffset++;

            if (isValidProfile(encountersOffset))
                showEncounter();
            else
                loadNext(false);
        }
        else
        {
            loadEncounters(refresh, new EncountersLoadCallback()
            {
                @Override
                public void onLoaded(final long[] encounters,
                                     final boolean allInvalid, final boolean maxReached)
                {
                    if (!allInvalid)
                    {
                        if (encounters != null && encounters.length > 0)
                        {
                            // The new batch is read from its head; if the first entry cannot be
                            // shown, the forward walk skips it.
                            encountersOffset = 0;

                            if (isValidProfile(encountersOffset))
                                showEncounter();
                            else
                                loadNext(false);
                        }
                        else
                            showEncounter();
                    }
                    else
                    {
                        // At the limit the splash is shown: the offset no longer points into
                        // the batch just loaded.
                        if (maxReached)
                        {
                            encountersOffset = -1;
                            showEncounter();
                        }
                        else
                            loadNext(true);
                    }
                }
            });
        }
    }

    /**
     * True only when position lies inside the current batch and its cached profile exists and is
     * neither liked nor skipped.
     */
    private boolean isValidProfile(final int position)
    {
        if (encounters != null && position >= 0 && position < encounters.length)
        {
            final long encounterId = encounters[position];
            final Cache cache = Cache.getInstance(context.getApplicationContext());
            final Profile encounter = cache.getProfile(encounterId);

            return encounter != null && !encounter.isLiked() && !encounter.isSkipped();
        }

        return false;
    }

    /**
     * Asks the server for a batch, stores the IDs in encounters and puts the returned profiles
     * into Cache, where isValidProfile and showEncounter look them up. When userId is 0 or the
     * fragment is detached, it returns without calling the callback.
     */
    private void getEncounters(final boolean clear, final EncountersResultCallback callback)
    {
        if (userId == 0 || context == null)
            return;

        API.getEncounters(clear, context.getApplicationContext(), new APIListener()
        {
            @Override
            public void onResponse(final JsonObject jsonObject)
            {
                try
                {
                    if (jsonObject != null)
                    {
                        // If the key is missing or not an array, the previous batch stays in the
                        // field and is still passed to the callback.
                        if (jsonObject.has("encounters") &&
                                jsonObject.get("encounters").isJsonArray())
                        {
                            final JsonArray array = jsonObject.get("encounters").getAsJsonArray();
                            final int size = array.size();

                            if (size > 0)
                            {
                                // For example, an array [17, 42] becomes encounters {17, 42}.
                                encounters = new long[size];

                                for (int i = 0; i < size; i++)
                                    encounters[i] = array.get(i).getAsLong();
                            }
                            else
                                encounters = new long[0];
                        }

                        if (jsonObject.has("profiles") &&
                                jsonObject.get("profiles").isJsonArray())
                        {
                            final JsonArray array = jsonObject.get("profiles").getAsJsonArray();
                            final int size = array.size();

                            if (size > 0)
                            {
                                for (int i = 0; i < size; i++)
                                {
                                    final Profile profile =
                                            Profile.parseJSON(array.get(i).getAsJsonObject());

                                    // Entries that Profile.parseJSON rejects are skipped, so their
                                    // IDs fail isValidProfile.
                                    if (profile != null)
                                    {
                                        final Cache cache =
                                                Cache.getInstance(context.getApplicationContext());

                                        cache.addProfile(profile);
                                    }
                                }
                            }
                        }

                        callback.onResult(encounters);

                        return;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Reached when the body is null or parsing throws.
                callback.onResult(null);
            }

            @Override
            public void onError(final int code, final String message,
                                final Long id, final JsonObject jsonObject)
            {
                // The callback gets null, which loadEncounters counts as a batch with no usable
                // candidate.
                ErrorDialogs.showErrorMessage(message, context);
                callback.onResult(null);
            }
        });
    }

    /**
     * Likes or skips the candidate on screen. With no valid offset, or with either cached profile
     * missing, it only reloads with refresh true. The user's own profile must be active, otherwise
     * the fill dialog appears and nothing is sent.
     */
    private void evaluate(final boolean liked)
    {
        if (encounters == null || encountersOffset < 0 || encountersOffset >= encounters.length)
        {
            loadNext(true);

            return;
        }

        final long encounterId = encounters[encountersOffset];
        final Cache cache = Cache.getInstance(context.getApplicationContext());
        final Profile encounterProfile = cache.getProfile(encounterId);
        final Profile userProfile = cache.getProfile(userId);

        if (encounterProfile == null || userProfile == null || context == null)
        {
            loadNext(true);

            return;
        }

        if (userProfile.isActive())
        {
            API.evaluateEncounter(encounterId, liked, context.getApplicationContext(),
                    new APIListener()
            {
                @Override
                public void onResponse(final JsonObject jsonObject)
                {
                    // Nothing is left to update once the fragment is detached.
                    if (jsonObject != null && context != null)
                    {
                        // Once marked, isValidProfile rejects this candidate, so loadNext and
                        // later batches pass over it.
                        if (liked)
                            encounterProfile.setLiked(true);
                        else
                            encounterProfile.setSkipped(true);

                        // Without a "mutual" field the profile keeps its earlier value.
                        if (jsonObject.has("mutual"))
                        {
                            encounterProfile.setMutual(
                                    jsonObject.get("mutual").getAsBoolean());
                        }

                        final Cache cache = Cache.getInstance(context.getApplicationContext());
                        cache.addProfile(encounterProfile);

                        final String event = liked ? "event_likes_add" : "event_likes_skip";
                        final FirebaseAnalytics firebaseAnalytics
                                = FirebaseAnalytics.getInstance(context);

                        firebaseAnalytics.logEvent(event, null);

                        // Only a non-null response with the fragment attached reaches this,
                        // otherwise the candidate stays on screen.
                        loadNext(false);
                    }
                }

                @Override
                public void onError(final int errorCode, final String message,
                                    final Long id, final JsonObject jsonObject)
                {
                    // Error code 4: the user's own profile must be completed first
                    if (errorCode == 4)
                    {
                        // The own profile is read from the error body; without it no dialog
                        // appears and the candidate stays on screen.
                        if (jsonObject != null && jsonObject.has("profile") &&
                                jsonObject.get("profile").isJsonObject())
                        {
                            final Profile profile =
                                    Profile.parseJSON(jsonObject.get("profile").getAsJsonObject());

                            final Cache cache = Cache.getInstance(context);
                            cache.addProfile(profile);
                            ErrorDialogs.showProfileFillDialog(profile, context);
                        }
                    }
                    else
                    {
                        // Any other error shows the server's message and fetches a cleared batch.
                        ErrorDialogs.showErrorMessage(message, context);
                        loadNext(true);
                    }
                }
            });
        }
        else
            ErrorDialogs.showProfileFillDialog(userProfile, context);
    }

    private void addVisit(final long profileId)
    {
        // A zero ID or a detached fragment sends nothing.
        if (profileId == 0 || context == null)
            return;

        final Cache cache = Cache.getInstance(context.getApplicationContext());
        final Profile profile = cache.getProfile(profileId);

        // Visits are sent only for candidates whose cached profile is active; the response and any
        // error are ignored.
        if (profile != null && profile.isActive())
        {
            API.addVisit(profileId, context.getApplicationContext(), new APIListener()
            {
                @Override
                public void onResponse(final JsonObject jsonObject) {}

                @Override
                public void onError(int code, String message, Long id, JsonObject jsonObject) {}
            });
        }
    }

    /**
     * Receives the batch's IDs, or null when the request or parsing failed.
     */
    private interface EncountersResultCallback
    {
        void onResult(final long[] encounters);
    }

    /**
     * Receives the batch together with allInvalid, meaning no candidate can be shown, and
     * maxReached, meaning the retry limit is hit.
     */
    private interface EncountersLoadCallback
    {
        void onLoaded(final long[] encounters, final boolean allInvalid, final boolean maxReached);
    }
}
