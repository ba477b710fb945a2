/*
 * Persists each user's Profile as JSON in the "profiles" table and restores it through Gson on
 * lookup. Cache reads a profile here and writes it back after applying setLiked, setMutual or
 * setFavorited whenever a like, mutual like or favorite changes. SQLiteCache runs the schema
 * strings.
 */
package net.torvibex.android.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.torvibex.android.models.Profile;

public class ProfilesCache implements SQLiteCache.Cache
{
    private final static String TABLE_NAME = "profiles";
    private final static String COLUMN_USER_ID = "user_id";
    private final static String COLUMN_DATA = "data";

    public Profile getProfile(long userId, SQLiteDatabase database)
    {
        Profile profile = null;

        if (database != null)
        {
            // The quoted text id compares as a number against the INTEGER user_id column, and
            // LIMIT 1 stops after the single unique match.
            Cursor cursor = database.rawQuery("SELECT " + COLUMN_DATA + " FROM " + TABLE_NAME + " WHERE " + COLUMN_USER_ID + " = '" + Long.toString(userId) + "' LIMIT 1;", null);

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    // Read or parse errors are printed and the method returns null; Cache treats
                    // that as no cached profile and skips its flag update.
                    try
                    {
                        String json = cursor.getString(cursor.getColumnIndex(COLUMN_DATA));
                        if (json != null) {
                            JsonParser parser = new JsonParser();
                            JsonElement jsonElement = parser.parse(json);
                            // Anything other than a JSON object leaves the result null.
                            if (jsonElement != null && jsonElement.isJsonObject())
                                profile = Profile.parseJSON(jsonElement.getAsJsonObject());
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                cursor.close();
            }
        }

        return profile;
    }

    public void addProfile(Profile profile, SQLiteDatabase database)
    {
        if (database != null && profile != null)
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_USER_ID, Long.toString(profile.getUserId()));
            contentValues.put(COLUMN_DATA, profile.toJSON());

            // replace relies on the UNIQUE user_id: an existing profile row is deleted and the new
            // one inserted, so a read-modify-write from Cache overwrites the row instead of
            // duplicating it.
            database.replace(TABLE_NAME, null, contentValues);
        }
    }

    public String dropSQL()
    {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    public String createSQL()
    {
        return "CREATE TABLE " + TABLE_NAME + " (" + _ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," + COLUMN_USER_ID + " INTEGER NOT NULL UNIQUE," + COLUMN_DATA + " TEXT NOT NULL)";
    }

    public String clearSQL()
    {
        return "DELETE FROM " + TABLE_NAME;
    }

    public String dropIndexesSQL()
    {
        return "DROP INDEX " + TABLE_NAME + "_" + COLUMN_USER_ID;
    }

    public String createIndexesSQL()
    {
        return "CREATE UNIQUE INDEX '" + TABLE_NAME + "_" + COLUMN_USER_ID + "' ON '" + TABLE_NAME + "' ('" + COLUMN_USER_ID + "')";
    }
}
