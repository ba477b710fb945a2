package net.torvibex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.FirebaseApp;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import net.torvibex.android.utils.Storage;

import stubserver.StubServer;

/**
 * Base of the app's tests: a fresh stub server per test, the host's part of the start (the manifest's content
 * providers), and a way to wait while Volley talks to the server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StubServer server;

    @Before
    public void setUpHost() throws Exception {
        server = StubServer.start(0, 0, 0);
        server.routeProviders();
        System.setProperty("api.url", server.apiUrl());
        System.setProperty("notifier.url", server.notifierUrl());
        // The app's singletons and FirebaseApp outlive a test in Robolectric's class loader: start each test from a cold app.
        reset("net.torvibex.android.cache.Cache", "instance");
        reset("net.torvibex.android.cache.SQLiteCache", "instance");
        reset("net.torvibex.android.api.API", "sessionToken");
        reset("net.torvibex.android.api.API", "queue");
        reset("net.torvibex.android.utils.AdsManager", "instance");
        FirebaseApp.clearInstancesForTest();
        startProviders();
    }

    @After
    public void tearDownHost() throws Exception {
        server.stop();
        // Robolectric deletes the test's files afterwards: close the cache's database with them rather than leave
        // its native connection to a finalizer running during a later test.
        SQLiteOpenHelper cache = (SQLiteOpenHelper) field("net.torvibex.android.cache.SQLiteCache", "instance").get(null);
        if (cache != null) {
            cache.close();
        }
    }

    /** Does what Android does before an app starts: creates the manifest's content providers. */
    public static void startProviders() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers) {
            @SuppressWarnings("unchecked")
            Class<? extends android.content.ContentProvider> type =
                    (Class<? extends android.content.ContentProvider>) Class.forName(provider.name);
            Robolectric.buildContentProvider(type).create(provider);
        }
    }

    private static void reset(String className, String name) throws Exception {
        field(className, name).set(null, null);
    }

    private static Field field(String className, String name) throws Exception {
        Field f = Class.forName(className).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Runs the main looper until the condition holds (Volley answers on background threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            step();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets pending requests finish and the main looper settle. */
    public static void settle() {
        for (int i = 0; i < 25; i++) {
            step();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what the main looper has, then gives the background threads a moment. */
    private static void step() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Pulls a list down to refresh it, as the gesture does, and waits until the refresh is over. */
    public static void pull(View view) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view;
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(() -> !swipe.isRefreshing());
    }

    /** The seeded account: alex@example.com / secret123, uid 100 (see stubs/server/seed.json). */
    public static final long SEEDED_UID = 100;

    /** Signs in with the server (as an earlier run of the app would have) and returns the session token. */
    protected String signIn(String email) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.apiUrl() + "account.authorize").openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(("email=" + email + "&password=secret123").getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getInputStream()) {
            JsonObject reply = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            return reply.getAsJsonObject("response").get("token").getAsString();
        }
    }

    /** Launches the app with the account's session token stored and returns the main screen it opens. */
    protected MainActivity startSignedIn(String email) throws Exception {
        Storage.saveSessionToken(signIn(email), RuntimeEnvironment.getApplication());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = nextStarted(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = launch(next);
        settle();
        return main;
    }

    /** Waits for the next activity the given one starts. */
    public static Intent nextStarted(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The first view of the given type in the activity's window. */
    public static <T extends View> T find(Activity activity, Class<T> type) {
        ArrayDeque<View> views = new ArrayDeque<>();
        views.add(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View view = views.poll();
            if (type.isInstance(view)) {
                return type.cast(view);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    views.add(((ViewGroup) view).getChildAt(i));
                }
            }
        }
        return null;
    }

    /** Starts an activity the app asked for, as Android would. */
    public static <T extends Activity> T launch(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }
}
