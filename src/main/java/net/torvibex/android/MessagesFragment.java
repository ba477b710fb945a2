/*
 * Lists the signed-in user's conversations and opens the chosen one in MessagesChatActivity.
 * getChats parses the server's "chats" object into Chat items and stores every entry of the
 * "profiles" array in the shared Cache, where other screens look up profiles by user id. A chat
 * opened with startActivityForResult that returns RESULT_OK triggers another getChats. The host
 * activity is held in context between onAttach and onDetach, and getChats does nothing while it is
 * null.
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

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;

import net.torvibex.android.api.API;
import net.torvibex.android.api.APIListener;
import net.torvibex.android.cache.Cache;
import net.torvibex.android.models.Chat;
import net.torvibex.android.models.Profile;
import net.torvibex.android.views.ChatsAdapter;
import net.torvibex.android.views.ErrorDialogs;

public class MessagesFragment extends Fragment {
    /**
     * Host activity stored in onAttach and cleared in onDetach; it is used as the Context for the
     * cache, adapters, dialogs and intents.
     */
    private FragmentActivity context;

    private long userId;
    private Profile profile;

    private LinearLayout splashLayout;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView chatsRecyclerView;
    private ChatsAdapter chatsAdapter;

    /**
     * Request code matched in onActivityResult to reload after a chat screen reports a sent
     * message.
     */
    private final int REQUEST_CHAT = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_messenger, container, false);

        Bundle bundle = getArguments();
        if (bundle != null) {
            userId = bundle.getLong("user_id", 0);

            // context is already set here, because onAttach runs before onCreateView.
            Cache cache = Cache.getInstance(context);
            profile = cache.getProfile(userId);
        }

        // The host must be a MainActivity; any other host activity makes this cast throw.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setActionBarTitle(R.string.messenger_title);
        }

        splashLayout = view.findViewById(R.id.splash);

        progressBar = view.findViewById(R.id.progress_bar);

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getChats(true);
            }
        });

        chatsRecyclerView = view.findViewById(R.id.chats);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        chatsRecyclerView.setLayoutManager(linearLayoutManager);
        // A placeholder adapter so the list has one before the response arrives; getChats builds a
        // new one when chats exist.
        chatsAdapter = new ChatsAdapter(userId, new ArrayList<Chat>(), context);
        chatsRecyclerView.setAdapter(chatsAdapter);

        getChats(false);

        FirebaseAnalytics.getInstance(context).logEvent("navigate_messenger", null);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // MessagesChatActivity returns RESULT_OK only after a successful send, so plain visits do
        // not trigger a reload.
        if (requestCode == REQUEST_CHAT && resultCode == Activity.RESULT_OK) {
            getChats(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only Activity contexts are stored, and the cast assumes the activity is a
        // FragmentActivity.
        if (context instanceof Activity) {
            this.context = (FragmentActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    private void showProgressBar(boolean show) {
        if (progressBar != null) {
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The refresh flag only chooses whether the swipe spinner or the progress bar is stopped when
     * the request ends.
     */
    private void getChats(final boolean refresh) {
        if (chatsRecyclerView != null && context != null) {
            API.getChats(context.getApplicationContext(), new APIListener() {
                @Override
                public void onResponse(JsonObject response) {
                    // Both keys must exist; otherwise the list stays as it was and only the
                    // indicator is stopped.
                    if (response != null && response.has("chats") && response.has("profiles")) {
                        try {
                            ArrayList<Chat> chats = new ArrayList<>();

                            if (response.has("chats") && response.get("chats").isJsonObject()) {
                                JsonObject chatsJsonObject = response.get("chats").getAsJsonObject();
                                if (chatsJsonObject != null) {
                                    // The object keys are ignored; chats are shown in the order
                                    // Gson's JsonObject yields its entries. Fields missing from an
                                    // entry keep the Chat defaults.
                                    for (Map.Entry<String, JsonElement> entry : chatsJsonObject.entrySet()) {
                                        JsonObject chatJsonObject = entry.getValue().getAsJsonObject();
                                        if (chatJsonObject != null) {
                                            Chat chat = new Chat();
                                            if (chatJsonObject.has("uid")) {
                                                chat.setUserId(chatJsonObject.get("uid").getAsLong());
                                            }
                                            if (chatJsonObject.has("counter")) {
                                                chat.setCounter(chatJsonObject.get("counter").getAsInt());
                                            }
                                            if (chatJsonObject.has("last_uid")) {
                                                chat.setLastUserId(chatJsonObject.get("last_uid").getAsLong());
                                            }
                                            if (chatJsonObject.has("last_message")) {
                                                chat.setLastMessage(chatJsonObject.get("last_message").getAsString());
                                            }
                                            if (chatJsonObject.has("last_time")) {
                                                chat.setLastTime(chatJsonObject.get("last_time").getAsLong());
                                            }
                                            if (chatJsonObject.has("readonly")) {
                                                chat.setReadonly(chatJsonObject.get("readonly").getAsBoolean());
                                            }
                                            chats.add(chat);
                                        }
                                    }
                                }
                            }

                            // Profiles are cached before the adapter is built, so a tapped chat
                            // can find the other party in MessagesChatActivity.
                            if (response.has("profiles") && response.get("profiles").isJsonArray()) {
                                JsonArray profiles = response.get("profiles").getAsJsonArray();
                                int size = profiles.size();
                                if (size > 0) {
                                    for (int i = 0; i < size; i++) {
                                        Profile profile = Profile.parseJSON(profiles.get(i).getAsJsonObject());
                                        if (profile != null) {
                                            Cache cache = Cache.getInstance(context.getApplicationContext());
                                            cache.addProfile(profile);
                                        }
                                    }
                                }
                            }

                            if (chats.size() > 0) {
                                splashLayout.setVisibility(View.GONE);
                                chatsAdapter = new ChatsAdapter(userId, chats, context);
                                // Rebuilt on every successful load, so each new adapter gets its
                                // own click listener.
                                chatsAdapter.setItemClickListener(new ChatsAdapter.ItemClickListener() {
                                    @Override
                                    public void onItemClick(Chat chat) {
                                        Cache cache = Cache.getInstance(context.getApplicationContext());
                                        Profile profile = cache.getProfile(userId);
                                        // A chat opens when the user's cached profile is active,
                                        // or when the chat is read-only, since such a chat cannot
                                        // be written to. Otherwise the profile-fill dialog is
                                        // shown, and nothing happens when the user's own profile
                                        // is not cached or the fragment is detached.
                                        if (profile != null && (profile.isActive() || chat.isReadonly()) && context != null) {
                                            Bundle bundle = new Bundle();
                                            bundle.putLong("user_id", userId);
                                            bundle.putSerializable("chat", chat);

                                            Intent intent = new Intent(context, MessagesChatActivity.class);
                                            intent.putExtras(bundle);
                                            // Started from the fragment itself so that its own
                                            // onActivityResult receives REQUEST_CHAT.
                                            startActivityForResult(intent, REQUEST_CHAT);
                                        } else if (profile != null && context != null) {
                                            ErrorDialogs.showProfileFillDialog(profile, context);
                                        }
                                    }

                                    @Override
                                    public void onItemLongClick(Chat chat) {

                                    }
                                });
                                chatsRecyclerView.setAdapter(chatsAdapter);
                            } else {
                                // An empty "chats" object clears the rows already on screen and
                                // shows the splash.
                                chatsAdapter.clear();
                                splashLayout.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (refresh && swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    } else {
                        showProgressBar(false);
                    }
                }

                @Override
                public void onError(int statusCode, String message, Long errorId, JsonObject body) {
                    // Errors show the server's message and stop the same indicator a success
                    // would.
                    ErrorDialogs.showErrorMessage(message, context);
                    if (refresh && swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    } else {
                        showProgressBar(false);
                    }
                }
            });
        }
    }
}
