/*
 * Keeps one JSON snapshot of a Visit per user id in the SQLite table "visits" and supplies the
 * statements that create, index, clear and drop that table. addVisit stores the text from
 * Visit.toJSON() under the visit's user id. getVisit reads that text back through Visit.parseJSON,
 * and removeVisit deletes by user id. All three work on the caller's open database and do nothing
 * when it is null.
 */
package net.torvibex.android.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.torvibex.android.models.Visit;

import org.json.JSONObject;

public class VisitsCache implements SQLiteCache.Cache {

	// Cache table

	private static final String TABLE_NAME = "visits";

	// Cache table columns

	private static final String COLUMN_USER_ID = "user_id";
	private static final String COLUMN_DATA = "data";

	public Visit getVisit(long userId, SQLiteDatabase db) {
		Visit visit = null;

		if(db != null) {
			// The user id is matched against a UNIQUE column, so at most one row can match and
			// LIMIT 1 only ends the scan early.
			Cursor cursor = db.rawQuery("SELECT " + COLUMN_DATA + " FROM " + TABLE_NAME + " WHERE " + COLUMN_USER_ID + " = '" + Long.toString(userId) + "' LIMIT 1;", null);

			if(cursor != null) {
				if(cursor.moveToFirst()) {
					try {
						String data = cursor.getString(cursor.getColumnIndex(COLUMN_DATA));

						if(data != null) {
							visit = Visit.parseJSON(new JSONObject(data));
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}

				cursor.close();
			}
		}

		return visit;
	}

	public void addVisit(Visit visit, SQLiteDatabase db) {
		if(db != null && visit != null) {
			ContentValues values = new ContentValues();

			values.put(COLUMN_USER_ID, Long.toString(visit.getUserId()));
			values.put(COLUMN_DATA, visit.toJSON());

			// replace inserts a new row, or replaces the row whose UNIQUE user_id already exists,
			// so a newer visit for the same user overwrites the older one.
			db.replace(TABLE_NAME, null, values);
		}
	}

	public boolean removeVisit(long userId, SQLiteDatabase db) {
		boolean result = false;

		if(db != null && userId != 0) {
			// Returns true only if at least one row was deleted; a zero id skips the query and
			// returns false.
			result = (db.delete(TABLE_NAME, COLUMN_USER_ID + "=" + Long.toString(userId), null) > 0);
		}

		return result;
	}

	@Override
	public String clearSQL() {
		return "DELETE FROM " + TABLE_NAME;
	}

	@Override
	public String createIndexesSQL() {
		// This must run after createSQL, because the index needs the table to exist; its name,
		// visits_user_id, is the one dropIndexesSQL removes.
		return "CREATE UNIQUE INDEX '" + TABLE_NAME + "_" + COLUMN_USER_ID + "' ON '" + TABLE_NAME + "' ('" + COLUMN_USER_ID + "')";
	}

	@Override
	public String createSQL() {
		StringBuilder sql = new StringBuilder();

		sql.append("CREATE TABLE ").append(TABLE_NAME);
		sql.append(" (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
		sql.append(COLUMN_USER_ID).append(" INTEGER NOT NULL UNIQUE,");
		sql.append(COLUMN_DATA).append(" TEXT NOT NULL)");

		return sql.toString();
	}

	@Override
	public String dropIndexesSQL() {
		return "DROP INDEX " + TABLE_NAME + "_" + COLUMN_USER_ID;
	}

	@Override
	public String dropSQL() {
		return "DROP TABLE IF EXISTS " + TABLE_NAME;
	}

}
