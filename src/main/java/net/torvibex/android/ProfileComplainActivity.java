/*
 * Lets the user pick one complaint reason about another profile and sends it to the server.
 * onCreate builds an expandable list in which three groups of complaint types map to reason lists
 * taken from string arrays, all held by ComplaintsAdapter. The send button reads the adapter's
 * chosen type and reason tags, parses both as ints and calls API.addComplaint. Touch is blocked
 * while the request runs. On success a confirmation shows and the screen closes; on error the
 * server's message shows and the screen stays open.
 */
package net.torvibex.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.torvibex.android.api.API;
import net.torvibex.android.api.APIListener;
import net.torvibex.android.utils.DeviceUtils;
import net.torvibex.android.views.ComplaintsAdapter;
import net.torvibex.android.views.ErrorDialogs;

/**
 * Lets the user given by "user_id" pick one complaint reason about "profile_id" and send it. The
 * screen closes after a successful send.
 */
public class ProfileComplainActivity extends AppCompatActivity {

    /**
     * 0 when the extra is missing, in which case the send button silently does nothing.
     */
    private long userId;
    private long profileId;

    private ComplaintsAdapter complaintsAdapter;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_complain);

        Intent intent = getIntent();
        userId = intent.getLongExtra("user_id", 0L);
        profileId = intent.getLongExtra("profile_id", 0L);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The adapter gives group 0 type 3, group 1 type 2 and the rest type 1, so the types are
        // listed in that order.
        List<String> types = Arrays.asList(getResources().getStringArray(R.array.profile_complain_types));
        // Keys are the group titles, so two equal titles would make the later put replace the
        // earlier reason list.
        HashMap<String, List<String>> reasons = new HashMap<>();
        // R.array.profile_complain_types needs at least three entries, or get throws
        // IndexOutOfBoundsException.
        reasons.put(types.get(0), Arrays.asList(getResources().getStringArray(R.array.profile_complain_reasons_photos)));
        reasons.put(types.get(1), Arrays.asList(getResources().getStringArray(R.array.profile_complain_reasons_messages)));
        reasons.put(types.get(2), Arrays.asList(getResources().getStringArray(R.array.profile_complain_reasons_profile)));

        complaintsAdapter = new ComplaintsAdapter(types, reasons, this);
        ExpandableListView complaintsView = findViewById(R.id.complaints);
        complaintsView.setAdapter(complaintsAdapter);

        Button sendButton = findViewById(R.id.action_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String type = complaintsAdapter.getComplaintType();
                String reason = complaintsAdapter.getComplaintReason();
                // A reason has to be picked; its tag, e.g. "22", is sent whole as the reason.
                if (type == null || reason == null) {
                    ErrorDialogs.showErrorMessage(getString(R.string.profile_complain_no_reason), ProfileComplainActivity.this);
                } else if (userId != 0 && profileId != 0) {
                    // Integer.parseInt throws NumberFormatException unless both tags are plain
                    // decimal numbers.
                    addComplaint(Integer.parseInt(type), Integer.parseInt(reason));
                }
            }
        });

        progressBar = findViewById(R.id.progress_bar);

        FirebaseAnalytics.getInstance(this).logEvent("navigate_profile_complain", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showProgressBar(boolean show) {
        if (progressBar != null) {
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void addComplaint(int type, int reason) {
        // Both callbacks unblock touch and hide the progress bar.
        DeviceUtils.allowScreenInteraction(this, false);
        showProgressBar(true);
        API.addComplaint(profileId, type, reason, getApplicationContext(), new APIListener() {
            @Override
            public void onResponse(JsonObject response) {
                DeviceUtils.allowScreenInteraction(ProfileComplainActivity.this, true);
                showProgressBar(false);
                // A null reply unblocks the screen but keeps it open and shows no message.
                if (response != null) {
                    ErrorDialogs.showMessage(getString(R.string.profile_complain_sent), ProfileComplainActivity.this);
                    FirebaseAnalytics.getInstance(ProfileComplainActivity.this).logEvent("event_profile_complain", null);
                    finish();
                }
            }

            @Override
            public void onError(int errorCode, String message, Long id, JsonObject response) {
                // Every error code shows only the server's message; there is no special handling
                // for code 4.
                ErrorDialogs.showErrorMessage(message, ProfileComplainActivity.this);
                DeviceUtils.allowScreenInteraction(ProfileComplainActivity.this, true);
                showProgressBar(false);
            }
        });
    }
}
