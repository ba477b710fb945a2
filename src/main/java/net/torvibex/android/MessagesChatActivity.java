/*
 * Shows one conversation and lets the user reply in it. The launching intent supplies the
 * signed-in user's id and a serialized chat, and the other party's cached profile fills the
 * toolbar. getMessages loads the whole thread and swaps in a new adapter, while sendMessage posts
 * one message and appends the server's copy to the current adapter. A successful send sets
 * refresh, and onBackPressed turns that into RESULT_OK so the caller can reload its chat list. A
 * read-only chat hides the compose bar and the options menu and ignores taps on the toolbar photo.
 */
package net.torvibex.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import net.torvibex.android.api.API;
import net.torvibex.android.api.APIListener;
import net.torvibex.android.cache.Cache;
import net.torvibex.android.models.Avatar;
import net.torvibex.android.models.Chat;
import net.torvibex.android.models.Message;
import net.torvibex.android.models.Profile;
import net.torvibex.android.views.ErrorDialogs;
import net.torvibex.android.views.MessagesAdapter;

public class MessagesChatActivity extends AppCompatActivity {
    /**
     * Id of the signed-in user. It is passed to the adapter and used in sendMessage to check that
     * this user's cached profile is active; 0 means the extra was missing.
     */
    private long userId;
    /**
     * Profile of the other party, taken from the cache under chat.getUserId(). It stays null when
     * that id is not cached, which leaves the toolbar unfilled and makes sendMessage do nothing.
     */
    private Profile profile;
    /**
     * May be null. sendMessage replaces it with a fresh Chat when the server reports that the
     * conversation was just created.
     */
    private Chat chat;

    /**
     * Set to true after the first successful send, and read only by onBackPressed to report a
     * change to the caller.
     */
    private boolean refresh;

    private LinearLayout splashLayout;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView messagesRecyclerView;
    private MessagesAdapter messagesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        Intent intent = getIntent();
        userId = intent.getLongExtra("user_id", 0);
        chat = (Chat) intent.getSerializableExtra("chat");

        // The profile lookup needs both extras; without either one the toolbar keeps its plain
        // layout.
        if (chat != null && userId != 0) {
            Cache cache = Cache.getInstance(getApplicationContext());
            profile = cache.getProfile(chat.getUserId());
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (profile != null) {
            ImageView photoView = toolbar.findViewById(R.id.toolbar_photo);
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Read-only chats do not open the other party's profile, even though the photo
                    // is shown.
                    if (userId != 0 && chat != null && !chat.isReadonly()) {
                        Bundle bundle = new Bundle();
                        bundle.putLong("user_id", userId);
                        bundle.putLong("profile_id", profile.getUserId());
                        Intent intent = new Intent(MessagesChatActivity.this, ProfileActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            });
            Avatar avatar = profile.getAvatar();
            if (avatar != null) {
                // Any gender value other than "male" gets the female placeholder, which is also
                // shown if the avatar load fails.
                int placeholder = profile.getGender().equals("male") ? R.drawable.photo_male_rounded : R.drawable.photo_female_rounded;
                Glide.with(this)
                        .load(avatar.getPreview75())
                        .apply(RequestOptions.circleCropTransform().placeholder(placeholder).error(placeholder))
                        .into(photoView);
            }

            TextView nameView = toolbar.findViewById(R.id.toolbar_title);
            nameView.setText(profile.getName());

            View onlineView = toolbar.findViewById(R.id.toolbar_online);
            onlineView.setVisibility(profile != null && profile.isOnline() ? View.VISIBLE : View.GONE);
        }
        setSupportActionBar(toolbar);
        // getSupportActionBar only returns the toolbar after setSupportActionBar, so this order is
        // required.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        splashLayout = findViewById(R.id.splash);

        progressBar = findViewById(R.id.progress_bar);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        // Pull-to-refresh stays off until a load returns at least one message or a send succeeds.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getMessages(true);
            }
        });

        messagesRecyclerView = findViewById(R.id.messages);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        messagesRecyclerView.setLayoutManager(linearLayoutManager);
        // An empty adapter is attached now so the list has one before the response arrives;
        // getMessages later replaces it with a new instance.
        messagesAdapter = new MessagesAdapter(userId, new ArrayList<Message>(), this);
        messagesRecyclerView.setAdapter(messagesAdapter);
        messagesRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A shrinking bottom edge, for example when the soft keyboard opens, keeps the
                // newest message in view. The 100 ms delay lets the new layout settle first; with
                // 20 items the list scrolls to position 19.
                if (bottom < oldBottom && messagesAdapter.getItemCount() > 0) {
                    messagesRecyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            messagesRecyclerView.smoothScrollToPosition(messagesAdapter.getItemCount() - 1);
                        }
                    }, 100);
                }
            }
        });

        // Runs after the list views are found, because getMessages does nothing while
        // messagesRecyclerView is null.
        getMessages(false);

        ConstraintLayout composeLayout = findViewById(R.id.compose);
        // A null chat still shows the compose bar, but the send handler below also needs a
        // non-null chat.
        composeLayout.setVisibility(chat == null || !chat.isReadonly() ? View.VISIBLE : View.GONE);

        final EditText composeEditText = findViewById(R.id.compose_message);
        ImageButton sendButton = findViewById(R.id.compose_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (chat != null && !chat.isReadonly() && composeEditText != null) {
                    String text = composeEditText.getText().toString().trim();
                    if (text.length() > 0) {
                        // Only trimmed text is sent, so whitespace-only input sends nothing. It is
                        // HTML-escaped first, for example "a<b" becomes "a&lt;b". The field is
                        // cleared at once, before the server answers.
                        sendMessage(TextUtils.htmlEncode(text));
                        composeEditText.setText("");
                    }
                }
            }
        });

        FirebaseAnalytics.getInstance(this).logEvent("navigate_messenger_chat", null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The complaint menu is added only for writable chats.
        if (chat != null && !chat.isReadonly()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.chat_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Handles the toolbar's up arrow, so it reports a result the same way the back button
            // does.
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_complain:
                // A missing user id or uncached profile makes the complaint item do nothing.
                if (userId != 0 && profile != null) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("user_id", userId);
                    bundle.putLong("profile_id", profile.getUserId());
                    Intent intent = new Intent(this, ProfileComplainActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The bundle is empty; the caller only checks the result code.
        if (refresh) {
            Bundle bundle = new Bundle();
            Intent intent = new Intent();
            intent.putExtras(bundle);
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
     * Fetches the thread with the other party's id, chat.getUserId(). The refresh parameter
     * shadows the field and only chooses which loading indicator to stop. Message fields missing
     * from the JSON keep the Message defaults.
     */
    private void getMessages(final boolean refresh) {
        if (chat != null && messagesRecyclerView != null) {
            API.getMessages(chat.getUserId(), getApplicationContext(), new APIListener() {
                @Override
                public void onResponse(JsonObject response) {
                    // A response without "messages" leaves the list and splash as they are, but
                    // the indicator below is still stopped.
                    if (response != null && response.has("messages")) {
                        try {
                            JsonArray messagesJsonArray = response.get("messages").getAsJsonArray();
                            ArrayList<Message> messages = new ArrayList<>();
                            if (messagesJsonArray != null && messagesJsonArray.size() > 0) {
                                for (int i = 0; i < messagesJsonArray.size(); i++) {
                                    JsonObject messageJsonObject = messagesJsonArray.get(i).getAsJsonObject();
                                    if (messageJsonObject != null) {
                                        Message message = new Message();
                                        if (messageJsonObject.has("sid")) {
                                            message.setSenderId(messageJsonObject.get("sid").getAsLong());
                                        }
                                        if (messageJsonObject.has("type")) {
                                            message.setType(messageJsonObject.get("type").getAsInt());
                                        }
                                        if (messageJsonObject.has("text")) {
                                            message.setText(messageJsonObject.get("text").getAsString());
                                        }
                                        if (messageJsonObject.has("time")) {
                                            message.setTime(messageJsonObject.get("time").getAsLong());
                                        }
                                        messages.add(message);
                                    }
                                }
                            }
                            if (messages.size() > 0) {
                                splashLayout.setVisibility(View.GONE);
                                // A new adapter holding the parsed list replaces the old one
                                // instead of merging into it, so a refresh reloads the thread in
                                // full.
                                messagesAdapter = new MessagesAdapter(userId, messages, MessagesChatActivity.this);
                                messagesRecyclerView.setAdapter(messagesAdapter);
                                // Scrolls to the last index, for example position 4 when 5
                                // messages arrived.
                                messagesRecyclerView.smoothScrollToPosition(messagesAdapter.getItemCount() - 1);
                                swipeRefreshLayout.setEnabled(true);
                                FirebaseAnalytics.getInstance(MessagesChatActivity.this).logEvent("event_messenger_chat_read", null);
                            } else {
                                splashLayout.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            splashLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    // A pull-to-refresh stops the swipe spinner; the first load hides the progress
                    // bar instead.
                    if (refresh && swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    } else {
                        showProgressBar(false);
                    }
                }

                @Override
                public void onError(int statusCode, String message, Long errorId, JsonObject body) {
                    ErrorDialogs.showErrorMessage(message, MessagesChatActivity.this);
                    if (refresh && swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    } else {
                        showProgressBar(false);
                    }
                }
            });
        }
    }

    /**
     * The message goes to this.profile.getUserId(). The local profile read from the cache is the
     * signed-in user's own profile. An inactive own profile opens the profile-fill dialog instead
     * of sending, and if the user's own profile is not cached nothing happens.
     */
    private void sendMessage(String message) {
        if (this.chat != null && this.profile != null) {
            Cache cache = Cache.getInstance(getApplicationContext());
            Profile profile = cache.getProfile(userId);
            if (profile != null && profile.isActive()) {
                API.sendMessage(this.profile.getUserId(), message, getApplicationContext(), new APIListener() {
                    @Override
                    public void onResponse(JsonObject response) {
                        // All three keys must be present; otherwise the response is ignored, and
                        // the text already cleared from the field is not restored.
                        if (response != null && response.has("chat") && response.has("message") && response.has("created")) {
                            try {
                                boolean created = response.get("created").getAsBoolean();
                                JsonObject chatJsonObject = response.get("chat").getAsJsonObject();
                                if (chatJsonObject != null) {
                                    // A newly created conversation gets a fresh Chat object and
                                    // the empty-thread splash is hidden. In both cases the fields
                                    // below overwrite only the keys the server sent.
                                    if (created) {
                                        chat = new Chat();
                                        splashLayout.setVisibility(View.GONE);
                                    }
                                    chat.setCreated(false);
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
                                }
                                // Unlike getMessages, this appends the server's copy of the sent
                                // message to the existing adapter rather than rebuilding the list.
                                JsonObject messageJsonObject = response.get("message").getAsJsonObject();
                                if (messageJsonObject != null) {
                                    Message message = new Message();
                                    if (messageJsonObject.has("sid")) {
                                        message.setSenderId(messageJsonObject.get("sid").getAsLong());
                                    }
                                    if (messageJsonObject.has("type")) {
                                        message.setType(messageJsonObject.get("type").getAsInt());
                                    }
                                    if (messageJsonObject.has("text")) {
                                        message.setText(messageJsonObject.get("text").getAsString());
                                    }
                                    if (messageJsonObject.has("time")) {
                                        message.setTime(messageJsonObject.get("time").getAsLong());
                                    }
                                    messagesAdapter.add(message);
                                    messagesRecyclerView.smoothScrollToPosition(messagesAdapter.getItemCount() - 1);
                                    swipeRefreshLayout.setEnabled(true);
                                }
                                // Set even when the "message" object is missing, as long as
                                // parsing threw no exception.
                                refresh = true;
                                FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(MessagesChatActivity.this);
                                analytics.logEvent("event_messenger_chat_send", null);
                                if (created) {
                                    analytics.logEvent("event_messenger_chat_create", null);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(int statusCode, String message, Long errorId, JsonObject body) {
                        // Status code 4 with a "profile" object in the body caches that profile
                        // and opens the profile-fill dialog. Code 4 without one shows nothing, and
                        // any other code shows the server's message.
                        if (statusCode == 4) {
                            if (body != null && body.has("profile") && body.get("profile").isJsonObject()) {
                                Profile profile = Profile.parseJSON(body.get("profile").getAsJsonObject());
                                Cache cache = Cache.getInstance(getApplicationContext());
                                cache.addProfile(profile);
                                ErrorDialogs.showProfileFillDialog(profile, MessagesChatActivity.this);
                            }
                        } else {
                            ErrorDialogs.showErrorMessage(message, MessagesChatActivity.this);
                        }
                    }
                });
            } else if (profile != null) {
                ErrorDialogs.showProfileFillDialog(profile, this);
            }
        }
    }
}
