/*
 * Exercises two layers below the screens against the stub server that AppTest starts fresh for
 * each test. The first test round-trips an account and a profile through the cache, checking the
 * flags and formatting that survive the trip. The second sends real API calls and checks how a
 * success, two kinds of server refusal and a dropped connection each reach the same listener.
 */
package net.torvibex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import net.torvibex.android.api.API;
import net.torvibex.android.api.APIListener;
import net.torvibex.android.cache.Cache;
import net.torvibex.android.models.Account;
import net.torvibex.android.models.Counters;
import net.torvibex.android.models.Language;
import net.torvibex.android.models.Like;
import net.torvibex.android.models.Profile;

public class CoreTest extends AppTest {

    /**
     * The Robolectric application, used both to reach the cache singleton and as the Context every
     * API call needs.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void cacheKeepsAccountAndProfileWithTheFlagsTheAppSets() throws Exception {
        Cache cache = Cache.getInstance(context);
        Account account = new Account();
        account.setUserId(100);
        account.setBalance(5);
        account.setVip(true);
        account.setNotifier("secret");
        account.setCounters(Counters.parseJSON(JsonParser.parseString("{\"messages\":3,\"likes\":2}").getAsJsonObject()));
        cache.addAccount(account);

        Profile profile = Profile.parseJSON(JsonParser.parseString("{\"uid\":101,\"name\":\"Anna\",\"gender\":\"female\","
                + "\"age\":25,\"city\":\"Toronto\",\"country\":\"Canada\",\"languages\":[1,3],\"active\":true,"
                + "\"avatar\":{\"id\":7,\"url\":\"a.example/7.png\",\"size\":\"64x64\",\"200x200\":\"a.example/7s.png\"},"
                + "\"photos\":[{\"id\":7,\"url\":\"a.example/7.png\",\"size\":\"64x64\"}]}").getAsJsonObject());
        profile.setSkipped(true);
        cache.addProfile(profile);
        Like like = new Like();
        like.setUserId(101);
        // The profile JSON carries no like field, so the isLiked assertion below holds only
        // because this like for uid 101 was stored alongside the profile.
        cache.addLike(like);

        Account cachedAccount = cache.getAccount(100);
        assertEquals(5, cachedAccount.getBalance());
        assertTrue(cachedAccount.isVip());
        assertEquals("secret", cachedAccount.getNotifier());
        assertEquals(3, cachedAccount.getCounters().getMessages());
        Profile cached = cache.getProfile(101);
        assertTrue(cached.isLiked());
        assertTrue(cached.isSkipped());
        assertTrue(cached.isActive());
        assertEquals("Anna, 25", cached.getFormattedName());
        assertEquals("Toronto, Canada", cached.getFormattedLocation());
        assertEquals(1, cached.getPhotosNumber());
        assertEquals(7, cached.getAvatar().getId());
        Language language = new Language();
        language.setId(3);
        // exists is asked whether id 3 is among the cached language ids; the JSON gave [1,3].
        assertTrue(language.exists(cached.getLanguages()));
    }

    @Test
    public void apiDeliversRepliesErrorsAndNetworkFailures() {
        // Each callback appends one array, so results.size() counts answers and waitFor can poll
        // it. A success is a one-element array; an error is {code, message, id, error}, which is
        // why the checks index 0 to 2.
        List<Object[]> results = new ArrayList<>();
        APIListener listener = new APIListener() {
            @Override
            public void onResponse(JsonObject response) {
                results.add(new Object[]{response});
            }

            @Override
            public void onError(int errorCode, String message, Long id, JsonObject error) {
                results.add(new Object[]{errorCode, message, id, error});
            }
        };

        API.authorizeAccount("alex@example.com", "secret123", context, listener);
        waitFor(() -> results.size() == 1);
        assertTrue(((JsonObject) results.get(0)[0]).get("token").getAsString().length() > 0);

        // The banned account must come back as an error with code 7, that exact message and id 200
        // as a Long.
        API.authorizeAccount("banned@example.com", "secret123", context, listener);
        waitFor(() -> results.size() == 2);
        assertEquals(7, results.get(1)[0]);
        assertEquals("This account is banned", results.get(1)[1]);
        assertEquals(200L, results.get(1)[2]);

        // A wrong password gives code 2 with id 0; the message is not checked here.
        API.authorizeAccount("alex@example.com", "wrong-password", context, listener);
        waitFor(() -> results.size() == 3);
        assertEquals(2, results.get(2)[0]);
        assertEquals(0L, results.get(2)[2]);

        // With the server stopped the request cannot connect, and the listener must still be
        // called: code 100, id 0 and a non-null message.
        server.stop();
        API.getAccount(context, listener);
        waitFor(() -> results.size() == 4);
        assertEquals(100, results.get(3)[0]);
        assertEquals(0L, results.get(3)[2]);
        assertFalse(results.get(3)[1] == null);
    }
}
