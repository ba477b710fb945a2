package net.torvibex.android.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import net.torvibex.android.AccountEditActivity;
import net.torvibex.android.R;
import net.torvibex.android.models.Profile;

/**
 * Messages for the user: short ones as toasts, and dialogs that wait for a button. Every method
 * does nothing without a context, since fragments may call them after being detached.
 */
public class ErrorDialogs {

    /**
     * Shows an error as a long toast. A null message (e.g. a server error without text) shows
     * nothing.
     */
    public static void showErrorMessage(String message, Context context) {
        if (context != null && message != null) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a notice as a short toast. Callers may finish their screen right after, which a toast
     * outlives.
     */
    public static void showMessage(String message, Context context) {
        if (context != null && message != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a dialog with one button. It can only be closed with that button, which dismisses it
     * and then calls the listener, if any.
     */
    public static void showErrorDialog(String title, String message, String buttonText, DialogInterface.OnClickListener listener, Context context) {
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog_Default);
            if (title != null) {
                builder.setTitle(title);
            }
            builder.setMessage(message);
            builder.setPositiveButton(buttonText, listener);
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * Tells that there is no connection, with a retry button.
     */
    public static void showNetworkErrorDialog(Context context, DialogInterface.OnClickListener retry) {
        if (context != null) {
            showErrorDialog(context.getString(R.string.error_network_title), context.getString(R.string.error_network_message),
                    context.getString(R.string.action_retry), retry, context);
        }
    }

    /**
     * Asks the user to fill in the own profile first, and opens the profile editor on consent.
     */
    public static void showProfileFillDialog(final Profile profile, final Context context) {
        if (context != null && profile != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog_Default);
            builder.setTitle(R.string.profile_fill_title);
            builder.setMessage(R.string.profile_fill_message);
            builder.setPositiveButton(R.string.profile_fill_action, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(context, AccountEditActivity.class);
                    intent.putExtra("user_id", profile.getUserId());
                    context.startActivity(intent);
                }
            });
            builder.setNegativeButton(R.string.action_cancel, null);
            builder.show();
        }
    }
}
