/*
 * Extends SQLiteOpenHelper so that a list of table helpers, each supplying its own create, index,
 * drop and clear statements, is built, rebuilt or emptied together. One static instance and one
 * static helper list are shared across the process.
 */
package net.torvibex.android.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class SQLiteCache extends SQLiteOpenHelper
{
    public interface Cache extends BaseColumns
    {
        String dropSQL();
        String createSQL();
        String clearSQL();
        String dropIndexesSQL();
        String createIndexesSQL();
    }

    private static SQLiteCache instance;
    private static Cache[] caches;

    public static SQLiteCache getInstance(String name, int version, Cache[] caches, Context context)
    {
        if (instance == null)
        {
            // Set only on the first getInstance call; the caches argument of later calls is
            // ignored.
            SQLiteCache.caches = caches;
            instance = new SQLiteCache(name, version, context);
        }

        return instance;
    }

    private SQLiteCache(String name, int version, Context context)
    {
        super(context, name, null, version);
    }

    public void onCreate(SQLiteDatabase database)
    {
        // Each table is created before its index, since the index statement refers to the table.
        if (database != null && caches != null && caches.length > 0)
        {
            for (Cache cache : caches)
            {
                database.execSQL(cache.createSQL());
                database.execSQL(cache.createIndexesSQL());
            }
        }
    }

    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        // Dropping a table also drops its indexes, so onCreate can recreate both without
        // conflicts; all cached rows are lost.
        if (database != null && caches != null && caches.length > 0)
            for (Cache cache : caches)
                database.execSQL(cache.dropSQL());

        onCreate(database);
    }

    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // A downgrade is handled the same way, by dropping and recreating every table.
        onUpgrade(database, oldVersion, newVersion);
    }

    public void clear(SQLiteDatabase database)
    {
        if (database != null && caches != null && caches.length > 0)
            for (Cache cache : caches)
                database.execSQL(cache.clearSQL());
    }
}
