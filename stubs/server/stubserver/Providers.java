// Stands in for the sign-in services' servers that the Facebook and OK SDKs ask for the signed-in user:
// Facebook Graph's "me" and OK's users.getCurrentUser, answered from the provider accounts in
// stubs/server/seed.json by the access token that the provider's login gave. Served on the stub server's https
// listener under /graph.facebook.com/ and /api.ok.ru/; route() sends the SDKs' requests for those hosts there,
// as the network's part.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

class Providers {

    static final Set<String> HOSTS = Set.of("graph.facebook.com", "api.ok.ru");

    /** Made before the factory is set, so the URLs built on it keep the JDK's own https handler. */
    private static final URL JDK = jdkUrl();

    private final State state;

    Providers(State state) {
        this.state = state;
    }

    void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = StubServer.form((query == null ? "" : query) + "&"
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        boolean facebook = exchange.getRequestURI().getPath().startsWith("/graph.facebook.com/");
        JsonObject account = null;
        synchronized (state) {
            for (JsonElement a : state.providers.getAsJsonArray(facebook ? "facebook" : "ok")) {
                if (a.getAsJsonObject().get("token").getAsString().equals(params.get("access_token"))) {
                    account = a.getAsJsonObject().deepCopy();
                }
            }
        }
        JsonObject reply = new JsonObject();
        if (facebook) {
            if (account == null) {
                reply.add("error", graphError("Invalid OAuth access token.", "OAuthException", 190));
            } else if (!exchange.getRequestURI().getPath().endsWith("/me")) {
                reply.add("error", graphError("Unsupported get request.", "GraphMethodException", 100));
            } else {
                reply.add("id", account.get("id"));
                for (String field : params.getOrDefault("fields", "name").split(",")) {
                    if (account.has(field)) {
                        reply.add(field, account.get(field));
                    }
                }
            }
        } else if (account == null) {
            reply = okError(102, "PARAM_SESSION_EXPIRED : Session expired");
        } else if (!"users.getCurrentUser".equals(params.get("method"))) {
            reply = okError(3, "METHOD : Method is unknown");
        } else {
            account.remove("token");
            reply = account;
        }
        StubServer.send(exchange, reply.has("error") ? 400 : 200, "application/json; charset=utf-8",
                reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject graphError(String message, String type, int code) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("type", type);
        error.addProperty("code", code);
        return error;
    }

    private static JsonObject okError(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error_code", code);
        error.addProperty("error_msg", message);
        error.add("error_data", JsonNull.INSTANCE);
        return error;
    }

    /** Sends https requests for HOSTS to the given https base; other hosts and protocols go as usual. */
    static void route(String base) {
        // The factory can be set once per JVM, and the tests' class loaders share only the system properties
        boolean routed = System.getProperty("providers.url") != null;
        System.setProperty("providers.url", base);
        if (!routed) {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return HOSTS.contains(url.getHost())
                            ? new Routed(url, new URL(JDK, System.getProperty("providers.url") + url.getHost() + url.getFile()))
                            : new URL(JDK, url.toString()).openConnection();
                }
            } : null);
        }
    }

    /**
     * A connection to the stand-in that takes the request as an SDK writes it and sends it when the answer is
     * asked for. Like Android's own connections it ignores the chunked mode that the Facebook SDK sets on every
     * request, GETs too, which the JDK's would refuse.
     */
    private static class Routed extends HttpURLConnection {
        private final URL target;
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private HttpURLConnection sent;

        Routed(URL url, URL target) {
            super(url);
            this.target = target;
        }

        @Override
        public OutputStream getOutputStream() {
            return body;
        }

        @Override
        public void connect() throws IOException {
            if (sent == null) {
                sent = (HttpURLConnection) target.openConnection();
                sent.setRequestMethod(method);
                getRequestProperties().forEach((key, values) -> values.forEach(value -> sent.addRequestProperty(key, value)));
                if (body.size() > 0) {
                    sent.setDoOutput(true);
                    sent.getOutputStream().write(body.toByteArray());
                }
                connected = true;
            }
        }

        @Override
        public int getResponseCode() throws IOException {
            connect();
            return sent.getResponseCode();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            return sent.getInputStream();
        }

        @Override
        public InputStream getErrorStream() {
            return sent == null ? null : sent.getErrorStream();
        }

        @Override
        public String getHeaderField(String name) {
            return sent == null ? null : sent.getHeaderField(name);
        }

        @Override
        public void disconnect() {
            if (sent != null) {
                sent.disconnect();
            }
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }

    private static URL jdkUrl() {
        try {
            return new URL("https://127.0.0.1/");
        } catch (MalformedURLException e) {
            throw new UncheckedIOException(e);
        }
    }
}
