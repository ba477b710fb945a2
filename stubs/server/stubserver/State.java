// Stands in for the product's backend: the stub server's in-memory data, seeded from
// stubs/server/seed.json, and the JSON shapes the app reads (profile, account, counters, settings).
package stubserver;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Holds the stub server's data in memory: the constructor reads seed.json and the photo files
 * under DIR into maps of countries, cities, languages, users and photos, then links users by
 * likes, mutuals, visits, favorites and shared chats, with each time given as seconds before
 * loading. addUser and addPhoto give out ids from counters starting at 1000 and 1. The other
 * methods build the JSON the app reads; marks sets each visible mark it returns to seen, so later
 * counters drop. Nothing here locks; Notifications and Providers synchronize on the instance
 * before reading it.
 */
public class State {

    /** Where the seed file and the seed photos are, relative to the project root. */
    static final String DIR = "stubs/server/";

    /** A user counts as online this long after their last request (seconds). */
    static final long ONLINE_TIME = 600;

    public static class City {
        public long id, countryId;
        public String name, region, area;
    }

    public static class Photo {
        public long id, owner;
        public String file, type, size;
        public transient byte[] data;
    }

    /** A like, mutual or visit seen from its receiver's side: when, and whether it was seen (s = 1). */
    public static class Mark {
        public long t;
        public int s;

        Mark(long t, int s) {
            this.t = t;
            this.s = s;
        }
    }

    public static class Message {
        public long sid, time;
        public int type = 1;
        public String text;
    }

    /** One side of a conversation; both sides share the message list. */
    public static class Chat {
        public long uid;
        public int counter;
        public boolean readonly;
        public List<Message> messages;

        Chat(long uid, List<Message> messages) {
            this.uid = uid;
            this.messages = messages;
        }
    }

    public static class User {
        public long uid;
        public String email, password, provider, name, gender, birthday = "0000-01-01";
        public long countryId, cityId;
        public int purpose, relationship, sexuality, bodyType, hairColor, eyeColor, height, weight,
                character, living, kids, smoking, drinking;
        public List<Integer> languages = new ArrayList<>();
        public List<Photo> photos = new ArrayList<>();
        public long avatar, seen;
        public boolean vip, banned, deleted;
        /** Seed only: the user counts as online from the start. */
        public boolean online;
        public int balance;
        public String notifier = UUID.randomUUID().toString();

        // Settings
        public String searchGender;
        public int searchAgeFrom = 18, searchAgeTo = 99, searchPurpose;
        public long searchCountryId, searchCityId, notifications = 1 | 2 | 128 | 256 | 512 | 1024;
        public Map<String, String> pushChannels = new HashMap<>();

        // What others did to this user, keyed by the other user's id
        public Map<Long, Mark> likes = new LinkedHashMap<>();
        public Map<Long, Mark> mutuals = new LinkedHashMap<>();
        public Map<Long, Mark> visits = new LinkedHashMap<>();
        public Map<Long, Chat> chats = new LinkedHashMap<>();

        // What this user did to others
        public Set<Long> liked = new HashSet<>();
        public Set<Long> evaluated = new HashSet<>();
        public Map<Long, Long> favorites = new LinkedHashMap<>();

        public int age() {
            if (birthday == null || birthday.startsWith("0000")) {
                return 0;
            }
            return Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears();
        }

        /** Name, gender, birthday, country and city filled in. */
        public boolean active() {
            return name != null && !name.isEmpty() && gender != null && age() > 0 && countryId != 0 && cityId != 0;
        }

        public Photo photo(long id) {
            for (Photo photo : photos) {
                if (photo.id == id) {
                    return photo;
                }
            }
            return null;
        }
    }

    public final Map<Long, String> countries = new TreeMap<>();
    public final Map<Long, City> cities = new TreeMap<>();
    public final Map<Integer, String> languages = new TreeMap<>();
    public final Map<Long, User> users = new TreeMap<>();
    public final Map<Long, Photo> photos = new HashMap<>();
    public final Map<String, Long> sessions = new HashMap<>();
    public final LinkedList<Long> featured = new LinkedList<>();
    public final List<JsonObject> errors = new ArrayList<>();
    public final List<JsonObject> complaints = new ArrayList<>();
    public final List<JsonObject> deletions = new ArrayList<>();

    /** http://127.0.0.1:port/ and https://127.0.0.1:port/, set once the ports are known. */
    String baseUrl, secureUrl;

    /** The sign-in services' accounts by provider ("facebook", "ok"), each with the token its login gives. */
    final JsonObject providers;
    long nextUid = 1000, nextPhotoId = 1;

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // Seed

    State() throws IOException {
        JsonObject seed = JsonParser.parseString(read("seed.json")).getAsJsonObject();
        providers = seed.getAsJsonObject("providers");
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        long now = now();

        for (Map.Entry<String, JsonElement> c : seed.getAsJsonObject("countries").entrySet()) {
            long countryId = Long.parseLong(c.getKey());
            countries.put(countryId, c.getValue().getAsJsonObject().get("name").getAsString());
            for (Map.Entry<String, JsonElement> t : c.getValue().getAsJsonObject().getAsJsonObject("cities").entrySet()) {
                City city = gson.fromJson(t.getValue(), City.class);
                city.id = Long.parseLong(t.getKey());
                city.countryId = countryId;
                cities.put(city.id, city);
            }
        }
        for (Map.Entry<String, JsonElement> l : seed.getAsJsonObject("languages").entrySet()) {
            languages.put(Integer.valueOf(l.getKey()), l.getValue().getAsString());
        }
        for (JsonElement u : seed.getAsJsonArray("users")) {
            User user = gson.fromJson(u, User.class);
            for (Photo photo : user.photos) {
                photo.data = Files.readAllBytes(Paths.get(DIR + photo.file));
                addPhoto(user, photo);
            }
            user.seen = user.online ? now : 0;
            if (user.searchGender == null) {
                user.searchGender = "female".equals(user.gender) ? "male" : "female";
            }
            users.put(user.uid, user);
        }
        // Pairs [from, to, seconds ago]
        for (JsonElement e : seed.getAsJsonArray("likes")) {
            JsonArray a = e.getAsJsonArray();
            user(a.get(0)).liked.add(a.get(1).getAsLong());
            user(a.get(1)).likes.put(a.get(0).getAsLong(), new Mark(now - a.get(2).getAsLong(), 0));
        }
        for (JsonElement e : seed.getAsJsonArray("mutuals")) {
            JsonArray a = e.getAsJsonArray();
            long t = now - a.get(2).getAsLong();
            for (int i = 0; i < 2; i++) {
                user(a.get(i)).liked.add(a.get(1 - i).getAsLong());
                user(a.get(i)).evaluated.add(a.get(1 - i).getAsLong());
                user(a.get(i)).mutuals.put(a.get(1 - i).getAsLong(), new Mark(t, 1));
            }
        }
        for (JsonElement e : seed.getAsJsonArray("visits")) {
            JsonArray a = e.getAsJsonArray();
            user(a.get(1)).visits.put(a.get(0).getAsLong(), new Mark(now - a.get(2).getAsLong(), 0));
        }
        for (JsonElement e : seed.getAsJsonArray("favorites")) {
            JsonArray a = e.getAsJsonArray();
            user(a.get(0)).favorites.put(a.get(1).getAsLong(), now - a.get(2).getAsLong());
        }
        for (JsonElement e : seed.getAsJsonArray("featured")) {
            featured.add(e.getAsLong());
        }
        // Chats: messages [sender, text, seconds ago]; the last "unread" ones are unread by users[0]
        for (JsonElement e : seed.getAsJsonArray("chats")) {
            JsonObject c = e.getAsJsonObject();
            User first = user(c.getAsJsonArray("users").get(0));
            User second = user(c.getAsJsonArray("users").get(1));
            List<Message> messages = new ArrayList<>();
            for (JsonElement m : c.getAsJsonArray("messages")) {
                Message message = new Message();
                message.sid = m.getAsJsonArray().get(0).getAsLong();
                message.text = m.getAsJsonArray().get(1).getAsString();
                message.time = now - m.getAsJsonArray().get(2).getAsLong();
                messages.add(message);
            }
            Chat chat = new Chat(second.uid, messages);
            chat.readonly = c.has("readonly") && c.get("readonly").getAsBoolean();
            chat.counter = c.get("unread").getAsInt();
            first.chats.put(second.uid, chat);
            Chat other = new Chat(first.uid, messages);
            other.readonly = chat.readonly;
            second.chats.put(first.uid, other);
        }
    }

    static String read(String file) throws IOException {
        return new String(Files.readAllBytes(Paths.get(DIR + file)), StandardCharsets.UTF_8);
    }

    private User user(JsonElement uid) {
        return users.get(uid.getAsLong());
    }

    // Changes

    User addUser(User user) {
        user.uid = nextUid++;
        user.seen = now();
        users.put(user.uid, user);
        return user;
    }

    void addPhoto(User user, Photo photo) {
        photo.id = nextPhotoId++;
        photo.owner = user.uid;
        photo.type = StubServer.imageType(photo.data);
        photo.size = StubServer.imageSize(photo.data);
        photos.put(photo.id, photo);
        if (!user.photos.contains(photo)) {
            user.photos.add(photo);
        }
        if (user.avatar == 0) {
            user.avatar = photo.id;
        }
    }

    public User byEmail(String email) {
        for (User user : users.values()) {
            if (email.equalsIgnoreCase(user.email)) {
                return user;
            }
        }
        return null;
    }

    // JSON the app reads

    private static void put(JsonObject object, String key, Object value) {
        if (value instanceof String) {
            object.addProperty(key, (String) value);
        } else if (value instanceof Number) {
            object.addProperty(key, (Number) value);
        } else if (value instanceof Boolean) {
            object.addProperty(key, (Boolean) value);
        }
    }

    String photoUrl(long id) {
        return secureUrl + "photos/" + id;
    }

    JsonObject photo(Photo photo) {
        JsonObject object = new JsonObject();
        object.addProperty("id", photo.id);
        object.addProperty("url", photoUrl(photo.id));
        object.addProperty("size", photo.size);
        return object;
    }

    /** A user's profile; the balance only goes to the user themself. */
    JsonObject profile(User user, boolean own) {
        JsonObject profile = new JsonObject();
        put(profile, "uid", user.uid);
        put(profile, "name", user.name);
        put(profile, "gender", user.gender);
        put(profile, "birthday", user.birthday);
        put(profile, "age", user.age());
        put(profile, "country_id", user.countryId);
        put(profile, "country", countries.get(user.countryId));
        put(profile, "city_id", user.cityId);
        City city = cities.get(user.cityId);
        put(profile, "city", city == null ? null : city.name);
        int[] personal = {user.purpose, user.relationship, user.sexuality, user.bodyType, user.hairColor,
                user.eyeColor, user.height, user.weight, user.character, user.living, user.kids, user.smoking,
                user.drinking};
        String[] keys = {"purpose", "relationship", "sexuality", "body_type", "hair_color", "eye_color", "height",
                "weight", "character", "living", "kids", "smoking", "drinking"};
        for (int i = 0; i < keys.length; i++) {
            put(profile, keys[i], personal[i]);
        }
        JsonArray languages = new JsonArray();
        user.languages.forEach(languages::add);
        profile.add("languages", languages);
        JsonArray photos = new JsonArray();
        for (Photo photo : user.photos) {
            photos.add(photo(photo));
            if (photo.id == user.avatar) {
                JsonObject avatar = photo(photo);
                for (String size : new String[] {"35x35", "75x75", "200x200"}) {
                    avatar.addProperty(size, photoUrl(photo.id));
                }
                profile.add("avatar", avatar);
            }
        }
        profile.add("photos", photos);
        put(profile, "online", now() - user.seen < ONLINE_TIME);
        put(profile, "vip", user.vip);
        put(profile, "active", user.active());
        if (own) {
            put(profile, "balance", user.balance);
        }
        return profile;
    }

    /** Profiles of the given users that still exist, in the given order. */
    JsonArray profiles(Iterable<Long> ids) {
        JsonArray profiles = new JsonArray();
        for (long id : ids) {
            if (visible(id)) {
                profiles.add(profile(users.get(id), false));
            }
        }
        return profiles;
    }

    /** Unread messages, and likes, mutuals and visits not yet seen. */
    public JsonObject counters(User user) {
        JsonObject counters = new JsonObject();
        counters.addProperty("messages", user.chats.values().stream().mapToInt(c -> c.counter).sum());
        counters.addProperty("likes", user.likes.values().stream().filter(m -> m.s == 0).count());
        counters.addProperty("mutuals", user.mutuals.values().stream().filter(m -> m.s == 0).count());
        counters.addProperty("visits", user.visits.values().stream().filter(m -> m.s == 0).count());
        return counters;
    }

    JsonObject account(User user) {
        JsonObject account = new JsonObject();
        account.addProperty("uid", user.uid);
        account.addProperty("balance", user.balance);
        account.addProperty("vip", user.vip);
        account.addProperty("status", 1);
        account.addProperty("locale", "en");
        account.add("counters", counters(user));
        account.addProperty("notifier", user.notifier);
        account.add("profile", profile(user, true));
        return account;
    }

    /** The keys Settings.parseJSON reads; search_age is "from-to". */
    JsonObject settings(User user) {
        JsonObject settings = new JsonObject();
        put(settings, "search_gender", user.searchGender);
        put(settings, "search_age", user.searchAgeFrom + "-" + user.searchAgeTo);
        put(settings, "search_country_id", user.searchCountryId);
        put(settings, "search_country_name", countries.get(user.searchCountryId));
        put(settings, "search_city_id", user.searchCityId);
        City city = cities.get(user.searchCityId);
        put(settings, "search_city_name", city == null ? null : city.name);
        put(settings, "search_purpose", user.searchPurpose);
        put(settings, "notifications", user.notifications);
        return settings;
    }

    JsonObject chat(Chat chat) {
        JsonObject object = new JsonObject();
        object.addProperty("uid", chat.uid);
        object.addProperty("counter", chat.counter);
        if (!chat.messages.isEmpty()) {
            Message last = chat.messages.get(chat.messages.size() - 1);
            object.addProperty("last_uid", last.sid);
            object.addProperty("last_message", last.text);
            object.addProperty("last_time", last.time);
        }
        object.addProperty("readonly", chat.readonly);
        return object;
    }

    static JsonObject message(Message message) {
        JsonObject object = new JsonObject();
        object.addProperty("sid", message.sid);
        object.addProperty("type", message.type);
        object.addProperty("text", message.text);
        object.addProperty("time", message.time);
        return object;
    }

    /** A user others can still see: neither banned nor deleted. */
    boolean visible(long uid) {
        User user = users.get(uid);
        return user != null && !user.banned && !user.deleted;
    }

    /** {uid: {t, s}} for likes and mutuals, {uid: {t}} for visits; afterwards all count as seen. */
    JsonObject marks(Map<Long, Mark> marks, boolean status) {
        JsonObject object = new JsonObject();
        for (Map.Entry<Long, Mark> e : marks.entrySet()) {
            if (!visible(e.getKey())) {
                continue;
            }
            JsonObject mark = new JsonObject();
            mark.addProperty("t", e.getValue().t);
            if (status) {
                mark.addProperty("s", e.getValue().s);
            }
            object.add(Long.toString(e.getKey()), mark);
            e.getValue().s = 1;
        }
        return object;
    }
}
