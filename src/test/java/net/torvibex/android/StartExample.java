/*
 * Walks through the app as a user would see it, printing the StubServer's API and notifier URLs
 * first. An account's session can be stored first when an email is given. It builds SplashActivity
 * and follows the intent each screen starts, settling, printing visible text and saving a PNG per
 * screen, until a screen starts none. NATIVE graphics mode makes the drawn screenshots real
 * pixels.
 */
package net.torvibex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import net.torvibex.android.utils.Storage;

/**
 * The start (README): the stub server, then the app from its launcher activity and each activity it starts,
 * as Android would run them. Prints each screen's visible text and saves its screenshot under target/screens/.
 * With -Dstart.email=... the account's session token is stored first, as after an earlier sign-in.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends AppTest {

    @Test
    public void start() throws Exception {
        System.out.println("api.url=" + server.apiUrl() + " notifier.url=" + server.notifierUrl());
        // The empty default means no session is stored and the walk starts from login.
        String email = System.getProperty("start.email", "");
        if (!email.isEmpty()) {
            Storage.saveSessionToken(signIn(email), RuntimeEnvironment.getApplication());
        }
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Ends when a settled screen has started nothing; the screen number orders the saved
        // files.
        for (int screen = 1; activity != null; screen++) {
            settle();
            show(activity, screen);
            // Takes only the next started intent; any other intent the screen started is not
            // followed.
            Intent next = shadowOf(activity).getNextStartedActivity();
            activity = next == null ? null : launch(next);
        }
    }

    private static void show(Activity activity, int screen) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The screen's number and class name make names such as 2-LoginActivity.png.
        File file = new File("target/screens/" + screen + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        // A hidden view's whole subtree is skipped, children included.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Texts are printed depth first in layout order; empty ones are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
