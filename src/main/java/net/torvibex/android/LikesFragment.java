/*
 * Shows the users who liked the current account, loaded from the server, with pull-to-refresh and
 * a splash view when the list is empty. onCreateView reads "user_id" from the arguments, builds
 * the views and starts a load. getLikes parses the "likes" object and the "profiles" array into
 * Cache, then builds a new LikesAdapter whose taps open ProfileActivity for a result. A long press
 * opens a sheet to like back or skip, and a successful answer removes that like from the cache,
 * the adapter and the loaded list. The host activity is stored in onAttach and cleared in
 * onDetach, and callbacks check it for null.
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;

import net.torvibex.android.api.API;
import net.torvibex.android.api.APIListener;
import net.torvibex.android.cache.Cache;
import net.torvibex.android.models.Like;
import net.torvibex.android.models.Profile;
import net.torvibex.android.views.ErrorDialogs;
import net.torvibex.android.views.LikesAdapter;

public class LikesFragment extends Fragment {
    /**
     * Set in onAttach and nulled in onDetach, so asynchronous callbacks can test it to tell
     * whether the fragment is still attached.
     */
    private FragmentActivity context;

    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout splashLayout;
    private RecyclerView likesRecyclerView;
    /**
     * Replaced by a new instance after each load that returns likes; the mutual and skip callbacks
     * read this field when their response arrives rather than keeping their own copy.
     */
    private LikesAdapter likesAdapter;

    private Profile profile;
    /**
     * Account id from the "user_id" argument; the default 0 makes getLikes return without sending
     * a request.
     */
    private long userId;

    /**
     * Request code used when opening a profile and matched again in onActivityResult.
     */
    private final int REQUEST_PROFILE = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_likes, container, false);

        //Bundle processing
        Bundle bundle = this.getArguments();
        // Without arguments userId stays 0, so the first getLikes call does nothing and the list
        // stays empty.
        if (bundle != null) {
            this.userId = bundle.getLong("user_id", 0);
            this.profile = Cache.getInstance(this.context).getProfile(this.userId);
        }

        //Initialization
        splashLayout = view.findViewById(R.id.splash);
        progressBar = view.findViewById(R.id.progress_bar);

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
        // Passes true so that, when the response arrives, the swipe spinner is stopped instead of
        // the progress bar.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                getLikes(true);
            }
        });

        likesRecyclerView = view.findViewById(R.id.likes);
        likesRecyclerView.setLayoutManager(new LinearLayoutManager(this.context));

        // Starts with an empty list so the RecyclerView has an adapter before any data arrives;
        // getLikes swaps in a new adapter once likes are loaded.
        likesAdapter = new LikesAdapter(new ArrayList<Like>(), this.context);
        likesRecyclerView.setAdapter(likesAdapter);

        // Must run after likesRecyclerView is assigned, because getLikes returns early while that
        // field is null.
        getLikes(false);

        FirebaseAnalytics.getInstance(this.context).logEvent("navigate_likes", null);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_PROFILE:
                //Someone was liked / skip
                if (resultCode == Activity.RESULT_OK) {
                    // Reloads the whole list with isRefresh false, so the progress bar path, not
                    // the swipe spinner, is used when the response comes back.
                    getLikes(false);
                }
                break;

            default: break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only an Activity host is stored; any other context leaves the field null, which turns
        // getLikes into a no-op.
        if (context instanceof Activity) {
            this.context = (FragmentActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pending API callbacks see this null and skip their cache and UI work.
        this.context = null;
    }

    /**
     * The null check covers calls made before onCreateView has found the view.
     */
    private void showProgressBar(boolean show) {
        if (progressBar != null) {
            progressBar.setVisibility(show ? ProgressBar.VISIBLE : ProgressBar.GONE);
        }
    }

    /**
     * Requests the likes list; isRefresh only chooses which loading indicator is stopped
     * afterwards. With no user id, no view or no attached activity it returns at once and touches
     * neither indicator.
     */
    private void getLikes(final boolean isRefresh) {
        if (this.userId == 0 || likesRecyclerView == null || context == null) {
            return;
        }

        API.getLikes(context.getApplicationContext(), new APIListener() {
            @Override
            public void onResponse(JsonObject response) {
                // Both keys must be present before anything is parsed; otherwise the shown list is
                // left as it was, but the indicator is still stopped below.
                if (response != null && response.has("likes") && response.has("profiles")) {
                    // A parse failure, such as a non-numeric key in Long.valueOf or a non-object
                    // entry in getAsJsonObject, is caught and printed and leaves the shown list
                    // unchanged, though likes and profiles handled before the failure are already
                    // in the cache.
                    try {
                        final ArrayList<Like> likes = new ArrayList<>();

                        //Likes
                        if (response.has("likes") && response.get("likes").isJsonObject()) {
                            JsonObject likesObject = response.get("likes").getAsJsonObject();

                            if (likesObject != null) {
                                // Each key is the id of a user who liked, and its value may carry
                                // "t" and "s". For example, an entry "42": {"s": 1} yields a Like
                                // with user id 42, status 1 and no time set.
                                for (Map.Entry<String, JsonElement> entry : likesObject.entrySet()) {
                                    // This local id hides the field userId only inside this loop.
                                    long userId = Long.valueOf(entry.getKey());
                                    JsonObject like = entry.getValue().getAsJsonObject();

                                    if (like != null) {
                                        Like likeObject = new Like();
                                        likeObject.setUserId(userId);

                                        if (like.has("t")) {
                                            likeObject.setTime(like.get("t").getAsLong());
                                        }
                                        if (like.has("s")) {
                                            likeObject.setStatus(like.get("s").getAsInt());
                                        }

                                        likes.add(likeObject);

                                        // Each like goes into the cache as soon as it is parsed,
                                        // before the list is shown.
                                        Cache.getInstance(context.getApplicationContext()).addLike(likeObject);
                                    }
                                }
                            }
                        }

                        //Profiles
                        if (response.has("profiles") && response.get("profiles").isJsonArray()) {
                            JsonArray array = response.get("profiles").getAsJsonArray();
                            int count = array.size();

                            if (count > 0) {
                                for (int i = 0; i < count; i++) {
                                    JsonElement element = array.get(i);
                                    JsonObject object = element.getAsJsonObject();

                                    // Profiles are only stored in the cache, where the mutual and
                                    // skip handlers below look them up by user id; entries that
                                    // parseJSON returns as null are skipped.
                                    Profile profile = Profile.parseJSON(object);
                                    if (profile != null) {
                                        Cache.getInstance(context.getApplicationContext()).addProfile(profile);
                                    }
                                }
                            }
                        }

                        // A non-empty result replaces the adapter rather than updating the old
                        // one, so the click listener must be set on the new instance before it is
                        // attached to the view.
                        if (likes.size() > 0) {
                            splashLayout.setVisibility(LinearLayout.GONE);

                            likesAdapter = new LikesAdapter(likes, context);
                            likesAdapter.setItemClickListener(new LikesAdapter.ItemClickListener() {
                                @Override
                                public void onItemClick(Like like) {
                                    Bundle bundle = new Bundle();
                                    // This is the fragment's userId field, because the loop
                                    // variable of the same name is out of scope here.
                                    bundle.putLong("user_id", userId);
                                    bundle.putLong("profile_id", like.getUserId());

                                    Intent intent = new Intent(context, ProfileActivity.class);
                                    intent.putExtras(bundle);

                                    // Started from the fragment, so the result comes back to this
                                    // fragment's onActivityResult under REQUEST_PROFILE.
                                    startActivityForResult(intent, REQUEST_PROFILE);
                                }

                                @Override
                                public void onItemLongClick(Like like) {
                                    // The sheet offers two actions, mutual (like back) and ignore
                                    // (skip); each sends one request and dismisses the sheet once
                                    // an answer or an error arrives.
                                    final BottomSheetDialog listDialog = new BottomSheetDialog(context);
                                    listDialog.setContentView(R.layout.likes_list_dialog);
                                    listDialog.setCancelable(true);

                                    listDialog.findViewById(R.id.mutual).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (like != null && likesAdapter != null && context != null) {
                                                API.addLike(like.getUserId(), context.getApplicationContext(), new APIListener() {
                                                    @Override
                                                    public void onResponse(JsonObject response) {
                                                        // Nothing is left to update once the fragment is detached.
                                                        if (response != null && context != null) {
                                                            // On success, the cached profile, if there is one,
                                                            // is marked liked, takes its mutual flag from the
                                                            // response and is saved back.
                                                            Profile profile = Cache.getInstance(context.getApplicationContext()).getProfile(like.getUserId());

                                                            if (profile != null) {
                                                                profile.setLiked(true);
                                                                if (response.has("mutual")) {
                                                                    profile.setMutual(response.get("mutual").getAsBoolean());
                                                                }

                                                                Cache.getInstance(context.getApplicationContext()).addProfile(profile);
                                                            }

                                                            // The like is dropped from the cache, the current
                                                            // adapter and the list captured from the load that
                                                            // built this sheet; the splash returns when that
                                                            // list becomes empty.
                                                            Cache.getInstance(context.getApplicationContext()).removeLike(like.getUserId());
                                                            likesAdapter.remove(like);
                                                            likes.remove(like);
                                                            listDialog.dismiss();

                                                            if (likes.size() == 0) {
                                                                splashLayout.setVisibility(LinearLayout.VISIBLE);
                                                            }

                                                            FirebaseAnalytics.getInstance(context).logEvent("event_likes_mutual", null);
                                                        }
                                                    }

                                                    @Override
                                                    public void onError(int errorCode, String message, Long id, JsonObject likeError) {
                                                        //Profile must be filled first
                                                        if (errorCode == 4) {
                                                            if (likeError != null && likeError.has("profile") && likeError.get("profile").isJsonObject()) {
                                                                Profile profile = Profile.parseJSON(likeError.get("profile").getAsJsonObject());

                                                                Cache.getInstance(context).addProfile(profile);
                                                                ErrorDialogs.showProfileFillDialog(profile, context);
                                                            }
                                                        } else {
                                                            ErrorDialogs.showErrorMessage(message, context);
                                                        }

                                                        // The sheet is dismissed on every error path,
                                                        // whether or not a dialog was shown.
                                                        listDialog.dismiss();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                    listDialog.findViewById(R.id.ignore).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Mirrors the mutual action, but calls skipLike, marks
                                            // the cached profile skipped instead of liked and logs
                                            // a different event.
                                            if (like != null && likesAdapter != null && context != null) {
                                                API.skipLike(like.getUserId(), context.getApplicationContext(), new APIListener() {
                                                    @Override
                                                    public void onResponse(JsonObject response) {
                                                        // Nothing is left to update once the fragment is detached.
                                                        if (response != null && context != null) {
                                                            Profile profile = Cache.getInstance(context.getApplicationContext()).getProfile(like.getUserId());

                                                            if (profile != null) {
                                                                profile.setSkipped(true);
                                                                Cache.getInstance(context.getApplicationContext()).addProfile(profile);
                                                            }

                                                            Cache.getInstance(context.getApplicationContext()).removeLike(like.getUserId());
                                                            likesAdapter.remove(like);
                                                            likes.remove(like);
                                                            listDialog.dismiss();

                                                            if (likes.size() == 0) {
                                                                splashLayout.setVisibility(LinearLayout.VISIBLE);
                                                            }

                                                            FirebaseAnalytics.getInstance(context).logEvent("event_likes_skip", null);
                                                        }
                                                    }

                                                    @Override
                                                    public void onError(int errorCode, String message, Long id, JsonObject likeError) {
                                                        //Profile must be filled first
                                                        if (errorCode == 4) {
                                                            if (likeError != null && likeError.has("profile") && likeError.get("profile").isJsonObject()) {
                                                                Profile profile = Profile.parseJSON(likeError.get("profile").getAsJsonObject());

                                                                Cache.getInstance(context).addProfile(profile);
                                                                ErrorDialogs.showProfileFillDialog(profile, context);
                                                            }
                                                        } else {
                                                            ErrorDialogs.showErrorMessage(message, context);
                                                        }

                                                        listDialog.dismiss();
                                                    }
                                                });
                                            }
                                        }
                                    });

                                    listDialog.show();
                                }
                            });
                            likesRecyclerView.setAdapter(likesAdapter);
                        } else {
                            // A valid response with no likes clears the current adapter and shows
                            // the splash.
                            likesAdapter.clear();
                            splashLayout.setVisibility(LinearLayout.VISIBLE);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Runs for every response, including ones that failed the key check or threw while
                // parsing, so the indicator never stays on after an answer.
                if (isRefresh && swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                } else {
                    showProgressBar(false);
                }
            }

            @Override
            public void onError(int errorCode, String message, Long id, JsonObject errors) {
                // The list already shown is kept; only an error message appears and the indicator
                // stops.
                ErrorDialogs.showErrorMessage(message, context);
                if (isRefresh && swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                } else {
                    showProgressBar(false);
                }
            }
        });
    }

}
