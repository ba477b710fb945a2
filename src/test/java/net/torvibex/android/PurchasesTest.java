/*
 * Robolectric tests for spending and buying coins: featuring a profile charges the seeded server
 * account, too few coins leads to the coins screen, and the coins and VIP screens offer packs only
 * when a billing store connects. The two tests that need a connected store install StoreBuilder
 * through @Config, so the app's BillingClient builder returns Store. Store's answers are steered
 * by the static fields answer and pays and reach the app through the listener kept in updated.
 * Server state is always read and written under its lock, and screens are reached the way a user
 * would: the account tab, the featured grid and the profile hub.
 */
package net.torvibex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowToast;

import net.torvibex.android.cache.Cache;

public class PurchasesTest extends AppTest {

    @Test
    public void featuringTakesThreeCoinsAndShowsTheProfileInTheGrid() throws Exception {
        MainActivity main = startSignedIn("alex@example.com");
        Intent open = tapAddFeatured(main);
        AccountFeatureActivity feature = launch(open);
        feature.findViewById(R.id.feature_button).performClick();
        waitFor(feature::isFinishing);
        assertEquals("Your profile is now featured", ShadowToast.getTextOfLatestToast());
        // The charge must show in three places: the server and both cached copies (account and
        // profile). Checking only the server would miss a stale cache.
        assertEquals(2, balanceOnServer());
        Cache cache = Cache.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(2, cache.getAccount(SEEDED_UID).getBalance());
        assertEquals(2, cache.getProfile(SEEDED_UID).getBalance());

        // Hands the feature screen's result back to main as the system would when it finishes. The
        // profile is then expected at grid position 1, just after the add-featured slot at 0.
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(feature).getResultIntent());
        assertEquals(SEEDED_UID, featuredGrid(main).getAdapter().getItemId(1));
    }

    @Test
    public void withNoStoreCoinsAndVipOfferNoPack() throws Exception {
        // A cached balance of 2 is too few to feature, so openCoins reaches the coins screen
        // through the feature button.
        MainActivity main = signInWithBalance(2);
        for (Activity screen : new Activity[]{openCoins(main), openVip(main)}) {
            settle();
            // The connection fails (no store): no product query, the spinner stays and no pack is offered.
            assertEquals(View.GONE, screen.findViewById(R.id.purchases).getVisibility());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.progress_bar).getVisibility());
            assertNull(ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    @Config(shadows = StoreBuilder.class, instrumentedPackages = "com.android.billingclient.api.BillingClient$Builder")
    public void aPurchasePaidInTheStoreReachesTheServerWhichRefusesIt() throws Exception {
        MainActivity main = startSignedIn("alex@example.com");
        AccountVipActivity vip = openVip(main);
        settle();
        assertEquals(View.VISIBLE, vip.findViewById(R.id.purchases).getVisibility());
        assertEquals(View.GONE, vip.findViewById(R.id.progress_bar).getVisibility());
        // $2.99 is the price Store writes into every queried product, so seeing it proves the
        // product query went through Store.
        assertEquals("$2.99", ((TextView) vip.findViewById(R.id.vip7_price)).getText().toString());

        // OK together with pays makes launchBillingFlow report a paid purchase of the clicked
        // product with token1. The app sends it to the server, which refuses it.
        answer = BillingResponseCode.OK;
        pays = true;
        vip.findViewById(R.id.vip7).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The store could not confirm this payment", ShadowToast.getTextOfLatestToast());
        assertFalse(vip.isFinishing());
        assertEquals(View.GONE, vip.findViewById(R.id.progress_bar).getVisibility());
        // A zero result means FLAG_NOT_TOUCHABLE is cleared, so the screen takes touches again
        // after the failure.
        assertEquals(0, vip.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // VIP stays off both on the server and in the cache, so the refused purchase granted
        // nothing.
        synchronized (server.state()) {
            assertFalse(server.state().users.get(SEEDED_UID).vip);
        }
        assertFalse(Cache.getInstance(vip).getProfile(SEEDED_UID).isVip());
    }

    @Test
    @Config(shadows = StoreBuilder.class, instrumentedPackages = "com.android.billingclient.api.BillingClient$Builder")
    public void storeAnswersShowTheirMessages() throws Exception {
        MainActivity main = signInWithBalance(2);
        // With pays false the flow reports no purchases, so even an OK answer ends in the generic
        // failure message, as the last pair expects.
        pays = false;
        // Pairs of store response code and expected toast, read two at a time by the loop below.
        Object[] answers = {BillingResponseCode.ITEM_ALREADY_OWNED, "You already own this item",
                BillingResponseCode.ITEM_UNAVAILABLE, "This item is not available",
                BillingResponseCode.USER_CANCELED, "Payment cancelled",
                BillingResponseCode.ERROR, "Payment failed",
                BillingResponseCode.OK, "Payment failed"};
        Activity coins = openCoins(main);
        Activity vip = openVip(main);
        settle();
        for (int i = 0; i < answers.length; i += 2) {
            answer = (Integer) answers[i];
            for (View pack : new View[]{coins.findViewById(R.id.pack5), vip.findViewById(R.id.vip1)}) {
                // Cleared before each click so a toast left over from the previous pack cannot
                // satisfy the assertion.
                ShadowToast.reset();
                pack.performClick();
                settle();
                assertEquals(answers[i + 1], ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void featuringShortOfCoinsOpensCoins() throws Exception {
        // The cached balance is checked first: the server is not asked, though it now holds enough.
        MainActivity main = signInWithBalance(2);
        setBalanceOnServer(5);
        AccountFeatureActivity feature = launch(tapAddFeatured(main));
        feature.findViewById(R.id.feature_button).performClick();
        assertCoinsFor(SEEDED_UID, nextStarted(feature));
        settle();
        // Still 5: the client-side check stopped the request, so nothing was charged.
        assertEquals(5, balanceOnServer());

        // With enough in the cache, the server's code 9 opens the coins screen for the user it names.
        main = signInWithBalance(5);
        setBalanceOnServer(1);
        feature = launch(tapAddFeatured(main));
        feature.findViewById(R.id.feature_button).performClick();
        assertCoinsFor(SEEDED_UID, nextStarted(feature));
        // The spinner is hidden again after the server's refusal, and neither the balance nor the
        // featured set changed.
        assertEquals(View.GONE, feature.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(1, balanceOnServer());
        synchronized (server.state()) {
            assertFalse(server.state().featured.contains(SEEDED_UID));
        }
    }

    // Helpers

    private static void assertCoinsFor(long uid, Intent intent) {
        // The user_id extra defaults to 0, so a missing extra fails unless uid itself is 0.
        assertEquals(AccountCoinsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(uid, intent.getLongExtra("user_id", 0));
    }

    private int balanceOnServer() {
        // Reads under the server state's lock, like every other access to that state in these
        // tests.
        synchronized (server.state()) {
            return server.state().users.get(SEEDED_UID).balance;
        }
    }

    private void setBalanceOnServer(int balance) {
        synchronized (server.state()) {
            server.state().users.get(SEEDED_UID).balance = balance;
        }
    }

    private MainActivity signInWithBalance(int balance) throws Exception {
        // The server balance is set before sign-in so that this is the balance the app loads and
        // caches; featuringShortOfCoinsOpensCoins relies on this order.
        setBalanceOnServer(balance);
        return startSignedIn("alex@example.com");
    }

    /** Opens the account tab and returns its featured grid once loaded. */
    private static GridView featuredGrid(MainActivity main) {
        find(main, BottomNavigationView.class).setSelectedItemId(R.id.navigation_account);
        settle();
        GridView grid = main.findViewById(R.id.featured_grid);
        // A count above 1 means profiles have arrived beyond the add-featured slot at position 0.
        waitFor(() -> grid.getAdapter().getCount() > 1);
        return grid;
    }

    /** Taps the account tab's "add featured" slot and returns the screen it asks for. */
    private static Intent tapAddFeatured(MainActivity main) {
        featuredGrid(main).getChildAt(0).performClick();
        return nextStarted(main);
    }

    /** The coins screen, reached by featuring with too few coins. */
    private static AccountCoinsActivity openCoins(MainActivity main) throws Exception {
        // Reaches the coins screen only when the cached balance is below the cost, which is why
        // its callers first sign in with a balance of 2.
        AccountFeatureActivity feature = launch(tapAddFeatured(main));
        feature.findViewById(R.id.feature_button).performClick();
        return launch(nextStarted(feature));
    }

    /** The VIP screen, reached from the profile hub (the account tab's header). */
    private static AccountVipActivity openVip(MainActivity main) throws Exception {
        // Loading the grid first ensures the account tab is showing, so the profile header can be
        // clicked.
        featuredGrid(main);
        main.findViewById(R.id.profile).performClick();
        AccountEditActivity edit = launch(nextStarted(main));
        edit.findViewById(R.id.vip_container).performClick();
        return launch(nextStarted(edit));
    }

    // A store that is present, for these tests only: Billing's BillingClient.newBuilder(...).build() gets this
    // double, which offers every queried product and answers each purchase flow with `answer` (and a paid purchase
    // of the asked product when `pays`).

    static int answer;
    /**
     * Static, so these values carry over between tests; each test that launches a flow sets answer
     * and pays first.
     */
    static boolean pays;
    /**
     * Set by StoreBuilder.setListener when the app builds its client. Store reports every purchase
     * flow through it, since Store keeps no listener of its own.
     */
    static PurchasesUpdatedListener updated;

    /**
     * Robolectric shadow of the builder: setListener keeps the app's listener but returns the real
     * builder so chained calls continue, and build returns a new Store.
     */
    @Implements(BillingClient.Builder.class)
    public static class StoreBuilder {
        @RealObject
        BillingClient.Builder builder;

        @Implementation
        protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
            updated = listener;
            return builder;
        }

        @Implementation
        protected BillingClient build() {
            return new Store();
        }
    }

    static class Store extends BillingClient {
        static BillingResult result(int code) {
            return BillingResult.newBuilder().setResponseCode(code).build();
        }

        @Override
        public void startConnection(BillingClientStateListener listener) {
            // As the real client, answers once bound: after the app's Billing constructor returned.
            new Handler(Looper.getMainLooper()).post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
        }

        @Override
        public boolean isReady() {
            // Always ready, so the app never waits for or retries a connection.
            return true;
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            // One inapp product per requested SKU, all at $2.99 (2990000 micros, USD), answered OK
            // synchronously. Only the productId differs.
            List<SkuDetails> details = new ArrayList<>();
            try {
                for (String sku : params.getSkusList()) {
                    details.add(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\"$2.99\","
                            + "\"price_amount_micros\":2990000,\"price_currency_code\":\"USD\"}"));
                }
            } catch (JSONException e) {
                // SkuDetails throws the checked JSONException, so it is rethrown unchecked; the
                // JSON is fixed except for the SKU.
                throw new RuntimeException(e);
            }
            listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details);
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            // purchases stays null when pays is false, so the listener sees the answer code with
            // no purchase.
            List<Purchase> purchases = null;
            if (pays) {
                try {
                    // zzj(): the flow's products (4.0.0 keeps no public getter)
                    purchases = List.of(new Purchase("{\"productId\":\"" + params.zzj().get(0).getSku()
                            + "\",\"purchaseToken\":\"token1\",\"purchaseState\":1}", "signature1"));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
            // The app's listener is called synchronously, inside the flow launch and before it
            // returns. The launch itself always reports OK, so only answer decides the outcome.
            updated.onPurchasesUpdated(result(answer), purchases);
            return result(BillingResponseCode.OK);
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            // Consumption always succeeds and hands back the same token it was given.
            listener.onConsumeResponse(result(BillingResponseCode.OK), params.getPurchaseToken());
        }

        // Not used by the app

        @Override
        public int getConnectionState() {
            return ConnectionState.CONNECTED;
        }

        @Override
        public BillingResult isFeatureSupported(String feature) {
            return result(BillingResponseCode.OK);
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String type) {
            return null;
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        }

        @Override
        public void endConnection() {
        }

        @Override
        public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params,
                PriceChangeConfirmationListener listener) {
        }

        @Override
        public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener listener) {
        }

        @Override
        public void queryPurchasesAsync(String type, PurchasesResponseListener listener) {
        }
    }
}
