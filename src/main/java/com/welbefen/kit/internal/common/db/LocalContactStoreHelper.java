package com.welbefen.kit.internal.common.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welbefen.kit.internal.common.bean.CallRemindContact;
import com.welbefen.kit.internal.common.cache.MXCacheManager;

import java.util.HashMap;

/**
 * Reads local contacts and departments, keeping one open readable database, the current identity's.
 */
public class LocalContactStoreHelper {
	private static LocalContactStoreHelper uniqueInstance = null;

	private static LocalContactDbAccess db;
	private static final String TABLE_LOCAL_CONTACT_LIST = "contacts";
	private static final String TABLE_LOCAL_DEPT_LIST = "departments";

	private HashMap<String, SQLiteDatabase> sqLiteDatabaseMap;

	private LocalContactStoreHelper() {
		sqLiteDatabaseMap = new HashMap<String, SQLiteDatabase>();
	}

	/**
	 * The class lock lets only one thread create the instance. Every call also opens the
	 * database for the current identity if it is not cached yet.
	 */
	public static LocalContactStoreHelper getInstance(Context context) {
		Object synObj = LocalContactStoreHelper.class;
		synchronized (synObj) {
			if (uniqueInstance == null) {
				synchronized (synObj) {
					uniqueInstance = new LocalContactStoreHelper();
				}
			}
			uniqueInstance.getReadDatabase(context);
		}

		return uniqueInstance;
	}

	/**
	 * The map key is the identity id as a string. A new access object is made only on a cache
	 * miss, and the field keeps only the latest one: the previous identity's access is closed and
	 * the map cleared first, so the shared helper is made anew with the new identity's file name.
	 */
	private SQLiteDatabase getReadDatabase(Context context) {
		int api_sign = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
		SQLiteDatabase readbase = sqLiteDatabaseMap.get(String.valueOf(api_sign));
		if (readbase == null) {
			if (db != null) {
				db.close();
				sqLiteDatabaseMap.clear();
			}
			db = new LocalContactDbAccess(context, api_sign);
			readbase = db.getReadableDatabase();
			sqLiteDatabaseMap.put(String.valueOf(api_sign), readbase);
		}
		return readbase;
	}

	/**
	 * Releases the access object, which closes the current identity's database, and a second call
	 * does nothing further.
	 */
	public void close() {
		synchronized (LocalContactStoreHelper.class) {
			if (db != null) {
				db.close();
				db = null;
			}
			uniqueInstance = null;
		}
	}

	private void getLocalContactValues(CallRemindContact contact, Cursor cursor) {
		contact.setName(cursor.getString(cursor.getColumnIndex("name")));
		contact.setDept_id(cursor.getInt(cursor.getColumnIndex("dept_id")));
		contact.setDept_name(cursor.getString(cursor.getColumnIndex("dept_name")));
		contact.setTitle(cursor.getString(cursor.getColumnIndex("title")));
	}

	/**
	 * Looks up by cellvoice first, then by area code plus phone, then by phone alone; the first
	 * non-empty key chooses the query. Contacts with an empty department id are excluded, and with
	 * several matches an arbitrary one is returned.
	 */
	public CallRemindContact queryLocalContact(Context context, String cellvoice, String area_code, String phoneNumber) {
		SQLiteDatabase rdb = getReadDatabase(context);
		if (rdb == null) {
			return null;
		}
		Cursor cursor = null;
		CallRemindContact contact = null;
		if(cellvoice != null && !"".equals(cellvoice)){
			cursor = rdb.rawQuery("SELECT contacts.name, contacts.dept_id, departments.name AS dept_name, contacts.title FROM contacts LEFT JOIN departments ON contacts.dept_id = departments.id WHERE contacts.dept_id <> '' AND contacts.cellvoice = ? LIMIT 1", new String[] { cellvoice });
		}else if(area_code != null && !"".equals(area_code)){
			cursor = rdb.rawQuery("SELECT contacts.name, contacts.dept_id, departments.name AS dept_name, contacts.title FROM contacts LEFT JOIN departments ON contacts.dept_id = departments.id WHERE contacts.dept_id <> '' AND contacts.area_code = ? AND ( contacts.workvoice = ? OR contacts.preferred_mobile = ? ) LIMIT 1", new String[] { area_code, phoneNumber, phoneNumber });
		}else{
			cursor = rdb.rawQuery("SELECT contacts.name, contacts.dept_id, departments.name AS dept_name, contacts.title FROM contacts LEFT JOIN departments ON contacts.dept_id = departments.id WHERE contacts.dept_id <> '' AND ( contacts.workvoice = ? OR contacts.preferred_mobile = ? ) LIMIT 1", new String[] { phoneNumber, phoneNumber });
		}
		// Null is returned when no contact matches. The department name is null when no department
		// row joins.
		if(cursor.moveToFirst()){
			contact = new CallRemindContact();
			getLocalContactValues(contact, cursor);
		}
		cursor.close();
		return contact;
	}
}
