/*
 * Robolectric tests of the likes, mutuals, visits and favorites lists, run against a stub HTTP
 * server whose state the tests read and edit while holding that state's monitor. Most tests start
 * through open, which signs in and selects a bottom tab. They then call list to wait for a
 * RecyclerView with laid-out rows, and act by tapping rows, long-pressing them and picking a sheet
 * action, or calling the API as another seeded user through as. Results are checked as the
 * first-name order built by names, as server and cache contents, or as splash visibility.
 * CountingAdView counts banner requests, and open resets that count.
 */
package net.torvibex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import net.torvibex.android.cache.Cache;
import net.torvibex.android.utils.Storage;

/**
 * Registering the shadow here puts every AdView.loadAd made during these tests through
 * CountingAdView.
 */
@Config(shadows = LikesTest.CountingAdView.class)
public class LikesTest extends AppTest {

    /** Counts banner requests; the AdMob stand-in still answers each (it serves no ad). */
    @Implements(AdView.class)
    public static class CountingAdView extends ShadowViewGroup {
        /**
         * Static so one count spans every shadowed AdView in a test. Only open resets it, so tests
         * that read it must begin with open; two banners each requesting once would read 2.
         */
        static int loads;
        /**
         * The AdView being shadowed, needed so the request can be passed on to it.
         */
        @RealObject AdView real;

        @Implementation
        protected void loadAd(AdRequest request) {
            loads++;
            // Passes the call to AdView's own loadAd through the @Direct reflector, so counting is
            // the only added behaviour. Calling real.loadAd plainly would enter this shadow again
            // and recurse without end.
            reflector(AdViewReflector.class, real).loadAd(request);
        }
    }

    @ForType(AdView.class)
    interface AdViewReflector {
        @Direct
        void loadAd(AdRequest request);
    }

    /**
     * The main screen under test; set by open, by startSignedIn or by the recreation test, and
     * read by tab, list and the assertions.
     */
    private MainActivity main;

    /** Signs in as the seeded account and selects a bottom tab. */
    private void open(int item) throws Exception {
        // Reset before signing in, so the banner requests made while the main screen starts are
        // included in the count.
        CountingAdView.loads = 0;
        main = startSignedIn("alex@example.com");
        tab(item);
    }

    /**
     * Selects through the BottomNavigationView, as a user tap would, then settles so that the next
     * lookup sees the views of the new tab.
     */
    private void tab(int item) {
        find(main, BottomNavigationView.class).setSelectedItemId(item);
        settle();
    }

    /** The list with the given id, once it shows rows. */
    private RecyclerView list(int id) {
        // The id may not resolve until the fragment is attached, so it is checked first.
        // getChildCount counts laid-out rows, which names and the row taps need, rather than the
        // adapter's item count.
        waitFor(() -> main.findViewById(id) != null && ((RecyclerView) main.findViewById(id)).getChildCount() > 0);
        return main.findViewById(id);
    }

    /** The first names on the rows, top down, e.g. "Anna Max ". */
    private static String names(RecyclerView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Keeps the text before the first comma of each row's name and appends a space. A row
            // reading "Anna, 25" gives "Anna ", and the whole string keeps a trailing space. Only
            // attached children are read, so rows scrolled off screen are left out.
            names.append(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString().split(",")[0]).append(' ');
        }
        return names.toString();
    }

    /** Long-presses a row and picks an action of its menu sheet. */
    private static void longPress(RecyclerView list, int row, int action) {
        list.getChildAt(row).performLongClick();
        // The latest dialog is the sheet this long click just opened, so action must be one of
        // that sheet's ids.
        ShadowDialog.getLatestDialog().findViewById(action).performClick();
        // Lets the action's server call finish and the list update before the caller asserts.
        settle();
    }

    /** The intent the tap on a row starts. */
    private static Intent tap(RecyclerView list, int row, android.app.Activity activity) {
        list.getChildAt(row).performClick();
        // Null if the tap started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Another seeded user (they have no password) calls the API about the seeded account. */
    private void as(long uid, String method) throws Exception {
        synchronized (server.state()) {
            // Creates a session for that uid directly in server state, so no password is needed;
            // uid 104 gets token "token104".
            server.state().sessions.put("token" + uid, uid);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server.apiUrl() + method).openConnection();
        connection.setRequestProperty("Authorization", "Bearer token" + uid);
        connection.setDoOutput(true);
        // setDoOutput makes this a POST. The form body names the seeded account as the target.
        connection.getOutputStream().write(("uid=" + SEEDED_UID).getBytes());
        // Reading the reply sends the request and waits for it. HttpURLConnection throws here on
        // an error status, so a refused call fails the test.
        connection.getInputStream().readAllBytes();
    }

    private static Cache cache() {
        // The application-wide cache that the app's screens write to, so tests can check what the
        // app kept.
        return Cache.getInstance(RuntimeEnvironment.getApplication());
    }

    // Jobs

    @Test
    public void likesTabHasTwoPagesWithCounterBadges() throws Exception {
        main = startSignedIn("alex@example.com");
        find(main, BottomNavigationView.class).setSelectedItemId(R.id.navigation_likes);
        // Commits the tab switch at once so the TabLayout can be found right away. The first badge
        // values are read before any waiting.
        main.getSupportFragmentManager().executePendingTransactions();
        TabLayout tabs = find(main, TabLayout.class);
        assertEquals(2, tabs.getTabCount());
        BadgeDrawable likes = tabs.getTabAt(0).getBadge();
        assertTrue(likes.isVisible());
        // The seeded account has two unseen likes and no new mutual, so only the likes page shows
        // a number.
        assertEquals(2, likes.getNumber());
        assertFalse(tabs.getTabAt(1).getBadge().isVisible());
        // Once the likes are seen, the server's live counters hide the badge.
        waitFor(() -> !likes.isVisible());
    }

    @Test
    public void likesNewestFirstTapOpensProfileLikeBackMakesMutual() throws Exception {
        open(R.id.navigation_likes);
        RecyclerView likes = list(R.id.likes);
        assertEquals("Anna Max ", names(likes));
        Intent profile = tap(likes, 0, main);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The newest like is at row 0 and belongs to uid 101.
        assertEquals(101, profile.getLongExtra("profile_id", 0));

        // Liking back moves 101 out of the likes list and into the server's mutuals map under key
        // 101.
        longPress(likes, 0, R.id.mutual);
        assertEquals("Max ", names(likes));
        synchronized (server.state()) {
            assertTrue(server.state().users.get(SEEDED_UID).mutuals.containsKey(101L));
        }
        BadgeDrawable mutualsBadge = find(main, TabLayout.class).getTabAt(1).getBadge();
        // The mutuals badge reaches 1 only after the server's counter update arrives. The list
        // then shows the new mutual ahead of the seeded one.
        waitFor(() -> mutualsBadge.isVisible() && mutualsBadge.getNumber() == 1);
        find(main, TabLayout.class).getTabAt(1).select();
        assertEquals("Anna Sofia ", names(list(R.id.mutuals)));
    }

    @Test
    public void mutualsMessageOpensChatArchiveRemovesIt() throws Exception {
        open(R.id.navigation_likes);
        find(main, TabLayout.class).getTabAt(1).select();
        RecyclerView mutuals = list(R.id.mutuals);
        assertEquals("Sofia ", names(mutuals));
        // Exactly one banner request since open reset the count, yet the banner view stays GONE.
        assertEquals(1, CountingAdView.loads);
        assertEquals(View.GONE, main.findViewById(R.id.banner).getVisibility());

        longPress(mutuals, 0, R.id.message);
        // The sheet's message action started a chat with the mutual, and the toolbar shows that
        // mutual's first name.
        MessagesChatActivity chat = launch(shadowOf(main).getNextStartedActivity());
        assertEquals("Sofia", ((TextView) chat.findViewById(R.id.toolbar_title)).getText().toString());

        // Archiving the only mutual empties the adapter, shows the splash, drops uid 103 from the
        // cache and clears the server's mutuals.
        longPress(mutuals, 0, R.id.archive);
        assertEquals(0, mutuals.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.splash).getVisibility());
        assertNull(cache().getMutualLike(103));
        synchronized (server.state()) {
            assertTrue(server.state().users.get(SEEDED_UID).mutuals.isEmpty());
        }
    }

    @Test
    public void visitsNewestFirstTapOpensProfile() throws Exception {
        open(R.id.navigation_visits);
        RecyclerView visits = list(R.id.visits);
        // Three visitors, newest first; row 0 is uid 102.
        assertEquals("Maria Emma Ivan ", names(visits));
        assertEquals(102, tap(visits, 0, main).getLongExtra("profile_id", 0));
        assertEquals(1, CountingAdView.loads);
        assertEquals(View.GONE, main.findViewById(R.id.banner).getVisibility());
    }

    @Test
    public void favoritesFromAccountTabTapOpensProfile() throws Exception {
        open(R.id.navigation_account);
        main.findViewById(R.id.menu_favorites).performClick();
        FavoritesActivity favorites = launch(shadowOf(main).getNextStartedActivity());
        // The favorites screen is a separate activity, so this waits on its own list rather than
        // using list, which reads main.
        waitFor(() -> ((RecyclerView) favorites.findViewById(R.id.favorites)).getChildCount() > 0);
        RecyclerView list = favorites.findViewById(R.id.favorites);
        assertEquals("Olga ", names(list));
        Intent intent = tap(list, 0, favorites);
        assertEquals(105, intent.getLongExtra("profile_id", 0));

        // Removed in the profile: the list reloads on return.
        ProfileActivity profile = launch(intent);
        // uid 105 is a favorite, so this menu action removes it on the server.
        shadowOf(profile).clickMenuItem(R.id.action_favorite);
        settle();
        profile.onBackPressed();
        // Hands the profile's result to the favorites screen, as returning from it would; the
        // favorites screen reloads on that result and now finds no favorites.
        shadowOf(favorites).receiveResult(intent, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        settle();
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.splash).getVisibility());
    }

    // Rules

    @Test
    public void refreshedListsPutTheNewestFirst() throws Exception {
        open(R.id.navigation_likes);
        list(R.id.likes);
        // uid 104 likes the seeded account while the list is already loaded, so only a refresh can
        // show it.
        as(104, "likes.add");
        pull(main.findViewById(R.id.swipe_refresh));
        // The new like goes to the top, and the spinner is off once the refresh ends.
        assertEquals("Emma Anna Max ", names(list(R.id.likes)));
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh)).isRefreshing());

        tab(R.id.navigation_visits);
        list(R.id.visits);
        // The same check for visits, with uid 107 visiting.
        as(107, "visits.add");
        pull(main.findViewById(R.id.swipe_refresh));
        assertEquals("Ivan Maria Emma ", names(list(R.id.visits)));
    }

    @Test
    public void listsEmptiedOnTheServerShowTheirSplashOnRefresh() throws Exception {
        open(R.id.navigation_likes);
        // Liking back the first like makes a second mutual, so the mutuals list holds two rows.
        longPress(list(R.id.likes), 0, R.id.mutual);
        find(main, TabLayout.class).getTabAt(1).select();
        RecyclerView mutuals = list(R.id.mutuals);
        waitFor(() -> mutuals.getChildCount() == 2);
        synchronized (server.state()) {
            server.state().users.get(SEEDED_UID).mutuals.clear();
        }
        // The list's parent is its SwipeRefreshLayout, so the refresh is pulled on the page that
        // owns the list.
        pull((View) mutuals.getParent());
        assertEquals(0, mutuals.getChildCount());

        tab(R.id.navigation_visits);
        RecyclerView visits = list(R.id.visits);
        synchronized (server.state()) {
            server.state().users.get(SEEDED_UID).visits.clear();
        }
        // Visits emptied on the server likewise clear on refresh and show the splash.
        pull((View) visits.getParent());
        assertEquals(0, visits.getChildCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.splash).getVisibility());
    }

    @Test
    public void ignoredLikesLeaveServerListAndCache() throws Exception {
        open(R.id.navigation_likes);
        RecyclerView likes = list(R.id.likes);
        // Row 1 is uid 106. Ignoring it removes the row and its cache entry, and leaves one row.
        longPress(likes, 1, R.id.ignore);
        assertEquals("Anna ", names(likes));
        assertNull(cache().getLike(106));
        // Ignoring the last like shows the splash and empties the server's likes.
        longPress(likes, 0, R.id.ignore);
        assertEquals(View.VISIBLE, main.findViewById(R.id.splash).getVisibility());
        synchronized (server.state()) {
            assertTrue(server.state().users.get(SEEDED_UID).likes.isEmpty());
        }
    }

    @Test
    public void unfilledProfileGetsFillDialogOtherErrorsTheMessage() throws Exception {
        open(R.id.navigation_likes);
        RecyclerView likes = list(R.id.likes);
        synchronized (server.state()) {
            // cityId 0 makes the server treat the profile as unfilled and refuse the like-back.
            server.state().users.get(SEEDED_UID).cityId = 0;
        }
        longPress(likes, 0, R.id.mutual);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(AccountEditActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        synchronized (server.state()) {
            server.state().users.get(SEEDED_UID).cityId = 101;
            // With the profile filled again, a banned uid 106 makes the server refuse the ignore.
            server.state().users.get(106L).banned = true;
        }
        longPress(likes, 1, R.id.ignore);
        assertEquals("Unknown user", ShadowToast.getTextOfLatestToast());
        // That refusal shows the server's message as a toast and leaves both rows in place.
        assertEquals("Anna Max ", names(likes));
    }

    @Test
    public void vipAccountRequestsNoBanner() throws Exception {
        synchronized (server.state()) {
            // Set before signing in, so the main screen starts with a VIP account.
            server.state().users.get(SEEDED_UID).vip = true;
        }
        open(R.id.navigation_visits);
        list(R.id.visits);
        tab(R.id.navigation_likes);
        find(main, TabLayout.class).getTabAt(1).select();
        list(R.id.mutuals);
        // Neither visits nor mutuals requested a banner for the VIP account.
        assertEquals(0, CountingAdView.loads);
    }

    @Test
    public void likesTabSurvivesRecreation() throws Exception {
        // Stores a session token so SplashActivity moves on to the main screen, whose intent is
        // reused below to build the activity through a controller.
        Storage.saveSessionToken(signIn("alex@example.com"), RuntimeEnvironment.getApplication());
        Intent next = nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = controller.get();
        tab(R.id.navigation_likes);
        list(R.id.likes);
        // recreate replaces the activity, so main is fetched again. The likes list must come back
        // with the same order.
        controller.recreate();
        main = controller.get();
        settle();
        assertEquals("Anna Max ", names(list(R.id.likes)));
    }

    @Test
    public void failedLoadsStopTheirSpinners() throws Exception {
        open(R.id.navigation_likes);
        SwipeRefreshLayout likes = (SwipeRefreshLayout) list(R.id.likes).getParent();
        find(main, TabLayout.class).getTabAt(1).select();
        SwipeRefreshLayout mutuals = (SwipeRefreshLayout) list(R.id.mutuals).getParent();
        // With the server down, each pull below ends in a failed load.
        server.stop();
        for (SwipeRefreshLayout swipe : new SwipeRefreshLayout[] {likes, mutuals}) {
            pull(swipe);
        }
        // A first load that fails hides the progress bar
        tab(R.id.navigation_visits);
        // The visits page was never loaded, so its first load fails, and the progress bar must end
        // up GONE.
        waitFor(() -> main.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
    }

    @Test
    public void answersArrivingAfterTheTabIsLeftChangeOnlyTheServer() throws Exception {
        open(R.id.navigation_likes);
        RecyclerView likes = list(R.id.likes);
        // The server answers once the sheet is closed and another tab is shown
        synchronized (server.state()) {
            likes.getChildAt(0).performLongClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.mutual).performClick();
            ShadowDialog.getLatestDialog().dismiss();
            tab(R.id.navigation_visits);
        }
        settle();
        tab(R.id.navigation_likes);
        find(main, TabLayout.class).getTabAt(1).select();
        RecyclerView mutuals = list(R.id.mutuals);
        synchronized (server.state()) {
            // The delayed like-back still reached the server, which now holds the seeded mutual
            // and the new one.
            assertEquals(2, server.state().users.get(SEEDED_UID).mutuals.size());
            mutuals.getChildAt(0).performLongClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.archive).performClick();
            ShadowDialog.getLatestDialog().dismiss();
            // Archiving follows the same path: the request is sent and the tab leaves before the
            // answer.
            tab(R.id.navigation_visits);
        }
        settle();
        synchronized (server.state()) {
            // Once the monitor is released the archive completes on the server, leaving one
            // mutual.
            assertEquals(1, server.state().users.get(SEEDED_UID).mutuals.size());
        }
    }

    /**
     * Binds the first row's holder again as a recycled one that showed someone else: to its user, who has no photo,
     * then with the user gone from the cache.
     */
    private static void rebind(RecyclerView list) {
        // Reuses the holder at position 0 and fills it with a 1x1 bitmap and a foreign name, as if
        // it had been recycled from another row.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        ImageView photo = holder.itemView.findViewById(R.id.photo);
        TextView name = holder.itemView.findViewById(R.id.name);
        photo.setImageBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        name.setText("Someone else");
        // Binding again must replace both. The user has no photo, so no bitmap stays, and the name
        // is this user's own and not empty.
        list.getAdapter().onBindViewHolder(holder, 0);
        assertFalse(photo.getDrawable() instanceof BitmapDrawable);
        String shown = name.getText().toString();
        assertFalse(shown.isEmpty() || shown.startsWith("Someone"));

        // With the cache emptied the adapter finds no user for the row.
        cache().clear();
        photo.setImageBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Binding must then clear the photo, name and location rather than keep the earlier
        // content.
        list.getAdapter().onBindViewHolder(holder, 0);
        assertNull(photo.getDrawable());
        assertEquals("", name.getText().toString());
        assertEquals("", ((TextView) holder.itemView.findViewById(R.id.location)).getText().toString());
    }

    @Test
    public void recycledRowsShowNothingOfTheirFormerUser() throws Exception {
        synchronized (server.state()) {
            // the first row of likes, mutuals and visits: Anna, Sofia, Maria, with no photo
            for (long uid : new long[] {101, 103, 102}) {
                // avatar 0 leaves these three users without a photo, so rebind can check that the
                // old bitmap is dropped.
                server.state().users.get(uid).avatar = 0;
            }
        }
        // each list is loaded anew after the cache was emptied
        open(R.id.navigation_likes);
        rebind(list(R.id.likes));
        tab(R.id.navigation_visits);
        rebind(list(R.id.visits));
        tab(R.id.navigation_likes);
        find(main, TabLayout.class).getTabAt(1).select();
        rebind(list(R.id.mutuals));
    }
}
