/*
 * Stores one serialized account per user id in the "accounts" table and rebuilds an Account from
 * it on lookup. getAccount and addAccount use the database handed in by the caller. SQLiteCache
 * runs the five SQL builders when it creates, upgrades or clears the schema.
 */
package net.torvibex.android.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.torvibex.android.models.Account;

public class AccountsCache implements SQLiteCache.Cache
{
    private final static String TABLE_NAME = "accounts";
    private final static String COLUMN_USER_ID = "user_id";
    private final static String COLUMN_DATA = "data";

    public Account getAccount(long userId, SQLiteDatabase database)
    {
        Account account = null;

        if (database != null)
        {
            // The id is quoted as text, but the INTEGER affinity of user_id makes the comparison
            // numeric, so 42 matches the row stored from "42"; user_id is unique, so at most one
            // row can match.
            Cursor cursor = database.rawQuery("SELECT " + COLUMN_DATA + " FROM " + TABLE_NAME + " WHERE " + COLUMN_USER_ID + " = '" + Long.toString(userId) + "' LIMIT 1;", null);

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    // Any failure in reading or parsing the stored JSON is caught and printed, so
                    // a corrupt row comes back as null, the same as a missing one.
                    try
                    {
                        String json = cursor.getString(cursor.getColumnIndex(COLUMN_DATA));
                        if (json != null) {
                            JsonParser parser = new JsonParser();
                            JsonElement jsonElement = parser.parse(json);
                            // Text that parses to a JSON array or primitive is skipped, leaving
                            // the result null.
                            if (jsonElement != null && jsonElement.isJsonObject())
                                account = Account.parseJSON(jsonElement.getAsJsonObject());
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // The cursor is closed whether or not a row was found.
                cursor.close();
            }
        }

        return account;
    }

    public void addAccount(Account account, SQLiteDatabase database)
    {
        if (database != null && account != null)
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_USER_ID, Long.toString(account.getUserId()));
            contentValues.put(COLUMN_DATA, account.toJSON());

            // replace is INSERT OR REPLACE: because user_id is UNIQUE, saving the same user again
            // deletes the old row and inserts the new one instead of failing.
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
