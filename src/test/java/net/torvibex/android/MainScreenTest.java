/*
 * Robolectric tests of MainActivity against the stub server: bottom tabs and their fragments,
 * badge counters, the double back press to leave, the online heartbeat, the notification socket
 * and the push token. badges reads the four badge numbers as one string in navigation order. call
 * acts as another session with its own token, and publish injects socket messages by reaching
 * through reflection into the server's private notifications endpoint. Server state is read and
 * changed under its own monitor. topics reads the topic operations queued in the Firebase
 * library's shared preferences, so the tests can check what sign-out and sign-in queued.
 */
package net.torvibex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import net.torvibex.android.cache.Cache;
import net.torvibex.android.services.FirebaseService;
import net.torvibex.android.utils.Notifications;
import net.torvibex.android.utils.Storage;

import stubserver.State;
import stubserver.StubServer;

public class MainScreenTest extends AppTest {

    private static final String ALEX = "alex@example.com";

    /**
     * The application context, used for Storage, Notifications, the cache and the shared
     * preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Badges of messages, likes, visits and account; 0 where hidden. */
    private static String badges(MainActivity main) {
        BottomNavigationView navigation = find(main, BottomNavigationView.class);
        StringBuilder text = new StringBuilder();
        // Fixed order: messages, likes, visits, account. The dating tab is not read, and a hidden
        // badge reads 0, so a result looks like "3 2 3 0".
        for (int id : new int[] {R.id.navigation_messages, R.id.navigation_likes, R.id.navigation_visits, R.id.navigation_account}) {
            text.append(number(navigation.getBadge(id))).append(' ');
        }
        return text.toString().trim();
    }

    private static int number(BadgeDrawable badge) {
        // BottomNavigationView.getBadge returns null for an item whose badge was never created,
        // which counts as 0, the same as a hidden badge.
        return badge != null && badge.isVisible() ? badge.getNumber() : 0;
    }

    /** Another user's (or another device's) call to the server. */
    private void call(String token, String method, String params) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.apiUrl() + method).openConnection();
        // setDoOutput makes this a POST; params is the form body, sent as UTF-8.
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.getOutputStream().write(params.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getInputStream()) {
            // The reply must be a JSON object with a "response" key, so a refused call fails the
            // test here instead of later.
            assertTrue(JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().has("response"));
        }
    }

    /** The stub server's WebSocket endpoint. */
    private WebSocketServer notifications() throws Exception {
        Field field = StubServer.class.getDeclaredField("notifications");
        // The field is private, so access is opened before reading it.
        field.setAccessible(true);
        return (WebSocketServer) field.get(server);
    }

    /** Publishes on alex's channel as the backend would for a kind of notification it has no path for here. */
    private void publish(String json) throws Exception {
        WebSocketServer notifications = notifications();
        // publish(long, JsonObject) is private on the server's endpoint class; it is looked up
        // there and invoked for the seeded account's channel.
        Method publish = notifications.getClass().getDeclaredMethod("publish", long.class, com.google.gson.JsonObject.class);
        publish.setAccessible(true);
        publish.invoke(notifications, SEEDED_UID, JsonParser.parseString(json).getAsJsonObject());
    }

    private State.User alex() {
        return server.state().users.get(SEEDED_UID);
    }

    /** The FirebaseMessaging topic operations queued on this device. */
    private String topics() {
        // Read as one string, empty when nothing is queued; tests compare only the tail of the
        // queue.
        return app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).getString("topic_operation_queue", "");
    }

    // Jobs

    @Test
    public void tabsOpenTheirFragmentsWithTitlesBadgesAndBackTwiceLeaves() throws Exception {
        MainActivity main = startSignedIn(ALEX);
        // seed: 2 + 1 unread messages, 2 likes (no new mutual), 3 visits
        assertEquals("3 2 3 0", badges(main));
        int[] tabs = {R.id.navigation_messages, R.id.navigation_likes, R.id.navigation_visits, R.id.navigation_account, R.id.navigation_dating};
        Class<?>[] fragments = {MessagesFragment.class, LikesMainFragment.class, VisitsFragment.class, AccountFragment.class, DatingFragment.class};
        int[] titles = {R.string.messenger_title, R.string.likes_title, R.string.visits_title, R.string.account_title, R.string.dating_title};
        // Each tab must show its fragment class, pass the seeded uid as user_id and set its title
        // in the action bar.
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            settle();
            Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            assertEquals(fragments[i], fragment.getClass());
            assertEquals(SEEDED_UID, fragment.requireArguments().getLong("user_id"));
            assertEquals(main.getString(titles[i]), main.getSupportActionBar().getTitle().toString());
        }

        // The first press only shows the exit hint and keeps the screen.
        main.onBackPressed();
        assertEquals(main.getString(R.string.error_exit_press_again), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // A second press soon after finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void heartbeatMarksTheUserOnlineEveryMinuteUntilTheScreenIsDestroyed() throws Exception {
        Storage.saveSessionToken(signIn(ALEX), app);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, nextStarted(splash)).setup();
        settle();
        synchronized (server.state()) {
            // Zeroed after start so that only a later heartbeat can set it.
            alex().seen = 0;
        }
        // Idling 59 seconds sends nothing; one more second reaches the minute and the server's
        // seen time is set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        settle();
        synchronized (server.state()) {
            assertEquals(0, alex().seen);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> {
            synchronized (server.state()) {
                return alex().seen > 0;
            }
        });

        // After destroy, three idle minutes must bring no heartbeat, so the repeating task is
        // stopped with the screen.
        main.pause().stop().destroy();
        synchronized (server.state()) {
            alex().seen = 0;
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        settle();
        synchronized (server.state()) {
            assertEquals(0, alex().seen);
        }
    }

    @Test
    public void notifierConnectionEndsWithTheScreen() throws Exception {
        Storage.saveSessionToken(signIn(ALEX), app);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, nextStarted(splash)).setup();
        WebSocketServer notifications = notifications();
        // One socket connection while the main screen lives, none once it is destroyed.
        waitFor(() -> notifications.getConnections().size() == 1);
        main.pause().stop().destroy();
        waitFor(() -> notifications.getConnections().isEmpty());
    }

    @Test
    public void newPushTokenIsSentByTheNextMainScreenAndTopicsFollowSignIn() throws Exception {
        // The new token is stored and flagged as not yet sent to the server.
        Robolectric.buildService(FirebaseService.class).create().get().onNewToken("device-1");
        assertEquals("device-1", Notifications.getToken(app));
        assertTrue(Notifications.isTokenUpdated(app));

        // signed out: the login screen puts the device on the "unauthorized" topic
        launch(nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get()));
        waitFor(() -> topics().endsWith(",S!unauthorized_en"));

        startSignedIn(ALEX);
        // Signing in appends a second operation after the first, and the flag clears once the
        // token reaches the server.
        waitFor(() -> topics().endsWith(",S!unauthorized_en,U!unauthorized_en"));
        waitFor(() -> !Notifications.isTokenUpdated(app));
        synchronized (server.state()) {
            // The server keeps the token under key "3" of the account's push channels.
            assertEquals("device-1", alex().pushChannels.get("3"));
        }
    }

    @Test
    public void likesVisitsAndMessagesOfOthersReachTheBadgesLive() throws Exception {
        MainActivity main = startSignedIn(ALEX);
        String olga = signIn("olga@example.com");
        // Each action by the other account raises exactly one badge by one: likes 2 to 3, visits 3
        // to 4, messages 3 to 4.
        call(olga, "likes.add", "uid=100");
        waitFor(() -> badges(main).equals("3 3 3 0"));
        call(olga, "visits.add", "uid=100");
        waitFor(() -> badges(main).equals("3 3 4 0"));
        call(olga, "messages.send", "uid=100&text=Hello");
        waitFor(() -> badges(main).equals("4 3 4 0"));
    }

    // Rules

    @Test
    public void failedTokenSendKeepsTheFlagUntilASendSucceeds() throws Exception {
        Robolectric.buildService(FirebaseService.class).create().get().onNewToken("device-2");
        Storage.saveSessionToken(signIn(ALEX), app);
        Intent next = nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
        // The ports are kept so the server can be started again at the same addresses after the
        // stop below.
        URI api = URI.create(server.apiUrl());
        URI ws = URI.create(server.notifierUrl());
        server.stop();
        launch(next);
        settle();
        // Sending failed while the server was down, so the flag stays set.
        assertTrue(Notifications.isTokenUpdated(app));

        // the network is back: the next main screen sends it
        server = StubServer.start(api.getPort(), ws.getPort(), 0);
        startSignedIn(ALEX);
        waitFor(() -> !Notifications.isTokenUpdated(app));
        synchronized (server.state()) {
            assertEquals("device-2", alex().pushChannels.get("3"));
        }
    }

    @Test
    public void backPressesMoreThanTwoSecondsApartOnlyShowTheHintAgain() throws Exception {
        MainActivity main = startSignedIn(ALEX);
        main.onBackPressed();
        // the app reads the wall clock here
        Thread.sleep(2100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void likesBadgeSumsNewMutualsAndBadgesHideAtZero() throws Exception {
        MainActivity main = startSignedIn(ALEX);
        // alex on another device likes Emma, she likes back: a new mutual
        String alex = signIn(ALEX);
        // A second session of the seeded account and Emma's like back make a new mutual; the likes
        // badge adds it to the two likes, so it goes from 2 to 3.
        call(alex, "likes.add", "uid=104");
        call(signIn("emma@example.com"), "likes.add", "uid=100");
        waitFor(() -> badges(main).equals("3 3 3 0"));
        // and reads both chats there
        call(alex, "messages.get", "uid=102");
        // Reading both seeded chats from the other session brings the messages badge and the
        // cached counter to 0, and the badge is hidden.
        call(alex, "messages.get", "uid=1");
        waitFor(() -> badges(main).equals("0 3 3 0"));
        assertEquals(0, Cache.getInstance(app).getAccount(SEEDED_UID).getCounters().getMessages());
    }

    @Test
    public void onlyTypeOneNotificationsChangeTheCounters() throws Exception {
        MainActivity main = startSignedIn(ALEX);
        // A type 1 message sets all four counters, including zeros, so the likes and visits badges
        // drop to 0.
        publish("{\"type\":1,\"data\":{\"messages\":1,\"likes\":0,\"mutuals\":0,\"visits\":0}}");
        waitFor(() -> badges(main).equals("1 0 0 0"));
        // Other types, or a message with no type, leave badges and cache as they were.
        publish("{\"type\":2,\"data\":{\"messages\":7,\"likes\":7,\"mutuals\":7,\"visits\":7}}");
        publish("{\"data\":{\"messages\":8}}");
        settle();
        assertEquals("1 0 0 0", badges(main));
        assertEquals(1, Cache.getInstance(app).getAccount(SEEDED_UID).getCounters().getMessages());
    }

    @Test
    public void likesTabCountersFollowNotificationsWhileShown() throws Exception {
        MainActivity main = startSignedIn(ALEX);
        main.findViewById(R.id.navigation_likes).performClick();
        // the likes page marks the likes seen on the server, which tells the screen
        waitFor(() -> badges(main).equals("3 0 3 0"));
        TabLayout tabs = find(main, TabLayout.class);
        assertEquals(0, number(tabs.getTabAt(0).getBadge()));
        // A new like while the tab is shown updates both the likes page badge and the navigation
        // badge to 1, and the mutuals badge stays hidden.
        call(signIn("emma@example.com"), "likes.add", "uid=100");
        waitFor(() -> number(tabs.getTabAt(0).getBadge()) == 1);
        assertEquals("3 1 3 0", badges(main));
        assertEquals(0, number(tabs.getTabAt(1).getBadge()));
    }
}
