/*
 * Provides one process-wide greenDAO DaoSession over an encrypted database. The nested holder
 * class runs its static initializers on the first getDaoSession call: it opens the helper, then
 * the encrypted writable database, then the session. The database password is a SHA-256 digest of
 * device identifiers joined with the package name, so the same device and app always derive the
 * same key.
 */
package com.welbefen.kit.internal.greendao;

import android.annotation.SuppressLint;
import android.content.Context;

import com.welbefen.android.core.common.utils.App;
import com.welbefen.android.core.common.utils.DeviceUtils;
import com.welbefen.android.core.common.utils.EncryptUtils;
import com.welbefen.android.core.common.utils.PhoneUtils;
import com.welbefen.kit.internal.greendao.autogen.DaoMaster;
import com.welbefen.kit.internal.greendao.autogen.DaoSession;
import com.welbefen.kit.internal.greendao.autogen.TestDao;
import com.welbefen.kit.internal.greendao.bean.Test;

import org.greenrobot.greendao.database.Database;

public class DatabaseManager {
    private static final String DATABASE_NAME = "MX_ENCRYPTED_DATABASE.db";

    public DatabaseManager() {
    }

    public static DaoSession getDaoSession() {
        // The first call loads DaoSessionProvider, and the JVM runs its class initialization once,
        // even when several threads call at the same time.
        return DaoSessionProvider.DAO_SESSION;
    }

    private static class DaoSessionProvider {
        /**
         * Static fields initialize in the order they are written; DATABASE needs OPEN_HELPER, and
         * DAO_SESSION needs DATABASE, so their order must stay as it is.
         */
        private static DaoMaster.OpenHelper OPEN_HELPER = new MxOpenHelper(App.getApplicationContext(), DATABASE_NAME);
        private static Database DATABASE = OPEN_HELPER.getEncryptedWritableDb(getDatabasePassword());
        private static DaoSession DAO_SESSION = new DaoMaster(DATABASE).newSession();

        @SuppressLint("MissingPermission")
        private static String getDatabasePassword() {
            return EncryptUtils.encryptSHA256ToString(PhoneUtils.getDeviceId() + DeviceUtils.getAndroidID() + PhoneUtils.getSerial() + App.getApplicationContext().getPackageName());
        }

        private static class MxOpenHelper extends DaoMaster.OpenHelper {
            public MxOpenHelper(Context context, String name) {
                super(context, name);
            }

            @Override
            public void onUpgrade(Database db, int oldVersion, int newVersion) {
                super.onUpgrade(db, oldVersion, newVersion);

            }
        }
    }

    /**
     * Shows TestDao usage: insert with a null id returns the new key, which load and loadByRowId
     * then use. offset(20).limit(10) fetches rows 21 to 30 of the query.
     */
    private void examples(){
        Test test=new Test(null,"name","password");
        Long id=getDaoSession().getTestDao().insert(test);
        Test ref=getDaoSession().getTestDao().load(id);
        getDaoSession().getTestDao().update(ref);
        Test _test=getDaoSession().getTestDao().loadByRowId(id);
        getDaoSession().getTestDao().delete(_test);
        getDaoSession().getTestDao().insertOrReplace(_test);
        getDaoSession().getTestDao().queryBuilder().limit(10).list();
        getDaoSession().getTestDao().loadAll();
        getDaoSession().getTestDao().queryBuilder().where(TestDao.Properties.Name.eq("")).list();
        getDaoSession().getTestDao().queryBuilder().offset(20).limit(10).list();
    }
}
