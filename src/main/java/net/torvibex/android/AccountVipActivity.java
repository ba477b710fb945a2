/*
 * Shows three VIP products, fills in their store prices once the billing connection returns
 * product details, and starts a store purchase when one is tapped. A completed purchase is encoded
 * and sent to the API. The returned balance and VIP flag are written into the cached Account and
 * Profile, and the activity finishes with RESULT_OK, carrying the profile. The SKU map filled by
 * the products callback is shared state: buyVIPStatus and processPurchase both look products up in
 * it, so neither acts before details have arrived. Failures at each stage go through
 * showPaymentError, which shows a dialog and logs an analytics event.
 */
package net.torvibex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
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

public class AccountVipActivity extends AppCompatActivity {
    /**
     * Product IDs requested from billing. The same literals are matched in the products callback
     * and passed by the click handlers, so an ID added here gets no row or price unless it is
     * handled there too.
     */
    private final String[] products = new String[] {"vip1", "vip7", "vip30"};
    /**
     * Stays 0 when the launching intent has no user_id; buyVIPStatus then refuses every purchase,
     * and account and profile stay null.
     */
    private long userId;
    private Account account;
    private Profile profile;
    private Billing billing;
    /**
     * Keyed by SKU string. It is null until billing connects and returns a non-null list, and
     * until then buyVIPStatus and processPurchase skip their work.
     */
    private HashMap<String, SkuDetails> productsSKU;
    private ProgressBar progressBar;
    private ConstraintLayout purchasesLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_vip);

        final Intent intent = getIntent();
        userId = intent.getLongExtra("user_id", 0L);
        // With no user ID both cached objects stay null, and the purchase success callback then
        // skips updating them.
        if(userId != 0L) {
            account = Cache.getInstance(getApplicationContext()).getAccount(userId);
            profile = Cache.getInstance(getApplicationContext()).getProfile(userId);
        }

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        purchasesLayout = findViewById(R.id.purchases);

        final TextView vip1Price = findViewById(R.id.vip1_price);
        final ConstraintLayout vip1 = findViewById(R.id.vip1);
        vip1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buyVIPStatus(userId, "vip1", AccountVipActivity.this);
            }
        });

        final TextView vip7Price = findViewById(R.id.vip7_price);
        // The label is built as "55%", a space, then the localized suffix. The percentage is fixed
        // text, not taken from the product details.
        final String vip7Bonus = (55 + "%") + " " + getString(R.string.coins_free);
        final TextView vip7BonusView = findViewById(R.id.vip7_bonus);
        vip7BonusView.setText(vip7Bonus);
        final ConstraintLayout vip7 = findViewById(R.id.vip7);
        vip7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buyVIPStatus(userId, "vip7", AccountVipActivity.this);
            }
        });

        final TextView vip30Price = findViewById(R.id.vip30_price);
        final String vip30Bonus = (65 + "%") + " " + getString(R.string.coins_free);
        final TextView vip30BonusView = findViewById(R.id.vip30_bonus);
        vip30BonusView.setText(vip30Bonus);
        final ConstraintLayout vip30 = findViewById(R.id.vip30);
        vip30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buyVIPStatus(userId, "vip30", AccountVipActivity.this);
            }
        });

        progressBar = findViewById(R.id.progress_bar);

        // Product details are requested only after the connection reports success. On a failed
        // connection the rows and container are not made visible here and the progress bar is not
        // hidden.
        billing = new Billing(this, new Billing.ConnectionListener() {
            @Override
            public void connected(boolean connected) {
                if(connected) {
                    billing.getProducts(products, new Billing.ProductsListener() {
                        @Override
                        public void onResponse(List<SkuDetails> products) {
                            if(products != null) {
                                // A new map is made for each response, so a later response
                                // replaces earlier details instead of merging with them.
                                productsSKU = new HashMap<String, SkuDetails>();

                                for(SkuDetails p : products) {
                                    if(p != null) {
                                        if(p.getSku().equals("vip1")) {
                                            vip1Price.setText(p.getPrice());
                                            vip1.setVisibility(View.VISIBLE);
                                        } else if(p.getSku().equals("vip7")) {
                                            vip7Price.setText(p.getPrice());
                                            vip7.setVisibility(View.VISIBLE);
                                        } else if(p.getSku().equals("vip30")) {
                                            vip30Price.setText(p.getPrice());
                                            vip30.setVisibility(View.VISIBLE);
                                        }

                                        // Every non-null SKU is stored, including one outside the
                                        // three IDs, but only those three get a price and a
                                        // visible row.
                                        productsSKU.put(p.getSku(), p);
                                    }
                                }

                                // The container and progress bar are changed through the main
                                // looper, so the view update runs on the UI thread.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        purchasesLayout.setVisibility(View.VISIBLE);
                                        showProgressBar(false);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(int code) {

                        }
                    });
                }
            }
        });
        billing.setPurchaseListener(new Billing.PurchaseListener() {
            @Override
            public void onPurchase(Purchase purchase) {
                processPurchase(purchase);
            }

            @Override
            public void onCancelled() {
                // No product ID and the "cancelled" event ID give the analytics event name
                // event_purchase_cancelled.
                showPaymentError(getString(R.string.error_payment_cancelled), null, "cancelled", AccountVipActivity.this);
            }

            @Override
            public void onError(int code) {
                String errorMessage;
                // Only the owned and unavailable codes get their own text. Any other code passes
                // null, which showPaymentError replaces with the general message, logged as
                // event_purchase_error.
                if(code == BillingResponseCode.ITEM_ALREADY_OWNED) {
                    errorMessage = getString(R.string.error_payment_item_owned);
                } else if(code == BillingResponseCode.ITEM_UNAVAILABLE) {
                    errorMessage = getString(R.string.error_payment_item_unavailable);
                } else {
                    errorMessage = null;
                }

                showPaymentError(errorMessage, null, null, AccountVipActivity.this);
            }
        });

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("navigate_account_vip", null);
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
        // The toolbar up arrow is handled as a back press before the default handling runs.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing when billing or context is null, the user ID is 0, or product details have not
     * loaded. A product ID the store did not return, such as vip30 missing from the response, is
     * also ignored.
     */
    private void buyVIPStatus(final long userId, final String productId, final Context context) {
        if (billing != null && userId != 0 && productId != null && context != null && productsSKU != null) {
            if (productsSKU.containsKey(productId)) {
                SkuDetails product = productsSKU.get(productId);
                billing.buyProduct(userId, product, context);
            }
        }
    }

    private void processPurchase(final Purchase purchase) {
        if(purchase != null) {
            // Screen input is blocked and the spinner shown before the API call. Each API failure
            // path posts the reverse, and the success path finishes the activity instead.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DeviceUtils.allowScreenInteraction(AccountVipActivity.this, false);
                    showProgressBar(true);
                }
            });

            // Only the first SKU is used, both to find the product details and to name the
            // analytics events.
            final ArrayList<String> skus = purchase.getSkus();
            if(skus.size() > 0) {
                final String productId = skus.get(0);
                if(productId != null && productsSKU != null) {
                    final SkuDetails sku = productsSKU.get(productId);
                    if (sku != null) {
                        // Converts micros to a decimal string: a priceAmountMicros of 4990000
                        // divided by 1000000 gives 4.99f, sent as "4.99".
                        final String price = Float.toString((float) (sku.getPriceAmountMicros() / 1000000.0f));
                        final String currency = sku.getPriceCurrencyCode();
                        // The raw purchase JSON and signature are sent Base64-encoded in URL-safe
                        // form, using - and _ in place of + and /, with no line breaks and no
                        // trailing '=' padding.
                        final String payload = Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                        final String signature = Base64.encodeToString(purchase.getSignature().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("store", Integer.toString(1));
                        params.put("item", productId);
                        params.put("price", price);
                        params.put("currency", currency);
                        params.put("payload", payload);
                        params.put("signature", signature);

                        API.processPurchase(params, getApplicationContext(), new APIListener() {
                            @Override
                            public void onResponse(JsonObject response) {
                                int balance = 0;
                                boolean vip = false;

                                // Both keys must be present. Otherwise the response counts as a
                                // failure: the general error is shown with the product ID, logged
                                // for example as event_purchase_vip7_error, and input is
                                // unblocked.
                                if (response != null && response.has("balance") && response.has("vip")) {
                                    balance = response.get("balance").getAsInt();
                                    vip = response.get("vip").getAsBoolean();
                                } else {
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showPaymentError(getString(R.string.error_payment_general), productId, null, AccountVipActivity.this);
                                            DeviceUtils.allowScreenInteraction(AccountVipActivity.this, true);
                                            showProgressBar(false);
                                        }
                                    });

                                    return;
                                }

                                // Cached copies are updated only if onCreate loaded them, which
                                // needs a non-zero user_id and a cache hit. The new values are
                                // written back with addAccount and addProfile.
                                if(account != null) {
                                    account.setBalance(balance);
                                    account.setVip(vip);

                                    Cache.getInstance(getApplicationContext()).addAccount(account);
                                }

                                if(profile != null) {
                                    profile.setBalance(balance);
                                    profile.setVip(vip);

                                    Cache.getInstance(getApplicationContext()).addProfile(profile);

                                    // The activation message appears only when the server reported
                                    // vip as true.
                                    if(profile.isVip()) {
                                        ErrorDialogs.showMessage(getString(R.string.status_vip_activated), AccountVipActivity.this);
                                    }
                                }

                                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(AccountVipActivity.this);
                                Bundle events = null;
                                // The success event name includes the product, for example
                                // event_purchase_vip1_ok.
                                firebaseAnalytics.logEvent("event_purchase_" + productId + "_ok", events);

                                Bundle bundle = new Bundle();
                                // The profile is placed in the result intent even when it is null,
                                // so the caller gets RESULT_OK either way.
                                bundle.putSerializable("profile", profile);

                                Intent intent = new Intent();
                                intent.putExtras(bundle);
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            }

                            @Override
                            public void onError(int statusCode, final String message, Long errorCode, JsonObject errors) {
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showPaymentError(message, productId, null, AccountVipActivity.this);
                                        DeviceUtils.allowScreenInteraction(AccountVipActivity.this, true);
                                        showProgressBar(false);
                                    }
                                });
                            }
                        });
                    }

                    // This attempt event is logged as soon as the request has been started, before
                    // any response arrives, whenever a product ID and the SKU map exist.
                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
                    Bundle events = null;
                    firebaseAnalytics.logEvent("event_purchase_" + productId, events);
                }
            }
        }
    }

    /**
     * The event name is built from whatever parts are given: the prefix, then the product ID and
     * an underscore if present, then the event ID or "error". For vip30 with no event ID the name
     * is event_purchase_vip30_error.
     */
    private void showPaymentError(String errorMessage, String productId, String eventId, Context context) {
        if(errorMessage == null) {
            errorMessage = getString(R.string.error_payment_general);
        }

        ErrorDialogs.showErrorMessage(errorMessage, context);

        String event = "event_purchase_";
        if(productId != null) {
            event += productId + "_";
        }
        if(eventId != null) {
            event += eventId;
        } else {
            event += "error";
        }

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.logEvent(event, null);
    }

    private void showProgressBar(boolean show) {
        if(progressBar != null) {
            // GONE rather than INVISIBLE, so the hidden bar takes no layout space.
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
