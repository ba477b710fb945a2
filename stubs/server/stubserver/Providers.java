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
        int status = 200;
        if (facebook) {
            if (account == null || !exchange.getRequestURI().getPath().endsWith("/me")) {
                JsonObject error = new JsonObject();
                error.addProperty("message", account == null ? "Invalid OAuth access token." : "Unsupported get request.");
                error.addProperty("type", account == null ? "OAuthException" : "GraphMethodException");
                error.addProperty("code", account == null ? 190 : 100);
                reply.add("error", error);
                status = 400;
            } else {
                reply.add("id", account.get("id"));
                for (String field : params.getOrDefault("fields", "name").split(",")) {
                    if (account.has(field)) {
                        reply.add(field, account.get(field));
                    }
                }
            }
        } else if (account == null || !"users.getCurrentUser".equals(params.get("method"))) {
            reply.addProperty("error_code", account == null ? 102 : 3);
            reply.addProperty("error_msg", account == null ? "PARAM_SESSION_EXPIRED : Session expired"
                    : "METHOD : Method is unknown");
            reply.add("error_data", JsonNull.INSTANCE);
        } else {
            account.remove("token");
            reply = account;
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Sends https requests for HOSTS to the given https base; other hosts and protocols go as usual. */
    static void route(String base) {
        System.setProperty("providers.url", base);
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return HOSTS.contains(url.getHost())
                            ? new Routed(url, new URL(JDK, System.getProperty("providers.url") + url.getHost() + url.getFile()))
                            : new URL(JDK, url.toString()).openConnection();
                }
            } : null);
        } catch (Error alreadySet) {
            // Set by an earlier class loader of the tests; it reads the same property.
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
