/*
 * Checks the two launch outcomes. With nothing stored the splash opens login, with its email
 * button. With a stored session main opens on the dating tab with DatingFragment attached.
 */
package net.torvibex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    public void nothingStoredShowsLogin() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Settling lets the splash finish its checks and start the next screen before the intent
        // is read.
        settle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = launch(next);
        assertNotNull(login.findViewById(R.id.login_button_email));
    }

    @Test
    public void storedTokenReachesMainWithDatingTab() throws Exception {
        MainActivity main = startSignedIn("alex@example.com");
        BottomNavigationView navigation = find(main, BottomNavigationView.class);
        // Dating is the tab selected when main opens without a tab being chosen.
        assertEquals(R.id.navigation_dating, navigation.getSelectedItemId());
        // Searching the attached fragments proves the dating page is loaded, not only that its tab
        // is marked.
        assertNotNull(main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DatingFragment).findFirst().orElse(null));
    }
}
