package com.sellano.http;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sellano.configure.Configure;
import com.sellano.configure.DatabaseHelper;

/**
 * Fetches the friends (user, picture, signature) and keeps them in the friends table, from which
 * ContactManager shows the signatures. Executed with the service as its param; the table is
 * written on the main thread, as the service's start opens the database there.
 */
public class UpdateFriends extends XMLHttp {
	private final FriendsWriter mWriter;

	public UpdateFriends() {
		this(new FriendsWriter());
	}

	private UpdateFriends(FriendsWriter writer) {
		super(writer);
		mWriter = writer;
	}

	@Override
	protected Object doInBackground(Object... params) {
		// Param 0 must be the Context; it is stored before the request so the callback can open
		// the database.
		mWriter.context = (Context) params[0];
		return super.doInBackground(Configure.WEBURL + "member/AndroidFriendsXML.jsp");
	}

	private static class FriendsWriter extends TaskCallback {
		Context context;

		@Override
		public void OnCallback(boolean successed, Object result) {
			if (!successed)
				return;
			SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
			// Runs only after success: the table is emptied and rebuilt, so friends no longer
			// returned disappear; a failed fetch keeps the old rows.
			db.execSQL("delete from friends");
			for (String[] row : (String[][]) result) {
				// Rows with fewer than three fields are skipped; fields after the third are
				// ignored.
				if (row.length >= 3)
					db.execSQL("insert or replace into friends(user,picture,signature) values (?,?,?)",
							new Object[] { row[0], row[1], row[2] });
			}
			db.close();
		}
	}
}
