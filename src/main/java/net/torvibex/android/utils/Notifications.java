package net.torvibex.android.utils;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Notifications
 *
 * It contains constants and functions for subscribing and unsubscribing from topics. In FCM, topics
 * are "named topics" corresponding to groups of devices that have listeners for incoming data messages
 * applications that have subscribed to the topic.
 *
 */

public class Notifications
{

    /**
     * Channel type codes. This class itself does not use them.
     */
    public final static byte CHANNEL_TYPE_EMAIL = 1;

    public final static byte CHANNEL_TYPE_PHONE = 2;

    public final static byte CHANNEL_TYPE_MOBILE_PUSH = 3;

    public final static String CHANNEL_UNAUTHORIZED = "unauthorized";

    /**
     * Subscribes to the topic message.
     * @param channel Topic.
     * @param context Context.
     */
    public static void subscribe(String channel, Context context)
    {

        // A null channel or context does nothing.
        if(channel != null && context != null)
        {

            // The topic ends with the device language, e.g. channel "news" on an English device
            // gives "news_en". If the locale changes after subscribing, unsubscribe builds a
            // different name and the old topic stays subscribed.
            String locale = context.getResources().getConfiguration().locale.getLanguage();
            String topic = channel + "_" + locale;

            // The returned task is not observed, so this class never sees whether the subscription
            // succeeded.
            FirebaseMessaging.getInstance().subscribeToTopic(topic);

        }

    }

    /**
     * Unsubscribes from the topic message.
     * @param channel Topic.
     * @param context Context.
     */
    public static void unsubscribe(String channel, Context context)
    {

        if(channel != null && context != null)
        {

            String locale = context.getResources().getConfiguration().locale.getLanguage();
            String topic = channel + "_" + locale;

            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);

        }

    }

    /**
     * Returns the stored FCM token.
     * @param context Context.
     * @return FCM token.
     */
    public static String getToken(Context context)
    {
        return (context != null) ? (Storage.getNotificationToken(context)) : (null);
    }

    /**
     * Saves the FCM token.
     * @param token FCM token.
     * @param context Context.
     */
    public static void saveToken(String token, Context context)
    {

        if(context != null && token != null)
        {

            // saveNotificationToken already sets the updated flag to true, so this call repeats
            // it.
            Storage.saveNotificationToken(token, context);
            Storage.setNotificationTokenUpdated(true, context);

        }

    }

    /**
     * Checks if the FCM token was updated.
     * @param context Context.
     * @return Flag.
     */
    public static boolean isTokenUpdated(Context context)
    {
        // False when there is no context or the flag was never set.
        return (context != null) && (Storage.isNotificationTokenUpdated(context));
    }

    /**
     * Sets the flag when the FCM token was updated.
     * @param value Flag.
     * @param context Context.
     */
    public static void setTokenUpdated(boolean value, Context context)
    {

        if(context != null)
        {
            Storage.setNotificationTokenUpdated(value, context);
        }

    }

}
