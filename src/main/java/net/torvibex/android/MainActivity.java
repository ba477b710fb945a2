/*
 * Hosts the signed-in app. It reads the account cached under the user id from its intent, swaps
 * one fragment into the content frame for each bottom-navigation tab, and shows counts as tab
 * badges. While alive it keeps a Notifier connection for pushed updates and a Heartbeat whose
 * runnable sends an account heartbeat; both start in onCreate and stop in onDestroy. Counter
 * notifications update the account both in the cache and on screen, and logout clears the stored
 * credentials and returns to the login screen.
 */
package net.torvibex.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;

import net.torvibex.android.api.API;
import net.torvibex.android.api.APIListener;
import net.torvibex.android.cache.Cache;
import net.torvibex.android.models.Account;
import net.torvibex.android.models.Counters;
import net.torvibex.android.utils.Heartbeat;
import net.torvibex.android.utils.Notifications;
import net.torvibex.android.utils.Notifier;
import net.torvibex.android.utils.Storage;
import net.torvibex.android.views.ErrorDialogs;

public class MainActivity extends AppCompatActivity {

    public static final int REQUEST_PROFILE_EDIT = 1;

    private long userId;
    private Account account;
    private ActionBar actionBar;
    private Heartbeat heartbeat;
    private Notifier notifier;
    private BottomNavigationView navigationView;
    private DatingFragment datingFragment;
    private MessagesFragment messagesFragment;
    private LikesMainFragment likesFragment;
    private VisitsFragment visitsFragment;
    private AccountFragment accountFragment;
    /**
     * Id of the selected tab; it is saved across recreation and checked when counter updates
     * arrive.
     */
    private int navigationItemId;
    /**
     * Time in milliseconds of the last back press that did not exit, used for the double-press
     * check.
     */
    private long backPressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 0 means no user id was passed; account then stays null, and no fragment, badge or
        // notifier is set up, though the heartbeat still starts.
        userId = getIntent().getLongExtra("user_id", 0);
        if(userId != 0) {
            account = Cache.getInstance(getApplicationContext()).getAccount(userId);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();

        navigationView = findViewById(R.id.navigation);
        navigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                navigationItemId = item.getItemId();
                // Without an account the tab still shows as selected, but no fragment is swapped
                // in.
                if(account != null) {
                    Bundle extras = new Bundle();
                    extras.putLong("user_id", account.getUserId());

                    if(navigationItemId == R.id.navigation_dating) {
                        // Each selection builds a new fragment that replaces the current one, so
                        // choosing a tab again reloads it. The field keeps a reference for later
                        // updates, as handleNotification does with likesFragment.
                        datingFragment = new DatingFragment();
                        datingFragment.setArguments(extras);
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.content_frame, datingFragment);
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        fragmentTransaction.commit();
                        
                    } else if(navigationItemId == R.id.navigation_messages) {
                        messagesFragment = new MessagesFragment();
                        messagesFragment.setArguments(extras);
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.content_frame, messagesFragment);
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        fragmentTransaction.commit();

                    } else if(navigationItemId == R.id.navigation_likes) {
                        likesFragment = new LikesMainFragment();
                        likesFragment.setArguments(extras);
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.content_frame, likesFragment);
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        fragmentTransaction.commit();

                    } else if(navigationItemId == R.id.navigation_visits) {
                        visitsFragment = new VisitsFragment();
                        visitsFragment.setArguments(extras);
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.content_frame, visitsFragment);
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        fragmentTransaction.commit();

                    } else if(navigationItemId == R.id.navigation_account) {
                        accountFragment = new AccountFragment();
                        accountFragment.setArguments(extras);
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.content_frame, accountFragment);
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        fragmentTransaction.commit();
                    }
                }
                return true;
            }
        });
        // Set after the listener is attached, so setSelectedItemId below triggers it and loads the
        // first fragment; after recreation the saved tab is selected instead.
        navigationItemId = R.id.navigation_dating;
        if(savedInstanceState != null) {
            navigationItemId = savedInstanceState.getInt("navigation_item", 0);
        }
        navigationView.setSelectedItemId(navigationItemId);

        if(account != null) {
            setNavigationCounters(account.getCounters());

            // Connects with the user id and the notifier value saved at login, and passes every
            // notification to handleNotification.
            notifier = new Notifier(account.getUserId(), account.getNotifier());
            notifier.setNotificationListener(new Notifier.NotificationListener() {
                @Override
                public void onNotification(JsonObject data) {
                    handleNotification(data);
                }
            });
            notifier.connect();
        }

        heartbeat = new Heartbeat();
        heartbeat.setRunnable(new Runnable() {
            @Override
            public void run() {
                API.sendAccountHeartbeat(MainActivity.this);
            }
        });
        heartbeat.start();

        // Leaves the "unauthorized" notification subscription once the signed-in screen opens.
        Notifications.unsubscribe("unauthorized", MainActivity.this);

        // The push token is sent only when it is marked updated, and the flag is cleared only on
        // success, so a failed send is tried again on the next creation of this screen.
        if(Notifications.isTokenUpdated(MainActivity.this)) {
            String token = Notifications.getToken(MainActivity.this);
            if(token != null) {
                API.subscribeToNotifications((byte) 3, token, MainActivity.this, new APIListener() {
                    @Override
                    public void onResponse(JsonObject response) {
                        Notifications.setTokenUpdated(false, MainActivity.this);
                    }

                    @Override
                    public void onError(int errorCode, String errorReason, Long errorId, JsonObject errorData) {}
                });
            }
        }

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("event_account_get", null);
        if(account != null) {
            mFirebaseAnalytics.setUserProperty("uid", Long.toString(account.getUserId()));
        }
    }

    @Override
    public void onBackPressed() {
        // Exits only if back is pressed again within 2000 ms. For example, presses at t=10000 and
        // t=11500 exit, while t=10000 and t=12500 only reset the timer and repeat the hint; at
        // first backPressed is 0, so the first press never exits.
        if(backPressed + 2000 > System.currentTimeMillis()) {
            super.onBackPressed();
        } else {
            backPressed = System.currentTimeMillis();
            ErrorDialogs.showMessage(getString(R.string.error_exit_press_again), MainActivity.this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored so onCreate can reselect the same tab after recreation.
        outState.putInt("navigation_item", navigationItemId);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(heartbeat != null) {
            heartbeat.stop();
            heartbeat = null;
        }
        // The notifier connected in onCreate goes with this screen
        if(notifier != null) {
            notifier.disconnect();
            notifier = null;
        }
    }

    public void setActionBarTitle(int title) {
        if(actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * Refreshes the badges: messages and visits show their own counts, and likes shows likes plus
     * mutuals, e.g. 3 likes and 2 mutuals show 5. A zero total hides a badge, and each call hides
     * the account badge.
     */
    public void setNavigationCounters(Counters counters) {
        if(navigationView != null && counters != null) {
            BadgeDrawable badgeMessages = navigationView.getOrCreateBadge(R.id.navigation_messages);
            if(counters.getMessages() > 0) {
                badgeMessages.setNumber(counters.getMessages());
                badgeMessages.setVisible(true);
            } else {
                badgeMessages.setVisible(false);
            }
            BadgeDrawable badgeLikes = navigationView.getOrCreateBadge(R.id.navigation_likes);
            if(counters.getLikes() > 0 || counters.getMutuals() > 0) {
                badgeLikes.setNumber(counters.getLikes() + counters.getMutuals());
                badgeLikes.setVisible(true);
            } else {
                badgeLikes.setVisible(false);
            }
            BadgeDrawable badgeVisits = navigationView.getOrCreateBadge(R.id.navigation_visits);
            if(counters.getVisits() > 0) {
                badgeVisits.setNumber(counters.getVisits());
                badgeVisits.setVisible(true);
            } else {
                badgeVisits.setVisible(false);
            }
            BadgeDrawable badgeAccount = navigationView.getOrCreateBadge(R.id.navigation_account);
            badgeAccount.setVisible(false);
        }
    }

    private void handleNotification(final JsonObject data) {
        // Only messages with both type and data are handled; type 1 carries counters, and other
        // types are only logged.
        if(data != null && data.has("type") && data.has("data")) {
            int dataType = data.get("type").getAsInt();
            JsonObject dataMessageObject = data.get("data").getAsJsonObject();
            if(dataType == 1) {
                final Counters counters = Counters.parseJSON(dataMessageObject);
                if(counters != null) {
                    // Stored in the cache so the counts outlast this screen, then posted with
                    // runOnUiThread so the view changes happen on the UI thread.
                    account.setCounters(counters);
                    Cache.getInstance(getApplicationContext()).addAccount(account);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setNavigationCounters(counters);
                            // The likes fragment receives the counters only while its tab is
                            // selected.
                            if(navigationItemId == R.id.navigation_likes) {
                                if(likesFragment != null) {
                                    likesFragment.setLikesCounters(counters);
                                }
                            }
                        }
                    });
                }
            }
            Log.e("APP", "Notification type: " + dataType);
            Log.e("APP", "Notification data: " + dataMessageObject.toString());
        }
    }

    /**
     * Clears the saved credentials and token before opening the login screen, and finishes so back
     * cannot return to the signed-in screen.
     */
    public void logout() {
        Storage.removeAuthorizationData(MainActivity.this);
        Storage.removeSessionToken(MainActivity.this);
        startActivity(new Intent(MainActivity.this, LoginActivity.class));
        finish();
    }
}
