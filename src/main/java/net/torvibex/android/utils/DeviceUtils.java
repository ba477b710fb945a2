package net.torvibex.android.utils;

import android.app.Activity;
import android.view.WindowManager;

/**
 * DeviceUtils
 *
 * Functions for the device screen.
 *
 */

public class DeviceUtils
{

    /**
     * Blocks or unblocks touches on the activity's window, e.g. while a request is running.
     * @param activity Activity.
     * @param allow True to unblock, false to block.
     */
    public static void allowScreenInteraction(Activity activity, boolean allow)
    {

        if(activity != null)
        {

            if(allow)
            {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }

            else
            {
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }

        }

    }

}
