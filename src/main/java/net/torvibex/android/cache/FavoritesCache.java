/*
 * Keeps one Favorite per user id in the "favorites" table as JSON text, parsed back with org.json
 * on lookup. The caller supplies the open database to each read, write and delete. SQLiteCache
 * runs the schema strings when it builds, rebuilds or empties the table.
 */
package net.torvibex.android.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.torvibex.android.models.Favorite;

import org.json.JSONObject;

public class FavoritesCache implements SQLiteCache.Cache
{
    private final static String TABLE_NAME = "favorites";
    private final static String COLUMN_USER_ID = "user_id";
    private final static String COLUMN_DATA = "data";

    public Favorite getFavorite(long userId, SQLiteDatabase database)
    {
        Favorite favorite = null;

        if (database != null)
        {
            // The quoted id is still matched as a number because user_id has INTEGER affinity; at
            // most one row can exist per user.
            Cursor cursor = database.rawQuery("SELECT " + COLUMN_DATA + " FROM " + TABLE_NAME + " WHERE " + COLUMN_USER_ID + " = '" + Long.toString(userId) + "' LIMIT 1;", null);

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    // A JSONException or any error in Favorite.parseJSON is printed and swallowed,
                    // so the caller sees null, as for a miss.
                    try
                    {
                        String json = cursor.getString(cursor.getColumnIndex(COLUMN_DATA));
                        if (json != null)
                            favorite = Favorite.parseJSON(new JSONObject(json));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                cursor.close();
            }
        }

        return favorite;
    }

    public void addFavorite(Favorite favorite, SQLiteDatabase database)
    {
        if (database != null && favorite != null)
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_USER_ID, Long.toString(favorite.getUserId()));
            contentValues.put(COLUMN_DATA, favorite.toJSON());

            // With user_id UNIQUE, replace overwrites an earlier favorite for the same user
            // instead of raising a constraint error.
            database.replace(TABLE_NAME, null, contentValues);
        }
    }

    public boolean removeFavorite(long userId, SQLiteDatabase database) {
        // Returns true only when a row was deleted; a null database or a user id of 0
        // short-circuits to false without touching the table.
        return (database != null && userId != 0 && database.delete(TABLE_NAME, COLUMN_USER_ID + "=" + Long.toString(userId), null) > 0);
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
