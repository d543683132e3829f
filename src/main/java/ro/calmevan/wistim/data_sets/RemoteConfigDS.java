/*
 * Keeps remote configuration as name/value rows in the remoteConfig table. save replaces every row
 * with the given map, load reads all rows back into a new HashMap, and truncate empties the table.
 * One lazily created instance holds a writable database taken from DatabaseOpenHelper.
 */
package ro.calmevan.wistim.data_sets;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

import ro.calmevan.wistim.database.DatabaseOpenHelper;
import ro.calmevan.wistim.database.RemoteConfigTable;

public class RemoteConfigDS {
	private static RemoteConfigDS instance;

	private DatabaseOpenHelper dbOpenHelper;
	private SQLiteDatabase db;

	
	public static RemoteConfigDS getInstance(){
		if (instance == null)
			instance = new RemoteConfigDS();
		
		return instance;
	}

	private RemoteConfigDS(){
		dbOpenHelper = DatabaseOpenHelper.getInstance();
		db = dbOpenHelper.getWritableDatabase();
	}
	
	public void save(Map<String, String> params){
		// The old rows are deleted before the transaction opens, so the deletion is not part of
		// the batch that endTransaction commits.
		truncate();
		db.beginTransaction();
		ContentValues values = new ContentValues();
		// An empty map leaves the table empty; each entry becomes one row.
		for (Map.Entry<String, String> param: params.entrySet()){
			values.clear();
			values.put("name", param.getKey());
			values.put("value", param.getValue());
			db.insert("remoteConfig", null, values);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	public Map<String, String> load(){
		Map<String, String> retResult = new HashMap<String, String>();

		Cursor cursor = null;

		try {
			cursor = db.query("remoteConfig", RemoteConfigTable.COLUMNS,
					null, null, null, 
					null, null);

			if (cursor != null && cursor.getCount() > 0) {
				while(cursor.moveToNext()){
					String name = cursor.getString(cursor.getColumnIndex("name"));
					String value = cursor.getString(cursor.getColumnIndex("value"));
					// If two rows share a name, the one read later overwrites the earlier one in
					// the map.
					retResult.put(name, value);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return retResult;
	}

	
	public void truncate() {

		db.delete("remoteConfig", null, null);
		// Removing the table's sqlite_sequence entry resets its AUTOINCREMENT counter, so
		// numbering restarts after the next insert.
		db.delete("sqlite_sequence", "name=?", new String[]{"remoteConfig"});
	}

}
