// Stands in for the product's backend: its live notification endpoint (the Centrifugo server the app's
// Notifier talks to), as a plain WebSocket with JSON text frames: {"connect":{"token"}},
// {"subscribe":{"channel"}} from the client; {"connect":{}}, {"subscribe":{"channel"}} and
// {"push":{"channel","data"}} from the server.
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

public class Notifications extends WebSocketServer {

    private final State state;
    private final Set<WebSocket> subscribed = Collections.newSetFromMap(new ConcurrentHashMap<>());
    final CountDownLatch started = new CountDownLatch(1);
    Exception failure;

    Notifications(int port, State state) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.state = state;
        setReuseAddr(true);
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
    }

    /**
     * {"connect":{"token"}} binds the socket to the user whose notifier token it is;
     * {"subscribe":{"channel"}} is allowed for that user's own channel only. Anything else closes it.
     */
    @Override
    public void onMessage(WebSocket socket, String text) {
        JsonObject frame = JsonParser.parseString(text).getAsJsonObject();
        if (frame.has("connect")) {
            String token = frame.getAsJsonObject("connect").get("token").getAsString();
            synchronized (state) {
                for (State.User user : state.users.values()) {
                    if (token.equals(user.notifier) && !user.banned && !user.deleted) {
                        socket.setAttachment(user.uid);
                        socket.send("{\"connect\":{}}");
                        return;
                    }
                }
            }
        } else if (frame.has("subscribe") && socket.getAttachment() != null) {
            String channel = frame.getAsJsonObject("subscribe").get("channel").getAsString();
            if (channel.equals(channel((Long) socket.getAttachment()))) {
                subscribed.add(socket);
                socket.send(frame.toString());
                return;
            }
        }
        socket.close(4001, "refused");
    }

    static String channel(long uid) {
        return "notifications#" + uid;
    }

    /** Sends the data to every socket subscribed to the user's channel. */
    void publish(long uid, JsonObject data) {
        JsonObject push = new JsonObject();
        push.addProperty("channel", channel(uid));
        push.add("data", data);
        JsonObject frame = new JsonObject();
        frame.add("push", push);
        for (WebSocket socket : subscribed) {
            if (Long.valueOf(uid).equals(socket.getAttachment())) {
                socket.send(frame.toString());
            }
        }
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        subscribed.remove(socket);
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        // Without a socket the server itself failed, e.g. its port was taken
        if (socket == null) {
            failure = e;
            started.countDown();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
