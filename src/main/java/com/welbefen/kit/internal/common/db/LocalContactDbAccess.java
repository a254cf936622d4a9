/*
 * Shares one SQLiteOpenHelper among all instances through a reference count. Each constructor adds
 * one, and when no helper exists it names the file after the current identity's id and builds the
 * helper. close() subtracts one, and at zero the helper is closed and dropped.
 */
package com.welbefen.kit.internal.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welbefen.kit.internal.common.cache.MXCacheManager;

public class LocalContactDbAccess {

	private static Object lock = new Object();
	private static int refCount = 0;
	private static DatabaseHelper helper = null;
	public static String DATABASE_NAME = "LOCALCONTACT.db";

	private boolean isOpened = false;

	public LocalContactDbAccess(Context context, int api_sign) {
		synchronized (lock) {
			refCount++;
			isOpened = true;
			if (helper == null) {
				// Set before the helper is built, because its constructor passes the static
				// DATABASE_NAME to SQLiteOpenHelper.
				DATABASE_NAME = "LOCALCONTACT_"
						+ MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId() + ".db";
				helper = new DatabaseHelper(context);
			}
		}
	}

	public SQLiteDatabase getReadableDatabase() {
		return helper.getReadableDatabase();
	}

	public void close() {
		// isOpened stops a second close, or finalize after close, from decrementing the count
		// twice.
		if (!isOpened)
			return;
		synchronized (lock) {
			refCount--;
			isOpened = false;
			if (refCount <= 0) {
				if (helper != null) {
					helper.close();
					helper = null;
				}
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		if (isOpened)
			close();
		super.finalize();
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}
}
