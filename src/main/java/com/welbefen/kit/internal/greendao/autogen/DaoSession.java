/*
 * Builds a session from the master's DAO configurations. The TestDao config is cloned and given
 * its own identity scope of the requested type, and then used to create the session's TestDao,
 * which is registered for the Test entity.
 */
package com.welbefen.kit.internal.greendao.autogen;

import com.welbefen.kit.internal.greendao.bean.Test;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * The session of the greenDAO database: it holds the DAO of each entity, in the form greenDAO's
 * generator gives it.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig testDaoConfig;

    private final TestDao testDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloned so that this session's identity scope is not shared with other sessions built
        // from the same map.
        testDaoConfig = daoConfigMap.get(TestDao.class).clone();
        testDaoConfig.initIdentityScope(type);

        testDao = new TestDao(testDaoConfig, this);

        registerDao(Test.class, testDao);
    }

    public void clear() {
        testDaoConfig.clearIdentityScope();
    }

    public TestDao getTestDao() {
        return testDao;
    }
}
