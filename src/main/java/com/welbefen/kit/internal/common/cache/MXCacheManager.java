/*
 * Caches one signed-in user's account data in static maps and mirrors most of them to serialized
 * objects through WBSysUtils.saveObj, readObj and deleteObj. The data covers the user, groups, ocu
 * entries, catalogs, SSO tokens, settings, licenses and banners. Most readers fill a null map
 * lazily: first from memory, then from disk, and if neither has it they fall back to an empty map.
 * Writers lock on the singleton, update the map, then save the whole map back under a fixed key.
 * Most entries are keyed by account id and item id joined with a colon. getInstance must run
 * before any writer, and the app SSO tokens and app configs are held only in memory.
 */
package com.welbefen.kit.internal.common.cache;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.ClientSettings;
import com.welbefen.kit.internal.common.bean.ExtParam;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.LicenseMeta;
import com.welbefen.kit.internal.common.bean.LicensedModules;
import com.welbefen.kit.internal.common.bean.PCOnlineStatus;
import com.welbefen.kit.internal.common.bean.TunnelWhiteList;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.WBNetWorkPreferences;
import com.welbefen.kit.internal.common.bean.appstore.AppConfig;
import com.welbefen.kit.internal.common.bean.appstore.OcuImageInfo;
import com.welbefen.kit.internal.common.bean.circle.FeedPO;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.MiniApp;
import com.welbefen.kit.internal.common.bean.im.ConversationCatalog;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuInfo;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;
import com.welbefen.kit.internal.core.RequestParams;
import com.welbefen.kit.internal.core.http.MXHttpCallBack;
import com.welbefen.kit.internal.core.http.MXHttpClientAsync;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.news.common.NewsData;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * Every cache is a static field, so the singleton instance serves mainly as the shared lock object
 * for the writer methods.
 */
public class MXCacheManager {

    /**
     * App SSO tokens keyed "accountId:appId". They are never written to disk and are dropped by
     * clearCache.
     */
    private static HashMap<String, String> cachedAppSSOToken;
    /**
     * Ocu SSO tokens keyed "accountId:ocuId". After each put the whole map is written to disk
     * under "ocu_ssotoken".
     */
    private static HashMap<String, String> cachedOcuSSOToken;
    /**
     * Ocu entries keyed by account and getId(), stored under "ocus". They are kept apart from
     * cachedOcuinfos, which uses getOcu_id() and the disk key "ocuinfos".
     */
    private static HashMap<String, ConversationOcuInfo> cachedOcus;
    /**
     * Catalogs keyed by the catalog id alone, with no account prefix, and saved under "catalogs".
     */
    private static HashMap<String, ConversationCatalog> cachedConvCatalog;
    private static MXCacheManager uniqueInstance;
    private static UserAccount currentUser;
    /**
     * Groups keyed by the group id as text and saved under "groups". getInstance loads this map at
     * startup.
     */
    private static HashMap<String, GroupPO> cachedGroups;
    private static HashMap<String, ConversationOcuInfo> cachedOcuinfos;
    /**
     * The outer key is the account id as text. The whole outer map is saved under a per-account
     * disk key "licenseModules" followed by that id.
     */
    private static HashMap<String, HashMap<String, Boolean>> licenseApps;
    private static HashMap<String, ClientSettings> clientSettings;
    private static HashMap<String, PCOnlineStatus> pcOnlineStatus;
    /**
     * App configs keyed "accountId:appId". They live only in memory and start empty in every
     * process.
     */
    private static HashMap<String, AppConfig> cachedAppConfigList;
    private static HashMap<String, TunnelWhiteList> tunnelWhiteList;
    /**
     * Network preferences keyed by the account id followed directly by the network id, with no
     * separator between them.
     */
    private static HashMap<String, WBNetWorkPreferences> wbNetWorkPreferences;
    private static HashMap<String, ExtParam> extParamList;
    private static HashMap<String, LicensedModules> licensedModules;
    private static HashMap<String, LicenseMeta> licenseMetas;

    /**
     * Private so that getInstance is the only way to create the instance.
     */
    private MXCacheManager() {

    }

    /**
     * 获取 MXCacheManager 实例
     *
     * @return
     */
    public static MXCacheManager getInstance() {
        // Locking on the class object makes first-time creation happen once even when threads
        // race. The writers synchronize on uniqueInstance, and synchronizing on null throws
        // NullPointerException, so this method must have run before any writer is used.
        Object obj = MXCacheManager.class;
        synchronized (obj) {
            //检查实例是否存在，如果不存在才创建实例并加载缓存
            if (uniqueInstance == null) {
                synchronized (obj) {
                    uniqueInstance = new MXCacheManager();
                    // uniqueInstance is assigned before these loads because cachedUser()
                    // synchronizes on it. The four loads then fill the user, group, ocu-token and
                    // catalog caches from disk.
                    currentUser = uniqueInstance.cachedUser();
                    cachedGroups = uniqueInstance.cachedGroups();
                    cachedOcuSSOToken = uniqueInstance.cachedOcuSSOToken();
                    cachedConvCatalog = uniqueInstance.cachedCatalogs();
                }
            }
        }
        return uniqueInstance;
    }

    /**
     * 获取缓存到本地的用户数据。
     *
     * @return
     */
    public UserAccount getCurrentUser() {
        // Refills any cache that is still null, for example after clearCache has reset them.
        // Because clearCache deletes "user" from disk, this returns null until cacheUser stores a
        // new account.
        if (currentUser == null) {
            currentUser = uniqueInstance.cachedUser();
        }

        if (cachedGroups == null) {
            cachedGroups = uniqueInstance.cachedGroups();
        }

        if (cachedOcus == null) {
            cachedOcus = uniqueInstance.cachedOcus();
        }

        if (cachedOcuinfos == null) {
            cachedOcuinfos = uniqueInstance.cachedOcuinfos();
        }
        return currentUser;
    }

    /**
     * 清除所有的缓存
     */
    public void clearCache(Context context) {
        // Removes the saved draft, feed, mini-app list, user and both token maps. The "ocus",
        // "ocuinfos", "groups", "catalogs" and settings entries on disk are not touched.
        WBSysUtils.deleteObj("draft_mail");
        WBSysUtils.deleteObj("message_feed");
        WBSysUtils.deleteObj("apps");
        WBSysUtils.deleteObj("user");
        WBSysUtils.deleteObj("message_");
        WBSysUtils.deleteObj("ocu_ssotoken");
        WBSysUtils.deleteObj("app_ssotoken");
        // Only these in-memory caches are reset; the next reads of ocus and ocuinfos reload them
        // from their disk copies.
        currentUser = null;
        cachedOcus = null;
        cachedOcuSSOToken = null;
        cachedAppSSOToken = null;
        cachedOcuinfos = null;
        // The stored user token is held by the preference engine rather than WBSysUtils, which is
        // why a Context is needed here.
        MXPreferenceEngine.getInstance(context).deleteUserToken();
    }

    /**
     * 保存登录用户到本地缓存
     *
     * @param ua
     */
    public void cacheUser(UserAccount ua) {
        // Writes to disk first and then to memory, under the singleton lock, so getCurrentUser
        // sees the same account that was saved.
        synchronized (uniqueInstance) {
            WBSysUtils.saveObj("user", ua);
            MXLog.log("mxdebug", "MXCacheManager save [cacheUser]" + "user:" + ua);
            currentUser = ua;
        }
    }

    /**
     * 获取缓存到本地的 UserAccount
     *
     * @return
     */
    private UserAccount cachedUser() {
        // Returns null when nothing has been saved under "user".
        synchronized (uniqueInstance) {
            return (UserAccount) WBSysUtils.readObj("user");
        }

    }

    /**
     * 缓存应用ssotoken
     *
     * @param accountId
     * @param appId
     * @param ssotoken
     */
    public void cacheAppSSOToken(int accountId, String appId, String ssotoken) {
        synchronized (uniqueInstance) {
            if (cachedAppSSOToken == null) {
                cachedAppSSOToken = new HashMap<String, String>();
            }
            // Key example: account 7 with app "mail" gives "7:mail". The token stays in memory
            // only.
            cachedAppSSOToken.put(String.valueOf(accountId) + ":" + appId, ssotoken);
        }
    }

    /**
     * @param accountId
     * @param appId
     * @return
     */
    public String getCachedAppSSOToken(int accountId, String appId) {
        // Returns null before any token has been cached, and for a null or empty app id.
        if (cachedAppSSOToken == null) {
            return null;
        }

        if (appId == null || "".equals(appId)) {
            return null;
        }

        return cachedAppSSOToken.get(String.valueOf(accountId) + ":" + appId);
    }

    /**
     * 缓存ocu的ssotoken
     *
     * @param accountId
     * @param ocuId
     * @param ssotoken
     */
    public void cacheOcuSSOToken(String accountId, String ocuId, String ssotoken) {
        synchronized (uniqueInstance) {
            if (cachedOcuSSOToken == null) {
                cachedOcuSSOToken = new HashMap<String, String>();
            }
            // A later token for the same account and ocu replaces the earlier one. The whole map
            // is then rewritten to disk.
            cachedOcuSSOToken.put(accountId + ":" + ocuId, ssotoken);
            WBSysUtils.saveObj("ocu_ssotoken", cachedOcuSSOToken);
        }
    }

    /**
     * 获取缓存在本地的ocu ssotoken Map 对象
     *
     * @return
     */
    public HashMap<String, String> cachedOcuSSOToken() {
        // Never returns null. It hands back the live shared map, so changes made by the caller
        // change the cache itself.
        if (cachedOcuSSOToken == null) {
            cachedOcuSSOToken = (HashMap<String, String>) WBSysUtils.readObj("ocu_ssotoken");
        }
        if (cachedOcuSSOToken == null) {
            cachedOcuSSOToken = new HashMap<String, String>();
        }
        return cachedOcuSSOToken;
    }

    /**
     * 获取缓存的ocu的ssotoken
     *
     * @param accountId
     * @param ocuId
     * @return
     */
    public String cachedOcuSSOToken(String accountId, String ocuId) {
        // The map is loaded before the arguments are checked. A blank account id or ocu id returns
        // null, and so does a pair that was never cached.
        if (cachedOcuSSOToken == null) {
            cachedOcuSSOToken = (HashMap<String, String>) WBSysUtils.readObj("ocu_ssotoken");
        }
        if (cachedOcuSSOToken == null) {
            cachedOcuSSOToken = new HashMap<String, String>();
        }

        if (accountId == null || "".equals(accountId)) {
            return null;
        } else if (ocuId == null || "".equals(ocuId)) {
            return null;
        }

        return cachedOcuSSOToken.get(accountId + ":" + ocuId);
    }

    /**
     * 缓存的单个的ocu数据
     *
     * @param convOcuInfo
     * @param accountId
     */
    public void cacheOcu(ConversationOcuInfo convOcuInfo, int accountId) {
        synchronized (uniqueInstance) {
            if (cachedOcus == null) {
                // When the memory copy is null, for example after clearCache, the disk copy is
                // read first, so the save below keeps the entries stored earlier.
                cachedOcus = (HashMap<String, ConversationOcuInfo>) WBSysUtils.readObj("ocus");
            }

            if (cachedOcus == null) {
                cachedOcus = new HashMap<String, ConversationOcuInfo>();
            }
            // Key example: account 3 with an ocu whose getId() is 15 gives "3:15". An entry with
            // the same key is replaced.
            cachedOcus.put(String.valueOf(accountId) + ":" + String.valueOf(convOcuInfo.getId()),
                    convOcuInfo);
            WBSysUtils.saveObj("ocus", cachedOcus);
        }
    }

    /**
     * @param convOcuInfoList
     * @param accountId
     */
    public void cacheOcuList(List<ConversationOcuInfo> convOcuInfoList, int accountId) {
        synchronized (uniqueInstance) {
            if (cachedOcus == null) {
                cachedOcus = (HashMap<String, ConversationOcuInfo>) WBSysUtils.readObj("ocus");
            }

            if (cachedOcus == null) {
                cachedOcus = new HashMap<String, ConversationOcuInfo>();
            }

            // A null or empty list adds nothing, but the current map is still saved.
            if (convOcuInfoList == null || convOcuInfoList.isEmpty()) {
            } else {
                for (ConversationOcuInfo ci : convOcuInfoList) {
                    cachedOcus.put(String.valueOf(accountId) + ":" + String.valueOf(ci.getId()), ci);
                }
            }
            WBSysUtils.saveObj("ocus", cachedOcus);
        }
    }

    /**
     * Never returns null; callers receive the live map shared by all the ocu methods.
     */
    public HashMap<String, ConversationOcuInfo> cachedOcus() {
        if (cachedOcus == null) {
            cachedOcus = (HashMap<String, ConversationOcuInfo>) WBSysUtils.readObj("ocus");
        }

        if (cachedOcus == null) {
            cachedOcus = new HashMap<String, ConversationOcuInfo>();
        }

        return cachedOcus;
    }

    /**
     * 获取缓存在本地的单个 Ocu 数据
     *
     * @param accountId
     * @param id
     * @return
     */
    public ConversationOcuInfo cachedOcu(String accountId, String id) {
        if (cachedOcus == null) {
            cachedOcus = (HashMap<String, ConversationOcuInfo>) WBSysUtils.readObj("ocus");
        }
        if (cachedOcus == null) {
            cachedOcus = new HashMap<String, ConversationOcuInfo>();
        }
        // Both arguments are text and must match the decimal form used when caching, such as "3"
        // and "15".
        return cachedOcus.get(accountId + ":" + id);
    }

    /**
     * 缓存的ocainfo
     *
     * @param convOcuInfo
     * @param accountId
     */
    public void cacheOcuinfo(ConversationOcuInfo convOcuInfo, int accountId) {
        synchronized (uniqueInstance) {
            if (cachedOcuinfos == null) {
                cachedOcuinfos = (HashMap<String, ConversationOcuInfo>) WBSysUtils.readObj("ocuinfos");
            }
            if (cachedOcuinfos == null) {
                cachedOcuinfos = new HashMap<String, ConversationOcuInfo>();
            }

            // Keyed by getOcu_id(), not getId(), so entries here are looked up by a different id
            // than those in cachedOcus.
            cachedOcuinfos.put(String.valueOf(accountId) + ":" + convOcuInfo.getOcu_id(), convOcuInfo);
            WBSysUtils.saveObj("ocuinfos", cachedOcuinfos);
        }
    }

    /**
     * @param convOcuInfoList
     * @param accountId
     */
    public void cacheOcuInfoList(List<ConversationOcuInfo> convOcuInfoList, int accountId) {
        synchronized (uniqueInstance) {
            if (cachedOcuinfos == null) {
                cachedOcuinfos = (HashMap<String, ConversationOcuInfo>) WBSysUtils.readObj("ocuinfos");
            }
            if (cachedOcuinfos == null) {
                cachedOcuinfos = new HashMap<String, ConversationOcuInfo>();
            }

            // A null or empty list leaves the map unchanged, but it is still written back to
            // "ocuinfos".
            if (convOcuInfoList == null || convOcuInfoList.isEmpty()) {
            } else {
                for (ConversationOcuInfo ci : convOcuInfoList) {
                    cachedOcuinfos.put(String.valueOf(accountId) + ":" + ci.getOcu_id(), ci);
                }
            }
            WBSysUtils.saveObj("ocuinfos", cachedOcuinfos);
        }
    }

    /**
     * Never returns null, and it returns the shared map itself.
     */
    public HashMap<String, ConversationOcuInfo> cachedOcuinfos() {
        if (cachedOcuinfos == null) {
            cachedOcuinfos = (HashMap<String, ConversationOcuInfo>) WBSysUtils.readObj("ocuinfos");
        }
        if (cachedOcuinfos == null) {
            cachedOcuinfos = new HashMap<String, ConversationOcuInfo>();
        }
        return cachedOcuinfos;
    }

    public ConversationOcuInfo cachedOcuinfo(int accountId, String ocu_id) {
        if (cachedOcuinfos == null) {
            cachedOcuinfos = (HashMap<String, ConversationOcuInfo>) WBSysUtils.readObj("ocuinfos");
        }
        if (cachedOcuinfos == null) {
            cachedOcuinfos = new HashMap<String, ConversationOcuInfo>();
        }
        // The int account id is turned into text, so account 3 with ocu_id "x" is looked up as
        // "3:x".
        return cachedOcuinfos.get(String.valueOf(accountId) + ":" + ocu_id);
    }

    /**
     * @param catalog
     */
    public void cacheCatalog(ConversationCatalog catalog) {
        synchronized (uniqueInstance) {
            if (cachedConvCatalog == null) {
                cachedConvCatalog = (HashMap<String, ConversationCatalog>) WBSysUtils.readObj("catalogs");
            }
            if (cachedConvCatalog == null) {
                cachedConvCatalog = new HashMap<String, ConversationCatalog>();
            }
            // Keyed by catalog id only, so a catalog with the same id from any source replaces the
            // stored one.
            cachedConvCatalog.put(String.valueOf(catalog.getId()), catalog);
            WBSysUtils.saveObj("catalogs", cachedConvCatalog);
        }
    }

    /**
     * @param catalogList
     */
    public void cacheCatalogList(List<ConversationCatalog> catalogList) {
        synchronized (uniqueInstance) {
            if (cachedConvCatalog == null) {
                cachedConvCatalog = (HashMap<String, ConversationCatalog>) WBSysUtils.readObj("catalogs");
            }
            if (cachedConvCatalog == null) {
                cachedConvCatalog = new HashMap<String, ConversationCatalog>();
            }
            // A null or empty list adds nothing, but the map is still saved.
            if (catalogList == null || catalogList.isEmpty()) {
            } else {
                for (ConversationCatalog c : catalogList) {
                    cachedConvCatalog.put(String.valueOf(c.getId()), c);
                }
            }
            WBSysUtils.saveObj("catalogs", cachedConvCatalog);
        }
    }

    /**
     * Never returns null; getInstance uses it to preload catalogs at startup.
     */
    public HashMap<String, ConversationCatalog> cachedCatalogs() {
        if (cachedConvCatalog == null) {
            cachedConvCatalog = (HashMap<String, ConversationCatalog>) WBSysUtils.readObj("catalogs");
        }

        if (cachedConvCatalog == null) {
            cachedConvCatalog = new HashMap<String, ConversationCatalog>();
        }

        return cachedConvCatalog;
    }

    /**
     * 获取单个 catalog 缓存数据
     *
     * @param id
     * @return
     */
    public ConversationCatalog cachedCatalog(String id) {
        if (cachedConvCatalog == null) {
            cachedConvCatalog = (HashMap<String, ConversationCatalog>) WBSysUtils.readObj("catalogs");
        }
        if (cachedConvCatalog == null) {
            cachedConvCatalog = new HashMap<String, ConversationCatalog>();
        }
        // id must be the decimal text of the catalog id, because that is the form String.valueOf
        // produced when caching.
        return cachedConvCatalog.get(id);
    }

    /**
     * 缓存的群数据
     *
     * @param po
     */
    public void cacheGroup(GroupPO po) {
        synchronized (uniqueInstance) {
            // A null map here is replaced by an empty one without reading "groups". getInstance
            // normally loads the map already, through cachedGroups(), which never leaves it null.
            if (cachedGroups == null) {
                cachedGroups = new HashMap<String, GroupPO>();
            }

            cachedGroups.put(String.valueOf(po.getId()), po);
            WBSysUtils.saveObj("groups", cachedGroups);
        }
    }

    public void cacheGroups(HashMap<String, GroupPO> groups) {
        synchronized (uniqueInstance) {
            if (cachedGroups == null) {
                cachedGroups = new HashMap<String, GroupPO>();
            }

            if (groups != null) {
                // Incoming entries overwrite cached groups with the same key. A null argument
                // skips both the merge and the save.
                cachedGroups.putAll(groups);
                WBSysUtils.saveObj("groups", cachedGroups);
            }
        }
    }

    /**
     * @param groupList
     */
    public void cacheGroupList(List<GroupPO> groupList) {
        synchronized (uniqueInstance) {
            if (cachedGroups == null) {
                cachedGroups = new HashMap<String, GroupPO>();
            }
            // A null or empty list adds nothing, but the map is still saved.
            if (groupList == null || groupList.isEmpty()) {
            } else {
                for (GroupPO po : groupList) {
                    cachedGroups.put(String.valueOf(po.getId()), po);
                }
            }
            WBSysUtils.saveObj("groups", cachedGroups);
        }
    }


    public HashMap<String, GroupPO> cachedGroups() {
        if (cachedGroups == null) {
            // The read and the cast are inside try, so a failing read or a stored object that is
            // not a HashMap leaves an empty map instead of throwing.
            try {
                cachedGroups = (HashMap<String, GroupPO>) WBSysUtils.readObj("groups");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (cachedGroups == null) {
            cachedGroups = new HashMap<String, GroupPO>();
        }
        return cachedGroups;
    }

    /**
     * 消息 feed 缓存数据
     *
     * @return
     */
    public FeedPO cachedMessageFeed() {
        // Not kept in memory: each call reads the disk copy and returns null when none exists.
        return (FeedPO) WBSysUtils.readObj("message_feed");
    }

    public void cacheMessageFeed(FeedPO feedPO) {
        WBSysUtils.saveObj("message_feed", feedPO);
    }

    /**
     * 消息数据缓存
     *
     * @param key
     * @param messagePO
     */
    public void cacheMessageList(String key, List<MessagePO> messagePO) {
        // Each list is stored under "message_" plus the caller's key, so key "42" uses
        // "message_42". The list must be Serializable or the cast throws ClassCastException.
        WBSysUtils.saveObj("message_" + key, (Serializable) messagePO);
    }

    /**
     * 获取缓存的消息数据
     *
     * @param key
     * @return
     */
    public List<MessagePO> cachedMessageList(String key) {
        // Returns null when nothing is stored for this key.
        return (List<MessagePO>) WBSysUtils.readObj("message_" + key);
    }

    public void removeCachedMessageList(String key) {
        WBSysUtils.deleteObj("message_" + key);
    }

    /**
     * 获取缓存的 miniApp 信息，没有缓存时从服务端获取
     *
     * @param viewCallBack
     */
    public void cachedMiniApps(WBViewCallBack viewCallBack) {
        // A non-empty saved list answers the callback right away on the calling thread, and no
        // request is sent.
        List<MiniApp> apps = (List<MiniApp>) WBSysUtils.readObj("apps");
        if (apps != null && apps.size() != 0) {
            viewCallBack.success(apps);
            return;
        }
        // A missing or empty list leads to a GET of the mini-app interface with no parameters, no
        // headers and no files.
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.GET);
        params.setWbinterface(MXInterface.GET_MINI_APPS);
        params.setHeaders(null);
        params.setFiles(null);
        params.setParams(nvps);
        MXHttpCallBack callBack = new MXHttpCallBack() {
            @Override
            public void success(Object obj) {
                // The success payload is cast to a JSONArray, and each element is read as a
                // JSONObject.
                JSONArray data = (JSONArray) obj;
                List<MiniApp> miniApps = new ArrayList<MiniApp>();

                for (int i = 0; i < data.size(); i++) {
                    JSONObject object = (JSONObject) data.get(i);
                    MiniApp app = new MiniApp();
                    // fastjson's getIntValue and getBooleanValue give 0 and false for missing
                    // fields, so an incomplete element still becomes a MiniApp.
                    app.setId(object.getIntValue("id"));
                    app.setName(object.getString("name"));
                    app.setText(object.getString("text"));
                    app.setPlugin(object.getBooleanValue("plugin"));
                    miniApps.add(app);
                }

                // The list is saved before the callback is told, so the next call is answered from
                // disk without a request.
                WBSysUtils.saveObj("apps", (Serializable) miniApps);
                mCallBack.success(miniApps);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        // The caller's callback is attached before execute, and both success and failure forward
        // to mCallBack.
        callBack.setViewCallBack(viewCallBack);
        new MXHttpClientAsync(callBack).execute(params);

    }

    public ConversationOcuInfo getOCUInfoByAppId(String appId, int accountId) {

        // Scans every cached ocuinfo in HashMap order and returns the first whose launch app id
        // equals appId. A null appId throws NullPointerException.
        HashMap<String, ConversationOcuInfo> map = cachedOcuinfos();
        for (Map.Entry<String, ConversationOcuInfo> e : map.entrySet()) {
            ConversationOcuInfo item = e.getValue();
            if (appId.equals(item.getLaunch_app_id())) {
                return item;
            }
        }
        return null;
    }

    public void setClientSettings(ClientSettings settings, int accountId) {
        synchronized (uniqueInstance) {
            if (clientSettings == null) {
                clientSettings = (HashMap<String, ClientSettings>) WBSysUtils.readObj("client_settings");
            }
            if (clientSettings == null) {
                clientSettings = new HashMap<String, ClientSettings>();
            }

            // Key example: account 7 gives "7:client_settings". The settings of all accounts share
            // one map, which is saved under "client_settings".
            clientSettings.put(String.valueOf(accountId) + ":client_settings", settings);
            WBSysUtils.saveObj("client_settings", clientSettings);
        }

    }

    public ClientSettings getClientSettings(int accountId) {
        if (clientSettings == null) {
            clientSettings = (HashMap<String, ClientSettings>) WBSysUtils.readObj("client_settings");
        }
        if (clientSettings == null) {
            clientSettings = new HashMap<String, ClientSettings>();
        }
        // Returns null when no settings were stored for this account.
        return clientSettings.get(String.valueOf(accountId) + ":client_settings");

    }

    public void setPCOnlineStatus(PCOnlineStatus records, int accountId) {
        synchronized (uniqueInstance) {
            if (pcOnlineStatus == null) {
                pcOnlineStatus = (HashMap<String, PCOnlineStatus>) WBSysUtils.readObj("online_status");
            }
            if (pcOnlineStatus == null) {
                pcOnlineStatus = new HashMap<String, PCOnlineStatus>();
            }
            // Key example: account 7 gives "7:online_status". The full map is saved under
            // "online_status".
            pcOnlineStatus.put(String.valueOf(accountId) + ":online_status", records);
            WBSysUtils.saveObj("online_status", pcOnlineStatus);
        }

    }

    public PCOnlineStatus getPCOnlineStatus(int accountId) {
        if (pcOnlineStatus == null) {
            pcOnlineStatus = (HashMap<String, PCOnlineStatus>) WBSysUtils.readObj("online_status");
        }
        if (pcOnlineStatus == null) {
            pcOnlineStatus = new HashMap<String, PCOnlineStatus>();
        }
        // Returns null when no status was stored for this account.
        return pcOnlineStatus.get(String.valueOf(accountId) + ":online_status");

    }

    public void setLicensedModules(HashMap<String, Boolean> licensedModules, int accountId) {
        synchronized (uniqueInstance) {
            // If memory has no entry for this account, the whole in-memory map is replaced by the
            // one saved for it, such as "licenseModules5" for account 5. That value may be null,
            // and the next check handles that case.
            if (licenseApps == null || licenseApps.get(String.valueOf(accountId)) == null) {
                licenseApps = (HashMap<String, HashMap<String, Boolean>>) WBSysUtils.readObj("licenseModules" + String.valueOf(accountId));
            }
            if (licenseApps == null) {
                licenseApps = new HashMap<String, HashMap<String, Boolean>>();
            }
            // The account's modules are stored under the plain account id, such as "5", and the
            // outer map is saved under the same per-account disk key.
            licenseApps.put(String.valueOf(accountId), licensedModules);
            WBSysUtils.saveObj("licenseModules" + String.valueOf(accountId), licenseApps);
        }

    }

    public HashMap<String, Boolean> getLicensedModules(int accountId) {
        // Uses the same reload rule as the setter. It returns null when neither memory nor disk
        // holds modules for the account.
        if (licenseApps == null || licenseApps.get(String.valueOf(accountId)) == null) {
            licenseApps = (HashMap<String, HashMap<String, Boolean>>) WBSysUtils.readObj("licenseModules" + String.valueOf(accountId));
        }
        if (licenseApps == null) {
            licenseApps = new HashMap<String, HashMap<String, Boolean>>();
        }

        return licenseApps.get(String.valueOf(accountId));

    }

    public void saveAppConfig(AppConfig appConfig, int accountId) {
        // A null config is ignored. Others are kept in memory only and are not written to disk.
        if (appConfig == null) {
            return;
        }

        synchronized (uniqueInstance) {
            if (cachedAppConfigList == null) {
                cachedAppConfigList = new HashMap<String, AppConfig>();
            }

            cachedAppConfigList.put(accountId + ":" + appConfig.getAppID(), appConfig);
        }
    }

    public AppConfig getAppConfig(String appId, int accountId) {
        // Never reads disk. A null map becomes an empty one, so this returns null until
        // saveAppConfig has stored something.
        if (cachedAppConfigList == null) {
            cachedAppConfigList = new HashMap<String, AppConfig>();
        }
        return cachedAppConfigList.get(accountId + ":" + appId);
    }

    public void removeAppConfig(String appId, int accountId) {
        if (cachedAppConfigList == null) {
            return;
        }
        // Does nothing if no config has been saved yet in this process.
        cachedAppConfigList.remove(accountId + ":" + appId);
    }

    public AppConfig getAppConfigByScheme(String schemeUrl, int accountId) {
        if (schemeUrl == null) {
            return null;
        }

        if (cachedAppConfigList == null || cachedAppConfigList.isEmpty()) {
            return null;
        }

        // Compares scheme URLs without regard to case, across every cached config, and returns the
        // first match in HashMap order.
        for (AppConfig config : cachedAppConfigList.values()) {
            if (schemeUrl.equalsIgnoreCase(config.getScheme_url())) {
                return config;
            }
        }

        return null;
    }

    public AppConfig getNetworkAppConfigByScheme(String schemeUrl, int accountId) {
        if (schemeUrl == null) {
            return null;
        }
        if (cachedAppConfigList == null || cachedAppConfigList.isEmpty()) {
            MXLog.log("mxmail", "[MXCacheManager] [getNetworkAppConfigByScheme] cache app config list is null");
            return null;
        }

        Iterator iterator = cachedAppConfigList.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Object key = entry.getKey();
            Object val = entry.getValue();
            // The account filter is a substring test on the key text, so for account 2 both "2:a"
            // and "12:a" pass it.
            if (key.toString().contains(String.valueOf(accountId))) {
                AppConfig config = (AppConfig) val;
                if (config != null) {
                    // Null configs are skipped, and scheme URLs are compared ignoring case, the
                    // same way getAppConfigByScheme compares them.
                    if (schemeUrl.equalsIgnoreCase(config.getScheme_url())) {
                        MXLog.log("mxmail", "[MXCacheManager] [getNetworkAppConfigByScheme] app id is {}", config.getAppID());
                        return config;
                    }
                }
            }
        }

        return null;
    }


    public void cacheAppCenterBannerInfo(int accountId, String hash, OcuImageInfo imageInfo) {
        synchronized (uniqueInstance) {
            String suffix = null;
            // A null hash gives an empty suffix. Example: account 3 with hash "ab" gives map key
            // "3_ab", and a null hash gives "3".
            if (hash == null) {
                suffix = "";
            } else {
                suffix = "_" + hash;
            }
            if (imageInfo != null) {
                // Each save writes a new single-entry map under "ocuBannerInfo : 3", so only the
                // latest banner per account is kept. A null imageInfo deletes that entry instead.
                HashMap<String, OcuImageInfo> map = new HashMap<>();
                map.put(accountId + suffix, imageInfo);
                WBSysUtils.saveObj("ocuBannerInfo" + " : " + accountId, map);
            } else {
                WBSysUtils.deleteObj("ocuBannerInfo" + " : " + accountId);
            }
        }
    }

    public void cacheNewsBannerInfo(int accountId, NewsData newsData) {
        synchronized (uniqueInstance) {
            // Stores a single-entry map keyed by the account id under "newsBannerInfo : " plus the
            // id. A null newsData deletes the stored entry.
            if (newsData != null) {
                HashMap<String, NewsData> map = new HashMap<>();
                map.put(accountId + "", newsData);
                WBSysUtils.saveObj("newsBannerInfo" + " : " + accountId, map);
            } else {
                WBSysUtils.deleteObj("newsBannerInfo" + " : " + accountId);
            }
        }
    }

    /**
     * 获取当前新闻 banner 信息
     *
     * @param accountId
     * @return
     */
    public NewsData getTabNewsBannerInfo(int accountId) {
        // Reads disk on every call and returns null when nothing is saved for this account.
        HashMap<String, NewsData> map = (HashMap<String, NewsData>) WBSysUtils.readObj("newsBannerInfo" + " : " + accountId);
        if (map == null || map.isEmpty()) {
            return null;
        }
        return map.get(accountId + "");

    }

    /**
     * 获取当前appCenter banner图片信息
     *
     * @param accountId
     * @param hash
     * @return
     */
    public OcuImageInfo getAppCenterBannerInfo(int accountId, String hash) {
        String suffix = null;
        // The suffix must be built from the same hash used when caching. A different hash, or a
        // null one after a hashed save, returns null.
        if (hash == null) {
            suffix = "";
        } else {
            suffix = "_" + hash;
        }
        HashMap<String, OcuImageInfo> map = (HashMap<String, OcuImageInfo>) WBSysUtils.readObj("ocuBannerInfo" + " : " + accountId);
        if (map == null || map.isEmpty()) {
            return null;
        }
        return map.get(accountId + suffix);

    }

    public void setTunnelWhiteList(TunnelWhiteList tunnelList, int accountId) {
        synchronized (uniqueInstance) {
            if (tunnelWhiteList == null) {
                tunnelWhiteList = (HashMap<String, TunnelWhiteList>) WBSysUtils.readObj("tunnel_white_list");
            }
            if (tunnelWhiteList == null) {
                tunnelWhiteList = new HashMap<String, TunnelWhiteList>();
            }

            // Key example: account 7 gives "7:tunnel_white_list". All accounts share one map saved
            // under "tunnel_white_list".
            tunnelWhiteList.put(String.valueOf(accountId) + ":tunnel_white_list", tunnelList);
            WBSysUtils.saveObj("tunnel_white_list", tunnelWhiteList);
        }

    }

    public TunnelWhiteList getTunnelWhiteList(int accountId) {
        if (tunnelWhiteList == null) {
            tunnelWhiteList = (HashMap<String, TunnelWhiteList>) WBSysUtils.readObj("tunnel_white_list");
        }
        if (tunnelWhiteList == null) {
            tunnelWhiteList = new HashMap<String, TunnelWhiteList>();
        }
        // Returns null when no whitelist was stored for this account.
        return tunnelWhiteList.get(String.valueOf(accountId) + ":tunnel_white_list");
    }

    public void cacheNetWorkPreferenceList(List<WBNetWorkPreferences> networkPreferences, int accountId) {
        synchronized (uniqueInstance) {
            if (wbNetWorkPreferences == null) {
                // A null map is replaced by an empty one without reading "network_preferences"
                // first.
                wbNetWorkPreferences = new HashMap<String, WBNetWorkPreferences>();
            }
            if (networkPreferences == null || networkPreferences.isEmpty()) {
            } else {
                for (WBNetWorkPreferences preferences : networkPreferences) {
                    // Key example: account 5 with network id 9 gives "59". A later entry with the
                    // same key replaces the earlier one.
                    wbNetWorkPreferences.put(String.valueOf(accountId) + preferences.getNetwork_id(), preferences);
                }
            }
            WBSysUtils.saveObj("network_preferences", wbNetWorkPreferences);
        }
    }

    public HashMap<String, WBNetWorkPreferences> getNetWorkPreferences() {
        if (wbNetWorkPreferences == null) {
            try {
                // Errors from the read or the cast are caught, so callers always receive a map,
                // which may be empty.
                wbNetWorkPreferences = (HashMap<String, WBNetWorkPreferences>) WBSysUtils.readObj("network_preferences");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (wbNetWorkPreferences == null) {
            wbNetWorkPreferences = new HashMap<String, WBNetWorkPreferences>();
        }
        return wbNetWorkPreferences;
    }

    public void saveExtParams(ExtParam params, int accountId) {
        synchronized (uniqueInstance) {

            if (extParamList == null) {
                extParamList = (HashMap<String, ExtParam>) WBSysUtils.readObj("ext_param_list");
            }

            if (extParamList == null) {
                extParamList = new HashMap<String, ExtParam>();
            }
            // Key example: account 7 gives "7:ext_param_list". The full map is saved under
            // "ext_param_list".
            extParamList.put(String.valueOf(accountId) + ":ext_param_list", params);

            WBSysUtils.saveObj("ext_param_list", extParamList);
        }

    }

    public ExtParam getExtParams(int accountId) {
        if (extParamList == null) {
            extParamList = (HashMap<String, ExtParam>) WBSysUtils.readObj("ext_param_list");
        }

        if (extParamList == null) {
            extParamList = new HashMap<String, ExtParam>();
        }
        // Returns null when no parameters were stored for this account.
        return extParamList.get(String.valueOf(accountId) + ":ext_param_list");
    }

    public void setLicenseMeta(LicenseMeta licenseMeta, int accountId) {
        synchronized (uniqueInstance) {
            if (licenseMetas == null) {
                licenseMetas = (HashMap<String, LicenseMeta>) WBSysUtils.readObj("license_meta");
            }

            if (licenseMetas == null) {
                licenseMetas = new HashMap<String, LicenseMeta>();
            }
            // Key example: account 7 gives "7:license_meta". All accounts share one map saved
            // under "license_meta".
            licenseMetas.put(String.valueOf(accountId) + ":license_meta", licenseMeta);
            WBSysUtils.saveObj("license_meta", licenseMetas);
        }

    }

    public LicenseMeta getLicenseMeta(int accountId) {
        if (licenseMetas == null) {
            licenseMetas = (HashMap<String, LicenseMeta>) WBSysUtils.readObj("license_meta");
        }

        if (licenseMetas == null) {
            licenseMetas = new HashMap<String, LicenseMeta>();
        }
        // Returns null when no license meta was stored for this account.
        return licenseMetas.get(String.valueOf(accountId) + ":license_meta");
    }
}
