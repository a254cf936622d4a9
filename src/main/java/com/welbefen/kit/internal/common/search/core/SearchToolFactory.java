/*
 * Hands out one search tool per type string from a process-wide instance. The first request for a
 * known type builds the matching SearchTool and caches it, and later requests for that type return
 * the same object.
 */
package com.welbefen.kit.internal.common.search.core;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class SearchToolFactory {

	private static SearchToolFactory instance;
	/**
	 * Keyed by the type string. An entry is added only when a known type is first requested, so
	 * every caller shares one tool per type.
	 */
	private Map<String, SearchTool> searchToolMap = new HashMap<String, SearchTool>();
	private SearchToolFactory(){
	}
	
	/**
	 * Get instance
	 */
	public static SearchToolFactory getInstance(){
		if(instance == null){
			instance = new SearchToolFactory();
		}
		return instance;
	}
	
	/**
	 * Get search tool by type
	 */
	public SearchTool getSearchTool(Context context,String type){
		SearchTool searchTool = searchToolMap.get(type);
		if(searchTool != null){
			return searchTool;
		}else{
			if(TextUtils.equals(type, CommonSearchEngine.SEARCH_CONTACTS)){
				searchTool = new ContactSearchTool();
				searchToolMap.put(type, searchTool);
				return searchTool;
			}else if(TextUtils.equals(type,CommonSearchEngine.SEARCH_CONVERSATION)){
				searchTool = new ConversationSearchTool();
				searchToolMap.put(type, searchTool);
				return searchTool;
			}else if(TextUtils.equals(type,CommonSearchEngine.SEARCH_CONVERSATION_MESSAGE)){
				// The context is used only when the tool is created. A cached tool keeps the
				// context from the first call for this type.
				searchTool = new ConversationMsgSearchTool(context);
				searchToolMap.put(type, searchTool);
				return searchTool;
			}else if(TextUtils.equals(type,CommonSearchEngine.SEARCH_APPS)){
				searchTool = new AppsSearchTool(context,false);
				searchToolMap.put(type, searchTool);
				return searchTool;
			}else if(TextUtils.equals(type,CommonSearchEngine.SEARCH_SUBSCRIBED_OCU)){
				searchTool = new SubscribedOcuSearchTool();
				searchToolMap.put(type, searchTool);
				return searchTool;
			}else if(TextUtils.equals(type,CommonSearchEngine.SEARCH_UNSUBSCRIBED_OCU)){
				searchTool = new UnSubscribedOcuSearchTool();
				searchToolMap.put(type, searchTool);
				return searchTool;
			}
		}
		// Unknown or null types fall through to here: null is returned and nothing is cached.
		return null;
	}
}
