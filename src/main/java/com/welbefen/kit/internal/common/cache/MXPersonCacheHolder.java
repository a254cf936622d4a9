/*
 * Holds cached people in two in-memory maps, one keyed by person id as text and one by login name.
 * Each lookup first asks MXCacheEngine to load all cached people while the init flag is unset.
 */
package com.welbefen.kit.internal.common.cache;

import android.content.Context;

import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.cache.cipher.MXCacheEngine;

import java.util.HashMap;
import java.util.Map;

public class MXPersonCacheHolder {
	/**
	 * Key is String.valueOf(personID), so the int and String lookups share this map.
	 */
	private Map<String, CachePerson> cacheMapByID = new HashMap<String, CachePerson>();

	private Map<String, CachePerson> cacheMapByLoginName = new HashMap<String, CachePerson>();

	private static MXPersonCacheHolder uniqueInstance;

	private MXPersonCacheHolder() {
	}

	public static MXPersonCacheHolder getInstance() {

		Object STATUS_LOCKER = MXPersonCacheHolder.class;

		synchronized (STATUS_LOCKER) {
			if (uniqueInstance == null) {
				synchronized (STATUS_LOCKER) {
					uniqueInstance = new MXPersonCacheHolder();
				}
			}
		}
		return uniqueInstance;
	}

	/**
	 * The person must be non-null. It is always stored by id, but by login name only when the name
	 * is non-null and non-empty; a repeated id or login name overwrites the earlier entry.
	 */
	public void putCachePerson(CachePerson wbPersonPO) {
		cacheMapByID.put(String.valueOf(wbPersonPO.getPersonID()), wbPersonPO);
		if (wbPersonPO.getLogin_name() != null && !"".equals(wbPersonPO.getLogin_name())) {
			cacheMapByLoginName.put(wbPersonPO.getLogin_name(), wbPersonPO);
		}
	}

	/**
	 * Until saveInitFlag is called, every lookup triggers a full load through MXCacheEngine before
	 * reading the map.
	 */
	public CachePerson getCachePersonByID(Context context, int personId) {
		if (!initFlag) {
			MXCacheEngine.getInstance(context).initAllCachePerson();
		}
		return cacheMapByID.get(String.valueOf(personId));
	}

	public CachePerson getCachePersonByID(Context context, String personId) {
		if (!initFlag) {
			MXCacheEngine.getInstance(context).initAllCachePerson();
		}
		return cacheMapByID.get(personId);
	}

	public CachePerson getCachePersonByLoginName(Context context, String loginName) {
		if (!initFlag) {
			MXCacheEngine.getInstance(context).initAllCachePerson();
		}
		return cacheMapByLoginName.get(loginName);
	}

	private boolean initFlag = false;

	public void saveInitFlag() {
		initFlag = true;

	}

	/**
	 * Makes the next lookup trigger a full load again.
	 */
	public void clearInitFlag() {
		initFlag = false;
	}

}
