/*
 * Gives the app one process-wide entry point to the SQLite-backed caches for accounts, profiles,
 * likes, mutual likes, visits, favorites and language data. The constructor builds each per-table
 * helper, registers them with SQLiteCache and opens one writable database that every later call
 * passes down. Writes of likes, mutual likes and favorites also rewrite the matching cached
 * profile so its flags follow those tables. When the database is null, the helpers return null or
 * do nothing.
 */
package net.torvibex.android.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonObject;

import java.util.Locale;

import net.torvibex.android.models.Account;
import net.torvibex.android.models.Favorite;
import net.torvibex.android.models.Like;
import net.torvibex.android.models.Profile;
import net.torvibex.android.models.Visit;

public class Cache
{
    private ProfilesCache profilesCache;
    private LikesCache likesCache;
    private MutualsCache mutualsCache;
    private VisitsCache visitsCache;
    private FavoritesCache favoritesCache;
    private AccountsCache accountsCache;
    private LanguagesCache languagesCache;

    private SQLiteCache sqliteCache;
    /**
     * Opened once in the constructor and kept open for the life of the instance. It is null if
     * SQLiteCache could not be obtained, and then reads return null and writes are skipped.
     */
    private SQLiteDatabase database;

    private static Cache instance;

    /**
     * Synchronized so two threads calling first at the same time cannot build two instances; only
     * the context from the first call is used.
     */
    public static synchronized Cache getInstance(Context context) {
        if (instance == null)
            instance = new Cache(context);
        return instance;
    }

    private Cache(Context context)
    {
        profilesCache = new ProfilesCache();
        likesCache = new LikesCache();
        mutualsCache = new MutualsCache();
        visitsCache = new VisitsCache();
        favoritesCache = new FavoritesCache();
        accountsCache = new AccountsCache();
        languagesCache = new LanguagesCache();

        // The array order is the order in which tables are created, dropped and cleared. Version 6
        // is the schema version handed to SQLiteOpenHelper; changing it makes the helper drop and
        // rebuild every table, discarding cached rows.
        sqliteCache = SQLiteCache.getInstance("cache", 6, new SQLiteCache.Cache[] {
                accountsCache,
                profilesCache,
                likesCache,
                mutualsCache,
                visitsCache,
                favoritesCache,
                languagesCache
        }, context);

        if (sqliteCache != null) {
            // Opening the database here runs onCreate on first use, or onUpgrade or onDowngrade
            // after a version change, so the schema is ready before any getter runs.
            database = sqliteCache.getWritableDatabase();
        }
    }

    /**
     * Empties every registered table but keeps the schema and the open connection.
     */
    public synchronized void clear() {
        if (sqliteCache != null) {
            if (database != null)
                sqliteCache.clear(database);
        }
    }

    /**
     * Accounts
     */

    public Account getAccount(long userId) {
        if (accountsCache != null) {
            return accountsCache.getAccount(userId, database);
        }
        return null;
    }

    public void addAccount(Account account) {
        if (accountsCache != null && account != null) {
            accountsCache.addAccount(account, database);
        }
    }

    /**
     * Profiles
     */

    public Profile getProfile(long userId)
    {
        if (profilesCache != null) {
            return profilesCache.getProfile(userId, database);
        }
        return null;
    }

    public void addProfile(Profile profile)
    {
        if (profilesCache != null && profile != null) {
            profilesCache.addProfile(profile, database);
        }
    }

    /**
     * Likes
     */

    public Like getLike(long userId)
    {
        if (likesCache != null) {
            return likesCache.getLike(userId, database);
        }
        return null;
    }

    public void addLike(Like like)
    {
        if (likesCache != null && like != null)
        {
            likesCache.addLike(like, database);

            // After the like is stored, the cached profile for the same user, if there is one, is
            // reloaded, marked liked and written back; no profile row is created when none was
            // cached.
            if (profilesCache != null) {
                Profile profile = profilesCache.getProfile(like.getUserId(), database);
                if (profile != null) {
                    profile.setLiked(true);
                    profilesCache.addProfile(profile, database);
                }
            }
        }
    }

    public void removeLike(long userId) {
        if (likesCache != null) {
            likesCache.removeLike(userId, database);
        }
    }

    /**
     * Mutuals
     */

    public Like getMutualLike(long userId)
    {
        if (mutualsCache != null) {
            return mutualsCache.getLike(userId, database);
        }
        return null;
    }

    public void addMutualLike(Like like)
    {
        if (mutualsCache != null && like != null)
        {
            mutualsCache.addLike(like, database);

            if (profilesCache != null) {
                Profile profile = profilesCache.getProfile(like.getUserId(), database);
                if (profile != null) {
                    profile.setMutual(true);
                    profilesCache.addProfile(profile, database);
                }
            }
        }
    }

    /**
     * Deletes the mutual row and clears the mutual flag on the cached profile, the inverse of
     * addMutualLike.
     */
    public void removeMutualLike(long userId) {
        if (mutualsCache != null) {
            mutualsCache.removeLike(userId, database);
            if (profilesCache != null) {
                Profile profile = profilesCache.getProfile(userId, database);
                if (profile != null) {
                    profile.setMutual(false);
                    profilesCache.addProfile(profile, database);
                }
            }
        }
    }

    /**
     * Visits
     */

    public Visit getVisit(long userId)
    {
        if (visitsCache != null) {
            return visitsCache.getVisit(userId, database);
        }
        return null;
    }

    public void addVisit(Visit visit)
    {
        if (visitsCache != null && visit != null) {
            visitsCache.addVisit(visit, database);
        }
    }

    public void removeVisit(long userId) {
        if (visitsCache != null) {
            visitsCache.removeVisit(userId, database);
        }
    }

    /**
     * Favorites
     */

    public Favorite getFavorite(long userId)
    {
        if (favoritesCache != null) {
            return favoritesCache.getFavorite(userId, database);
        }
        return null;
    }

    public void addFavorite(Favorite favorite)
    {
        if (favoritesCache != null && favorite != null) {
            favoritesCache.addFavorite(favorite, database);

            if (profilesCache != null) {
                Profile profile = profilesCache.getProfile(favorite.getUserId(), database);
                if (profile != null) {
                    profile.setFavorited(true);
                    profilesCache.addProfile(profile, database);
                }
            }
        }
    }

    /**
     * Removes the favorite row, then sets favorited to false on the cached profile so the two stay
     * in step.
     */
    public void removeFavorite(long userId) {
        if (favoritesCache != null) {
            favoritesCache.removeFavorite(userId, database);
            if (profilesCache != null) {
                Profile profile = profilesCache.getProfile(userId, database);
                if (profile != null) {
                    profile.setFavorited(false);
                    profilesCache.addProfile(profile, database);
                }
            }
        }
    }

    /**
     * Languages
     */

    public JsonObject getLanguages(String locale) {
        if (languagesCache != null) {
            // A null or empty locale falls back to the device's default language code, so with a
            // default locale of en_US the lookup key is "en".
            if (locale == null || locale.length() == 0) {
                locale = Locale.getDefault().getLanguage();
            }
            return languagesCache.getLanguages(locale, database);
        }
        return null;
    }

    public void addLanguages(String locale, JsonObject data) {
        // A null locale is dropped here instead of stored, since the locale column is NOT NULL.
        if (languagesCache != null && locale != null && data != null) {
            languagesCache.addLanguages(locale, data, database);
        }
    }

    public void removeLanguages(String locale) {
        if (languagesCache != null && locale != null) {
            languagesCache.removeLanguages(locale, database);
        }
    }
}
