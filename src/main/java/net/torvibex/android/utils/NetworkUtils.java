package net.torvibex.android.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import net.torvibex.android.R;
import net.torvibex.android.views.ErrorDialogs;

/**
 * NetworkUtils
 *
 * Functions to check the network connection and read the device's address.
 *
 */

public class NetworkUtils
{

    /**
     * Checks the connection and tells the user when there is none.
     * @param activity Activity.
     * @return True value if the network is available.
     */
    public static boolean checkNetwork(Activity activity)
    {

        boolean available = isNetworkAvailable(activity);

        if(!available)
        {
            ErrorDialogs.showErrorMessage(activity.getString(R.string.error_network_message), activity);
        }

        return available;

    }

    /**
     * Checks if there is a connected network.
     * @param context Context.
     * @return True value if the network is available.
     */
    public static boolean isNetworkAvailable(Context context)
    {

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = (manager != null ? manager.getActiveNetworkInfo() : null);

        return networkInfo != null && networkInfo.isConnected();

    }

    /**
     * Returns the first address of the device that is not a loopback one.
     * @param useIPv4 True for an IPv4 address, false for an IPv6 one.
     * @return IP address, or an empty string when there is none.
     */
    public static String getIPAddress(boolean useIPv4)
    {

        try
        {

            for(NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {

                for(InetAddress address : Collections.list(networkInterface.getInetAddresses()))
                {

                    if(!address.isLoopbackAddress())
                    {

                        String host = address.getHostAddress();
                        // IPv6 addresses contain colons, IPv4 ones do not.
                        boolean isIPv4 = host.indexOf(':') < 0;

                        if(useIPv4 && isIPv4)
                        {
                            return host;
                        }

                        else if(!useIPv4 && !isIPv4)
                        {
                            // The zone suffix ("%wlan0") is dropped.
                            int zone = host.indexOf('%');
                            return (zone < 0 ? host : host.substring(0, zone)).toUpperCase();
                        }

                    }

                }

            }

        }

        catch(Exception ex)
        {
        }

        return "";

    }

}
