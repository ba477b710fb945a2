/*
 * Shows a profile's photos full screen in a swipeable pager, starting at the position the caller
 * asked for. When the "editable" extra is set, it also lets the user make the current photo the
 * avatar or delete it. onCreate reads the profile and the position from the launching intent, and
 * the pager callbacks keep photoPosition, photo and the counter label in step with the visible
 * page. setAccountAvatar and removePhoto send the change to the server, replace profile with the
 * one returned, store it in Cache and set refresh. onBackPressed then hands that updated profile
 * back to the caller.
 */
package net.torvibex.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import net.torvibex.android.api.API;
import net.torvibex.android.api.APIListener;
import net.torvibex.android.cache.Cache;
import net.torvibex.android.models.Avatar;
import net.torvibex.android.models.Photo;
import net.torvibex.android.models.Profile;
import net.torvibex.android.utils.DeviceUtils;
import net.torvibex.android.views.ErrorDialogs;
import net.torvibex.android.views.PhotoViewerAdapter;

public class ProfilePhotoActivity extends AppCompatActivity {

    /**
     * Read from the "user_id" extra; 0 means the extra was absent, and the make-main button then
     * ignores taps.
     */
    private long userId;
    private Profile profile;
    /**
     * Photo on the current page, or null when the position lies outside the list; both buttons act
     * on it.
     */
    private Photo photo;
    private boolean editable;
    private ArrayList<Photo> photosList;
    /**
     * photoPosition indexes photosList, while photosNumber is the count reported by the profile
     * and is the denominator of the counter label.
     */
    private int photoPosition;
    private int photosNumber;

    private ViewPager photoViewer;
    private PhotoViewerAdapter photoViewerAdapter;
    private FloatingActionButton mainPhotoButton;
    private FloatingActionButton removePhotoButton;
    private ProgressBar progressBar;

    /**
     * Set only after the server returned a profile that parsed; onBackPressed then returns that
     * profile as the result.
     */
    private boolean refresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_photo);

        Intent intent = getIntent();

        this.userId = intent.getLongExtra("user_id", 0L);
        // The "profile" extra must be present, because it is dereferenced right below with no null
        // check.
        this.profile = (Profile) intent.getSerializableExtra("profile");
        this.editable = intent.getBooleanExtra("editable", false);
        this.photoPosition = intent.getIntExtra("position", 0);

        this.photosNumber = this.profile.getPhotosNumber();
        this.photosList = this.profile.getPhotosList();
        // A photo is picked only when the list is non-empty and the requested position is below
        // the reported count; for example, position 3 with 3 photos leaves photo null.
        if (this.photosList.size() > 0 && this.photoPosition < this.photosNumber) {
            this.photo = this.photosList.get(this.photoPosition);
        } else {
            this.photo = null;
        }

        ConstraintLayout photoCounter = findViewById(R.id.photo_counter);
        // The counter is hidden when the profile reports no photos.
        photoCounter.setVisibility(this.profile.getPhotosNumber() > 0 ? View.VISIBLE : View.GONE);

        final TextView photoCounterLabel = findViewById(R.id.photo_counter_label);
        // Shows a one-based position, so position 0 of 4 photos reads "1/4".
        photoCounterLabel.setText(Integer.toString(this.photoPosition + 1) + "/" + Integer.toString(this.photosNumber));

        this.photoViewer = findViewById(R.id.photo_viewer);
        this.photoViewerAdapter = new PhotoViewerAdapter(this.photosList, this);
        this.photoViewerAdapter.setOnUpdateListener(new PhotoViewerAdapter.OnUpdateListener() {
            @Override
            public void onUpdate() {
                // Runs when the adapter reports an update; it re-reads the pager's current item
                // and takes the photo there, or null if that index is past the end of the list.
                photoPosition = photoViewer.getCurrentItem();
                photo = photoPosition < photosList.size() ? photosList.get(photoPosition) : null;

                String photoNumber = Integer.toString(photoPosition + 1) + "/" + Integer.toString(photosNumber);
                photoCounterLabel.setText(photoNumber);
            }
        });
        this.photoViewer.setAdapter(this.photoViewerAdapter);
        // Set before the page listener is added, so this initial jump does not reach
        // onPageSelected, which uses the two buttons that are looked up only further down.
        this.photoViewer.setCurrentItem(this.photoPosition);
        this.photoViewer.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Positions outside 0 to photosNumber - 1 are ignored, leaving the previous photo
                // and label in place.
                if (position >= 0 && position < photosNumber) {
                    photoPosition = photoViewer.getCurrentItem();
                    photo = photosList.get(photoPosition);

                    // Here visibility depends only on editable, so after setAccountAvatar's
                    // callback hides the buttons, moving to another page shows them again when
                    // editable.
                    if (editable) {
                        mainPhotoButton.show();
                        removePhotoButton.show();
                    } else {
                        mainPhotoButton.hide();
                        removePhotoButton.hide();
                    }

                    String photoNumber = Integer.toString(photoPosition + 1) + "/" + Integer.toString(photosNumber);
                    photoCounterLabel.setText(photoNumber);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        ImageView closeButton = findViewById(R.id.photo_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed so that a pending refresh result is still returned to
                // the caller.
                onBackPressed();
            }
        });

        this.mainPhotoButton = findViewById(R.id.photo_main);
        this.mainPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs a known user id and a current photo; otherwise the tap does nothing.
                if (userId != 0 && photo != null) {
                    setAccountAvatar(photo.getId());
                }
            }
        });

        this.removePhotoButton = findViewById(R.id.photo_remove);
        this.removePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion asks for confirmation first, and "No" only closes the dialog.
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(ProfilePhotoActivity.this, R.style.AppTheme_Dialog_Blue));
                alertBuilder.setMessage(R.string.profile_photo_remove_confirm);
                alertBuilder.setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (profile != null && photo != null) {
                            removePhoto(photo.getId());
                        }
                        dialog.dismiss();
                    }
                });
                alertBuilder.setNegativeButton(R.string.action_no, null);
                alertBuilder.show();
            }
        });

        if (this.editable) {
            this.mainPhotoButton.show();
            this.removePhotoButton.show();
        } else {
            this.mainPhotoButton.hide();
            this.removePhotoButton.hide();
        }

        this.progressBar = findViewById(R.id.progress_bar);

        // One of two event names, chosen by editable, is logged on every creation.
        String analytics = this.editable ? "navigate_account_edit_photo" : "navigate_profile_photo";
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.logEvent(analytics, null);
    }

    @Override
    public void onBackPressed() {
        // Without refresh no result is set, so the caller gets the default RESULT_CANCELED with no
        // data.
        if (this.refresh) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("profile", this.profile);

            Intent intent = new Intent();
            intent.putExtras(bundle);

            setResult(RESULT_OK, intent);
        }

        super.onBackPressed();
    }

    /**
     * Makes the photo with this id the avatar. Screen input is blocked and progress shown until a
     * callback runs; every branch of both callbacks restores them.
     */
    public void setAccountAvatar(long photoId) {
        DeviceUtils.allowScreenInteraction(this, false);
        showProgressBar(true);
        API.setAccountAvatar(photoId, getApplicationContext(), new APIListener() {
            @Override
            public void onResponse(JsonObject response) {
                // A response without "profile" only unblocks the screen and keeps the current
                // profile.
                if (response != null && response.has("profile")) {
                    JsonObject profile = response.getAsJsonObject("profile");
                    ProfilePhotoActivity.this.profile = Profile.parseJSON(profile);

                    // When parsing yields null, nothing is cached and refresh keeps its value, but
                    // input and progress are still restored below.
                    if (ProfilePhotoActivity.this.profile != null) {
                        Cache.getInstance(getApplicationContext()).addProfile(ProfilePhotoActivity.this.profile);
                        ProfilePhotoActivity.this.refresh = true;

                        Avatar avatar = ProfilePhotoActivity.this.profile.getAvatar();
                        // Buttons stay visible only if the returned avatar is a different photo
                        // from photoId; when the server made photoId the avatar, both are hidden,
                        // as they also are when avatar is null or the screen is not editable.
                        if (ProfilePhotoActivity.this.editable && avatar != null && photoId != avatar.getId()) {
                            ProfilePhotoActivity.this.mainPhotoButton.show();
                            ProfilePhotoActivity.this.removePhotoButton.show();
                        } else {
                            ProfilePhotoActivity.this.mainPhotoButton.hide();
                            ProfilePhotoActivity.this.removePhotoButton.hide();
                        }

                        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(ProfilePhotoActivity.this);
                        firebaseAnalytics.logEvent("event_account_photo_main", null);
                    }

                    DeviceUtils.allowScreenInteraction(ProfilePhotoActivity.this, true);
                    showProgressBar(false);
                } else {
                    DeviceUtils.allowScreenInteraction(ProfilePhotoActivity.this, true);
                    showProgressBar(false);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage, Long id, JsonObject response) {
                // The server's message is shown as given before input is restored.
                ErrorDialogs.showErrorMessage(errorMessage, ProfilePhotoActivity.this);
                DeviceUtils.allowScreenInteraction(ProfilePhotoActivity.this, true);
                showProgressBar(false);
            }
        });
    }

    /**
     * Deletes the photo with this id on the server, blocking input and showing progress until a
     * callback runs; every branch restores both. On a parsed profile, the local list, the count
     * and the pager are brought in line with the server's copy.
     */
    public void removePhoto(long photoId) {
        DeviceUtils.allowScreenInteraction(this, false);
        showProgressBar(true);
        API.removePhoto(photoId, getApplicationContext(), new APIListener() {
            @Override
            public void onResponse(JsonObject response) {
                if (response != null && response.has("profile")) {
                    JsonObject profile = response.getAsJsonObject("profile");
                    ProfilePhotoActivity.this.profile = Profile.parseJSON(profile);

                    if (ProfilePhotoActivity.this.profile != null) {
                        Cache.getInstance(getApplicationContext()).addProfile(ProfilePhotoActivity.this.profile);
                        ProfilePhotoActivity.this.refresh = true;

                        // The list and count now follow the returned profile, so later range
                        // checks in onPageSelected use the new count.
                        photosList = ProfilePhotoActivity.this.profile.getPhotosList();
                        photosNumber = ProfilePhotoActivity.this.profile.getPhotosNumber();

                        // With no photos left the screen closes at once, and because refresh is
                        // already true the caller receives the updated profile.
                        if (photosNumber == 0) {
                            ProfilePhotoActivity.this.onBackPressed();
                        }
                    }

                    if (photoViewer != null && photoViewerAdapter != null) {
                        // The adapter drops the page at the old position, then the current index
                        // is read back from the pager.
                        photoViewerAdapter.removePhoto(photoPosition);
                        photoPosition = photoViewer.getCurrentItem();
                    }

                    // Logged whenever the response carried "profile", even if parsing it gave
                    // null.
                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(ProfilePhotoActivity.this);
                    firebaseAnalytics.logEvent("event_account_photo_remove", null);

                    DeviceUtils.allowScreenInteraction(ProfilePhotoActivity.this, true);
                    showProgressBar(false);
                } else {
                    DeviceUtils.allowScreenInteraction(ProfilePhotoActivity.this, true);
                    showProgressBar(false);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage, Long id, JsonObject response) {
                ErrorDialogs.showErrorMessage(errorMessage, ProfilePhotoActivity.this);
                DeviceUtils.allowScreenInteraction(ProfilePhotoActivity.this, true);
                showProgressBar(false);
            }
        });
    }

    /**
     * Does nothing if the progress bar view was not found.
     */
    private void showProgressBar(boolean show) {
        if (this.progressBar != null) {
            this.progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

}
