/*
 * Keeps a cache of person records (id, name, pinyin, avatar, login name, role code) in one
 * SQLCipher table and mirrors each write and load into MXPersonCacheHolder. getInstance opens the
 * database once and stores it in static fields that every method uses, and close clears them so
 * the next getInstance reopens it. Every read and write runs under the static lock sLock. The
 * overloads that take other person types copy their fields into a CachePerson and go through
 * saveCachePerson(CachePerson). migratePersonCache moves a serialized map of persons into the
 * table and then writes the init flag row.
 */
package com.welbefen.kit.internal.common.cache.cipher;

import android.content.Context;
import android.database.Cursor;

import com.welbefen.kit.internal.common.bean.WBPersonExtension;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class MXCacheEngine {
    /**
     * The helper and the open database are static, so all callers share one connection until
     * close() nulls them.
     */
    private static CacheDbAccess db;
    private static SQLiteDatabase mDatabase;
    private static MXCacheEngine uniqueInstance = null;
    private static final Object sLock = new Object();

    private static Context mContext;
    private static final String TABLE_CACHE_PERSON_LIST = "cache_person_list";

    private MXCacheEngine() { }

    public static MXCacheEngine getInstance(Context context) {
        // The application context is stored on every call, not only the first, and is used to
        // build the helper and open the database.
        mContext = context.getApplicationContext();
        // The shared lock lets only one thread create the instance and open the database.
        Object synObj = sLock;
        synchronized (synObj) {
            if (uniqueInstance == null) {
                synchronized (synObj) {
                    uniqueInstance = new MXCacheEngine();
                    db = new CacheDbAccess(mContext);
                    mDatabase = db.getDatabase(mContext);
                    try {
                        // With synchronous off, SQLite does not wait for data to reach disk after
                        // each write, which speeds up the many single-row inserts. A failure here
                        // is only printed, and the instance is still returned.
                        mDatabase.execSQL("PRAGMA synchronous = OFF");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        return uniqueInstance;
    }

    /**
     * Closes the helper and the database and clears the instance, so the next getInstance()
     * reopens everything. Calling it twice is harmless.
     */
    public void close() {
        synchronized (sLock) {
            if (db != null) {
                db.close();
                db = null;
            }
            if(mDatabase != null) {
                mDatabase.close();
                mDatabase = null;
            }
            uniqueInstance = null;
            mContext = null;
        }
    }

    /**
     * Columns are looked up by name, so the query behind the cursor must select all seven of them;
     * the caller positions the cursor.
     */
    private void getCachePersonValues(CachePerson cachePerson, Cursor cursor) {
        cachePerson.setPersonID(cursor.getInt(cursor.getColumnIndex("person_id")));
        cachePerson.setName(cursor.getString(cursor.getColumnIndex("name")));
        cachePerson.setPinyin(cursor.getString(cursor.getColumnIndex("pinyin")));
        cachePerson.setShort_pinyin(cursor.getString(cursor.getColumnIndex("short_pinyin")));
        cachePerson.setAvatar_url(cursor.getString(cursor.getColumnIndex("avatar_url")));
        cachePerson.setLogin_name(cursor.getString(cursor.getColumnIndex("login_name")));
        cachePerson.setRole_code(cursor.getInt(cursor.getColumnIndex("role_code")));
    }

    public void saveCachePerson(CachePerson cachePerson) {
        synchronized (sLock) {
            try {
                // A role code of -1 means unknown: any other value is written as given, while -1
                // keeps the role already stored for this person.
                if(cachePerson.getRole_code() != -1){
                    MXPersonCacheHolder.getInstance().putCachePerson(cachePerson);
                    mDatabase.execSQL("INSERT OR REPLACE INTO " + TABLE_CACHE_PERSON_LIST + " (person_id, name, pinyin, short_pinyin, avatar_url, login_name, role_code) VALUES (?, ?, ?, ?, ?, ?, ?)", new String[] { String.valueOf(cachePerson.getPersonID()), cachePerson.getName(), cachePerson.getPinyin(), cachePerson.getShort_pinyin(), cachePerson.getAvatarUrlForDB(), cachePerson.getLogin_name(), String.valueOf(cachePerson.getRole_code()) });
                }else{
                    int role_code = cachePerson.getRole_code();
                    // This lookup takes sLock again, which does not block because Java monitors
                    // are reentrant. Example: an incoming role of -1 with a stored row of role 3
                    // writes 3, and with no stored row the -1 is written.
                    CachePerson findCachePeson = getCachePersonById(cachePerson.getPersonID());
                    if(findCachePeson != null) {
                        role_code = findCachePeson.getRole_code();
                    }
                    // The object is updated as well, so the holder and the table get the same
                    // role.
                    cachePerson.setRole_code(role_code);
                    MXPersonCacheHolder.getInstance().putCachePerson(cachePerson);
                    mDatabase.execSQL("INSERT OR REPLACE INTO " + TABLE_CACHE_PERSON_LIST + " (person_id, name, pinyin, short_pinyin, avatar_url, login_name, role_code) VALUES (?, ?, ?, ?, ?, ?, ?)", new String[] { String.valueOf(cachePerson.getPersonID()), cachePerson.getName(), cachePerson.getPinyin(),
                        cachePerson.getShort_pinyin(), cachePerson.getAvatarUrlForDB(), cachePerson.getLogin_name(), String.valueOf(role_code) });
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public CachePerson getCachePersonById(int person_id) {
        // Returns null without taking the lock when the database file is absent.
        if (isDBNotExist()) return null;
        synchronized (sLock) {
            CachePerson cachePerson = null;
            Cursor cursor = null;
            try {
                cursor = mDatabase.rawQuery("SELECT * FROM " + TABLE_CACHE_PERSON_LIST + " WHERE person_id = ?", new String[] { String.valueOf(person_id) });
                // If several rows matched, the last one read wins; null comes back when none
                // matched or the query threw.
                while (cursor.moveToNext()) {
                    cachePerson = new CachePerson();
                    getCachePersonValues(cachePerson, cursor);
                }
                // The holder's init flag is set after any successful lookup, even when no row was
                // found.
                MXPersonCacheHolder.getInstance().saveInitFlag();
                cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return cachePerson;
        }

    }

    public void initAllCachePerson(){
        if (isDBNotExist()) return;

        synchronized (sLock) {
            Cursor cursor = null;
            try {
                // Loads every stored row into the holder and then marks it initialized; an empty
                // table still sets the flag.
                cursor = mDatabase.rawQuery("SELECT * FROM " + TABLE_CACHE_PERSON_LIST, null);
                while (cursor.moveToNext()) {
                    CachePerson cachePerson = new CachePerson();
                    getCachePersonValues(cachePerson, cursor);
                    MXPersonCacheHolder.getInstance().putCachePerson(cachePerson);
                }
                MXPersonCacheHolder.getInstance().saveInitFlag();
                cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void saveCachePerson(ContactPeople contactPeople) {

        // No role code is copied, so whether the stored role survives depends on the role value a
        // new CachePerson holds.
        CachePerson cachePerson = new CachePerson();
        cachePerson.setPersonID(contactPeople.getPerson_id());
        cachePerson.setName(contactPeople.getPerson_name());
        cachePerson.setPinyin(contactPeople.getPinyin());
        cachePerson.setShort_pinyin(contactPeople.getShort_pinyin());
        cachePerson.setAvatar_url(contactPeople.getAvatar_urlForDB());
        cachePerson.setLogin_name(contactPeople.getLogin_name());
        saveCachePerson(cachePerson);
    }

    public void saveCachePerson(WBPersonExtension wbPersonExtension) {
        CachePerson cachePerson = new CachePerson();
        cachePerson.setPersonID(wbPersonExtension.getId());
        cachePerson.setName(wbPersonExtension.getName());
        cachePerson.setPinyin(wbPersonExtension.getPinyin());
        cachePerson.setShort_pinyin(wbPersonExtension.getShort_pinyin());
        cachePerson.setAvatar_url(wbPersonExtension.getAvatar_urlForDB());
        cachePerson.setLogin_name(wbPersonExtension.getLogin_name());
        saveCachePerson(cachePerson);
    }

    public void saveCachePerson(WBPersonPO person) {
        CachePerson cachePerson = new CachePerson();
        cachePerson.setPersonID(person.getId());
        cachePerson.setName(person.getName());
        cachePerson.setPinyin(person.getPinyin());
        cachePerson.setShort_pinyin(person.getShort_pinyin());
        cachePerson.setAvatar_url(person.getAvatar_urlForDB());
        cachePerson.setLogin_name(person.getLogin_name());
        saveCachePerson(cachePerson);
    }

    public void writeSQLToOpenDB() {
        synchronized (sLock) {
            try {
                // Writes one row with is_init = 1; errors are logged under the mxdebug tag and not
                // rethrown.
                mDatabase.execSQL("INSERT OR REPLACE INTO init_flag (is_init) VALUES (1)", new Object[0]);
            } catch (Exception ex) {
                ex.printStackTrace();
                MXLog.log("mxdebug", "MXCacheEngine [writeSQLToOpenDB]Exception:" + ex.getMessage());
            }
        }
    }

    public void migratePersonCache(Context context) {
        // Reads back the serialized map keyed by Integer; a null or empty result goes straight to
        // the cleanup below.
        HashMap<Integer, WBPersonPO> persons = (HashMap) WBSysUtils.readObj("persons");
        if (persons != null && !persons.isEmpty()) {
            Iterator item = persons.entrySet().iterator();

            while (item.hasNext()) {
                Map.Entry person = (Map.Entry) item.next();
                WBPersonPO obj = (WBPersonPO) person.getValue();
                // Skips entries with a null value, an id of zero or less, or a null or empty name.
                if (obj != null && obj.getId() > 0 && obj.getName() != null && !"".equals(obj.getName())) {
                    saveCachePerson(obj);
                }
            }
        }

        // Both serialized objects are deleted and the init flag row is written whether or not any
        // person was migrated.
        WBSysUtils.deleteObj("persons");
        WBSysUtils.deleteObj("relate_persons");
        writeSQLToOpenDB();
    }

    /**
     * Checks whether the ciphered cache database file is missing.
     *
     * @return true if the database does not exist
     */
    private boolean isDBNotExist() {
        // Only the file name is passed; where it is looked for is left to
        // WBSysUtils.checkDBExists.
        String db = "LOCALCACHE_CIPHERED.db";
        return !WBSysUtils.checkDBExists(db);
    }

}
