/*
 * Caches one JSON object of language data per locale string in the "languages" table and uses Gson
 * to parse it back. Lookups and deletes bind the locale as a query argument, and saving again
 * under the same locale replaces the earlier object. SQLiteCache runs the schema methods to
 * create, rebuild and clear the table.
 */
package net.torvibex.android.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class LanguagesCache implements SQLiteCache.Cache
{
    private final static String TABLE_NAME = "languages";
    private final static String COLUMN_LOCALE = "locale";
    private final static String COLUMN_DATA = "data";

    public JsonObject getLanguages(String locale, SQLiteDatabase database)
    {
        JsonObject languages = null;

        if (database != null)
        {
            // String.valueOf turns a null locale into the text "null", so the bind argument is
            // never null and the query searches for that text.
            Cursor cursor = database.rawQuery("SELECT " + COLUMN_DATA + " FROM " + TABLE_NAME + " WHERE " + COLUMN_LOCALE + " = ? LIMIT 1;", new String[] { String.valueOf(locale) });

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    try
                    {
                        String json = cursor.getString(cursor.getColumnIndex(COLUMN_DATA));
                        if (json != null)
                        {
                            JsonParser parser = new JsonParser();
                            JsonElement jsonElement = parser.parse(json);
                            // Only a JSON object is returned; an array or primitive stored here,
                            // or text that fails to parse, yields null.
                            if (jsonElement != null && jsonElement.isJsonObject())
                                languages = jsonElement.getAsJsonObject();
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

        return languages;
    }

    public void addLanguages(String locale, JsonObject data, SQLiteDatabase database)
    {
        // The locale is not checked here; Cache.addLanguages filters out a null locale before
        // calling in.
        if (database != null && data != null)
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_LOCALE, locale);
            contentValues.put(COLUMN_DATA, data.toString());

            // The locale is UNIQUE, so replace swaps out the stored object for that locale instead
            // of adding a second row.
            database.replace(TABLE_NAME, null, contentValues);
        }
    }

    public boolean removeLanguages(String locale, SQLiteDatabase database) {
        // True only if a row for that locale was removed; the locale fills the "=?" placeholder as
        // a bound argument.
        return (database != null && locale != null && database.delete(TABLE_NAME, COLUMN_LOCALE + "=?", new String[] { locale }) > 0);
    }

    public String dropSQL()
    {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    public String createSQL()
    {
        return "CREATE TABLE " + TABLE_NAME + " (" + _ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," + COLUMN_LOCALE + " TEXT NOT NULL UNIQUE," + COLUMN_DATA + " TEXT NOT NULL)";
    }

    public String clearSQL()
    {
        return "DELETE FROM " + TABLE_NAME;
    }

    public String dropIndexesSQL()
    {
        return "DROP INDEX " + TABLE_NAME + "_" + COLUMN_LOCALE;
    }

    public String createIndexesSQL()
    {
        return "CREATE UNIQUE INDEX '" + TABLE_NAME + "_" + COLUMN_LOCALE + "' ON '" + TABLE_NAME + "' ('" + COLUMN_LOCALE + "')";
    }
}
