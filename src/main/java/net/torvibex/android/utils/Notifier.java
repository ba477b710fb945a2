/*
 * Opens a Centrifuge websocket client authenticated with the given token and subscribes it to a
 * per-user channel, turning each publication into a JSON object for the registered listener. The
 * channel name is derived from the user ID in the constructor. connect builds a fresh client,
 * connects and subscribes in one call, and disconnect closes whatever client the last connect
 * created. The listener is read at publish time, so it can be set before or after connect, and a
 * null listener makes publications be ignored.
 */
package net.torvibex.android.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.centrifugal.centrifuge.Client;
import io.github.centrifugal.centrifuge.ConnectEvent;
import io.github.centrifugal.centrifuge.DisconnectEvent;
import io.github.centrifugal.centrifuge.EventListener;
import io.github.centrifugal.centrifuge.Options;
import io.github.centrifugal.centrifuge.PublishEvent;
import io.github.centrifugal.centrifuge.SubscribeSuccessEvent;
import io.github.centrifugal.centrifuge.Subscription;
import io.github.centrifugal.centrifuge.SubscriptionEventListener;

import java.nio.charset.StandardCharsets;

/**
 * Notifier
 *
 * Receives user notifications over a Centrifugo websocket connection.
 *
 */

public class Notifier
{

    private long userId;

    private String token;
    private String channel;

    private Client client;

    private NotificationListener notificationListener;

    /**
     * Constructor.
     * @param userId User ID.
     * @param token Secret.
     */
    public Notifier(long userId, String token)
    {

        this.userId = userId;
        this.token = token;

        // For user 42 the channel is notifications#42.
        channel = "notifications#" + this.userId;

    }

    /**
     * Assigns the listener.
     * @param notificationListener Listener.
     */
    public void setNotificationListener(NotificationListener notificationListener)
    {
        this.notificationListener = notificationListener;
    }

    /**
     * Establishes a connection to the server.
     */
    public void connect()
    {

        // Each call replaces the client reference, so disconnect can reach only the most recent
        // client.
        client = new Client("https://app.example/notifier/connection/websocket?format=protobuf", new Options(), new EventListener()
        {

            @Override
            public void onConnect(Client client, ConnectEvent event)
            {
                super.onConnect(client, event);
            }

            @Override
            public void onDisconnect(Client client, DisconnectEvent event)
            {
                super.onDisconnect(client, event);
            }

        });

        // The token is set before connect so the connection attempt carries it.
        client.setToken(token);
        client.connect();

        client.newSubscription(channel, new SubscriptionEventListener()
        {

            @Override
            public void onSubscribeSuccess(Subscription subscription, SubscribeSuccessEvent event)
            {
                super.onSubscribeSuccess(subscription, event);
            }

            @Override
            public void onPublish(Subscription subscription, PublishEvent event)
            {

                if(notificationListener != null)
                {

                    // The payload bytes are decoded as UTF-8 JSON; arrays and primitives are
                    // dropped, and only objects reach the listener.
                    String response = new String(event.getData(), StandardCharsets.UTF_8);

                    JsonParser parser = new JsonParser();
                    JsonElement data = parser.parse(response);

                    if(data != null && data.isJsonObject())
                    {
                        notificationListener.onNotification(data.getAsJsonObject());
                    }

                }

            }

        }).subscribe();

    }

    /**
     * Closes the connection.
     */
    public void disconnect()
    {
        if(client != null)
        {
            client.disconnect();
        }
    }

    public interface NotificationListener
    {
        void onNotification(JsonObject data);
    }

}
