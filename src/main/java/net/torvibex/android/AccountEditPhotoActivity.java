/*
 * Lets the user add a profile photo by picking an image from the gallery or taking one with the
 * camera, then uploads it and returns the result to the calling screen. The camera button asks for
 * the camera permission first when it is missing. openCamera creates a temporary file, keeps its
 * path in temporaryPhotoPath and hands the camera app a content URI to write to; onActivityResult
 * later reads that path back. A gallery pick is first copied through its URI into a temporary
 * file. Either way the image is processed into a new photo path, the temporary file is deleted and
 * uploadPhoto sends it, caches the returned profile and finishes with RESULT_OK. The screen is
 * locked and a progress bar shown from processing until the upload ends, and failures after that
 * point undo both.
 */
package net.torvibex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;

import java.io.File;

import net.torvibex.android.api.API;
import net.torvibex.android.api.APIError;
import net.torvibex.android.api.APIListener;
import net.torvibex.android.cache.Cache;
import net.torvibex.android.models.Photo;
import net.torvibex.android.models.Profile;
import net.torvibex.android.utils.DeviceUtils;
import net.torvibex.android.utils.PhotoUtils;
import net.torvibex.android.views.ErrorDialogs;

public class AccountEditPhotoActivity extends AppCompatActivity
{
    /**
     * Request code used both for the camera permission request and for the capture result; they
     * arrive in different callbacks, so sharing the value causes no clash.
     */
    private final int REQUEST_PHOTO_CAMERA = 1;
    /**
     * Request code for the gallery picker, matched in onActivityResult.
     */
    private final int REQUEST_PHOTO_GALLERY = 2;

    /**
     * Id from the "user_id" extra; 0 means none was passed, and then no profile is loaded from the
     * cache.
     */
    private long userId;

    private ProgressBar progressBar;

    /**
     * Absolute path of the file the camera app writes to; set in openCamera before the camera
     * starts and read in onActivityResult, which has no other way to find the image.
     */
    private String temporaryPhotoPath;

    /**
     * Cached profile of the user, which may stay null; after a successful upload it is replaced by
     * the server's profile and returned to the caller.
     */
    private Profile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_add);

        userId = getIntent().getLongExtra("user_id", 0);
        if(userId != 0)
        {
            profile = Cache.getInstance(getApplicationContext()).getProfile(userId);
        }
        // The camera's file, when this screen was recreated while the camera app was in front
        if(savedInstanceState != null)
        {
            temporaryPhotoPath = savedInstanceState.getString("temporary_photo_path");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Button buttonPhotoGallery = findViewById(R.id.action_photo_gallery);
        buttonPhotoGallery.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                openGallery();
            }
        });

        Button buttonPhotoCamera = findViewById(R.id.action_photo_camera);
        // The camera button is hidden when PhotoUtils reports no camera, so users of such devices
        // see only the gallery option.
        buttonPhotoCamera.setVisibility((PhotoUtils.isCameraAvailable(getPackageManager()) ? View.VISIBLE : View.GONE));
        buttonPhotoCamera.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Without the CAMERA permission a request is made, and the camera then opens from
                // onRequestPermissionsResult if the user grants it; with the permission it opens
                // at once.
                if(ContextCompat.checkSelfPermission(AccountEditPhotoActivity.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED )
                {
                    ActivityCompat.requestPermissions(AccountEditPhotoActivity.this, new String[] { android.Manifest.permission.CAMERA }, REQUEST_PHOTO_CAMERA);
                }
                else
                {
                    openCamera();
                }
            }
        });

        progressBar = findViewById(R.id.progress_bar);

        /* Analytics */
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Logged from onCreate, so the event fires again each time the activity is recreated, for
        // example after a rotation.
        mFirebaseAnalytics.logEvent("navigate_account_edit_photo_add", null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Keeps the camera file path for onCreate when the activity is destroyed while the camera
        // app is in front; without it onActivityResult would find null and show the select error.
        outState.putString("temporary_photo_path", temporaryPhotoPath);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode)
        {
            case REQUEST_PHOTO_CAMERA:
                // A denied or cancelled request gives an empty or non-granted result, and nothing
                // happens; the user can tap the button again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    openCamera();
                }

                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, such as a cancelled pick or capture, is ignored without
        // a message.
        if(requestCode == REQUEST_PHOTO_GALLERY && resultCode == Activity.RESULT_OK)
        {
            // A gallery result with no data URI counts as a failed selection.
            if(data != null && data.getData() != null)
            {
                uploadGalleryPhoto(data.getData());
            }
            else
            {
                ErrorDialogs.showErrorMessage(getString(R.string.error_photo_select), AccountEditPhotoActivity.this);
            }
        }
        else if(requestCode == REQUEST_PHOTO_CAMERA && resultCode == Activity.RESULT_OK)
        {
            // The capture intent returns no image data here; the picture was written to the file
            // chosen in openCamera.
            if(this.temporaryPhotoPath != null)
            {
                uploadCameraPhoto(this.temporaryPhotoPath);
            }
            else
            {
                ErrorDialogs.showErrorMessage(getString(R.string.error_photo_select), AccountEditPhotoActivity.this);
            }
        }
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
            // Home acts like the back button; the call to super still runs afterwards.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private void openGallery()
    {
        // ACTION_PICK with an image MIME type lets the user choose any image; the chosen content
        // URI comes back in onActivityResult.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");

        startActivityForResult(photoPickerIntent, REQUEST_PHOTO_GALLERY);
    }

    /**
     * The resolved path is used only to check the extension; the image itself is copied through
     * the URI into a temporary file, processed into a new photo path, the copy deleted and the
     * processed file uploaded.
     */
    private void uploadGalleryPhoto(Uri uri)
    {
        if(uri != null)
        {
            // A null path means the URI could not be resolved to a file and counts as a failed
            // selection.
            String path = PhotoUtils.getUriPath(uri, this);
            if(path != null)
            {
                // The extension is the text after the last dot. With no dot, lastIndexOf gives -1
                // and substring(0) returns the whole path, which then fails the pattern. Case does
                // not matter, so "/x/pic.JPG" is taken as "jpg".
                String extension = path.substring(path.lastIndexOf(".") + 1).toLowerCase();
                // Only jpeg, jpg and png pass. For "photo.webp" the extension is "webp", so the
                // invalid-photo error shows before the screen is ever locked.
                if(extension.matches("^(jpeg|jpg|png)$"))
                {
                    // Touches stay blocked and the progress bar visible until the upload finishes
                    // or a step fails; each failure branch below restores both.
                    DeviceUtils.allowScreenInteraction(AccountEditPhotoActivity.this, false);
                    showProgressBar(true);

                    File photoFile = PhotoUtils.createTemporaryPhoto(AccountEditPhotoActivity.this);
                    if(photoFile != null)
                    {
                        String tempPath = photoFile.getAbsolutePath();
                        // The copy is given the URI, not the resolved path, and writes into the
                        // empty temporary file.
                        if(PhotoUtils.copyPhotoFromGallery(uri, tempPath, AccountEditPhotoActivity.this))
                        {
                            String resolvedPath = PhotoUtils.createPhotoPath(AccountEditPhotoActivity.this);
                            if(PhotoUtils.processPhoto(tempPath, resolvedPath, AccountEditPhotoActivity.this))
                            {
                                // The temporary copy is removed once processing has written the
                                // result to resolvedPath.
                                PhotoUtils.removePhoto(tempPath, AccountEditPhotoActivity.this);
                                uploadPhoto(resolvedPath, AccountEditPhotoActivity.this);
                            }
                            else
                            {
                                ErrorDialogs.showErrorMessage(getString(R.string.error_photo_upload), AccountEditPhotoActivity.this);

                                DeviceUtils.allowScreenInteraction(AccountEditPhotoActivity.this, true);
                                showProgressBar(false);
                            }
                        }
                        else
                        {
                            ErrorDialogs.showErrorMessage(getString(R.string.error_photo_upload), AccountEditPhotoActivity.this);

                            DeviceUtils.allowScreenInteraction(AccountEditPhotoActivity.this, true);
                            showProgressBar(false);
                        }
                    }
                    else
                    {
                        ErrorDialogs.showErrorMessage(getString(R.string.error_photo_upload), AccountEditPhotoActivity.this);

                        DeviceUtils.allowScreenInteraction(AccountEditPhotoActivity.this, true);
                        showProgressBar(false);
                    }
                }
                else
                {
                    ErrorDialogs.showErrorMessage(getString(R.string.error_photo_invalid), AccountEditPhotoActivity.this);
                }
            }
            else
            {
                ErrorDialogs.showErrorMessage(getString(R.string.error_photo_select), AccountEditPhotoActivity.this);
            }
        }
    }

    /**
     * Does nothing when no app handles image capture or the temporary file cannot be created.
     */
    private void openCamera()
    {
        Intent photoTakeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if(photoTakeIntent.resolveActivity(getPackageManager()) != null)
        {
            File photoFile = PhotoUtils.createTemporaryPhoto(AccountEditPhotoActivity.this);
            if(photoFile != null)
            {
                // Stored before the camera starts, because the result callback finds the file only
                // through this field.
                this.temporaryPhotoPath = photoFile.getAbsolutePath();

                // The camera app writes through a content URI from FileProvider; the authority
                // string must match the app's FileProvider declaration.
                Uri photoURI = FileProvider.getUriForFile(AccountEditPhotoActivity.this,
                        "net.torvibex.android.fileprovider", photoFile);
                photoTakeIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                startActivityForResult(photoTakeIntent, REQUEST_PHOTO_CAMERA);
            }
        }
    }

    private void uploadCameraPhoto(String path)
    {
        // Processes the captured file into a new photo path, deletes the original and uploads; the
        // screen stays locked through the upload.
        if(path != null)
        {
            DeviceUtils.allowScreenInteraction(AccountEditPhotoActivity.this, false);
            showProgressBar(true);

            String resolvedPath = PhotoUtils.createPhotoPath(AccountEditPhotoActivity.this);
            if(PhotoUtils.processPhoto(path, resolvedPath, AccountEditPhotoActivity.this))
            {
                PhotoUtils.removePhoto(path, AccountEditPhotoActivity.this);
                uploadPhoto(resolvedPath, AccountEditPhotoActivity.this);
            }
            else
            {
                ErrorDialogs.showErrorMessage(getString(R.string.error_photo_upload), AccountEditPhotoActivity.this);

                DeviceUtils.allowScreenInteraction(AccountEditPhotoActivity.this, true);
                showProgressBar(false);
            }
        }
    }

    /**
     * On success it caches the returned profile and finishes with RESULT_OK; on any failure it
     * unlocks the screen and hides the progress bar so the user can try again. The context
     * argument is only checked for null; the request itself uses the application context.
     */
    private void uploadPhoto(String path, Context context)
    {
        if(path != null && context != null)
        {
            API.uploadPhoto(path, getApplicationContext(), new APIListener()
            {
                @Override
                public void onResponse(JsonObject result)
                {
                    // Both "photo" and "profile" must be present; otherwise the screen unlocks
                    // without a message.
                    if(result != null && result.has("photo") && result.has("profile"))
                    {
                        // Parsing failures, such as a value that is not a JSON object, are caught
                        // and only unlock the screen.
                        try
                        {
                            Photo photo = Photo.parseJSON(result.get("photo").getAsJsonObject());
                            if(photo != null)
                            {
                                if(result.has("profile"))
                                {
                                    profile = Profile.parseJSON(result.get("profile").getAsJsonObject());
                                    Cache.getInstance(getApplicationContext()).addProfile(profile);
                                }
                                else if(profile != null)
                                {
                                    if(!profile.hasPhoto(photo.getId()))
                                    {
                                        profile.addPhoto(photo);

                                        Cache.getInstance(getApplicationContext()).addProfile(profile);
                                    }
                                }

                                // The caller receives the new photo under "photo" and the profile
                                // under "profile", both as Serializable extras.
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("photo", photo);
                                bundle.putSerializable("profile", profile);

                                Intent returnIntent = new Intent();
                                returnIntent.putExtras(bundle);
                                setResult(Activity.RESULT_OK, returnIntent);

                                /* Analytics */
                                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(AccountEditPhotoActivity.this);
                                mFirebaseAnalytics.logEvent("event_account_photo_upload", null);

                                // The screen closes here, so the lock and progress bar are not
                                // reset on success.
                                finish();
                            }
                            else
                            {
                                DeviceUtils.allowScreenInteraction(AccountEditPhotoActivity.this, true);
                                showProgressBar(false);
                            }
                        }
                        catch(Exception ex)
                        {
                            ex.printStackTrace();

                            DeviceUtils.allowScreenInteraction(AccountEditPhotoActivity.this, true);
                            showProgressBar(false);
                        }
                    }
                    else
                    {
                        DeviceUtils.allowScreenInteraction(AccountEditPhotoActivity.this, true);
                        showProgressBar(false);
                    }
                }

                @Override
                public void onError(int errorCode, String message, Long profileId, JsonObject error)
                {
                    // Error codes 2 and 3 get the invalid-photo message; other errors show the
                    // server's message when there is one, and otherwise the screen unlocks
                    // silently.
                    if(APIError.contains(errorCode, new int[] { 2, 3 }))
                    {
                        ErrorDialogs.showErrorMessage(getString(R.string.error_photo_invalid), AccountEditPhotoActivity.this);
                    }
                    else if(message != null)
                    {
                        ErrorDialogs.showErrorMessage(message, AccountEditPhotoActivity.this);
                    }

                    DeviceUtils.allowScreenInteraction(AccountEditPhotoActivity.this, true);
                    showProgressBar(false);
                }
            });
        }
    }

    /**
     * GONE, unlike INVISIBLE, also frees the progress bar's layout space.
     */
    private void showProgressBar(boolean visibility)
    {
        if(progressBar != null)
        {
            progressBar.setVisibility((visibility ? View.VISIBLE : View.GONE));
        }
    }
}
