/*
 * Shows four coin packs for sale, loads their store prices through the Billing helper, starts a
 * store purchase when a pack is tapped, and reports a finished purchase to the server before
 * updating the cached balance. On create it reads the user id from the intent, loads that user's
 * Account and Profile from Cache, wires each pack's tap to buyCoins, and opens a Billing
 * connection whose success starts a product query. The query's answer fills productsSKU, which
 * both buyCoins and processPurchase read, so a tap before it arrives does nothing, and a purchase
 * whose SKU is not in the map is not sent to the server. A finished purchase goes through
 * processPurchase to API.processPurchase; the returned balance and vip flag are written into the
 * cached Account and Profile, and the activity finishes with RESULT_OK carrying the profile.
 * Cancellations and failures go through showPaymentError, which shows a dialog and logs an
 * analytics event.
 */
package net.torvibex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.torvibex.android.api.API;
import net.torvibex.android.api.APIListener;
import net.torvibex.android.cache.Cache;
import net.torvibex.android.models.Account;
import net.torvibex.android.models.Profile;
import net.torvibex.android.utils.Billing;
import net.torvibex.android.utils.DeviceUtils;
import net.torvibex.android.views.ErrorDialogs;

public class AccountCoinsActivity extends AppCompatActivity {

    /**
     * User who is buying coins. A value of 0 means the intent had no "user_id" extra; then no
     * account or profile is loaded and buyCoins refuses to start a purchase.
     */
    private long userId;
    private Account account;
    private Profile profile;
    private Billing billing;
    /**
     * Maps each SKU id to its store details. It is null until the first non-null product response,
     * and buyCoins and processPurchase skip their work while it is null.
     */
    private HashMap<String, SkuDetails> productsSKU;
    /**
     * Product ids sent to the billing service; each one matches a pack row and the SKU string
     * passed by that row's click handler.
     */
    private final String[] products = { "coins5", "coins12", "coins30", "coins70" };
    private ProgressBar progressBar;
    /**
     * Container of the pack rows, set visible once a product list arrives.
     */
    private ConstraintLayout purchasesLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_coins);

        // Get extras
        this.userId = this.getIntent().getLongExtra("user_id", 0);
        // Cache lookups are skipped without a user id; account and profile then stay null, and
        // processPurchase skips the cache update for them.
        if (this.userId != 0) {
            this.account = Cache.getInstance(this.getApplicationContext()).getAccount(this.userId);
            this.profile = Cache.getInstance(this.getApplicationContext()).getProfile(this.userId);
        }

        Toolbar toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        // The up arrow is handled in onOptionsItemSelected as a back press.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.purchasesLayout = this.findViewById(R.id.purchases);

        // Purchase: 5 Coins
        ((TextView) this.findViewById(R.id.pack5_label)).setText("5");

        final TextView coinsPack5Price = this.findViewById(R.id.pack5_price);

        // The pack row is the tap target; its price text and visibility are set only when the
        // store returns details for coins5.
        final ConstraintLayout coinsPack5 = this.findViewById(R.id.pack5);
        coinsPack5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buyCoins(userId, "coins5", AccountCoinsActivity.this);
            }
        });

        // Purchase: 12 Coins
        ((TextView) this.findViewById(R.id.pack12_label)).setText("12");

        final TextView coinsPack12Price = this.findViewById(R.id.pack12_price);
        // The bonus label is a fixed percentage joined to the R.string.coins_free text, so 20
        // gives "20% " followed by that text; it is not computed from the pack sizes.
        String bonus12 = 20 + "% " + this.getString(R.string.coins_free);
        ((TextView) this.findViewById(R.id.pack12_bonus)).setText(bonus12);

        final ConstraintLayout coinsPack12 = this.findViewById(R.id.pack12);
        coinsPack12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buyCoins(userId, "coins12", AccountCoinsActivity.this);
            }
        });

        // Purchase: 30 Coins
        ((TextView) this.findViewById(R.id.pack30_label)).setText("30");

        final TextView coinsPack30Price = this.findViewById(R.id.pack30_price);
        String bonus30 = 25 + "% " + this.getString(R.string.coins_free);
        ((TextView) this.findViewById(R.id.pack30_bonus)).setText(bonus30);

        final ConstraintLayout coinsPack30 = this.findViewById(R.id.pack30);
        coinsPack30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buyCoins(userId, "coins30", AccountCoinsActivity.this);
            }
        });

        // Purchase: 70 Coins
        ((TextView) this.findViewById(R.id.pack70_label)).setText("70");

        final TextView coinsPack70Price = this.findViewById(R.id.pack70_price);
        String bonus70 = 30 + "% " + this.getString(R.string.coins_free);
        ((TextView) this.findViewById(R.id.pack70_bonus)).setText(bonus70);

        final ConstraintLayout coinsPack70 = this.findViewById(R.id.pack70);
        coinsPack70.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buyCoins(userId, "coins70", AccountCoinsActivity.this);
            }
        });

        // Progress bar
        this.progressBar = this.findViewById(R.id.progress_bar);

        // Billing service
        this.billing = new Billing(this, new Billing.ConnectionListener() {
            // Only a successful connection triggers the product query; on failure no prices are
            // loaded and the pack rows are not made visible here.
            @Override
            public void connected(boolean success) {
                if (success) {
                    billing.getProducts(products, new Billing.ProductsListener() {
                        @Override
                        public void onResponse(List<SkuDetails> details) {
                            if (details != null) {
                                // The map is replaced, not merged, so it holds only the SKUs of
                                // the latest response; null entries are skipped.
                                productsSKU = new HashMap<>();
                                for (SkuDetails detail : details) {
                                    if (detail != null) {
                                        if (detail.getSku().equals("coins5")) {
                                            coinsPack5Price.setText(detail.getPrice());
                                            coinsPack5.setVisibility(View.VISIBLE);
                                        } else if (detail.getSku().equals("coins12")) {
                                            coinsPack12Price.setText(detail.getPrice());
                                            coinsPack12.setVisibility(View.VISIBLE);
                                        } else if (detail.getSku().equals("coins30")) {
                                            coinsPack30Price.setText(detail.getPrice());
                                            coinsPack30.setVisibility(View.VISIBLE);
                                        } else if (detail.getSku().equals("coins70")) {
                                            coinsPack70Price.setText(detail.getPrice());
                                            coinsPack70.setVisibility(View.VISIBLE);
                                        }
                                        // Stored even for an SKU that matches none of the four
                                        // packs, though no click handler asks for such an id.
                                        productsSKU.put(detail.getSku(), detail);
                                    }
                                }
                                // Revealing the list and hiding the progress bar are posted to the
                                // main looper, so these view changes run on the UI thread.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        purchasesLayout.setVisibility(View.VISIBLE);
                                        showProgressBar(false);
                                    }
                                });
                            }
                        }

                        // A failed product query is only logged; productsSKU keeps its old value,
                        // so pack taps keep doing nothing if it was never filled.
                        @Override
                        public void onError(int errorCode) {
                            Log.e("APP", "billing error: " + errorCode);
                        }
                    });
                }
            }
        });

        // Routes purchase results: a completed purchase goes to processPurchase, while cancel and
        // error go to showPaymentError with different analytics types.
        this.billing.setPurchaseListener(new Billing.PurchaseListener() {
            @Override
            public void onPurchase(Purchase purchase) {
                processPurchase(purchase);
            }

            @Override
            public void onCancelled() {
                // Purchase process was cancelled
                showPaymentError(getString(R.string.error_payment_cancelled), null, "cancelled", AccountCoinsActivity.this);
            }

            @Override
            public void onError(int billingCode) {
                // Purchase process was failed
                String message = null;
                // Only two billing codes get a specific message. Any other code passes null, which
                // showPaymentError replaces with the general error text, and the null type is
                // logged as "error".
                if (billingCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    message = getString(R.string.error_payment_item_owned);
                } else if (billingCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
                    message = getString(R.string.error_payment_item_unavailable);
                }
                showPaymentError(message, null, null, AccountCoinsActivity.this);
            }
        });

        // Analytics
        FirebaseAnalytics.getInstance(this).logEvent("navigate_account_coins", null);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow behaves like the back key.
        if (id == android.R.id.home) {
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts a store purchase for one pack. The billing helper, a non-zero user id, the SKU and
     * the context must all be set, and the SKU must already be in productsSKU from the product
     * query; otherwise the tap is ignored without any message.
     */
    private void buyCoins(long userId, String sku, Context context) {
        if (this.billing != null && userId != 0 && sku != null && context != null) {
            if (this.productsSKU != null && this.productsSKU.containsKey(sku)) {
                SkuDetails detail = this.productsSKU.get(sku);
                this.billing.buyProduct(userId, detail, context);
            }
        }
    }

    // /// /// /// /// ///
    // Payment helpers
    // /// /// /// /// ///

    private void processPurchase(Purchase purchase) {
        // Screen input is blocked and the progress bar shown before the server call. Each server
        // error path unblocks the screen and hides the bar again, while the success path finishes
        // the activity.
        if (purchase != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    DeviceUtils.allowScreenInteraction(AccountCoinsActivity.this, false);
                    AccountCoinsActivity.this.showProgressBar(true);
                }
            });
            ArrayList<String> skusList = purchase.getSkus();
            if (skusList.size() > 0) {
                // Only the first SKU of the purchase is used for the price, the request and
                // analytics.
                final String purchaseSKU = skusList.get(0);
                if (purchaseSKU != null && this.productsSKU != null) {
                    final SkuDetails skuDetails = this.productsSKU.get(purchaseSKU);
                    if (skuDetails != null) {
                        float multiplier = 1000000.0f;
                        // Store prices come in micros, so dividing by one million gives the unit
                        // price; for example 4990000 micros becomes 4.99 and is sent as the string
                        // "4.99".
                        String price = Float.toString((float) skuDetails.getPriceAmountMicros() / multiplier);
                        String currency = skuDetails.getPriceCurrencyCode();
                        // The purchase JSON and its signature are sent as URL-safe Base64 with no
                        // line wraps and no '=' padding, so each fits into a request parameter as
                        // a single token.
                        String payload = Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                        String signature = Base64.encodeToString(purchase.getSignature().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                        HashMap<String, String> params = new HashMap<>();
                        params.put("store", Integer.toString(1));
                        params.put("item", purchaseSKU);
                        params.put("price", price);
                        params.put("currency", currency);
                        params.put("payload", payload);
                        params.put("signature", signature);
                        API.processPurchase(params, this.getApplicationContext(), new APIListener() {
                            @Override
                            public void onResponse(JsonObject object) {
                                // A reply missing either balance or vip counts as a failure, even
                                // when the server reported no error.
                                if (object == null || !object.has("balance") || !object.has("vip")) {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showPaymentError(getString(R.string.error_payment_general), purchaseSKU, null, AccountCoinsActivity.this);
                                            DeviceUtils.allowScreenInteraction(AccountCoinsActivity.this, true);
                                            showProgressBar(false);
                                        }
                                    });
                                } else {
                                    // Update user info
                                    int balance = object.get("balance").getAsInt();
                                    boolean vip = object.get("vip").getAsBoolean();

                                    // Account and profile are updated only if onCreate loaded
                                    // them; each is written back to Cache after both of its fields
                                    // change.
                                    if (account != null) {
                                        account.setBalance(balance);
                                        account.setVip(vip);
                                        Cache.getInstance(getApplicationContext()).addAccount(account);
                                    }
                                    if (profile != null) {
                                        profile.setBalance(balance);
                                        profile.setVip(vip);
                                        Cache.getInstance(getApplicationContext()).addProfile(profile);
                                    }

                                    // Activity result
                                    FirebaseAnalytics.getInstance(AccountCoinsActivity.this).logEvent("event_purchase_" + purchaseSKU + "_ok", null);
                                    // The result carries the updated profile under "profile",
                                    // which is null if none was loaded; RESULT_OK tells the caller
                                    // that a purchase went through.
                                    Bundle b = new Bundle();
                                    b.putSerializable("profile", profile);
                                    Intent intent = new Intent();
                                    intent.putExtras(b);
                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                }
                            }

                            // Server errors show the server's message, or the general text when
                            // that message is null, and log "event_purchase_<sku>_error".
                            @Override
                            public void onError(int errorCode, String message, Long fee, JsonObject json) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showPaymentError(message, skuDetails.getSku(), null, AccountCoinsActivity.this);
                                        DeviceUtils.allowScreenInteraction(AccountCoinsActivity.this, true);
                                        showProgressBar(false);
                                    }
                                });
                            }
                        });
                    }
                    // Logged as soon as the purchase is handed on, before any server reply, and
                    // also when the SKU was not found in productsSKU.
                    FirebaseAnalytics.getInstance(this).logEvent("event_purchase_" + purchaseSKU, null);
                }
            }
        }
    }

    /**
     * Shows an error dialog and logs an analytics event named from the SKU and type. For example,
     * sku "coins12" with type null gives "event_purchase_coins12_error", and sku null with type
     * "cancelled" gives "event_purchase_cancelled".
     */
    private void showPaymentError(String message, String sku, String type, Context context) {
        if (message == null) {
            message = getString(R.string.error_payment_general);
        }
        ErrorDialogs.showErrorMessage(message, context);

        String eventName = "event_purchase_";
        if (sku != null) {
            eventName += sku + "_";
        }
        eventName += (type == null ? "error" : type);
        FirebaseAnalytics.getInstance(AccountCoinsActivity.this).logEvent(eventName, null);
    }

    /**
     * Does nothing while the bar is null; hiding uses GONE, so the bar then takes no layout space.
     */
    private void showProgressBar(boolean show) {
        if (this.progressBar != null) {
            this.progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

}
