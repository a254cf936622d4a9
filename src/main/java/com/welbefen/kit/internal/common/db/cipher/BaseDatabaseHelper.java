/*
 * Base SQLCipher open helper that keeps the caller's Context and can show a non-cancelable
 * progress dialog while data is migrated. Subclasses supply the schema, because onCreate and
 * onUpgrade do nothing here.
 */
package com.welbefen.kit.internal.common.db.cipher;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import com.welbefen.kit.R;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * 进行加密升级时显示加密进度
 * 
 */
public class BaseDatabaseHelper extends SQLiteOpenHelper {
	protected Context context;
	protected ProgressDialog mProgressDialog;

	public BaseDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.context = context;
	}

	protected void showDBmigrateDialog(final String title) {
		// The Handler is bound to the application's main looper, so the dialog is built on the UI
		// thread even when this is called from a worker thread. As a result, mProgressDialog is
		// set only after the posted task has run.
		Handler dbMigrateHandler = new Handler(context.getApplicationContext().getMainLooper());

		dbMigrateHandler.post(new Runnable() {
			public void run() {
				mProgressDialog = ProgressDialog.show(context, context.getString(R.string.mx_warning_dialog_title), title);
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
			}
		});

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
