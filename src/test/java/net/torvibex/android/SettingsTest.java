/*
 * Robolectric tests for the settings list and its screens, mostly the notifications screen, whose
 * switches map one-to-one onto bits of a notification mask stored on the server. BITS pairs each
 * switch with its bit, mask rebuilds a mask from the switch states and serverMask reads the stored
 * one, so the tests compare the two. Screens are reached through the account tab and list rows, or
 * launched directly with user_id and settings extras. Clearing the server's sessions makes the
 * next request fail with an invalid-token error.
 */
package net.torvibex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.switchmaterial.SwitchMaterial;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.torvibex.android.models.Settings;

public class SettingsTest extends AppTest {

    /** Each switch and the bit it stands for. */
    private static final int[][] BITS = {
            {R.id.notify_email, 1}, {R.id.notify_push, 2}, {R.id.notify_browser, 4}, {R.id.notify_messenger, 8},
            {R.id.notify_social, 16}, {R.id.notify_sounds, 32}, {R.id.notify_news, 64}, {R.id.notify_messages, 128},
            {R.id.notify_likes, 256}, {R.id.notify_mutuals, 512}, {R.id.notify_visits, 1024},
            {R.id.notify_favorites, 2048}, {R.id.notify_gifts, 4096}, {R.id.notify_comments, 8192},
            {R.id.notify_streams, 16384}, {R.id.notify_meetings, 32768}, {R.id.notify_users_new, 65536},
            {R.id.notify_users_online, 131072}, {R.id.notify_users_interesting, 262144}};

    /** Signs in, opens the account tab and its settings entry; the list has its settings from the server. */
    private SettingsActivity openSettings() throws Exception {
        MainActivity main = startSignedIn("alex@example.com");
        find(main, BottomNavigationView.class).setSelectedItemId(R.id.navigation_account);
        settle();
        main.findViewById(R.id.menu_settings).performClick();
        SettingsActivity settings = launch(nextStarted(main));
        // Gives the list time to load its settings from the server before a row is used.
        settle();
        return settings;
    }

    /** Clicks the list row at the position and returns the screen it asks for. */
    private static Intent row(SettingsActivity settings, int position) {
        RecyclerView list = settings.findViewById(R.id.settings);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // nextStarted only returns the intent the click asked for; callers launch it themselves
        // when they need the screen.
        return nextStarted(settings);
    }

    private static long mask(Activity screen) {
        long mask = 0;
        for (int[] bit : BITS) {
            // Example: with only push and gifts on, the mask is 2 | 4096 = 4098.
            mask |= ((SwitchMaterial) screen.findViewById(bit[0])).isChecked() ? bit[1] : 0;
        }
        return mask;
    }

    private long serverMask() {
        synchronized (server.state()) {
            // Read under the server state's lock, as every access to that state in these tests is.
            return server.state().users.get(SEEDED_UID).notifications;
        }
    }

    private static void save(Activity screen) {
        // Triggers the save action as if the toolbar menu item were tapped.
        shadowOf(screen).clickMenuItem(R.id.action_save);
    }

    @Test
    public void listOpensItsScreensAndPages() throws Exception {
        SettingsActivity settings = openSettings();
        assertEquals(View.GONE, settings.findViewById(R.id.progress_bar).getVisibility());
        RecyclerView list = settings.findViewById(R.id.settings);
        // Row order matters: the positions 0 to 4 used by row() below follow this list.
        String[] titles = {"Account", "Notifications", "About", "Terms of use", "Privacy policy"};
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.findViewHolderForAdapterPosition(i).itemView).getText().toString());
        }
        Intent account = row(settings, 0);
        assertEquals(SettingsAccountActivity.class.getName(), account.getComponent().getClassName());
        assertEquals(SEEDED_UID, account.getLongExtra("user_id", 0));
        // The notifications screen gets the settings the list loaded from the server
        Intent notifications = row(settings, 1);
        assertEquals(SettingsNotificationsActivity.class.getName(), notifications.getComponent().getClassName());
        assertEquals(serverMask(), ((Settings) notifications.getSerializableExtra("settings")).getNotifications());
        assertEquals(SettingsAboutActivity.class.getName(), row(settings, 2).getComponent().getClassName());
        Intent terms = row(settings, 3);
        // Terms and privacy open as ACTION_VIEW intents to web pages rather than as app screens.
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https://website.example/terms", terms.getDataString());
        Intent privacy = row(settings, 4);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://website.example/privacy", privacy.getDataString());
    }

    @Test
    public void aboutShowsVersionAndCopyright() throws Exception {
        SettingsAboutActivity about = launch(row(openSettings(), 2));
        assertEquals("Version 1.0.55", ((TextView) about.findViewById(R.id.version)).getText().toString());
        assertEquals("© Torvibex", ((TextView) about.findViewById(R.id.copyright)).getText().toString());
    }

    @Test
    public void accountShowsPhotoAndNameAndLeadsToLogoutAndDelete() throws Exception {
        SettingsAccountActivity account = launch(row(openSettings(), 0));
        settle();
        // The photo from the server (the placeholder is a shape drawable)
        assertTrue(((ImageView) account.findViewById(R.id.account_photo)).getDrawable() instanceof BitmapDrawable);
        assertEquals("Alex", ((TextView) account.findViewById(R.id.account_name)).getText().toString());

        account.findViewById(R.id.account_delete).performClick();
        Intent delete = nextStarted(account);
        assertEquals(AccountDeleteActivity.class.getName(), delete.getComponent().getClassName());
        assertEquals(SEEDED_UID, delete.getLongExtra("user_id", 0));

        // Logout asks first (its end: SignInTest)
        account.findViewById(R.id.account_logout).performClick();
        // Logout shows a confirmation dialog instead of signing out at once.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Log out of your account?",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void notificationsSaveAndReopenWithTheSavedMask() throws Exception {
        SettingsActivity settings = openSettings();
        Intent intent = row(settings, 1);
        SettingsNotificationsActivity screen = launch(intent);
        assertEquals(serverMask(), mask(screen));
        ((SwitchMaterial) screen.findViewById(R.id.notify_push)).setChecked(false);
        ((SwitchMaterial) screen.findViewById(R.id.notify_gifts)).setChecked(true);
        // & binds tighter than |, so this is the mask without bit 2, then with bit 4096 set. For
        // example, a mask of 3 becomes 1 | 4096 = 4097.
        long expected = serverMask() & ~2 | 4096;
        save(screen);
        waitFor(screen::isFinishing);
        assertEquals(expected, serverMask());

        // The result goes back to the list, which must then hand the saved mask to a fresh
        // notifications screen.
        shadowOf(settings).receiveResult(intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertEquals(expected, mask(launch(row(settings, 1))));
    }

    // Rules

    @Test
    public void eachSwitchReadsAndWritesItsOwnBitOnly() throws Exception {
        startSignedIn("alex@example.com");
        // Switch i is on in pass k when bit k of i + 1 is set: a switch tied to a wrong bit fails some pass
        for (int k = 0; k < 5; k++) {
            long expected = 0;
            for (int i = 0; i < BITS.length; i++) {
                // Example: for k = 1, switch i = 1 (i + 1 = 2) is on and i = 0 (i + 1 = 1) is off.
                // Five passes cover i + 1 from 1 to 19, all below 32, so each switch gets its own
                // on/off pattern.
                expected |= ((i + 1) >> k & 1) == 1 ? BITS[i][1] : 0;
            }
            // An unknown bit (1 << 20) is shown by no switch and cleared on save
            Settings loaded = new Settings();
            loaded.setNotifications(expected | 1 << 20);
            // Launched directly with the settings extra, so the screen shows this mask without a
            // server load.
            SettingsNotificationsActivity screen = launch(new Intent(RuntimeEnvironment.getApplication(),
                    SettingsNotificationsActivity.class).putExtra("user_id", SEEDED_UID).putExtra("settings", loaded));
            assertEquals(expected, mask(screen));
            save(screen);
            waitFor(screen::isFinishing);
            assertEquals(expected, serverMask());
        }
    }

    @Test
    public void failedLoadLeavesNotificationsOffAndUnsaveable() throws Exception {
        startSignedIn("alex@example.com");
        synchronized (server.state()) {
            // Clearing the sessions invalidates the token, so the list's load fails.
            server.state().sessions.clear();
        }
        SettingsActivity settings = launch(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra("user_id", SEEDED_UID));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid session token", ShadowToast.getTextOfLatestToast());
        SettingsNotificationsActivity screen = launch(row(settings, 1));
        // With no settings loaded, every switch starts off.
        assertEquals(0, mask(screen));
        save(screen);
        settle();
        // Save is refused: the screen stays open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void failedSaveShowsErrorAndUnlocksScreen() throws Exception {
        SettingsActivity settings = openSettings();
        SettingsNotificationsActivity screen = launch(row(settings, 1));
        long before = serverMask();
        synchronized (server.state()) {
            // Sessions are cleared after the screen loaded, so only the save request fails.
            server.state().sessions.clear();
        }
        ((SwitchMaterial) screen.findViewById(R.id.notify_news)).setChecked(true);
        save(screen);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid session token", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // On failure the screen is unlocked, the spinner is hidden, no result is set and the
        // server mask is unchanged.
        assertEquals(0, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertEquals(View.GONE, screen.findViewById(R.id.progress_bar).getVisibility());
        assertNull(shadowOf(screen).getResultIntent());
        assertEquals(before, serverMask());
    }
}
