/*
 * End-to-end checks of the dating flow, driven through real activities against the stub server.
 * Each test signs in the seeded account with startSignedIn and waits for the first encounter card.
 * It then taps views and menu items, and checks both what the screens show and what the server
 * state recorded. Activities started by the app are launched by hand, and their results are passed
 * back with receiveResult. Reads and writes of server state take its monitor, the same lock user()
 * takes.
 */
package net.torvibex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.torvibex.android.cache.Cache;
import net.torvibex.android.models.Chat;
import net.torvibex.android.models.Profile;

import stubserver.State;

public class DatingTest extends AppTest {

    /**
     * Throws if the id is not in the activity or is not a TextView, which makes a wrong screen
     * fail loudly.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Takes the state's monitor for the lookup. Java monitors are reentrant, so this is also safe
     * inside the tests' own synchronized blocks.
     */
    private State.User user(long uid) {
        synchronized (server.state()) {
            return server.state().users.get(uid);
        }
    }

    /** Waits for the dating card (or profile screen) to show the named user. */
    private static void shows(Activity a, String name) {
        // isShown needs the view and all its ancestors visible, so a name left in a hidden card
        // does not count. startsWith lets a bare name match the formatted "Name, age".
        waitFor(() -> a.findViewById(R.id.name).isShown() && text(a, R.id.name).startsWith(name));
    }

    /** Taps the first page of the activity's photo slider. */
    private static void tapPhoto(Activity a) {
        ((ViewPager) a.findViewById(R.id.photo_slider)).getChildAt(0).performClick();
    }

    /** Opens the screen the activity started, picks the list row showing the text, and hands its result back. */
    private static void pick(Activity a, String text) throws Exception {
        // The picker is started by hand, its row clicked, and its result fed back to the caller,
        // because Robolectric does none of this by itself.
        Intent request = nextStarted(a);
        Activity picker = launch(request);
        RecyclerView list = find(picker, RecyclerView.class);
        // A one-element array lets the lambda store what it found, since a local captured by a
        // lambda must be effectively final.
        TextView[] label = new TextView[1];
        waitFor(() -> (label[0] = find(list, text)) != null);
        View row = label[0];
        // Climbs from the label to the list's direct child, so the click lands on the row item
        // itself as a tap on the row would.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        row.performClick();
        assertTrue(picker.isFinishing());
        // receiveResult needs the original request intent to route the picker's result to the
        // caller's onActivityResult.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    /**
     * Depth-first in child order with an exact full-text match. It returns the first hit, or null,
     * and overloads AppTest's find by type.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void datingShowsEncountersLikesMakeMutualsAndVisitsAreRecorded() throws Exception {
        MainActivity main = startSignedIn("alex@example.com");
        // The age is read from server state instead of being written in, so the expected "Anna,
        // <age>" follows the seed.
        String anna = "Anna, " + user(101).age();
        shows(main, anna);
        // Her first photo has loaded from the server (only a loaded photo hides the slide's spinner)
        View slide = ((ViewPager) main.findViewById(R.id.photo_slider)).getChildAt(0);
        waitFor(() -> slide.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals("Toronto, Canada", text(main, R.id.location));
        // The counter is 1-based "current/total"; moving to page 1 must turn "1/2" into "2/2".
        assertEquals("1/2", text(main, R.id.photo_counter_label));
        ((ViewPager) main.findViewById(R.id.photo_slider)).setCurrentItem(1);
        assertEquals("2/2", text(main, R.id.photo_counter_label));
        assertEquals(View.VISIBLE, main.findViewById(R.id.online).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.vip_icon).getVisibility());
        // The visit is stored on Anna's side under the viewer's uid, and it arrives
        // asynchronously, hence the wait.
        waitFor(() -> user(101).visits.containsKey(SEEDED_UID));

        // Anna liked Alex before: a like makes a mutual on both sides, and the counters tell of it
        main.findViewById(R.id.navigation_like).performClick();
        shows(main, "Maria");
        assertEquals(View.VISIBLE, main.findViewById(R.id.vip_icon).getVisibility());
        assertEquals("1/1", text(main, R.id.photo_counter_label));
        assertTrue(user(SEEDED_UID).mutuals.containsKey(101L) && user(101).mutuals.containsKey(SEEDED_UID));
        // The cached counters update only after the app hears back, so this polls the cache rather
        // than reading it once.
        waitFor(() -> Cache.getInstance(main).getAccount(SEEDED_UID).getCounters().getMutuals() == 1);

        main.findViewById(R.id.navigation_skip).performClick();
        shows(main, "Emma");
        // A skip records an evaluation but no like on either side.
        assertTrue(user(SEEDED_UID).evaluated.contains(102L));
        assertFalse(user(SEEDED_UID).liked.contains(102L) || user(102).likes.containsKey(SEEDED_UID));

        // Olga and Lena are the last ones: then the splash
        for (String next : new String[] {"Olga", "Lena", null}) {
            main.findViewById(R.id.navigation_skip).performClick();
            waitFor(() -> next == null ? main.findViewById(R.id.splash).isShown() : text(main, R.id.name).startsWith(next));
        }
        // Set equality, so any missing or extra evaluated uid fails the test.
        assertEquals(java.util.Set.of(101L, 102L, 103L, 104L, 105L, 108L), user(SEEDED_UID).evaluated);

        // Anna is among the mutuals
        find(main, BottomNavigationView.class).setSelectedItemId(R.id.navigation_likes);
        settle();
        // Tab 1 builds the mutuals view lazily, so the wait first checks that R.id.mutuals exists
        // before searching it for Anna's label.
        find(main, TabLayout.class).getTabAt(1).select();
        waitFor(() -> main.findViewById(R.id.mutuals) != null && find(main.findViewById(R.id.mutuals), anna) != null);
    }

    @Test
    public void profileFromTheCardShowsPhotosFavoritesAndEvaluates() throws Exception {
        MainActivity main = startSignedIn("alex@example.com");
        shows(main, "Anna");
        tapPhoto(main);
        Intent request = nextStarted(main);
        ProfileActivity profile = launch(request);
        shows(profile, "Anna");
        assertEquals("1/2", text(profile, R.id.photo_counter_label));

        // Photos open read-only
        tapPhoto(profile);
        Intent photos = nextStarted(profile);
        assertEquals(ProfilePhotoActivity.class.getName(), photos.getComponent().getClassName());
        // The default is true, so this passes only if the extra is present and false.
        assertFalse(photos.getBooleanExtra("editable", true));
        assertEquals("1/2", text(launch(photos), R.id.photo_counter_label));

        // Favourite toggle, on the server and in the cache
        shadowOf(profile).clickMenuItem(R.id.action_favorite);
        // The same menu item adds and then removes the favourite. Each time the wait is on the
        // cache, and the server state is checked after it.
        waitFor(() -> Cache.getInstance(profile).getFavorite(101) != null);
        assertTrue(user(SEEDED_UID).favorites.containsKey(101L));
        shadowOf(profile).clickMenuItem(R.id.action_favorite);
        waitFor(() -> Cache.getInstance(profile).getFavorite(101) == null);
        assertFalse(user(SEEDED_UID).favorites.containsKey(101L));

        profile.findViewById(R.id.action_message).performClick();
        Intent chat = nextStarted(profile);
        assertEquals(MessagesChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat handed to the chat screen must be with Anna, uid 101.
        assertEquals(101, ((Chat) chat.getSerializableExtra("chat")).getUserId());
        launch(chat);
        shadowOf(profile).clickMenuItem(R.id.action_complain);
        assertEquals(ProfileComplainActivity.class.getName(), nextStarted(profile).getComponent().getClassName());

        profile.findViewById(R.id.action_like).performClick();
        // Liking from the profile screen finishes it with refresh=1. Passed to the main screen,
        // that result moves the card on to Maria.
        waitFor(profile::isFinishing);
        assertTrue(user(SEEDED_UID).mutuals.containsKey(101L));
        Intent result = shadowOf(profile).getResultIntent();
        assertEquals(1, result.getIntExtra("refresh", 0));
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
        shows(main, "Maria");
    }

    @Test
    public void likeAnsweredAfterTheTabIsLeftChangesOnlyTheServer() throws Exception {
        MainActivity main = startSignedIn("alex@example.com");
        shows(main, "Anna");
        // The server answers once another tab is shown
        synchronized (server.state()) {
            // While this block holds the lock, any server work that synchronizes on the same state
            // waits. The tab is therefore switched before the like is answered, and the outer
            // settle lets the answer through.
            main.findViewById(R.id.navigation_like).performClick();
            find(main, BottomNavigationView.class).setSelectedItemId(R.id.navigation_visits);
            settle();
        }
        settle();
        assertTrue(user(SEEDED_UID).mutuals.containsKey(101L));
    }

    @Test
    public void searchSettingsAreSavedAndTheNextEncountersFollowThem() throws Exception {
        MainActivity main = startSignedIn("alex@example.com");
        shows(main, "Anna");
        // Ivan's age drives the age bounds below. The spinner positions count years from 18, so
        // position p means age 18+p.
        int ivan = user(107).age();

        shadowOf(main).clickMenuItem(R.id.dating_search_settings);
        Intent request = nextStarted(main);
        DatingSettingsActivity settings = launch(request);
        Spinner gender = settings.findViewById(R.id.gender_spinner);
        Spinner ageTo = settings.findViewById(R.id.age_to_spinner);
        // The test waits until the screen shows gender position 2 before editing anything; the
        // saved choice, position 1, is checked after reopening.
        waitFor(() -> gender.getSelectedItemPosition() == 2);
        settings.findViewById(R.id.country_container).performClick();
        pick(settings, "Russia");
        settings.findViewById(R.id.city_container).performClick();
        pick(settings, "Kazan");
        gender.setSelection(1);
        ((Spinner) settings.findViewById(R.id.purpose_spinner)).setSelection(2);
        // For example, with Ivan aged 30 the upper bound goes to position 11 (age 29), which
        // leaves him out. A lower bound at position 12 (age 30) then exceeds it and must be
        // refused.
        ageTo.setSelection(ivan - 1 - 18);
        // A lower bound above the upper one is refused
        Spinner ageFrom = settings.findViewById(R.id.age_from_spinner);
        ageFrom.setSelection(ivan - 18);
        shadowOf(settings).clickMenuItem(R.id.action_save);
        assertEquals(settings.getString(R.string.dating_settings_age_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        // Position 0 is age 18, so the lower bound is now below the upper one and the save goes
        // through.
        ageFrom.setSelection(0);
        shadowOf(settings).clickMenuItem(R.id.action_save);
        waitFor(settings::isFinishing);
        State.User alex = user(SEEDED_UID);
        assertEquals("male", alex.searchGender);
        assertEquals(303, alex.searchCityId);
        Intent result = shadowOf(settings).getResultIntent();
        // The settings screen returns refresh=3, and the main screen receives it to reload its
        // encounters.
        assertEquals(3, result.getIntExtra("refresh", 0));
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
        // Nobody fits: the splash, after two empty batches
        waitFor(() -> main.findViewById(R.id.splash).isShown());

        // Reopened, the screen shows what the server holds; one more year of age lets Ivan in
        shadowOf(main).clickMenuItem(R.id.dating_search_settings);
        request = nextStarted(main);
        DatingSettingsActivity reopened = launch(request);
        waitFor(() -> text(reopened, R.id.city).equals("Kazan"));
        assertEquals("Russia", text(reopened, R.id.country));
        assertEquals(1, ((Spinner) reopened.findViewById(R.id.gender_spinner)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) reopened.findViewById(R.id.purpose_spinner)).getSelectedItemPosition());
        ageTo = reopened.findViewById(R.id.age_to_spinner);
        // The upper bound saved earlier, one year below Ivan's age, must come back from the
        // server.
        assertEquals(ivan - 1 - 18, ageTo.getSelectedItemPosition());
        ageTo.setSelection(ivan - 18);
        shadowOf(reopened).clickMenuItem(R.id.action_save);
        waitFor(reopened::isFinishing);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(reopened).getResultIntent());
        // A change of settings asks the server again even after the splash
        shows(main, "Ivan");
        main.findViewById(R.id.navigation_skip).performClick();
        waitFor(() -> main.findViewById(R.id.splash).isShown());
    }

    @Test
    public void complaintNeedsAReasonAndReachesTheServer() throws Exception {
        MainActivity main = startSignedIn("alex@example.com");
        shows(main, "Anna");
        tapPhoto(main);
        ProfileActivity profile = launch(nextStarted(main));
        shadowOf(profile).clickMenuItem(R.id.action_complain);
        ProfileComplainActivity complain = launch(nextStarted(profile));

        complain.findViewById(R.id.action_send).performClick();
        // Without a chosen reason only a toast appears. settle gives any request time to arrive
        // before the complaint list is checked empty.
        assertEquals(complain.getString(R.string.profile_complain_no_reason), ShadowToast.getTextOfLatestToast());
        settle();
        synchronized (server.state()) {
            assertTrue(server.state().complaints.isEmpty());
        }

        ExpandableListView list = complain.findViewById(R.id.complaints);
        // Group 1 must be expanded before its "Spam" row exists. The RadioButton is found by text
        // because it is a TextView.
        list.expandGroup(1);
        waitFor(() -> find(list, "Spam") != null);
        ((RadioButton) find(list, "Spam")).setChecked(true);
        complain.findViewById(R.id.action_send).performClick();
        waitFor(complain::isFinishing);
        synchronized (server.state()) {
            // The time field changes on every run, so the regex strips it before the exact JSON
            // comparison.
            assertEquals("{\"from\":100,\"uid\":101,\"type\":\"2\",\"reason\":\"22\"}",
                    server.state().complaints.get(0).toString().replaceAll(",\"time\":\\d+", ""));
        }
    }

    @Test
    public void encountersEvaluatedElsewhereArePassedOver() throws Exception {
        MainActivity main = startSignedIn("alex@example.com");
        shows(main, "Anna");
        // Maria, next in the batch, is marked skipped in the cache, as an evaluation elsewhere leaves her
        Cache cache = Cache.getInstance(main);
        // Maria, uid 102, is read from the cache, marked skipped and stored back.
        Profile maria = cache.getProfile(102);
        maria.setSkipped(true);
        cache.addProfile(maria);
        main.findViewById(R.id.navigation_like).performClick();
        shows(main, "Emma");
        // She was neither evaluated nor visited, so the like on Anna went straight on to Emma.
        assertFalse(user(SEEDED_UID).evaluated.contains(102L) || user(102).visits.containsKey(SEEDED_UID));
    }

    @Test
    public void ownProfileNotFilledInGetsTheFillDialogInsteadOfAnEvaluation() throws Exception {
        MainActivity main = startSignedIn("alex@example.com");
        shows(main, "Anna");
        synchronized (server.state()) {
            // Only the server copy changes here; the app's cached own profile still looks filled
            // in until the server answers the like.
            user(SEEDED_UID).cityId = 0;
        }
        // The server refuses with code 4 and the own profile it sends goes to the cache
        main.findViewById(R.id.navigation_like).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog fromServer = (AlertDialog) ShadowDialog.getLatestDialog();
        // The cached own profile now reads inactive, and Anna was not evaluated.
        assertFalse(Cache.getInstance(main).getProfile(SEEDED_UID).isActive());
        assertFalse(user(SEEDED_UID).evaluated.contains(101L));
        fromServer.dismiss();

        // Now the cached profile tells at once, without asking the server
        main.findViewById(R.id.navigation_like).performClick();
        AlertDialog local = (AlertDialog) ShadowDialog.getLatestDialog();
        // A different, showing dialog means the refusal was decided locally. The card still shows
        // Anna, so it did not advance.
        assertTrue(local != fromServer && local.isShowing());
        assertEquals("Anna", text(main, R.id.name).split(",")[0]);
        local.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's positive button opens the account editor.
        assertEquals(AccountEditActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // Likewise the search settings
        shadowOf(main).clickMenuItem(R.id.dating_search_settings);
        assertTrue(ShadowDialog.getLatestDialog() != local && ShadowDialog.getLatestDialog().isShowing());
        // The settings screen was not opened; the dialog took its place.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
