/*
 * Lets the user spend coins to have their profile featured. onCreate loads the cached account and
 * profile, shows the avatar and a description chosen by gender, and sets up the feature button. An
 * active profile with enough balance calls addFeatured, a short balance opens the coins screen for
 * a result, and an inactive profile gets the dialog asking to fill in the profile. After coins are
 * bought, onActivityResult copies the new balance into the cached account. A successful
 * addFeatured stores the server's balance in both the account and the profile caches and finishes
 * with RESULT_OK.
 */
package net.torvibex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;

import net.torvibex.android.api.API;
import net.torvibex.android.api.APIListener;
import net.torvibex.android.cache.Cache;
import net.torvibex.android.models.Account;
import net.torvibex.android.models.Avatar;
import net.torvibex.android.models.Profile;
import net.torvibex.android.utils.DeviceUtils;
import net.torvibex.android.views.ErrorDialogs;

public class AccountFeatureActivity extends AppCompatActivity
{
    /**
     * Request code for the coins screen, opened either from the button or after server error 9.
     */
    private final int REQUEST_COINS = 1;

    /**
     * From the "user_id" extra; 0 leaves account and profile null and makes addFeatured do
     * nothing.
     */
    private long userId;

    private ProgressBar progressBar;

    private Profile profile;
    /**
     * Cached account whose balance drives the local price check; updated after coins are bought or
     * spent.
     */
    private Account account;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_feature);

        userId = getIntent().getLongExtra("user_id", 0);
        if(userId != 0)
        {
            account = Cache.getInstance(getApplicationContext()).getAccount(userId);
            profile = Cache.getInstance(getApplicationContext()).getProfile(userId);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ImageView splashIcon = findViewById(R.id.splash_icon);
        if(profile != null)
        {
            Avatar avatar = profile.getAvatar();
            // Without an avatar the image view keeps whatever the layout shows.
            if(avatar != null)
            {
                // Placeholder and error image depend on gender: "male" picks the male image, and
                // any other value picks the female one.
                int splashIconResource = (profile.getGender().equals("male")
                        ? R.drawable.photo_male_rounded : R.drawable.photo_female_rounded);

                // Glide loads the preview with a circle crop, showing the gender image while
                // loading and when loading fails.
                Glide.with(AccountFeatureActivity.this).load(avatar.getPreview200())
                        .apply(RequestOptions.circleCropTransform()
                                .placeholder(splashIconResource)
                                .error(splashIconResource))
                        .into(splashIcon);
            }
        }

        TextView splashDescription = findViewById(R.id.splash_description);
        if(profile != null)
        {
            // Any gender other than "male" gets the female wording.
            splashDescription.setText((profile.getGender().equals("male") ? R.string.account_feature_splash_description_male : R.string.account_feature_splash_description_female));
        }

        Button featureButton = findViewById(R.id.feature_button);
        featureButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Only an active profile can be featured; an inactive one gets the fill-profile
                // dialog, and with no profile the tap does nothing.
                if(profile != null && profile.isActive())
                {
                    // The price of 3 coins is hard-coded here and in the price label. Both must
                    // change together. This local check only avoids a round trip, because the
                    // server answers error 9 when coins are short. Without a cached account the
                    // balance is unknown, and the coins screen opens.
                    if(account != null && account.getBalance() - 3 >= 0)
                    {
                        // For a balance of 3 the check gives 0 >= 0 and the request goes out; for
                        // 2 it gives -1 and the coins screen opens instead.
                        addFeatured(userId);
                    }
                    else
                    {
                        Bundle bundle = new Bundle();
                        bundle.putLong("user_id", userId);

                        Intent intent = new Intent(AccountFeatureActivity.this, AccountCoinsActivity.class);
                        intent.putExtras(bundle);
                        // Opened for a result so the new balance can be copied back in
                        // onActivityResult.
                        startActivityForResult(intent, REQUEST_COINS);
                    }
                }
                else if(profile != null)
                {
                    ErrorDialogs.showProfileFillDialog(profile, AccountFeatureActivity.this);
                }
            }
        });

        TextView priceLabel = findViewById(R.id.price_label);
        // Shows the number 3, a space and the plural coins label.
        priceLabel.setText(3 + " " + getString(R.string.profile_purchases_coins_many));

        progressBar = findViewById(R.id.progress_bar);

        /* Analytics */
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("navigate_account_feature", null);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == REQUEST_COINS && resultCode == Activity.RESULT_OK)
        {
            // Only a returned profile carries the new balance; it is copied into the account and
            // re-cached so the next tap's check sees it.
            if(data.hasExtra("profile"))
            {
                Profile profile = (Profile) data.getSerializableExtra("profile");
                if(profile != null)
                {
                    if(account != null)
                    {
                        account.setBalance(profile.getBalance());

                        Cache.getInstance(getApplicationContext()).addAccount(account);
                    }
                }
            }
        }
    }

    private void showProgressBar(boolean visibility)
    {
        if(progressBar != null)
        {
            progressBar.setVisibility((visibility ? View.VISIBLE : View.GONE));
        }
    }

    /**
     * targetId is used only to look up the cached profile afterwards; the API call itself is sent
     * without an id.
     */
    private void addFeatured(long targetId)
    {
        if(targetId != 0)
        {
            DeviceUtils.allowScreenInteraction(AccountFeatureActivity.this, false);
            showProgressBar(true);
            API.addFeatured(getApplicationContext(), new APIListener()
            {
                @Override
                public void onResponse(JsonObject result)
                {
                    // The response must contain the new balance; without it the generic server
                    // error shows.
                    if(result != null && result.has("balance"))
                    {
                        try
                        {
                            // The server's balance replaces the local one rather than 3 being
                            // subtracted locally, so both caches match the server.
                            int balance = result.get("balance").getAsInt();

                            Profile profile = Cache.getInstance(getApplicationContext()).getProfile(targetId);
                            // Success is reported only when both a cached profile and the account
                            // exist to take the new balance; otherwise the generic server error
                            // shows.
                            if(profile != null && account != null)
                            {
                                account.setBalance(balance);
                                profile.setBalance(balance);

                                Cache.getInstance(getApplicationContext()).addAccount(account);
                                Cache.getInstance(getApplicationContext()).addProfile(profile);

                                // The success message is shown just before finish; the returned
                                // intent carries an empty bundle, so the caller learns only
                                // RESULT_OK.
                                ErrorDialogs.showMessage(getString(R.string.account_feature_success), AccountFeatureActivity.this);

                                Bundle bundle = new Bundle();

                                Intent returnIntent = new Intent();
                                returnIntent.putExtras(bundle);
                                setResult(Activity.RESULT_OK, returnIntent);

                                /* Analytics */
                                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(AccountFeatureActivity.this);
                                mFirebaseAnalytics.logEvent("event_account_feature", null);

                                finish();
                            }
                            else
                            {
                                ErrorDialogs.showErrorMessage(getString(R.string.error_server_request), AccountFeatureActivity.this);

                                DeviceUtils.allowScreenInteraction(AccountFeatureActivity.this, true);
                                showProgressBar(false);
                            }
                        }
                        catch(Exception ex)
                        {
                            // A parse failure shows the exception's own message.
                            ErrorDialogs.showErrorMessage(ex.getMessage(), AccountFeatureActivity.this);

                            DeviceUtils.allowScreenInteraction(AccountFeatureActivity.this, true);
                            showProgressBar(false);
                        }
                    }
                    else
                    {
                        ErrorDialogs.showErrorMessage(getString(R.string.error_server_request), AccountFeatureActivity.this);

                        DeviceUtils.allowScreenInteraction(AccountFeatureActivity.this, true);
                        showProgressBar(false);
                    }
                }

                @Override
                public void onError(int errorCode, String message, Long profileId, JsonObject error)
                {
                    // The screen is unlocked first so it is usable whether the coins screen opens
                    // or an error message shows.
                    DeviceUtils.allowScreenInteraction(AccountFeatureActivity.this, true);
                    showProgressBar(false);

                    if(errorCode == 9) // NOT ENOUGH COINS
                    {
                        Bundle bundle = new Bundle();
                        // The coins screen gets the profile id from the error response, not
                        // userId.
                        bundle.putLong("user_id", profileId);

                        Intent intent = new Intent(AccountFeatureActivity.this, AccountCoinsActivity.class);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, REQUEST_COINS);
                    }
                    else
                    {
                        ErrorDialogs.showErrorMessage(message, AccountFeatureActivity.this);
                    }
                }
            });
        }
    }
}
