/*
 * Shows the list of users who visited the current account's profile. The view is built in
 * onCreateView, which calls getVisits once; swiping to refresh or returning from a profile screen
 * with an OK result calls it again. getVisits requests the data and stores every parsed visit and
 * profile in the shared Cache. It then either installs a fresh adapter whose rows open
 * ProfileActivity, or shows the splash view when there are no visits. Non-VIP accounts also get a
 * banner ad, which stays hidden unless it loads.
 */
package net.torvibex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;

import net.torvibex.android.api.API;
import net.torvibex.android.api.APIListener;
import net.torvibex.android.cache.Cache;
import net.torvibex.android.models.Account;
import net.torvibex.android.models.Profile;
import net.torvibex.android.models.Visit;
import net.torvibex.android.utils.AdsManager;
import net.torvibex.android.views.ErrorDialogs;
import net.torvibex.android.views.VisitsAdapter;

public class VisitsFragment extends Fragment {

    /**
     * Read from the "user_id" argument, defaulting to 0; getVisits does nothing while it is 0.
     */
    private long userId;
    private Account account;

    /**
     * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached;
     * getVisits checks for that before starting a request.
     */
    private FragmentActivity context;
    private LinearLayout splashLayout;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView visitsRecyclerView;
    private VisitsAdapter visitsAdapter;

    /**
     * Matched in onActivityResult to tell results from the profile screen opened by a row click.
     */
    private final int REQUEST_PROFILE = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_visits, container, false);

        Bundle arguments = getArguments();
        if (arguments != null) {
            userId = arguments.getLong("user_id", 0);
            // Relies on onAttach having already stored the activity, which the fragment lifecycle
            // guarantees before onCreateView. The account may be null if the cache has no entry
            // for this id.
            account = Cache.getInstance(context).getAccount(userId);
        }

        MainActivity activity = ((MainActivity)getActivity());
        if (activity != null) {
            activity.setActionBarTitle(R.string.visits_title);
        }

        splashLayout = view.findViewById(R.id.splash);
        progressBar = view.findViewById(R.id.progress_bar);

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passing true makes the callback stop the swipe spinner instead of hiding the
                // progress bar.
                getVisits(true);
            }
        });

        visitsRecyclerView = view.findViewById(R.id.visits);
        visitsRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Starts with an empty adapter so the list has one before the first response; getVisits
        // swaps in a new adapter once visits arrive.
        visitsAdapter = new VisitsAdapter(new ArrayList<Visit>(), context);
        visitsRecyclerView.setAdapter(visitsAdapter);
        getVisits(false);

        // With no cached account, no ad is requested and the banner stays in its layout default.
        if (account != null && !account.isVip()) {
            final ConstraintLayout bannerLayout = view.findViewById(R.id.banner);
            AdView adView = view.findViewById(R.id.adView);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    bannerLayout.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    bannerLayout.setVisibility(View.GONE);
                }
            });
            adView.loadAd(AdsManager.getInstance().createAdmobRequest());
        }

        FirebaseAnalytics.getInstance(context).logEvent("navigate_visits", null);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result reloads the list; cancelled or other request codes leave it as it is.
        if (requestCode == REQUEST_PROFILE && resultCode == Activity.RESULT_OK) {
            getVisits(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            this.context = (FragmentActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        this.context = null;
    }

    /**
     * The null check covers calls made before the view has been inflated.
     */
    private void showProgressBar(boolean show) {
        if (progressBar != null) {
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void getVisits(final boolean isSwipeToRefresh) {
        // Quietly skips the request when there is no user, no inflated list or no attached
        // activity, so no indicator is touched in that case.
        if (userId == 0 || visitsRecyclerView == null || context == null) {
            return;
        }

        API.getVisits(context.getApplicationContext(), new APIListener() {
            @Override
            public void onResponse(JsonObject obj) {
                // Both keys must be present for any parsing to happen; otherwise only the loading
                // indicator is cleared below.
                if (obj != null && obj.has("visits") && obj.has("profiles")) {
                    try {
                        ArrayList<Visit> visits = new ArrayList<>();
                        if (obj.has("visits") && obj.get("visits").isJsonObject()) {
                            JsonObject visitsObj = obj.get("visits").getAsJsonObject();
                            if (visitsObj != null) {
                                for(Map.Entry<String, JsonElement> visitEntry : visitsObj.entrySet()) {
                                    // Each key is a visitor's user id as a string. For example,
                                    // {"42":{"t":1000}} yields one Visit with user id 42 and time
                                    // 1000. A missing "t" leaves the time unset. A non-numeric key
                                    // throws, and the catch below then abandons the rest of the
                                    // parsing.
                                    long id = Long.parseLong(visitEntry.getKey());
                                    JsonObject visitObj = visitEntry.getValue().getAsJsonObject();
                                    if (visitObj != null) {
                                        Visit visit = new Visit();
                                        visit.setUserId(id);
                                        if (visitObj.has("t")) {
                                            visit.setTime(visitObj.get("t").getAsLong());
                                        }
                                        visits.add(visit);
                                        // Each visit is cached as soon as it is parsed, so visits
                                        // read before a later failure are still cached.
                                        Cache.getInstance(context.getApplicationContext()).addVisit(visit);
                                    }
                                }
                            }
                        }

                        // Profiles are only written to the cache here; they are not handed to the
                        // adapter directly.
                        if (obj.has("profiles") && obj.get("profiles").isJsonArray()) {
                            JsonArray profiles = obj.get("profiles").getAsJsonArray();
                            int profilesCount = profiles.size();
                            if (profilesCount > 0) {
                                for (int i = 0; i < profilesCount; i++) {
                                    Profile profile = Profile.parseJSON(profiles.get(i).getAsJsonObject());
                                    if (profile != null) {
                                        Cache.getInstance(context.getApplicationContext()).addProfile(profile);
                                    }
                                }
                            }
                        }

                        if (visits.size() > 0) {
                            splashLayout.setVisibility(View.GONE);
                            // A new adapter is built and attached on every successful load, so the
                            // click listener has to be set again each time.
                            visitsAdapter = new VisitsAdapter(visits, context);
                            visitsAdapter.setItemClickListener(new VisitsAdapter.ItemClickListener() {
                                @Override
                                public void onItemClick(Visit visit) {
                                    Bundle bundle = new Bundle();
                                    // The profile screen receives the viewing account's id as
                                    // "user_id" and the clicked visitor's id as "profile_id".
                                    bundle.putLong("user_id", userId);
                                    bundle.putLong("profile_id", visit.getUserId());

                                    Intent intent = new Intent(context, ProfileActivity.class);
                                    intent.putExtras(bundle);

                                    startActivityForResult(intent, REQUEST_PROFILE);
                                }
                            });
                            visitsRecyclerView.setAdapter(visitsAdapter);
                        } else {
                            // An empty result clears the current adapter and shows the splash view
                            // in place of the list.
                            visitsAdapter.clear();
                            splashLayout.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        // Any parse or cast failure is only logged; the indicator below is still
                        // cleared.
                        e.printStackTrace();
                    }
                }

                // Stops whichever indicator matches how this load was started: the swipe spinner
                // for a swipe, otherwise the progress bar.
                if (isSwipeToRefresh && swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                } else {
                    showProgressBar(false);
                }
            }

            @Override
            public void onError(int statusCode, String errorText, Long id, JsonObject rawJSON) {
                // Shows the server's error text, then clears the same indicator as a successful
                // response does.
                ErrorDialogs.showErrorMessage(errorText, context);
                if (isSwipeToRefresh && swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                } else {
                    showProgressBar(false);
                }
            }
        });
    }
}
