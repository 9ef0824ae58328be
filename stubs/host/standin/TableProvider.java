// Host part: Robolectric has no contacts or call-log provider, so the tests and the start example
// register these stand-ins (Robolectric.setupContentProvider) under the platform's authorities.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/** A provider over one in-memory table: every path of its authority reads and writes the table. */
public abstract class TableProvider extends ContentProvider {
	private final String mTable;
	private final String mColumns;
	private SQLiteDatabase mDb;

	protected TableProvider(String table, String columns) {
		mTable = table;
		mColumns = columns;
	}

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("create table " + mTable + "(_id integer primary key autoincrement," + mColumns + ")");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		return mDb.query(mTable, projection, selection, args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, mDb.insert(mTable, null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return mDb.delete(mTable, selection, args);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return mDb.update(mTable, values, selection, args);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
