package net.torvibex.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.analytics.FirebaseAnalytics;

import net.torvibex.android.cache.Cache;
import net.torvibex.android.models.Profile;

/**
 * Own-profile hub for the "user_id" extra. It shows the cached profile's sections and opens their
 * editors. Each editor that saves returns the new profile in its "profile" extra; the hub stores
 * it in the cache and redraws. On closing it returns RESULT_OK (with the last profile) if any
 * editor saved.
 */
public class AccountEditActivity extends AppCompatActivity {

    /**
     * One code per screen opened for a result. All of them are handled the same way.
     */
    private final int REQUEST_BASIC = 1;
    private final int REQUEST_PERSONAL = 2;
    private final int REQUEST_LANGUAGES = 3;
    private final int REQUEST_PURPOSE = 4;
    private final int REQUEST_PHOTO_ADD = 5;
    private final int REQUEST_PHOTO_VIEW = 6;
    private final int REQUEST_VIP = 7;

    private long userId;
    private Profile profile;
    /**
     * Set once any editor returned RESULT_OK, so the caller re-reads the cache.
     */
    private boolean changed;

    private ImageView photoView;
    private TextView photosLabel;
    private TextView nameView;
    private TextView locationView;
    private TextView purposeView;
    private TextView vipView;

    /* LIFECYCLES */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_edit);

        /* Get extras */
        userId = getIntent().getLongExtra("user_id", 0);
        // Without a user id or a cached profile the sections stay empty and open nothing.
        if(userId != 0) {
            profile = Cache.getInstance(getApplicationContext()).getProfile(userId);
        }

        /* Setup action bar */
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        /* Setup views */
        photoView = findViewById(R.id.photo);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With photos the viewer opens to make one the avatar or remove it; without any,
                // the photo is added instead.
                if(profile != null && profile.getPhotosNumber() > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("user_id", userId);
                    bundle.putSerializable("profile", profile);
                    bundle.putBoolean("editable", true);
                    bundle.putInt("position", 0);
                    openForResult(ProfilePhotoActivity.class, bundle, REQUEST_PHOTO_VIEW);
                } else {
                    openSection(AccountEditPhotoActivity.class, REQUEST_PHOTO_ADD);
                }
            }
        });
        photosLabel = findViewById(R.id.photos_label);

        Button photoAddButton = findViewById(R.id.photo_add);
        photoAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSection(AccountEditPhotoActivity.class, REQUEST_PHOTO_ADD);
            }
        });

        nameView = findViewById(R.id.basic_name);
        locationView = findViewById(R.id.basic_location);
        LinearLayout basicContainer = findViewById(R.id.basic_container);
        basicContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSection(AccountEditBasicActivity.class, REQUEST_BASIC);
            }
        });

        LinearLayout personalContainer = findViewById(R.id.personal_container);
        personalContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSection(AccountEditPersonalActivity.class, REQUEST_PERSONAL);
            }
        });

        LinearLayout languagesContainer = findViewById(R.id.languages_container);
        languagesContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSection(AccountEditLanguagesActivity.class, REQUEST_LANGUAGES);
            }
        });

        purposeView = findViewById(R.id.purpose);
        LinearLayout purposeContainer = findViewById(R.id.purpose_container);
        purposeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSection(AccountEditPurposeActivity.class, REQUEST_PURPOSE);
            }
        });

        vipView = findViewById(R.id.vip);
        LinearLayout vipContainer = findViewById(R.id.vip_container);
        vipContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSection(AccountVipActivity.class, REQUEST_VIP);
            }
        });

        showProfile();

        FirebaseAnalytics.getInstance(this).logEvent("navigate_account_edit", null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == RESULT_OK && requestCode >= REQUEST_BASIC && requestCode <= REQUEST_VIP) {
            // The editors return the saved profile. The VIP screen may return none, and then the
            // cache it wrote is read instead.
            Profile result = data != null ? (Profile) data.getSerializableExtra("profile") : null;
            if(result != null) {
                profile = result;
                Cache.getInstance(getApplicationContext()).addProfile(profile);
            } else {
                profile = Cache.getInstance(getApplicationContext()).getProfile(userId);
            }
            changed = true;
            showProfile();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The result is set before closing, so both back and the up arrow report changes.
        if(changed) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("profile", profile);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
        }
        super.onBackPressed();
    }

    /* LAYOUT */

    private void showProfile() {
        if(profile == null) {
            return;
        }

        // Any gender other than "male" gets the female placeholder.
        int placeholderId = profile.getGender().equals("male") ? R.drawable.photo_male_rounded : R.drawable.photo_female_rounded;
        Glide.with(this)
                .load(profile.getPhotoPreview(200, 200))
                .apply(RequestOptions.circleCropTransform()
                        .placeholder(placeholderId)
                        .error(placeholderId))
                .into(photoView);
        photosLabel.setText(getString(R.string.account_edit_photos_count, profile.getPhotosNumber()));

        nameView.setText(profile.getFormattedName());
        locationView.setText(profile.getFormattedLocation());

        // Purposes are 1 to 3; anything else has no answer.
        int purpose = profile.getPurpose();
        if(purpose == 1) {
            purposeView.setText(R.string.profile_purpose_1);
        } else if(purpose == 2) {
            purposeView.setText(R.string.profile_purpose_2);
        } else if(purpose == 3) {
            purposeView.setText(R.string.profile_purpose_3);
        } else {
            purposeView.setText(R.string.profile_general_no_answer);
        }

        vipView.setText(profile.isVip() ? R.string.account_edit_vip_active : R.string.account_edit_vip_buy);
    }

    /* MISC */

    /**
     * Opens a section editor with the "user_id" extra. Editors read the profile from the cache, so
     * nothing opens without a cached profile.
     */
    private void openSection(Class<?> activity, int requestCode) {
        if(profile != null) {
            Bundle bundle = new Bundle();
            bundle.putLong("user_id", userId);
            openForResult(activity, bundle, requestCode);
        }
    }

    private void openForResult(Class<?> activity, Bundle bundle, int requestCode) {
        Intent intent = new Intent(this, activity);
        intent.putExtras(bundle);
        startActivityForResult(intent, requestCode);
    }
}
