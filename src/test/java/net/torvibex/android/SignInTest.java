/*
 * Drives the app's launch, email sign-in, sign-up, recovery, social sign-in, logout and deletion
 * under Robolectric, against the StubServer held by AppTest. Each test builds or launches
 * activities, types into and clicks their views, and follows the intent each screen starts with
 * nextStarted and launch. A finished screen's result reaches its caller only when handBack or
 * receiveResult passes it on by hand. This includes the VK, Facebook and OK login screens, whose
 * answers are made up in the test. Outcomes are checked through the next screen's class, dialog or
 * toast text read after settle, Storage's session token and provider map, and the server's state.
 * Multi-step reads of that state hold the state object's monitor.
 */
package net.torvibex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.torvibex.android.utils.Storage;

import ru.ok.android.sdk.OkAuthActivity;

import stubserver.State.User;
import stubserver.StubServer;

/** Launch, email sign-in, sign-up, recovery, social sign-in, logout and deletion. */
public class SignInTest extends AppTest {

    /**
     * Started intents name their target as a string, so comparisons use the class name rather than
     * the class.
     */
    private static final String LOGIN = LoginActivity.class.getName();

    /**
     * Robolectric's application context. It is also the context handed to Storage, so the test
     * reads and writes the same stored token and provider map as the app.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private String str(int id) {
        // Resolves the resource the same way the app does, so assertions compare against the exact
        // text shown.
        return app.getString(id);
    }

    private static String text(Activity screen, int id) {
        // The cast needs the id to name a TextView or a subclass such as EditText. An id missing
        // from the screen fails with a NullPointerException.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private static void click(Activity screen, int id) {
        // performClick runs the view's click listener synchronously on the test thread; anything
        // it posts or sends waits for settle.
        screen.findViewById(id).performClick();
    }

    /** The message of the latest dialog once pending replies are in. */
    private static String dialog() {
        // Settling first lets a dialog that depends on a server reply be shown before it is read;
        // android.R.id.message is the message view of a platform AlertDialog.
        settle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void confirm() {
        // button1 is the positive button of an AlertDialog; settling afterwards lets whatever the
        // click starts finish before the test goes on.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        settle();
    }

    private static String toast() {
        settle();
        // Returns the text of the latest toast ever shown, so a test that expects a new toast must
        // know an older one cannot match.
        return ShadowToast.getTextOfLatestToast();
    }

    private static String name(Intent intent) {
        // getComponent is null for an implicit intent, so this works only on intents that name
        // their activity class.
        return intent.getComponent().getClassName();
    }

    /** Launches the app and returns the screen it opens. */
    private static Intent launchApp() {
        // setup runs the splash screen through create, start and resume; the returned intent is
        // the screen it opens next, login or main.
        return nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    /** Clicks the view and opens the screen it asks for. */
    private static <T extends Activity> T open(Activity from, int id) throws Exception {
        click(from, id);
        // T is inferred from the caller's variable, so a click that opens a different screen fails
        // here with a ClassCastException.
        return launch(nextStarted(from));
    }

    /** Hands the finished screen's result back to the one that asked for it. */
    private static void handBack(Activity caller, Intent intent, Activity done) {
        // Mirrors what Android does when a screen started for a result finishes: the caller gets
        // the done screen's result code and intent for the given request.
        shadowOf(caller).receiveResult(intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    private LoginEmailActivity emailScreen() throws Exception {
        // Launches the app with nothing stored, so the splash opens login, then taps its email
        // button.
        return open(launch(launchApp()), R.id.login_button_email);
    }

    private static void signInWith(LoginEmailActivity screen, String email, String password) {
        type(screen, R.id.email_input, email);
        type(screen, R.id.password_input, password);
        click(screen, R.id.login_button);
    }

    private User user(long uid) {
        // Reads under the state's monitor, the same lock every multi-step read of server state in
        // this class takes.
        synchronized (server.state()) {
            return server.state().users.get(uid);
        }
    }

    /** Checks the screen opened is the main one of the user the stored session token is for; returns that user. */
    private User main(Intent next) {
        assertEquals(MainActivity.class.getName(), name(next));
        // Maps the token Storage now holds to the user it belongs to, which proves a session was
        // stored. A token the server does not know gives a null uid, and unboxing it throws.
        User user = user(server.state().sessions.get(Storage.getSessionToken(app)));
        // The default of 0 makes a missing user_id extra fail the comparison instead of matching
        // by accident.
        assertEquals(user.uid, next.getLongExtra("user_id", 0));
        return user;
    }

    /** Restores the account on the restore screen; back on the caller the restore message shows. */
    private void restore(Activity caller, Intent intent) throws Exception {
        AccountRestoreActivity restore = launch(intent);
        // The restore request is sent from here; waiting for isFinishing ensures its reply arrived
        // and the result is set before it is handed back.
        click(restore, R.id.action_restore);
        waitFor(restore::isFinishing);
        handBack(caller, intent, restore);
        assertEquals(str(R.string.account_restore_success), toast());
    }

    private static HashMap<String, String> map(String provider, String uid) {
        // Map.of gives an immutable map, so it is copied into the mutable HashMap type the callers
        // declare.
        return new HashMap<>(Map.of("provider", provider, "uid", uid));
    }

    // Launch

    @Test
    public void launchDropsARefusedTokenForTheStoredMapElseShowsLogin() throws Exception {
        // The server does not know this token, so launch has to sign in again through the stored
        // map; the map with provider 8 and uid o2 reaches main with provider 8:o2.
        Storage.saveSessionToken("stale", app);
        Storage.saveAuthorizationData(map("8", "o2"), app);
        assertEquals("8:o2", main(launchApp()).provider);

        // The same refused token, now with provider id 5, does not lead to main: launch ends on
        // login and the refused token is removed from Storage.
        Storage.saveSessionToken("stale", app);
        Storage.saveAuthorizationData(map("5", "o2"), app);
        assertEquals(LOGIN, name(launchApp()));
        assertNull(Storage.getSessionToken(app));
    }

    @Test
    public void retryAfterANetworkErrorReloadsTheStoredSessionsAccount() throws Exception {
        // signIn gets a real session token for the seeded account, so only the stopped server
        // stands between launch and main.
        String token = signIn("alex@example.com");
        Storage.saveSessionToken(token, app);
        // Keeps the API port so the restarted server listens where the app already sends requests.
        URI api = URI.create(server.apiUrl());
        server.stop();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With the server down, loading the stored session fails and the splash shows a dialog
        // offering a retry; the wait ends only once it is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // the network is back
        server = StubServer.start(api.getPort(), 0, 0);
        // Maps the same token to the seeded account on the restarted server, so the retried load
        // finds the session.
        server.state().sessions.put(token, SEEDED_UID);
        confirm();
        assertEquals(SEEDED_UID, main(nextStarted(splash)).uid);
    }

    @Test
    public void launchLogsProviderErrorsButNotBansOrDeletions() throws Exception {
        // Gives user 200, banned in the email tests, a VK provider id and user 201, deleted in the
        // email tests, a Facebook one. Launches through their maps then meet a ban and a deletion.
        user(200).provider = "7:b";
        user(201).provider = "3:d";
        // Three maps: VK for the banned account, Facebook for the deleted one, and OK with an
        // empty uid. Each launch ends on login.
        for (HashMap<String, String> map : Arrays.asList(map("7", "b"), map("3", "d"), map("8", ""))) {
            Storage.saveAuthorizationData(map, app);
            assertEquals(LOGIN, name(launchApp()));
        }
        // Waits for the first report, then settles so any further reports have arrived before they
        // are counted.
        waitFor(() -> !server.state().errors.isEmpty());
        settle();
        synchronized (server.state()) {
            // Only the OK failure is reported, with code 2 and method ok.authorize; the ban and
            // the deletion leave no error record.
            assertEquals(1, server.state().errors.size());
            JsonObject error = server.state().errors.get(0);
            assertEquals("2 ok.authorize", error.get("code").getAsString() + " " + error.get("method").getAsString());
            assertTrue(error.get("params").getAsString().contains("Missing field: uid"));
        }
    }

    // Email sign-in

    @Test
    public void emailSignInReachesMain() throws Exception {
        LoginEmailActivity screen = emailScreen();
        // The spaces around the email are still accepted; the seeded account is found, so the
        // address is trimmed before it is used.
        signInWith(screen, " alex@example.com ", "secret123");
        Intent next = nextStarted(screen);
        assertEquals(SEEDED_UID, main(next).uid);
        // Login finishes once main is started, so Back from main does not return to the email
        // screen.
        assertTrue(screen.isFinishing());
        // Launching main proves it can be created from the intent the email screen built.
        launch(next);
    }

    @Test
    public void emailSignInRefusesBadInputAndShowsEachServerError() throws Exception {
        LoginEmailActivity screen = emailScreen();
        // Sent, these would get "unknown email" and "wrong password"
        signInWith(screen, "alex@-example.com", "secret123");
        assertEquals(str(R.string.error_credentials_email_invalid), dialog());
        signInWith(screen, "alex@example.com", "  12345  ");
        assertEquals(str(R.string.error_credentials_password_invalid), dialog());
        signInWith(screen, "alex@example.com", "secret124");
        assertEquals(str(R.string.error_credentials_invalid), dialog());
        signInWith(screen, "nobody@example.com", "secret123");
        assertEquals(str(R.string.error_credentials_unrecognized), dialog());
        signInWith(screen, "banned@example.com", "secret123");
        // A banned account opens its own screen instead of an error dialog; its message carries
        // the account id, 200 here.
        AccountBannedActivity banned = launch(nextStarted(screen));
        assertEquals(app.getString(R.string.account_banned_message_id, 200L), text(banned, R.id.message));
        // The banned sign-in leaves no session behind.
        assertNull(Storage.getSessionToken(app));
    }

    @Test
    public void deletedAccountIsRestoredAndSignsInAgain() throws Exception {
        LoginEmailActivity screen = emailScreen();
        signInWith(screen, "deleted@example.com", "secret123");
        Intent intent = nextStarted(screen);
        // Deleted accounts are sent to the restore screen with their id, 201, instead of signing
        // in.
        assertEquals(201, intent.getLongExtra("user_id", 0));
        restore(screen, intent);
        assertFalse(user(201).deleted);
        // The email and password are still in the fields after the restore, so one tap signs in
        // again.
        click(screen, R.id.login_button);
        assertEquals(201, main(nextStarted(screen)).uid);
    }

    // Sign-up

    private static void birthday(Activity screen) {
        // Tapping the field opens a DatePickerDialog; settle lets it show before it is taken as
        // the latest dialog.
        click(screen, R.id.birthday_input);
        settle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months count from 0, so MARCH is 2; the account stores the date as 1995-03-05.
        picker.updateDate(1995, Calendar.MARCH, 5);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
    }

    /** Opens the field's picker, searches when asked, taps the row and hands the choice back. */
    private static void pick(Activity screen, int field, int list, String query, int row) throws Exception {
        // The picker screen is started from here; its intent is kept so the result goes back under
        // the same request.
        click(screen, field);
        Intent intent = nextStarted(screen);
        Activity picker = launch(intent);
        RecyclerView rows = picker.findViewById(list);
        // Rows load from the server asynchronously, so the first tap must wait until the list has
        // items.
        waitFor(() -> rows.getAdapter().getItemCount() > 0);
        if (query != null) {
            type(picker, R.id.search_input, query);
            click(picker, R.id.search_button);
            // A query is expected to narrow the list to one row, so row 0 after a search is the
            // only match.
            waitFor(() -> rows.getAdapter().getItemCount() == 1);
        }
        // findViewHolderForAdapterPosition gives null for a row that has not been laid out yet, so
        // settling first lets the list lay out its rows.
        settle();
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        handBack(screen, intent, picker);
    }

    @Test
    public void signUpCreatesTheAccountAndOpensMain() throws Exception {
        // The register button on the email screen opens sign-up; the same id on the sign-up form
        // sends it.
        AccountCreateActivity create = open(emailScreen(), R.id.register_button);
        type(create, R.id.name_input, "Nina");
        click(create, R.id.gender_female_button);
        birthday(create);
        // Row 1 of the country list is Germany, which the account stores as country 2; searching
        // its cities for ham leaves Hamburg, city 202.
        pick(create, R.id.country_input, R.id.countries, null, 1);
        pick(create, R.id.city_input, R.id.cities, "ham", 0);
        assertEquals("Germany Hamburg", text(create, R.id.country_input) + " " + text(create, R.id.city_input));
        type(create, R.id.email_input, "nina@example.com");
        type(create, R.id.password_input, "secret123");
        click(create, R.id.register_button);
        User nina = main(nextStarted(create));
        // The female button is stored as female and the picked date as 1995-03-05. Email and
        // password are stored as typed.
        assertEquals("Nina female 1995-03-05 2 202 nina@example.com secret123", nina.name + " " + nina.gender + " "
                + nina.birthday + " " + nina.countryId + " " + nina.cityId + " " + nina.email + " " + nina.password);
    }

    @Test
    public void signUpRefusesMissingFieldsResetsTheCityAndShowsUsedEmail() throws Exception {
        AccountCreateActivity create = open(emailScreen(), R.id.register_button);
        // An empty form is refused before it is sent; the name is checked first.
        click(create, R.id.register_button);
        assertEquals(str(R.string.profile_name_enter), dialog());
        type(create, R.id.name_input, "Nina");
        birthday(create);
        // Cities cannot be picked before a country; the field answers with a toast rather than
        // opening a picker.
        click(create, R.id.city_input);
        assertEquals(str(R.string.profile_country_select), toast());
        pick(create, R.id.country_input, R.id.countries, null, 1);
        pick(create, R.id.city_input, R.id.cities, "ham", 0);
        // Another country drops the city; sent, this form would get "email already used"
        pick(create, R.id.country_input, R.id.countries, null, 0);
        // Row 0 is Canada and the city text is now empty, hence the trailing space.
        assertEquals("Canada ", text(create, R.id.country_input) + " " + text(create, R.id.city_input));
        type(create, R.id.email_input, "alex@example.com");
        type(create, R.id.password_input, "secret123");
        click(create, R.id.register_button);
        // The form is still refused on the emptied city, before the used email could be reported.
        assertEquals(str(R.string.profile_city_select), dialog());
        // Searching Canada's cities for tor leaves a single row, which makes the form complete.
        pick(create, R.id.city_input, R.id.cities, "tor", 0);
        click(create, R.id.register_button);
        // Only now does the server see the form, and it refuses the email already held by the
        // seeded account.
        assertEquals(str(R.string.error_credentials_exists), dialog());
        // A refused sign-up stores no session.
        assertNull(Storage.getSessionToken(app));
    }

    // Password recovery

    @Test
    public void recoveryConfirmsAKnownEmailAndRefusesAnUnknownOne() throws Exception {
        AccountRecoverActivity recover = open(emailScreen(), R.id.forgot_label);
        type(recover, R.id.email_input, "nobody@example.com");
        click(recover, R.id.action_recover);
        // An unknown address is reported by the server, not checked locally.
        assertEquals(str(R.string.error_credentials_unrecognized), dialog());
        type(recover, R.id.email_input, "alex@example.com");
        click(recover, R.id.action_recover);
        assertEquals(str(R.string.account_recover_success), dialog());
        // After a success the screen stays open under the dialog; only confirming it closes the
        // screen.
        assertFalse(recover.isFinishing());
        confirm();
        assertTrue(recover.isFinishing());
    }

    // Social sign-in

    @Test
    public void vkSignInStoresItsMapAndOpensMain() throws Exception {
        LoginActivity login = launch(launchApp());
        click(login, R.id.login_button_vkontakte);
        // Plays the VK login screen's answer. Sex 1 becomes female, bdate 7.5.1990 is read day
        // first as 1990-05-07, and city 302 is kept as sent.
        shadowOf(login).receiveResult(nextStarted(login), Activity.RESULT_OK, new Intent().putExtra("user_id", 777L)
                .putExtra("access_token", "t").putExtra("email", "vera@example.com").putExtra("first_name", "Vera")
                .putExtra("sex", "1").putExtra("bdate", "7.5.1990").putExtra("country", "3").putExtra("city", "302"));
        Intent next = nextStarted(login);
        User vera = main(next);
        // The provider is stored as 7 followed by the VK user id, 7:777.
        assertEquals("7:777 vera@example.com Vera female 1990-05-07 302", vera.provider + " " + vera.email + " "
                + vera.name + " " + vera.gender + " " + vera.birthday + " " + vera.cityId);
        // The long user_id 777 is kept in the stored map as the string 777.
        assertEquals("777", Storage.getAuthorizationData(app).get("uid"));
        launch(next);

        // Without a session token, the next launch must sign in again through the stored VK map
        // and reach the same account.
        Storage.removeSessionToken(app);
        assertEquals(vera.uid, main(launchApp()).uid);
    }

    /**
     * Signs in on the provider's own login screen, which hands back the access token of the provider's account;
     * returns what the login screen does next (the OK SDK hands its answers to the main thread 10 ms later).
     */
    private Intent providerSignIn(LoginActivity login, int button, String token, String id) throws Exception {
        // A toast newer than this count ends the wait below, covering a sign-in that fails without
        // starting a screen.
        int toasts = ShadowToast.shownToastCount();
        click(login, button);
        Intent auth = nextStarted(login);
        if (button == R.id.login_button_facebook) {
            assertEquals(FacebookActivity.class.getName(), name(auth));
            // Takes the login request the Facebook SDK put into the intent it started, so the
            // made-up result answers that exact request.
            Parcelable request = auth.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
            // createTokenResult is looked up by reflection with the request's own runtime class,
            // and setAccessible lets the test call it.
            Method result = Class.forName("com.facebook.login.LoginClient$Result")
                    .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
            result.setAccessible(true);
            // Builds a token for the given token string and account id under the app's Facebook
            // id, with email as the only granted permission.
            Object signedIn = result.invoke(null, request, new AccessToken(token, FacebookSdk.getApplicationId(), id,
                    Arrays.asList("email"), null, null, AccessTokenSource.WEB_VIEW, null, null, null));
            // The result is put under the extra the Facebook login screen uses for its result, as
            // it would be when that screen finished.
            shadowOf(login).receiveResult(auth, Activity.RESULT_OK,
                    new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) signedIn));
        } else {
            assertEquals(OkAuthActivity.class.getName(), name(auth));
            // OK answers with an access token and a session secret key in the result extras.
            shadowOf(login).receiveResult(auth, Activity.RESULT_OK,
                    new Intent().putExtra("access_token", token).putExtra("session_secret_key", "s"));
        }
        waitFor(() -> {
            // Each pass advances the main looper by 10 ms so delayed posts run, then checks for a
            // started screen or a new toast.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return shadowOf(login).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > toasts;
        });
        // Consumes the started intent, unlike the peek above; a sign-in that ended in a toast
        // returns null.
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void facebookAndOdnoklassnikiSignInsMakeTheAccountStoreTheMapAndLaunchThroughIt() throws Exception {
        // Each row holds the button, the provider's token, the provider's account id and the
        // expected provider, email, name, gender and birthday. The OK account has no email, hence
        // null.
        for (Object[] login : new Object[][] {
                {R.id.login_button_facebook, "fb-token-fay", "10150001", "3:10150001 fay@example.com Fay female 1990-05-07"},
                {R.id.login_button_odnoklassniki, "ok-token-vera", "571234567890", "8:571234567890 null Vera female 1992-03-14"}}) {
            // Clearing both stored items makes every row start from a plain launch that opens
            // login.
            Storage.removeSessionToken(app);
            Storage.removeAuthorizationData(app);
            Intent next = providerSignIn(launch(launchApp()), (Integer) login[0], (String) login[1], (String) login[2]);
            User user = main(next);
            assertEquals(login[3], user.provider + " " + user.email + " " + user.name + " " + user.gender + " " + user.birthday);
            // The stored map keeps the provider's account id for later launches.
            assertEquals(login[2], Storage.getAuthorizationData(app).get("uid"));
            launch(next);

            // Without a session token, the launch after main has to sign in again through the map
            // just stored.
            Storage.removeSessionToken(app);
            assertEquals(user.uid, main(launchApp()).uid);
        }
    }

    @Test
    public void facebookAndOdnoklassnikiSignInsWithAnUnknownTokenShowTheGeneralError() throws Exception {
        LoginActivity login = launch(launchApp());
        // The server refuses the token, so no screen is started and the general error is toasted.
        assertNull(providerSignIn(login, R.id.login_button_facebook, "fb-token-unknown", "1"));
        assertEquals(str(R.string.error_auth_general), toast());
        click(login, R.id.login_button_facebook);
        // A cancelled Facebook login screen gives its own message rather than the general one.
        shadowOf(login).receiveResult(nextStarted(login), Activity.RESULT_CANCELED, null);
        assertEquals(str(R.string.error_auth_fb_login), toast());

        assertNull(providerSignIn(login, R.id.login_button_odnoklassniki, "ok-token-unknown", "1"));
        assertEquals(str(R.string.error_auth_general), toast());
        // No failed sign-in stores a provider map.
        assertNull(Storage.getAuthorizationData(app));
    }

    @Test
    public void accountThatCannotLoadAfterSignInUnlocksTheLoginScreen() throws Exception {
        LoginActivity login = launch(launchApp());
        click(login, R.id.login_button_vkontakte);
        // Counts sessions before sign-in so the loop below can tell when the server has made the
        // new one.
        int sessions = server.state().sessions.size();
        Intent auth = nextStarted(login);
        // The server answers vk.authorize only once the app has nothing left to do, and is gone before the app
        // asks for the account
        synchronized (server.state()) {
            // Holding the state's monitor while the result is delivered and the looper idles
            // blocks the server on that lock until the app is idle.
            shadowOf(login).receiveResult(auth, Activity.RESULT_OK,
                    new Intent().putExtra("user_id", 778L).putExtra("access_token", "t"));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Polls until the server has created the session for VK user 778.
        while (server.state().sessions.size() == sessions) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
        // Stopping the server here makes the app's following request for the account fail.
        server.stop();
        assertEquals(str(R.string.error_auth_general), toast());
        // Failure hides the progress bar and clears FLAG_NOT_TOUCHABLE, so the login screen takes
        // touches again.
        assertEquals(android.view.View.GONE, login.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(0, login.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Test
    public void socialSignInOfADeletedAccountOffersRestoreOnLogin() throws Exception {
        // Links deleted user 201 to VK user 201, so a VK sign-in as 201 finds that account.
        user(201).provider = "7:201";
        LoginActivity login = launch(launchApp());
        click(login, R.id.login_button_vkontakte);
        Intent auth = nextStarted(login);
        // A cancelled VK login shows the VK error first; the same request is then answered with
        // success.
        shadowOf(login).receiveResult(auth, Activity.RESULT_CANCELED, null);
        assertEquals(str(R.string.error_auth_vk_login), toast());
        // Here user_id arrives as the string 201, where the VK test above gives a long.
        shadowOf(login).receiveResult(auth, Activity.RESULT_OK, new Intent().putExtra("user_id", "201").putExtra("access_token", "t"));
        Intent intent = nextStarted(login);
        assertEquals(201, intent.getLongExtra("user_id", 0));
        restore(login, intent);
    }

    // Logout and deletion

    private MainActivity main;
    private SettingsActivity settings;
    private Intent toSettings, toAccount;

    /** Account tab → settings → account. */
    private SettingsAccountActivity accountSettings() throws Exception {
        main = startSignedIn("alex@example.com");
        // Selecting the account tab makes menu_settings available to click.
        find(main, BottomNavigationView.class).setSelectedItemId(R.id.navigation_account);
        settle();
        click(main, R.id.menu_settings);
        settings = launch(toSettings = nextStarted(main));
        // Settling lets the settings list lay out, so row 0, which opens account settings, has a
        // view holder.
        settle();
        ((RecyclerView) settings.findViewById(R.id.settings)).findViewHolderForAdapterPosition(0).itemView.performClick();
        return launch(toAccount = nextStarted(settings));
    }

    @Test
    public void logoutClearsStoredDataAndTheNextLaunchShowsLogin() throws Exception {
        // Stores an OK map so the test can see that logout removes it too.
        Storage.saveAuthorizationData(map("8", "o3"), app);
        SettingsAccountActivity account = accountSettings();
        click(account, R.id.account_logout);
        confirm();
        // Logout's result travels back one screen at a time; only when main gets it does it start
        // login and finish.
        handBack(settings, toAccount, account);
        handBack(main, toSettings, settings);
        assertEquals(LOGIN, name(nextStarted(main)));
        assertTrue(main.isFinishing());
        assertNull(Storage.getSessionToken(app));
        assertNull(Storage.getAuthorizationData(app));
        // With token and map gone, a fresh launch cannot sign in and opens login.
        assertEquals(LOGIN, name(launchApp()));
    }

    @Test
    public void deleteMarksTheAccountDeletedAndSigningInAgainOffersRestore() throws Exception {
        AccountDeleteActivity delete = open(accountSettings(), R.id.account_delete);
        // The ads reason is recorded by the server as reason 5.
        click(delete, R.id.reason_ads);
        type(delete, R.id.message, " Too many ads ");
        click(delete, R.id.action_remove);
        // Confirming the deletion dialog sends the request, then the app goes to login.
        confirm();
        Intent next = nextStarted(delete);
        assertEquals(LOGIN, name(next));
        synchronized (server.state()) {
            assertTrue(user(SEEDED_UID).deleted);
            JsonObject deletion = server.state().deletions.get(0);
            // The message is stored without the spaces typed around it.
            assertEquals("5 Too many ads", deletion.get("reason").getAsString() + " " + deletion.get("message").getAsString());
        }
        LoginEmailActivity screen = open(launch(next), R.id.login_button_email);
        signInWith(screen, "alex@example.com", "secret123");
        // The deleted account is sent to restore again instead of to main.
        assertEquals(AccountRestoreActivity.class.getName(), name(nextStarted(screen)));
    }
}
