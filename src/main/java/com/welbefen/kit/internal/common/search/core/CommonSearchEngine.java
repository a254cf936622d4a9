/*
 * Coordinates one round of searches across several kinds of data through a single shared instance.
 * initSearchType fixes which types run and resets their finished flags. startSearch asks
 * SearchToolFactory for a tool per type and starts each with the same condition and handler.
 * signSearchFinish records a finished type and pokes the handler so it can check isAllFinish. The
 * condition list holds the conditions whose results are still wanted, and the tools' callbacks
 * drop results for any condition not in it.
 */
package com.welbefen.kit.internal.common.search.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonSearchEngine {

    public static String SEARCH_CONTACTS = "mx_search_contacts";//通讯录搜索
    public static String SEARCH_CONVERSATION = "mx_search_conversation";//会话搜索
    public static String SEARCH_CONVERSATION_MESSAGE = "mx_search_conversation_message";//会话消息的搜索
    public static String SEARCH_SUBSCRIBED_OCU = "mx_search_subscribed_ocu";//已订阅公共号搜索
    public static String SEARCH_UNSUBSCRIBED_OCU = "mx_search_unsubscribed_ocu";//未订公共号的搜索
    public static String SEARCH_APPS = "mx_search_apps";//应用搜索

    /**
     * Message codes that tell the handler which result group a delivery belongs to;
     * REFRESH_SEARCH_CHECK_NO_DATA is the code signSearchFinish sends.
     */
    public static final int REFRESH_SEARCH_DATA_CONTACT = 100;
    public static final int REFRESH_SEARCH_DATA_CONVERSATION = 101;
    public static final int REFRESH_SEARCH_DATA_CONVERSATION_MSG = 102;
    public static final int REFRESH_SEARCH_DATA_APPS = 103;
    public static final int REFRESH_SEARCH_DATA_SUBSCRIBED_OCU = 104;
    public static final int REFRESH_SEARCH_DATA_UNSUBSCRIBED_OCU = 105;
    public static final int REFRESH_SEARCH_CHECK_NO_DATA = 200;
    public static final int SEARCH_ITEM_CLICK = 300;

    private static CommonSearchEngine instance;

    /**
     * Tools ask for this count plus one rows, e.g. 4 with the default 3.
     */
    private int showResultNum = 3;//Display "View 3 Searches More..."

    private Handler handler;

    /**
     * Only removeSearchType touches this list; it is separate from searchTypes, which drives the
     * search.
     */
    private List<String> searchTypeList = new ArrayList<String>();

    /**
     * Conditions whose results are still wanted; duplicates are allowed, and only
     * conditionListClear empties it.
     */
    private List<String> conditionList = new ArrayList<String>();

    /**
     * Finished flag per search type, reset to false by initSearchType and set to true by
     * signSearchFinish.
     */
    private Map<String, Boolean> searchResultMaps = new HashMap<String, Boolean>();

    private List<String> searchTypes = new ArrayList<String>();

    private CommonSearchEngine() {

    }

    /**
     * Returns the search engine implementation instance
     *
     * @return
     */
    public static CommonSearchEngine getInstance() {
        if (instance == null) {
            instance = new CommonSearchEngine();
        }
        return instance;
    }

    /**
     * Rebuilds the type list in the given order, keeping the first of any duplicates, and marks
     * every type unfinished; e.g. [apps, contacts, apps] gives [apps, contacts]. The condition
     * list is left untouched.
     */
    public void initSearchType(List<String> searchTypesParam) {
        searchTypes.clear();
        searchResultMaps.clear();
        for (String type : searchTypesParam) {
            //De-weighting, if previously added, no more
            if (!searchTypes.contains(type))
                searchTypes.add(type);
            searchResultMaps.put(type, false);
        }
    }

    protected synchronized void removeSearchType(String searchTypeParam) {
        this.searchTypeList.remove(searchTypeParam);
    }

    /**
     * start search
     *
     * @param context
     */
    public void startSearch(Context context, String condition, Handler handler) {
        // Stored so that signSearchFinish can reach the same handler later.
        this.handler = handler;

        for (String searchType : this.searchTypes) {
            SearchTool searchTool = SearchToolFactory.getInstance().getSearchTool(context, searchType);
            // Types the factory cannot serve are skipped and never marked finished here.
            if (searchTool == null) {
                continue;
            }
            searchTool.setSearchResutHandler(handler);
            searchTool.search(context, condition);
        }

    }

    /**
     * Tag search for completion
     *
     * @param type
     */
    public void signSearchFinish(String type) {
        searchResultMaps.put(type, true);
        Message message = Message.obtain();
        message.what = REFRESH_SEARCH_CHECK_NO_DATA;
        // Calls handleMessage directly instead of sending the message, so the handler runs at once
        // on the caller's thread. startSearch must have set the handler first, or this throws
        // NullPointerException.
        handler.handleMessage(message);
    }

    /**
     * Whether all searches are completed
     *
     * @return
     */
    public boolean isAllFinish() {
        // With an empty type list the loop does nothing and the result is true; a type with no
        // entry in the map counts as unfinished.
        for (String key : this.searchTypes) {
            Boolean result = searchResultMaps.get(key);
            if (result != null && result) {
                continue;
            } else {
                return false;
            }
        }
        return true;
    }

    public void addCondition(String condition) {
        conditionList.add(condition);
    }

    public void conditionListClear() {
        conditionList.clear();
    }

    public boolean conditionListContain(String condition) {
        return conditionList.contains(condition);
    }

    public int getShowResultNum() {
        return showResultNum;
    }

    public void setShowResultNum(int showResultNum) {
        this.showResultNum = showResultNum;
    }
}
