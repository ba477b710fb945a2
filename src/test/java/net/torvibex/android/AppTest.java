package net.torvibex.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;



import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
        server = StubServer.start(0, 0);
        System.setProperty("api.url", server.apiUrl());
        System.setProperty("notifier.url", server.notifierUrl());
        // The app's singletons outlive a test in Robolectric's class loader: start each test from a cold app.
        reset("net.torvibex.android.cache.Cache", "instance");
        reset("net.torvibex.android.cache.SQLiteCache", "instance");
        reset("net.torvibex.android.api.API", "sessionToken");
        reset("net.torvibex.android.api.API", "queue");
        reset("net.torvibex.android.utils.AdsManager", "instance");
        startProviders();
    }

    @After
    public void tearDownHost() {
        server.stop();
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

    private static void reset(String className, String field) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper until the condition holds (Volley answers on background threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets pending requests finish and the main looper settle. */
    public static void settle() {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts an activity the app asked for, as Android would. */
    public static <T extends Activity> T launch(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }
}
