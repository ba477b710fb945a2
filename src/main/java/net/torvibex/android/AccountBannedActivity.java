package net.torvibex.android;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Tells the user that the account of the "user_id" extra is banned. Closing it returns to the login
 * screen that opened it; nothing is returned.
 */
public class AccountBannedActivity extends AppCompatActivity {

    /* LIFECYCLES */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_banned);

        /* Get extras */
        long userId = getIntent().getLongExtra("user_id", 0);

        /* Setup action bar */
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        /* Setup view */
        TextView messageView = findViewById(R.id.message);
        // The id is shown only when one was passed, so the user can quote it to support.
        if(userId != 0) {
            messageView.setText(getString(R.string.account_banned_message_id, userId));
        } else {
            messageView.setText(R.string.account_banned_message);
        }

        Button closeButton = findViewById(R.id.action_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
        analytics.logEvent("navigate_account_banned", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if(menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
