// Stand-in for io.github.centrifugal.centrifuge.Subscription of centrifuge-java (0.0.x; the served 0.4.1 has other names).
package io.github.centrifugal.centrifuge;

import com.google.gson.JsonObject;

public class Subscription
{

    private Client client;
    private String channel;

    SubscriptionEventListener listener;

    Subscription(Client client, String channel, SubscriptionEventListener listener)
    {
        this.client = client;
        this.channel = channel;
        this.listener = listener;
    }

    /**
     * Asks the server for the channel; sent once the connection is open.
     */
    public void subscribe()
    {
        JsonObject subscribe = new JsonObject();
        subscribe.addProperty("channel", channel);
        client.send("subscribe", subscribe);
    }

}
