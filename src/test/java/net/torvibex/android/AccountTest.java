/*
 * Robolectric tests of the account tab and its editors, checked against the live user state held
 * by server. Private helpers open screens by tapping views and launching the intent each tap
 * started. After a save, they hand the finished screen's result back to the screen that opened it.
 * Each test therefore walks the chain a user would: main screen, then profile editor, then section
 * editor. The first tests cover each job end to end; the later ones cover validation rules, slow
 * server replies and screens opened without the cached data they read.
 */
package net.torvibex.android;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import net.torvibex.android.cache.Cache;
import net.torvibex.android.models.Account;
import net.torvibex.android.models.Profile;

import stubserver.State;

public class AccountTest extends AppTest {

    /** Signs in, opens the account tab and waits for the featured grid. */
    private MainActivity openAccount(String email) throws Exception {
        MainActivity main = startSignedIn(email);
        find(main, BottomNavigationView.class).setSelectedItemId(R.id.navigation_account);
        // More than one child means the add cell and at least one profile cell are laid out, so
        // tests can click both kinds.
        waitFor(() -> main.findViewById(R.id.featured_grid) != null
                && ((GridView) main.findViewById(R.id.featured_grid)).getChildCount() > 1);
        return main;
    }

    /** Alex's profile editor, opened from the account tab's header. */
    private AccountEditActivity editor() throws Exception {
        return open(openAccount("alex@example.com"), R.id.profile);
    }

    /** Taps a view and launches the activity it opens. */
    private static <T extends Activity> T open(Activity from, int id) throws Exception {
        from.findViewById(id).performClick();
        // The tap only starts an intent; the returned activity comes from launching that intent.
        return launch(nextStarted(from));
    }

    /** Saves an editor from its menu, waits until it closes and hands its result to the screen that opened it. */
    private static Intent save(Activity opener, Activity editor) {
        // The menu item goes through the screen's own options handling, as a real tap would. The
        // screen finishes only once saving completes, which close waits for.
        shadowOf(editor).clickMenuItem(R.id.action_save);
        return close(opener, editor);
    }

    private static Intent close(Activity opener, Activity screen) {
        // Waits instead of checking once, because finishing follows the screen's work. Every
        // caller expects RESULT_OK, including the editor left by Back.
        waitFor(screen::isFinishing);
        assertEquals(RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        // Passing the screen's own intent pairs the result with the request that started it, so
        // the opener's result handling runs as it would on a device.
        shadowOf(opener).receiveResult(screen.getIntent(), RESULT_OK, result);
        return result;
    }

    /** Taps the row of a list that shows the given text (waiting for it to appear). */
    private static void tap(ViewGroup list, String text) {
        // Waits first because rows appear only once the list has loaded. The row is looked up
        // again because the lambda's result is not kept.
        waitFor(() -> row(list, text) != null);
        row(list, text).performClick();
    }

    /** The row whose "name" view shows the text (countries, cities and languages lists all have one). */
    private static View row(ViewGroup list, String text) {
        // Only laid-out children are searched, so a row scrolled out of view is not found and the
        // method returns null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.name);
            if (name != null && text.equals(name.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Opens the country or city list from the basic editor and picks a row. */
    private static void pick(Activity basic, int row, int list, String name) throws Exception {
        Activity picker = open(basic, row);
        // The picker is its own screen: tapping the row is expected to finish it with RESULT_OK,
        // and close passes the choice back to the basic editor.
        tap(picker.findViewById(list), name);
        close(basic, picker);
    }

    /** Presses the positive button of the dialog on screen. */
    private static void confirm() {
        // button1 is the platform id of an alert dialog's positive button. settle follows so the
        // effects of the press are in place before the next step.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        settle();
    }

    private static String started(Activity a) {
        return nextStarted(a).getComponent().getClassName();
    }

    private static Spinner spinner(Activity a, int id) {
        return a.findViewById(id);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Reads the server's live data of a user. */
    private <T> T user(long uid, Function<State.User, T> read) {
        // Holding the shared state's lock keeps the read consistent with the server's own writes.
        synchronized (server.state()) {
            return read.apply(server.state().users.get(uid));
        }
    }

    /** Types a name into the basic editor's name dialog and confirms it. */
    private static void typeName(Activity basic, String name) {
        // The name row opens a dialog that has its own field with the id R.id.name. The text is
        // set there directly, not typed key by key.
        basic.findViewById(R.id.name_container).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.name)).setText(name);
        confirm();
    }

    /** Picks 4 March 1990 in the basic editor's birthday picker. */
    private static void pickBirthday(Activity basic) {
        basic.findViewById(R.id.birthday_container).performClick();
        // The picker dialog must be shown before it is taken as the latest dialog. Calendar.MARCH
        // is month 2 because months count from zero, which gives 1990-03-04 once saved.
        settle();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1990, Calendar.MARCH, 4);
        confirm();
    }

    // Jobs

    @Test
    public void accountTabShowsProfileFeaturedAndRows() throws Exception {
        MainActivity main = openAccount("alex@example.com");
        assertTrue(text(main, R.id.profile_name).startsWith("Alex"));
        assertEquals("Toronto, Canada", text(main, R.id.profile_location));
        GridView grid = main.findViewById(R.id.featured_grid);
        // Three cells: the add cell at position 0 plus two featured profiles.
        assertEquals(3, grid.getCount());
        // The add cell handles its own click, so performClick on the view, not an item click,
        // reaches the add listener.
        grid.getChildAt(0).performClick();
        assertEquals(AccountFeatureActivity.class.getName(), started(main));
        // Profile cells leave clicks to the grid's item listener. The id argument 108 is the value
        // the profile_id extra is expected to carry.
        grid.performItemClick(grid.getChildAt(1), 1, 108);
        Intent profile = nextStarted(main);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(108, profile.getLongExtra("profile_id", 0));
        main.findViewById(R.id.menu_favorites).performClick();
        assertEquals(FavoritesActivity.class.getName(), started(main));
        main.findViewById(R.id.menu_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), started(main));
    }

    @Test
    public void editorOpensSectionsAndANewNameReachesTheHeader() throws Exception {
        MainActivity main = openAccount("alex@example.com");
        AccountEditActivity edit = open(main, R.id.profile);
        // rows and screens are parallel arrays: entry i of rows is the view tapped, and entry i of
        // screens is the screen that tap must start, so both arrays must change together.
        int[] rows = {R.id.personal_container, R.id.languages_container, R.id.purpose_container, R.id.photo_add, R.id.photo};
        Class<?>[] screens = {AccountEditPersonalActivity.class, AccountEditLanguagesActivity.class,
                AccountEditPurposeActivity.class, AccountEditPhotoActivity.class, ProfilePhotoActivity.class};
        for (int i = 0; i < rows.length; i++) {
            edit.findViewById(rows[i]).performClick();
            // Each screen is only checked through the intent it started and is never launched, so
            // the editor stays in front for the next row.
            assertEquals(screens[i].getName(), started(edit));
        }
        AccountEditBasicActivity basic = open(edit, R.id.basic_container);
        // The name pattern refuses digits and takes other scripts, hyphens and apostrophes
        typeName(basic, "R2-D2");
        assertEquals(string(R.string.profile_fill_name_title), ShadowToast.getTextOfLatestToast());
        // The refused name leaves the field showing the seeded one.
        assertEquals("Alex", text(basic, R.id.name));
        typeName(basic, "Анна-Мария O'Neil");
        save(edit, basic);
        // Non-Latin letters, the hyphen and the apostrophe reach the server unchanged.
        assertEquals("Анна-Мария O'Neil", user(SEEDED_UID, u -> u.name));
        assertTrue(text(edit, R.id.basic_name).startsWith("Анна-Мария O'Neil"));
        // Leaving the editor by Back still has to give RESULT_OK, which close asserts, and the
        // main header then shows the new name.
        edit.onBackPressed();
        close(main, edit);
        assertTrue(text(main, R.id.profile_name).startsWith("Анна-Мария O'Neil"));
    }

    @Test
    public void basicSectionChangesTheServerProfile() throws Exception {
        AccountEditActivity edit = editor();
        AccountEditBasicActivity basic = open(edit, R.id.basic_container);
        // Position 1 of the gender spinner is expected to save as female, as the server check
        // below shows.
        spinner(basic, R.id.gender_spinner).setSelection(1);
        pickBirthday(basic);
        pick(basic, R.id.country_container, R.id.countries, "Germany");
        pick(basic, R.id.city_container, R.id.cities, "Berlin");
        save(edit, basic);
        // One joined string checks the gender, the birthday and the country and city ids in a
        // single assertion.
        assertEquals("female 1990-03-04 2 201", user(SEEDED_UID, u -> u.gender + " " + u.birthday + " " + u.countryId + " " + u.cityId));
        assertEquals("Berlin, Germany", text(edit, R.id.basic_location));
        // The personal editor opened next labels its answers for the new gender
        AccountEditPersonalActivity personal = open(edit, R.id.personal_container);
        assertEquals(string(R.string.profile_relationship_female_1),
                spinner(personal, R.id.relationship_spinner).getAdapter().getItem(1));
    }

    @Test
    public void personalSectionIsSavedAndShownAgain() throws Exception {
        AccountEditActivity edit = editor();
        AccountEditPersonalActivity personal = open(edit, R.id.personal_container);
        Spinner relationship = spinner(personal, R.id.relationship_spinner);
        assertEquals(string(R.string.profile_relationship_male_1), relationship.getAdapter().getItem(1));
        Spinner height = spinner(personal, R.id.height_spinner);
        Spinner weight = spinner(personal, R.id.weight_spinner);
        // Seeded 182 cm and 78 kg
        assertEquals("182 " + string(R.string.profile_height_unit), height.getSelectedItem());
        assertEquals("78 " + string(R.string.profile_weight_unit), weight.getSelectedItem());
        relationship.setSelection(2);
        // Position 71 must come back as 170 cm, both on the server and in the reopened spinner;
        // weight position 0 is stored as 0.
        height.setSelection(71);
        weight.setSelection(0);
        save(edit, personal);
        // Relationship is stored as the spinner position, here 2.
        assertEquals("2 170 0", user(SEEDED_UID, u -> u.relationship + " " + u.height + " " + u.weight));
        personal = open(edit, R.id.personal_container);
        assertEquals(2, spinner(personal, R.id.relationship_spinner).getSelectedItemPosition());
        assertEquals("170 " + string(R.string.profile_height_unit), spinner(personal, R.id.height_spinner).getSelectedItem());
        assertEquals(0, spinner(personal, R.id.weight_spinner).getSelectedItemPosition());
    }

    @Test
    public void languagesAreSavedAndTheListIsCachedPerLocale() throws Exception {
        AccountEditActivity edit = editor();
        AccountEditLanguagesActivity languages = open(edit, R.id.languages_container);
        ViewGroup list = languages.findViewById(R.id.languages);
        // Each tap toggles a check box. The saved ids and the reopened state below, with English,
        // German and Spanish checked and French not, show that French started checked and English
        // stayed checked.
        for (String name : new String[] {"French", "German", "Spanish"}) {
            tap(list, name);
        }
        save(edit, languages);
        assertEquals(List.of(1, 3, 6), user(SEEDED_UID, u -> u.languages));
        // Reopened: the list comes from the cache, not the server, and shows the saved choice
        synchronized (server.state()) {
            // A language is added on the server after the first load. The reopened list still has
            // six rows, so it must come from the cache.
            server.state().languages.put(7, "Italian");
        }
        languages = open(edit, R.id.languages_container);
        ViewGroup again = languages.findViewById(R.id.languages);
        waitFor(() -> row(again, "English") != null);
        assertEquals(6, ((RecyclerView) again).getAdapter().getItemCount());
        assertFalse(((CheckBox) row(again, "French")).isChecked());
        for (String name : new String[] {"English", "German", "Spanish"}) {
            assertTrue(name, ((CheckBox) row(again, name)).isChecked());
            // Tapping each checked row again clears every check.
            tap(again, name);
        }
        // None checked: an empty list is sent
        save(edit, languages);
        assertEquals(List.of(), user(SEEDED_UID, u -> u.languages));
    }

    @Test
    public void purposeIsSavedAndShownInTheEditor() throws Exception {
        AccountEditActivity edit = editor();
        AccountEditPurposeActivity purpose = open(edit, R.id.purpose_container);
        purpose.findViewById(R.id.purpose_3).performClick();
        save(edit, purpose);
        assertEquals(3, (int) user(SEEDED_UID, u -> u.purpose));
        assertEquals(string(R.string.profile_purpose_3), text(edit, R.id.purpose));
    }

    /** A solid image of the given size as PNG. */
    private static byte[] image(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A fixed opaque colour; only the image size matters to the tests.
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void galleryPhotoIsScaledAndUploaded() throws Exception {
        AccountEditActivity edit = editor();
        AccountEditPhotoActivity add = open(edit, R.id.photo_add);
        add.findViewById(R.id.action_photo_gallery).performClick();
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Not an image: refused before any upload
        File text = new File(add.getCacheDir(), "notes.txt");
        Files.writeString(text.toPath(), "hello");
        shadowOf(add).receiveResult(pick, RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        assertEquals(string(R.string.error_photo_invalid), ShadowToast.getTextOfLatestToast());
        // 1600x1000 is decoded at half size and sent as JPEG (the extension's case does not matter)
        File big = new File(add.getCacheDir(), "big.PNG");
        // Half of 1600x1000 is 800x500, the size the server must record. The seeded profile has
        // two photos, so the new one is at index 2.
        Files.write(big.toPath(), image(1600, 1000));
        shadowOf(add).receiveResult(pick, RESULT_OK, new Intent().setData(Uri.fromFile(big)));
        Intent result = close(edit, add);
        assertEquals("3 image/jpeg 800x500", user(SEEDED_UID, u -> u.photos.size() + " " + u.photos.get(2).type + " " + u.photos.get(2).size));
        // The profile in the result counts the new photo too, and the editor's photo label is
        // refreshed to show it.
        assertEquals(3, ((Profile) result.getSerializableExtra("profile")).getPhotosNumber());
        assertEquals(edit.getString(R.string.account_edit_photos_count, 3), text(edit, R.id.photos_label));
    }

    @Test
    public void cameraShotIsUploadedOnceCameraUseIsAllowed() throws Exception {
        // A device with a camera and a camera app
        ShadowPackageManager device = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        device.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        device.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // FileProvider keeps its roots in a static map: drop the ones an earlier test's storage left there
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        AccountEditActivity edit = editor();
        edit.findViewById(R.id.photo_add).performClick();
        // Built through a controller rather than launch, so that the same screen can be recreated
        // later.
        ActivityController<AccountEditPhotoActivity> screen = Robolectric.buildActivity(AccountEditPhotoActivity.class, nextStarted(edit)).setup();
        AccountEditPhotoActivity add = screen.get();
        add.findViewById(R.id.action_photo_camera).performClick();
        // The camera permission is requested first, and no capture is started until it is granted.
        assertEquals(Manifest.permission.CAMERA, shadowOf(add).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not answer the request itself, so the grant is delivered by hand with
        // request code 1.
        add.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent shot = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // The camera app writes its picture into the file the FileProvider's Uri names
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Removing the file name leaves the provider authority and the photos root that the Uri
        // must use.
        assertEquals("content://net.torvibex.android.fileprovider/photos/", output.toString().replace(output.getLastPathSegment(), ""));
        // Does the camera app's part: the picture is written into the external photos dir that the
        // root maps to, under the same file name.
        Files.write(new File(add.getExternalFilesDir("photos"), output.getLastPathSegment()).toPath(), image(300, 200));
        // The system recreates the screen while the camera app is in front; the result reaches the new one
        add = screen.recreate().get();
        // onActivityResult is protected, hence the reflection. The data intent is null, so the
        // recreated screen must find the written file without a Uri in the reply.
        ReflectionHelpers.callInstanceMethod(add, "onActivityResult", ClassParameter.from(int.class, 1),
                ClassParameter.from(int.class, RESULT_OK), ClassParameter.from(Intent.class, null));
        close(edit, add);
        // The 300x200 shot is uploaded at its own size, unlike the halved gallery image.
        assertEquals("3 300x200", user(SEEDED_UID, u -> u.photos.size() + " " + u.photos.get(2).size));
    }

    @Test
    public void photosViewerMakesMainRemovesAndClosesOnTheLast() throws Exception {
        AccountEditActivity edit = editor();
        ProfilePhotoActivity photos = open(edit, R.id.photo);
        // The counter is one-based: the current page plus one, over the photo count.
        assertEquals("1/2", text(photos, R.id.photo_counter_label));
        ((ViewPager) photos.findViewById(R.id.photo_viewer)).setCurrentItem(1);
        assertEquals("2/2", text(photos, R.id.photo_counter_label));
        // The id is read before the change so that the wait can compare the avatar against it.
        long second = user(SEEDED_UID, u -> u.photos.get(1).id);
        photos.findViewById(R.id.photo_main).performClick();
        waitFor(() -> user(SEEDED_UID, u -> u.avatar) == second);
        photos.findViewById(R.id.photo_remove).performClick();
        confirm();
        waitFor(() -> user(SEEDED_UID, u -> u.photos.size()) == 1);
        // The viewer stays open after a removal while any photo remains.
        assertEquals("1/1", text(photos, R.id.photo_counter_label));
        // Removing the last one closes the viewer with the changed profile
        photos.findViewById(R.id.photo_remove).performClick();
        confirm();
        Intent result = close(edit, photos);
        assertEquals(0, ((Profile) result.getSerializableExtra("profile")).getPhotosNumber());
        assertEquals(0, (int) user(SEEDED_UID, u -> u.photos.size()));
        assertEquals(edit.getString(R.string.account_edit_photos_count, 0), text(edit, R.id.photos_label));
    }

    // Rules, branches and error paths

    @Test
    public void unfilledProfileIsAskedToFillAndRefusedUntilComplete() throws Exception {
        MainActivity main = openAccount("unfilled@example.com");
        // Featuring asks an unfilled profile to fill in first, and leads to the editor
        int dialogs = ShadowDialog.getShownDialogs().size();
        ((GridView) main.findViewById(R.id.featured_grid)).getChildAt(0).performClick();
        settle();
        // Comparing with the count taken before the click proves that one new dialog appeared,
        // whatever dialogs earlier tests left.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        confirm();
        AccountEditActivity edit = launch(nextStarted(main));
        AccountEditBasicActivity basic = open(edit, R.id.basic_container);
        // Save checks the fields in order and stops at the first one missing: age, then country,
        // then city, each with its own toast.
        shadowOf(basic).clickMenuItem(R.id.action_save);
        assertEquals(string(R.string.profile_fill_age_title), ShadowToast.getTextOfLatestToast());
        pickBirthday(basic);
        shadowOf(basic).clickMenuItem(R.id.action_save);
        assertEquals(string(R.string.profile_country_select), ShadowToast.getTextOfLatestToast());
        pick(basic, R.id.country_container, R.id.countries, "Canada");
        shadowOf(basic).clickMenuItem(R.id.action_save);
        assertEquals(string(R.string.profile_city_select), ShadowToast.getTextOfLatestToast());
        settle();
        // The screen is still open after the refused saves, and the server has not activated user
        // 202.
        assertFalse(basic.isFinishing());
        assertFalse(user(202, State.User::active));
        pick(basic, R.id.city_container, R.id.cities, "Ottawa");
        save(edit, basic);
        assertTrue(user(202, State.User::active));
    }

    @Test
    public void birthdayNotYetReachedThisYearCountsOneYearLess() throws Exception {
        AccountEditBasicActivity basic = open(editor(), R.id.basic_container);
        Calendar tomorrow = Calendar.getInstance();
        // Tomorrow's date taken 30 years back means the 30th birthday is one day away, so the age
        // must be 29.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        basic.findViewById(R.id.birthday_container).performClick();
        settle();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(
                tomorrow.get(Calendar.YEAR) - 30, tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        // The age is read from the private field because it is only sent to the server on save.
        confirm();
        // Turns 30 tomorrow: the age sent with the birthday on save is 29
        assertEquals(29, (int) ReflectionHelpers.getField(basic, "age"));
    }

    @Test
    public void savingBeforeTheLanguagesLoadSendsNothing() throws Exception {
        AccountEditActivity edit = editor();
        // Copied so the comparison is made against the languages as they were, not against the
        // same live list.
        List<Integer> before = user(SEEDED_UID, u -> new ArrayList<>(u.languages));
        // The server answers only once the screen is open and Save is tapped
        synchronized (server.state()) {
            // While the test holds the lock, the server cannot answer, so the list has not loaded
            // when Save is tapped.
            AccountEditLanguagesActivity languages = open(edit, R.id.languages_container);
            shadowOf(languages).clickMenuItem(R.id.action_save);
        }
        // Once the lock is released, the delayed replies are handled, and the saved languages must
        // still match.
        settle();
        assertEquals(before, user(SEEDED_UID, u -> u.languages));
    }

    @Test
    public void screensOpenWithoutTheCachedDataTheyRead() throws Exception {
        startSignedIn("alex@example.com");
        Cache cache = Cache.getInstance(RuntimeEnvironment.getApplication());
        // Both are read before the cache is cleared so that each can be put back on its own below.
        Account account = cache.getAccount(SEEDED_UID);
        Profile profile = cache.getProfile(SEEDED_UID);
        // The basic editor of a profile that is not cached has nothing to save
        AccountEditBasicActivity basic = launch(new Intent(RuntimeEnvironment.getApplication(), AccountEditBasicActivity.class)
                .putExtra("user_id", 999L));
        shadowOf(basic).clickMenuItem(R.id.action_save);
        assertFalse(basic.isFinishing());
        // Only the account cached: the languages still load, none checked
        cache.clear();
        cache.addAccount(account);
        AccountEditLanguagesActivity languages = launch(new Intent(RuntimeEnvironment.getApplication(), AccountEditLanguagesActivity.class)
                .putExtra("user_id", SEEDED_UID));
        ViewGroup list = languages.findViewById(R.id.languages);
        waitFor(() -> row(list, "English") != null);
        assertFalse(((CheckBox) row(list, "English")).isChecked());
        // Only the profile cached: with the balance unknown, featuring leads to the coins
        cache.clear();
        cache.addProfile(profile);
        AccountFeatureActivity feature = launch(new Intent(RuntimeEnvironment.getApplication(), AccountFeatureActivity.class)
                .putExtra("user_id", SEEDED_UID));
        feature.findViewById(R.id.feature_button).performClick();
        assertEquals(AccountCoinsActivity.class.getName(), started(feature));
    }
}
