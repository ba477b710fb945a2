/*
 * Shows the signed-in user's mutual likes and lets the user open a profile, start a chat or
 * archive a like. onCreateView builds the views, installs an empty adapter and calls
 * getMutualLikes. That method fetches the likes from the API, caches each like and profile, and
 * swaps in a new adapter built from the reply. Pull-to-refresh and a profile activity that returns
 * RESULT_OK call it again. The context field, set in onAttach and cleared in onDetach, is shared
 * by every callback, and getMutualLikes does nothing while it is null. A banner ad is requested
 * only for a cached account that is not VIP.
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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import net.torvibex.android.api.API;
import net.torvibex.android.api.APIListener;
import net.torvibex.android.cache.Cache;
import net.torvibex.android.models.Account;
import net.torvibex.android.models.Chat;
import net.torvibex.android.models.Like;
import net.torvibex.android.models.Profile;
import net.torvibex.android.utils.AdsManager;
import net.torvibex.android.views.ErrorDialogs;
import net.torvibex.android.views.MutualsAdapter;

public class MutualsFragment extends Fragment {
    /**
     * Set in onAttach only when the host is an Activity, and cast to FragmentActivity. It is null
     * after onDetach, so the network callbacks check it before touching the cache or the UI.
     */
    private FragmentActivity context;

    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout splashLayout;
    private RecyclerView mutualsRecyclerView;
    private MutualsAdapter mutualsAdapter;

    /**
     * Request code passed to startActivityForResult for the profile screen. onActivityResult
     * matches it to decide whether to reload the list.
     */
    private final int REQUEST_PROFILE = 1;

    /**
     * Taken from the "user_id" argument, defaulting to 0. It is forwarded as "user_id" to the
     * profile and chat screens.
     */
    private long userId;
    /**
     * Looked up in the cache by userId. It stays null when there are no arguments or no cached
     * account, and then no ad is loaded.
     */
    private Account account;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mutuals, container, false);

        // With no arguments, userId stays 0 and account stays null.
        Bundle args = getArguments();
        if (args != null) {
            userId = args.getLong("user_id", 0);
            account = Cache.getInstance(context).getAccount(userId);
        }

        splashLayout = view.findViewById(R.id.splash);

        progressBar = view.findViewById(R.id.progress_bar);

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
        // A pull passes true, so the reply stops the swipe spinner instead of hiding the progress
        // bar.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                 getMutualLikes(true);
            }
        });

        mutualsRecyclerView = view.findViewById(R.id.mutuals);
        mutualsRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        // An empty adapter is installed at once so the list has an adapter before the reply
        // arrives. getMutualLikes later replaces it when likes come back.
        mutualsAdapter = new MutualsAdapter(new ArrayList<Like>(), context);
        mutualsRecyclerView.setAdapter(mutualsAdapter);
        // The first load passes false, so its completion hides the progress bar rather than the
        // swipe spinner.
        getMutualLikes(false);


        // Requires both a known account and a non-VIP one. A null account skips the banner
        // entirely.
        if (account != null && !account.isVip()) {
            final ConstraintLayout bannerLayout = view.findViewById(R.id.banner);
            AdView adView = view.findViewById(R.id.adView);
            // Banner visibility follows the load outcome: shown on success, removed from layout on
            // failure.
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
            AdRequest adRequest = AdsManager.getInstance().createAdmobRequest();
            adView.loadAd(adRequest);
        }

        // Logged once each time the view is created, not on reloads.
        FirebaseAnalytics.getInstance(context).logEvent("navigate_mutuals", null);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a profile screen that finished with RESULT_OK triggers a reload. A cancelled or
        // unrelated result leaves the list as it is.
        if (requestCode == REQUEST_PROFILE && resultCode == Activity.RESULT_OK) {
            getMutualLikes(false);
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
        // Callbacks that arrive after detach then see null and skip their UI work.
        this.context = null;
    }

    private void showProgressBar(boolean show) {
        // Guarded because the reply can arrive before the view has been created.
        if (progressBar != null)
            progressBar.setVisibility(show?View.VISIBLE:View.GONE);
    }

    private void getMutualLikes(final boolean isRefreshing) {
        // Returns before the view exists or after detach. In that case no spinner is stopped.
        if (mutualsRecyclerView == null ||  context == null) return;
        API.getMutualLikes(context.getApplicationContext(), new APIListener() {
            @Override
            public void onResponse(JsonObject response) {
                // Both keys are required. Otherwise parsing is skipped, the current list stays,
                // and only the spinner is stopped below.
                if (response != null && response.has("likes") && response.has("profiles")) {
                    try {
                        final ArrayList<Like> likes = new ArrayList<>();
                        if (response.has("likes") && response.get("likes").isJsonObject()) {
                            JsonObject likesObject = response.get("likes").getAsJsonObject();
                            if (likesObject != null) {
                                // Each entry's key is the other user's id as a string, and its
                                // value holds an optional "t" time and "s" status. For example,
                                // {"42":{"t":1000,"s":1}} becomes a Like with userId 42, time 1000
                                // and status 1.
                                Set<Map.Entry<String, JsonElement>> entrySetLikes = likesObject.entrySet();
                                for (Map.Entry<String,JsonElement> likeEntry : entrySetLikes) {
                                    // A non-numeric key throws NumberFormatException. That
                                    // exception, like a non-object value on the next line, lands
                                    // in the catch below and abandons the rest of the parsing.
                                    long likeUserId = Long.valueOf(likeEntry.getKey());
                                    JsonObject likeObject = likeEntry.getValue().getAsJsonObject();
                                    if (likeObject != null) {
                                        Like like = new Like();
                                        like.setUserId(likeUserId);
                                        if (likeObject.has("t"))
                                            like.setTime(likeObject.get("t").getAsLong());
                                        if (likeObject.has("s"))
                                            like.setStatus(likeObject.get("s").getAsInt());
                                        likes.add(like);
                                        // Each like is written to the cache as soon as it is
                                        // parsed, so likes before a failing entry are still
                                        // cached.
                                        Cache.getInstance(context.getApplicationContext()).addMutualLike(like);
                                    }
                                }
                            }
                        }

                        // Profiles are only stored in the cache here and are not handed to the
                        // adapter.
                        if (response.has("profiles") && response.get("profiles").isJsonArray()) {
                            JsonArray profilesArray = response.get("profiles").getAsJsonArray();
                            int profilesSize = profilesArray.size();
                            if (profilesSize > 0) {
                                for (int i = 0; i < profilesSize; i++) {
                                    // getAsJsonObject throws for a non-object element, which ends
                                    // parsing through the catch below. A null parse result is
                                    // skipped.
                                    Profile profile = Profile.parseJSON(profilesArray.get(i).getAsJsonObject());
                                    if (profile != null) {
                                        Cache.getInstance(context.getApplicationContext()).addProfile(profile);
                                    }
                                }
                            }
                        }

                        // A non-empty result replaces the adapter, and its listeners, rather than
                        // updating the old one. The old list is discarded.
                        if (likes.size() > 0) {
                            splashLayout.setVisibility(View.GONE);
                            mutualsAdapter = new MutualsAdapter(likes, context);
                            mutualsAdapter.setItemClickListener(new MutualsAdapter.ItemClickListener() {
                                @Override
                                public void onItemClick(Like like) {
                                    Bundle args = new Bundle();
                                    args.putLong("user_id", userId);
                                    // The profile screen receives both the viewer's id and the
                                    // liked user's id.
                                    args.putLong("profile_id", like.getUserId());
                                    Intent profileIntent = new Intent(context, ProfileActivity.class);
                                    profileIntent.putExtras(args);
                                    // Started for result so that onActivityResult can reload the
                                    // list when the profile screen reports RESULT_OK.
                                    startActivityForResult(profileIntent, REQUEST_PROFILE);
                                }

                                @Override
                                public void onItemLongClick(final Like like) {
                                    final BottomSheetDialog bottomSheet = new BottomSheetDialog(context);
                                    bottomSheet.setContentView(R.layout.mutuals_list_dialog);
                                    bottomSheet.setCancelable(true);

                                    View messageOption = bottomSheet.findViewById(R.id.message);
                                    messageOption.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (like != null && mutualsAdapter != null && context != null) {
                                                // The chat is built locally for the other user,
                                                // marked as created and writable, and passed to the
                                                // chat screen as a serializable extra.
                                                Chat chat = new Chat();
                                                chat.setCreated(true);
                                                chat.setReadonly(false);
                                                chat.setUserId(like.getUserId());

                                                Bundle args = new Bundle();
                                                args.putLong("user_id", userId);
                                                args.putSerializable("chat", chat);
                                                Intent chatIntent = new Intent(context, MessagesChatActivity.class);
                                                chatIntent.putExtras(args);
                                                startActivity(chatIntent);
                                            }
                                        }
                                    });
                                    View archiveOption = bottomSheet.findViewById(R.id.archive);
                                    archiveOption.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (like != null && mutualsAdapter != null && context != null) {
                                                // The like passed to the long press is the one
                                                // archived. The likes list captured from this reply
                                                // is what the success path shrinks.
                                                API.archiveMutualLike(like.getUserId(), context.getApplicationContext(), new APIListener() {
                                                    @Override
                                                    public void onResponse(JsonObject response) {
                                                        // A successful archive marks the cached profile as
                                                        // skipped and no longer liked or mutual. The like is
                                                        // then dropped from the cache, the adapter and the
                                                        // local list, and the splash returns once that list
                                                        // is empty. Nothing is left to update once the fragment
                                                        // is detached.
                                                        if (context == null)
                                                            return;
                                                        Profile profile = Cache.getInstance(context.getApplicationContext()).getProfile(like.getUserId());
                                                        if (profile != null) {
                                                            profile.setLiked(false);
                                                            profile.setMutual(false);
                                                            profile.setSkipped(true);
                                                            Cache.getInstance(context.getApplicationContext()).addProfile(profile);
                                                        }

                                                        Cache.getInstance(context.getApplicationContext()).removeMutualLike(like.getUserId());
                                                        mutualsAdapter.remove(like);
                                                        likes.remove(like);

                                                        bottomSheet.dismiss();
                                                        if (likes.size() == 0)
                                                            splashLayout.setVisibility(View.VISIBLE);
                                                        FirebaseAnalytics.getInstance(context).logEvent("event_likes_archive", null);
                                                    }

                                                    @Override
                                                    public void onError(int code, String message, Long id, JsonObject response) {
                                                        // 4: the user's own profile has to be filled in first
                                                        if (code == 4) {
                                                            // The server's copy of the user's own profile is
                                                            // cached and shown in the fill-in dialog. Without it
                                                            // no dialog appears, but the sheet is still closed.
                                                            if (response != null && response.has("profile") && response.get("profile").isJsonObject()) {
                                                                Profile myProfile = Profile.parseJSON(response.get("profile").getAsJsonObject());
                                                                Cache.getInstance(context).addProfile(myProfile);
                                                                ErrorDialogs.showProfileFillDialog(myProfile, context);
                                                            }
                                                        } else {
                                                            // Any other code just shows the server message.
                                                            ErrorDialogs.showErrorMessage(message, context);
                                                        }

                                                        // The sheet closes after every error, whatever the
                                                        // code.
                                                        bottomSheet.dismiss();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                    bottomSheet.show();
                                }
                            });
                            mutualsRecyclerView.setAdapter(mutualsAdapter);
                        } else {
                            // With no likes, the current adapter is emptied in place and its
                            // listeners are kept.
                            mutualsAdapter.clear();
                            splashLayout.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // The same flag chosen by the caller decides which indicator to stop. A refresh
                // with no swipe layout falls back to hiding the progress bar.
                if (isRefreshing && swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                } else {
                    showProgressBar(false);
                }
            }

            @Override
            public void onError(int code, String message, Long id, JsonObject response) {
                // A failed fetch leaves the list unchanged and only reports the message and stops
                // the indicator.
                ErrorDialogs.showErrorMessage(message, context);
                if (isRefreshing && swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                } else {
                    showProgressBar(false);
                }
            }
        });
    }
}
