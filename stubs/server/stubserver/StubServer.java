// Stands in for the product's backend: a small working replacement of its HTTP API on the JDK's
// HttpServer (form-encoded POSTs to /api/<method>, replies {"response": {...}} or {"error": {...}}),
// serving photos under /photos/<id> over https (HttpsServer with the self-signed certificate for 127.0.0.1 in
// stubs/server/stubserver.p12), working from the in-memory State and pushing counter changes over the
// Notifications WebSocket.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubserver.State.Chat;
import stubserver.State.City;
import stubserver.State.Mark;
import stubserver.State.Message;
import stubserver.State.Photo;
import stubserver.State.User;

public class StubServer {

    /** Methods that need no session token. */
    private static final Set<String> OPEN = Set.of("account.authorize", "account.create", "account.recover",
            "account.restore", "fb.authorize", "vk.authorize", "ok.authorize", "errors.log", "countries.get",
            "cities.get", "languages.get");

    /** Encounters per batch. */
    private static final int ENCOUNTERS = 10;

    /** Coins featuring costs. */
    private static final int FEATURE_PRICE = 3;

    /** An error reply: {code, message} plus id or profile where the code carries them. */
    static class ApiError extends RuntimeException {
        final JsonObject error = new JsonObject();

        ApiError(int code, String message) {
            super(message, null, false, false);
            error.addProperty("code", code);
            error.addProperty("message", message);
        }

        ApiError id(long id) {
            error.addProperty("id", id);
            return this;
        }
    }

    private final State state;
    private final HttpServer http;
    private final HttpsServer https;
    private final Notifications notifications;

    /** The counters each user was last told about. */
    private final Map<Long, JsonObject> pushed = new HashMap<>();

    private StubServer(State state, HttpServer http, HttpsServer https, Notifications notifications) {
        this.state = state;
        this.http = http;
        this.https = https;
        this.notifications = notifications;
        for (User user : state.users.values()) {
            pushed.put(user.uid, state.counters(user));
        }
    }

    /** Loads the seed and starts the endpoints on 127.0.0.1; a port of 0 takes a free one. */
    public static StubServer start(int httpPort, int wsPort, int httpsPort) {
        try {
            State state = new State();
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
            state.baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls()));
            state.secureUrl = "https://127.0.0.1:" + https.getAddress().getPort() + "/";
            Notifications notifications = new Notifications(wsPort, state);
            StubServer server = new StubServer(state, http, https, notifications);
            http.createContext("/", server::handle);
            https.createContext("/", server::handle);
            Providers providers = new Providers(state);
            for (String host : Providers.HOSTS) {
                https.createContext("/" + host + "/", providers::handle);
            }
            http.start();
            https.start();
            notifications.start();
            notifications.started.await();
            if (notifications.failure != null) {
                http.stop(0);
                https.stop(0);
                throw new IllegalStateException("WebSocket port " + wsPort, notifications.failure);
            }
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** TLS with the stub server's key (its certificate is what clients trust: see the README). */
    private static SSLContext tls() throws IOException, GeneralSecurityException {
        char[] password = "stubserver".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(State.DIR + "stubserver.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        return tls;
    }

    /** Sends the Facebook and OK SDKs' requests for the signed-in user to this server's stand-in of them. */
    public void routeProviders() {
        Providers.route(state.secureUrl);
    }

    public String apiUrl() {
        return state.baseUrl + "api/";
    }

    public String notifierUrl() {
        return "ws://127.0.0.1:" + notifications.getPort() + "/connection/websocket";
    }

    /** The live data; lock it while reading it from a test. */
    public State state() {
        return state;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        try {
            notifications.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? Integer.parseInt(args[1]) : 8081, args.length > 2 ? Integer.parseInt(args[2]) : 8443);
        System.out.println("api.url=" + server.apiUrl());
        System.out.println("notifier.url=" + server.notifierUrl());
    }

    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] reply = null;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            if (path.startsWith("/api/")) {
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                boolean multipart = contentType != null && contentType.startsWith("multipart/form-data");
                Map<String, String> params = multipart ? new HashMap<>() : form(new String(body, StandardCharsets.UTF_8));
                byte[] file = multipart ? part(body, contentType, "photo") : null;
                JsonObject result = new JsonObject();
                synchronized (state) {
                    try {
                        result.add("response", call(path.substring(5), params,
                                exchange.getRequestHeaders().getFirst("Authorization"), file));
                    } catch (ApiError e) {
                        result.add("error", e.error);
                    }
                    pushCounters();
                }
                reply = result.toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.matches("/photos/\\d+")) {
                Photo photo;
                synchronized (state) {
                    photo = state.photos.get(Long.parseLong(path.substring(8)));
                }
                if (photo != null) {
                    reply = photo.data;
                    type = photo.type;
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
        }
        if (reply == null && status == 200) {
            status = 404;
        }
        send(exchange, status, type, reply);
    }

    /** Answers the exchange; a null reply has no body. */
    static void send(HttpExchange exchange, int status, String type, byte[] reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, reply == null ? -1 : reply.length);
        if (reply != null) {
            exchange.getResponseBody().write(reply);
        }
        exchange.close();
    }

    static Map<String, String> form(String text) {
        Map<String, String> params = new HashMap<>();
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                params.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** The bytes of the named part of a multipart/form-data body, or null. */
    private static byte[] part(byte[] body, String contentType, String name) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        // ISO-8859-1 maps each byte to one char and back unchanged
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int start = part.indexOf("\r\n\r\n");
            if (start >= 0 && part.substring(0, start).contains("name=\"" + name + "\"")) {
                int end = part.endsWith("\r\n") ? part.length() - 2 : part.length();
                return part.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    static String imageType(byte[] data) {
        String head = new String(data, 0, Math.min(12, data.length), StandardCharsets.ISO_8859_1);
        if (head.startsWith("\u0089PNG")) {
            return "image/png";
        } else if (head.startsWith("\u00ff\u00d8\u00ff")) {
            return "image/jpeg";
        } else if (head.startsWith("GIF8")) {
            return "image/gif";
        } else if (head.startsWith("RIFF") && head.endsWith("WEBP")) {
            return "image/webp";
        }
        return null;
    }

    /** "WxH", or "" where the JDK can't read the format (WebP). */
    static String imageSize(byte[] data) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            return image == null ? "" : image.getWidth() + "x" + image.getHeight();
        } catch (IOException e) {
            return "";
        }
    }

    /** Tells each user whose counters changed, as a type 1 notification on their channel. */
    private void pushCounters() {
        for (User user : state.users.values()) {
            JsonObject counters = state.counters(user);
            if (!counters.equals(pushed.put(user.uid, counters))) {
                JsonObject notification = new JsonObject();
                notification.addProperty("type", 1);
                notification.add("data", counters);
                notifications.publish(user.uid, notification);
            }
        }
    }

    // Parameters and checks

    private static String required(Map<String, String> params, String key) {
        String value = params.get(key);
        if (value == null || value.isEmpty()) {
            throw new ApiError(2, "Missing field: " + key);
        }
        return value;
    }

    private static long number(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(2, "Not a number: " + value);
        }
    }

    private static int integer(Map<String, String> params, String key) {
        return (int) number(required(params, key));
    }

    private static void check(User user) {
        if (user.banned) {
            throw new ApiError(7, "This account is banned").id(user.uid);
        }
        if (user.deleted) {
            throw new ApiError(8, "This account is deleted").id(user.uid);
        }
    }

    private User session(String authorization) {
        Long uid = authorization != null && authorization.startsWith("Bearer ")
                ? state.sessions.get(authorization.substring(7)) : null;
        if (uid == null) {
            throw new ApiError(1, "Invalid session token");
        }
        User user = state.users.get(uid);
        check(user);
        user.seen = State.now();
        return user;
    }

    private void requireActive(User user) {
        if (!user.active()) {
            ApiError error = new ApiError(4, "Fill in your profile first");
            error.error.add("profile", state.profile(user, true));
            throw error;
        }
    }

    /** The other user named by the uid parameter. */
    private User other(User me, Map<String, String> params) {
        long uid = number(required(params, "uid"));
        if (uid == me.uid || !state.visible(uid)) {
            throw new ApiError(2, "Unknown user");
        }
        return state.users.get(uid);
    }

    private String signIn(User user) {
        check(user);
        String token = UUID.randomUUID().toString();
        state.sessions.put(token, user.uid);
        return token;
    }

    /** Sets the given general fields; values that are absent, unknown or not valid are left out. */
    private void general(User user, String name, String gender, String birthday, String country, String city) {
        if (name != null && !name.trim().isEmpty()) {
            user.name = name.trim();
        }
        if ("male".equals(gender) || "female".equals(gender)) {
            user.gender = gender;
        }
        try {
            LocalDate.parse(birthday);
            user.birthday = birthday;
        } catch (NullPointerException | DateTimeParseException e) {
            // left as it was
        }
        long countryId = country == null ? 0 : number(country);
        City c = state.cities.get(city == null ? 0 : number(city));
        if (state.countries.containsKey(countryId) && c != null && c.countryId == countryId) {
            user.countryId = countryId;
            user.cityId = c.id;
        }
    }

    // Social actions

    /** Likes the other user; a mutual when they liked this user before. */
    private boolean like(User me, User other) {
        me.evaluated.add(other.uid);
        me.likes.remove(other.uid);
        me.liked.add(other.uid);
        long now = State.now();
        if (other.liked.contains(me.uid)) {
            me.mutuals.putIfAbsent(other.uid, new Mark(now, 0));
            other.mutuals.putIfAbsent(me.uid, new Mark(now, 0));
            return true;
        }
        other.likes.putIfAbsent(me.uid, new Mark(now, 0));
        return false;
    }

    private static void skip(User me, User other) {
        me.evaluated.add(other.uid);
        me.likes.remove(other.uid);
    }

    /** Other active users not yet evaluated that fit the user's search settings. */
    private static boolean encounter(User me, User user) {
        int age = user.age();
        return user != me && user.active() && !user.banned && !user.deleted && !me.evaluated.contains(user.uid)
                && (me.searchGender == null || me.searchGender.isEmpty() || me.searchGender.equals(user.gender))
                && (me.searchAgeFrom == 0 || age >= me.searchAgeFrom) && (me.searchAgeTo == 0 || age <= me.searchAgeTo)
                && (me.searchCountryId == 0 || me.searchCountryId == user.countryId)
                && (me.searchCityId == 0 || me.searchCityId == user.cityId)
                && (me.searchPurpose == 0 || me.searchPurpose == user.purpose);
    }

    private static JsonArray ids(Iterable<Long> ids) {
        JsonArray array = new JsonArray();
        ids.forEach(array::add);
        return array;
    }

    // Methods

    private JsonObject call(String method, Map<String, String> p, String authorization, byte[] file) {
        JsonObject r = new JsonObject();
        User me = OPEN.contains(method) ? null : session(authorization);
        switch (method) {
            // Signing in and out of an account
            case "account.authorize" -> {
                String email = required(p, "email");
                String password = required(p, "password");
                User user = state.byEmail(email);
                if (user == null) {
                    throw new ApiError(5, "Unknown email");
                }
                if (!password.equals(user.password)) {
                    throw new ApiError(2, "Wrong email or password");
                }
                r.addProperty("token", signIn(user));
            }
            case "account.create" -> {
                String[] keys = {"name", "gender", "birthday", "country", "city", "email", "password"};
                for (String key : keys) {
                    required(p, key);
                }
                if (state.byEmail(p.get("email")) != null) {
                    throw new ApiError(6, "This email is already used");
                }
                User user = new User();
                general(user, p.get("name"), p.get("gender"), p.get("birthday"), p.get("country"), p.get("city"));
                if (!user.active()) {
                    throw new ApiError(2, "Fill in name, gender, birthday, country and city");
                }
                user.email = p.get("email");
                user.password = p.get("password");
                user.searchGender = "female".equals(user.gender) ? "male" : "female";
                r.addProperty("token", signIn(state.addUser(user)));
            }
            case "fb.authorize", "vk.authorize", "ok.authorize" -> {
                String key = required(p, "provider") + ":" + required(p, "uid");
                User user = state.users.values().stream().filter(u -> key.equals(u.provider)).findFirst().orElse(null);
                if (user == null) {
                    user = new User();
                    user.provider = key;
                    if (p.get("email") != null && state.byEmail(p.get("email")) == null) {
                        user.email = p.get("email");
                    }
                    general(user, p.get("name"), p.get("gender"), p.get("birthday"), p.get("country"), p.get("city"));
                    user.searchGender = "female".equals(user.gender) ? "male" : "female";
                    state.addUser(user);
                }
                r.addProperty("token", signIn(user));
            }
            case "account.recover" -> {
                if (state.byEmail(required(p, "email")) == null) {
                    throw new ApiError(5, "Unknown email");
                }
            }
            case "account.restore" -> {
                User user = state.users.get(number(required(p, "uid")));
                if (user == null || !user.deleted) {
                    throw new ApiError(2, "No deleted account with this id");
                }
                user.deleted = false;
            }
            case "account.delete" -> {
                JsonObject deletion = new JsonObject();
                deletion.addProperty("uid", me.uid);
                deletion.addProperty("reason", required(p, "reason"));
                deletion.addProperty("message", p.getOrDefault("message", ""));
                deletion.addProperty("time", State.now());
                state.deletions.add(deletion);
                me.deleted = true;
            }
            case "errors.log" -> {
                JsonObject error = new JsonObject();
                p.forEach(error::addProperty);
                error.addProperty("time", State.now());
                state.errors.add(error);
            }

            // Account
            case "account.get" -> r.add("account", state.account(me));
            case "account.heartbeat" -> {
                // the session check has marked the user online
            }
            case "account.update" -> {
                switch (required(p, "section")) {
                    case "general" -> {
                        User check = new User();
                        general(check, required(p, "name"), required(p, "gender"), required(p, "birthday"),
                                required(p, "country_id"), required(p, "city_id"));
                        if (!check.active()) {
                            throw new ApiError(2, "Fill in name, gender, birthday, country and city");
                        }
                        me.name = check.name;
                        me.gender = check.gender;
                        me.birthday = check.birthday;
                        me.countryId = check.countryId;
                        me.cityId = check.cityId;
                    }
                    case "personal" -> {
                        me.relationship = integer(p, "relationship");
                        me.sexuality = integer(p, "sexuality");
                        me.bodyType = integer(p, "body_type");
                        me.hairColor = integer(p, "hair_color");
                        me.eyeColor = integer(p, "eye_color");
                        me.height = integer(p, "height");
                        me.weight = integer(p, "weight");
                        me.character = integer(p, "character");
                        me.living = integer(p, "living");
                        me.kids = integer(p, "kids");
                        me.smoking = integer(p, "smoking");
                        me.drinking = integer(p, "drinking");
                    }
                    case "languages" -> {
                        if (!p.containsKey("languages")) {
                            throw new ApiError(2, "Missing field: languages");
                        }
                        List<Integer> languages = new ArrayList<>();
                        for (String id : p.get("languages").split(",")) {
                            if (!id.isEmpty() && state.languages.containsKey((int) number(id))) {
                                languages.add((int) number(id));
                            }
                        }
                        me.languages = languages;
                    }
                    case "purpose" -> me.purpose = integer(p, "purpose");
                    default -> throw new ApiError(2, "Unknown section");
                }
                r.add("profile", state.profile(me, true));
            }
            case "account.settings.get" -> r.add("settings", state.settings(me));
            case "account.settings.update" -> {
                switch (required(p, "section")) {
                    case "notifications" -> me.notifications = number(required(p, "notifications"));
                    case "search" -> {
                        // Each field is optional; an empty gender or a 0 id means any
                        if (p.containsKey("gender")) {
                            me.searchGender = p.get("gender");
                        }
                        if (p.containsKey("age_from")) {
                            me.searchAgeFrom = integer(p, "age_from");
                        }
                        if (p.containsKey("age_to")) {
                            me.searchAgeTo = integer(p, "age_to");
                        }
                        if (p.containsKey("country_id")) {
                            me.searchCountryId = number(required(p, "country_id"));
                        }
                        if (p.containsKey("city_id")) {
                            me.searchCityId = number(required(p, "city_id"));
                        }
                        if (p.containsKey("purpose")) {
                            me.searchPurpose = integer(p, "purpose");
                        }
                    }
                    default -> throw new ApiError(2, "Unknown section");
                }
                r.add("settings", state.settings(me));
            }
            case "notifications.subscribe" -> me.pushChannels.put(required(p, "channel"), required(p, "token"));

            // Photos
            case "photos.upload" -> {
                if (file == null || file.length == 0) {
                    throw new ApiError(2, "No photo");
                }
                if (imageType(file) == null) {
                    throw new ApiError(3, "Not an image");
                }
                Photo photo = new Photo();
                photo.data = file;
                state.addPhoto(me, photo);
                r.add("photo", state.photo(photo));
                r.add("profile", state.profile(me, true));
            }
            case "photos.avatar", "photos.remove" -> {
                Photo photo = me.photo(number(required(p, "photo_id")));
                if (photo == null) {
                    throw new ApiError(2, "Unknown photo");
                }
                if (method.equals("photos.avatar")) {
                    me.avatar = photo.id;
                } else {
                    me.photos.remove(photo);
                    state.photos.remove(photo.id);
                    if (me.avatar == photo.id) {
                        me.avatar = me.photos.isEmpty() ? 0 : me.photos.get(0).id;
                    }
                }
                r.add("profile", state.profile(me, true));
            }

            // Places and languages
            case "countries.get" -> {
                JsonObject countries = new JsonObject();
                state.countries.forEach((id, name) -> countries.addProperty(Long.toString(id), name));
                r.add("countries", countries);
            }
            case "cities.get" -> {
                long countryId = number(required(p, "country_id"));
                String query = p.getOrDefault("query", "").trim().toLowerCase();
                JsonObject cities = new JsonObject();
                for (City city : state.cities.values()) {
                    if (city.countryId == countryId && city.name.toLowerCase().contains(query)) {
                        JsonObject c = new JsonObject();
                        c.addProperty("name", city.name);
                        c.addProperty("region", city.region);
                        c.addProperty("area", city.area);
                        cities.add(Long.toString(city.id), c);
                    }
                }
                r.add("cities", cities);
            }
            case "languages.get" -> {
                JsonObject languages = new JsonObject();
                state.languages.forEach((id, name) -> languages.addProperty(Integer.toString(id), name));
                r.add("languages", languages);
            }

            // Dating
            case "encounters.get" -> {
                // Evaluated users never come back, so each batch simply starts from the top ("clear" changes nothing)
                List<Long> encounters = new ArrayList<>();
                for (User user : state.users.values()) {
                    if (encounters.size() < ENCOUNTERS && encounter(me, user)) {
                        encounters.add(user.uid);
                    }
                }
                r.add("encounters", ids(encounters));
                r.add("profiles", state.profiles(encounters));
            }
            case "encounters.evaluate" -> {
                User other = other(me, p);
                boolean liked = required(p, "liked").equals("1") || p.get("liked").equalsIgnoreCase("true");
                requireActive(me);
                if (liked) {
                    r.addProperty("mutual", like(me, other));
                } else {
                    skip(me, other);
                    r.addProperty("mutual", false);
                }
            }
            case "visits.add" -> {
                User other = other(me, p);
                requireActive(me);
                other.visits.put(me.uid, new Mark(State.now(), 0));
            }
            case "visits.get" -> {
                r.add("profiles", state.profiles(me.visits.keySet()));
                r.add("visits", state.marks(me.visits, false));
            }
            case "likes.get" -> {
                r.add("profiles", state.profiles(me.likes.keySet()));
                r.add("likes", state.marks(me.likes, true));
            }
            case "likes.add" -> {
                User other = other(me, p);
                requireActive(me);
                r.addProperty("mutual", like(me, other));
            }
            case "likes.skip" -> {
                User other = other(me, p);
                requireActive(me);
                skip(me, other);
            }
            case "mutuals.get" -> {
                r.add("profiles", state.profiles(me.mutuals.keySet()));
                r.add("likes", state.marks(me.mutuals, true));
            }
            case "mutuals.archive" -> {
                long uid = number(required(p, "uid"));
                requireActive(me);
                me.mutuals.remove(uid);
            }
            case "favorites.get" -> {
                JsonObject favorites = new JsonObject();
                me.favorites.forEach((uid, t) -> {
                    if (state.visible(uid)) {
                        JsonObject favorite = new JsonObject();
                        favorite.addProperty("t", t);
                        favorites.add(Long.toString(uid), favorite);
                    }
                });
                r.add("favorites", favorites);
                r.add("profiles", state.profiles(me.favorites.keySet()));
            }
            case "favorites.add" -> me.favorites.put(other(me, p).uid, State.now());
            case "favorites.remove" -> me.favorites.remove(number(required(p, "uid")));
            case "complaints.add" -> {
                JsonObject complaint = new JsonObject();
                complaint.addProperty("from", me.uid);
                complaint.addProperty("uid", other(me, p).uid);
                complaint.addProperty("type", required(p, "type"));
                complaint.addProperty("reason", required(p, "reason"));
                complaint.addProperty("time", State.now());
                state.complaints.add(complaint);
            }

            // Messenger
            case "chats.get" -> {
                JsonObject chats = new JsonObject();
                for (Chat chat : me.chats.values()) {
                    if (state.visible(chat.uid)) {
                        chats.add(Long.toString(chat.uid), state.chat(chat));
                    }
                }
                r.add("chats", chats);
                r.add("profiles", state.profiles(me.chats.keySet()));
            }
            case "messages.get" -> {
                Chat chat = me.chats.get(number(required(p, "uid")));
                JsonArray messages = new JsonArray();
                if (chat != null) {
                    chat.messages.forEach(m -> messages.add(State.message(m)));
                    chat.counter = 0;
                }
                r.add("messages", messages);
            }
            case "messages.send" -> {
                User other = other(me, p);
                String text = required(p, "text");
                requireActive(me);
                Chat existing = me.chats.get(other.uid);
                if (existing != null && existing.readonly) {
                    throw new ApiError(2, "This chat is read-only");
                }
                Chat chat = existing != null ? existing : new Chat(other.uid, new ArrayList<>());
                me.chats.put(other.uid, chat);
                Message message = new Message();
                message.sid = me.uid;
                message.text = text;
                message.time = State.now();
                chat.messages.add(message);
                other.chats.computeIfAbsent(me.uid, uid -> new Chat(uid, chat.messages)).counter++;
                r.addProperty("created", existing == null);
                r.add("chat", state.chat(chat));
                r.add("message", State.message(message));
            }

            // Featured profiles and purchases
            case "featured.get" -> {
                List<Long> users = new ArrayList<>();
                state.featured.stream().filter(state::visible).forEach(users::add);
                r.add("users", ids(users));
                r.add("profiles", state.profiles(users));
            }
            case "featured.add" -> {
                requireActive(me);
                if (me.balance < FEATURE_PRICE) {
                    throw new ApiError(9, "Not enough coins").id(me.uid);
                }
                me.balance -= FEATURE_PRICE;
                state.featured.remove(me.uid);
                state.featured.addFirst(me.uid);
                r.addProperty("balance", me.balance);
            }
            case "purchases.process" -> {
                for (String key : List.of("store", "item", "price", "currency", "payload", "signature")) {
                    required(p, key);
                }
                throw new ApiError(2, "The store could not confirm this payment");
            }

            default -> throw new ApiError(2, "Unknown method " + method);
        }
        return r;
    }
}
