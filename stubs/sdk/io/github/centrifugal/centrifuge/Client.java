// Stand-in for io.github.centrifugal.centrifuge.Client of centrifuge-java (0.0.x; the served 0.4.1 has other names).
// Speaks JSON text frames over a WebSocket (Java-WebSocket): {"connect":{"token"}}, {"subscribe":{"channel"}} out;
// {"connect":{}}, {"subscribe":{"channel"}}, {"push":{"channel","data"}} in. No reconnect. System property
// notifier.url, when set, replaces the URL given. Listener callbacks run on the Android main thread.
package io.github.centrifugal.centrifuge;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class Client
{

    private URI uri;
    private String token;
    private EventListener listener;

    private WebSocketClient socket;
    private boolean open;

    // Frames waiting for the socket to open
    private List<String> pending = new ArrayList<>();
    private HashMap<String, Subscription> subscriptions = new HashMap<>();

    private Handler handler = new Handler(Looper.getMainLooper());

    public Client(String url, Options options, EventListener listener)
    {
        // Like the real client, an http(s) address is taken as ws(s)
        this.uri = URI.create(System.getProperty("notifier.url", url).replaceFirst("^http", "ws"));
        this.listener = listener;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    /**
     * Opens the socket; the connect frame goes first, then whatever was queued.
     */
    public void connect()
    {

        socket = new WebSocketClient(uri)
        {

            @Override
            public void onOpen(ServerHandshake handshake)
            {

                synchronized(Client.this)
                {

                    JsonObject connect = new JsonObject();
                    connect.addProperty("token", token);
                    send(frame("connect", connect));

                    for(String text : pending)
                    {
                        send(text);
                    }

                    pending.clear();
                    open = true;

                }

            }

            @Override
            public void onMessage(String text)
            {
                receive(JsonParser.parseString(text).getAsJsonObject());
            }

            @Override
            public void onClose(int code, String reason, boolean remote)
            {
                open = false;
                handler.post(() -> listener.onDisconnect(Client.this, new DisconnectEvent()));
            }

            @Override
            public void onError(Exception ex)
            {
                // onClose follows
            }

        };

        // A background connection: it must not keep the process alive
        socket.setDaemon(true);
        socket.connect();

    }

    public void disconnect()
    {
        if(socket != null)
        {
            socket.close();
        }
    }

    public Subscription newSubscription(String channel, SubscriptionEventListener listener)
    {
        Subscription subscription = new Subscription(this, channel, listener);
        subscriptions.put(channel, subscription);
        return subscription;
    }

    synchronized void send(String type, JsonObject body)
    {

        if(open)
        {
            socket.send(frame(type, body));
        }

        else
        {
            pending.add(frame(type, body));
        }

    }

    private static String frame(String type, JsonObject body)
    {
        JsonObject frame = new JsonObject();
        frame.add(type, body);
        return frame.toString();
    }

    /**
     * Passes one server frame to its listener on the main thread.
     */
    private void receive(JsonObject frame)
    {

        if(frame.has("connect"))
        {
            handler.post(() -> listener.onConnect(this, new ConnectEvent()));
            return;
        }

        JsonObject body = frame.has("subscribe") ? frame.getAsJsonObject("subscribe") : frame.getAsJsonObject("push");
        Subscription subscription = body != null && body.has("channel") ? subscriptions.get(body.get("channel").getAsString()) : null;

        if(subscription == null)
        {
            return;
        }

        if(frame.has("subscribe"))
        {
            handler.post(() -> subscription.listener.onSubscribeSuccess(subscription, new SubscribeSuccessEvent()));
        }

        else if(body.has("data"))
        {
            byte[] data = body.get("data").toString().getBytes(StandardCharsets.UTF_8);
            handler.post(() -> subscription.listener.onPublish(subscription, new PublishEvent(data)));
        }

    }

}
