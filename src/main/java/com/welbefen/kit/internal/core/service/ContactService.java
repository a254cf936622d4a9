/*
 * Wraps the contact directory's server endpoints and the local personal and VIP contact tables in
 * one service. Each network method fills a RequestParams with a GET, POST or DELETE verb, an
 * MXInterface endpoint and name-value parameters. It pairs that with an MXHttpCallBack bound to
 * the caller's WBViewCallBack and runs it through MXHttpClientAsync, so results arrive later
 * through that callback, not as return values. Success handlers mostly turn the JSON reply into
 * IContact lists with ContactParser, and the sync and detail handlers also write the reply into
 * DBStoreHelper or MXCacheEngine before reporting. The local-list methods call DBStoreHelper
 * directly and return their results synchronously.
 */
package com.welbefen.kit.internal.core.service;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.ContactsDataUpdateInfo;
import com.welbefen.kit.internal.common.bean.UserDetailShow;
import com.welbefen.kit.internal.common.bean.WBPersonExtension;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.common.cache.cipher.MXCacheEngine;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.parser.ContactParser;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;
import com.welbefen.kit.internal.core.RequestParams;
import com.welbefen.kit.internal.core.http.MXHttpCallBack;
import com.welbefen.kit.internal.core.http.MXHttpClientAsync;
import com.welbefen.kit.utils.NumberUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ContactService {
	/**
	 * One callback instance, reused by every queryConact call on this service; each call replaces
	 * its view callback before starting a request. A success parses the JSON object with -999 as
	 * the parent id, as the other handlers here do when no department id applies.
	 */
	private MXHttpCallBack queryConactByNameCallBack = new MXHttpCallBack() {
		@Override
		public void success(Object obj) {
			ContactParser pr = new ContactParser();
			List<IContact> conacts = pr.parseContactList((JSONObject) obj, -999);
			// mCallBack is inherited from MXHttpCallBack; every handler in this class ends by
			// calling its success or failure, and every failure is forwarded unchanged.
			mCallBack.success(conacts);
		}

		@Override
		public void failure(MXError MXError) {
			mCallBack.failure(MXError);
		}

	};

	/**
	 * Asks the server for contact snapshot data relative to the given version. contacts_version is
	 * sent only when version is non-null, so null asks with no baseline.
	 */
	public void checkContactsUpdate(String version, WBViewCallBack callback) {
		RequestParams requestParams = new RequestParams();
		requestParams.setRequestType(MXMethod.GET);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		requestParams.setWbinterface(MXInterface.SQLITE_CONTACTS);
		if (version != null)
			params.add(new BasicNameValuePair("contacts_version", version));

		// Every request built in this class sets headers and files to null.
		requestParams.setHeaders(null);
		requestParams.setFiles(null);
		requestParams.setParams(params);
		MXHttpCallBack httpCallBack = new MXHttpCallBack() {
			@Override
			public void success(Object obj) {
				JSONObject jsonObj = (JSONObject) obj;
				// A null reply is reported as a success with a null result rather than as a
				// failure, so callers must check for null.
				if (jsonObj == null) {
					mCallBack.success(null);
					return;
				}
				ContactsDataUpdateInfo info = new ContactsDataUpdateInfo();
				// fastjson's getIntValue and getLongValue yield 0 for missing keys, while
				// getString yields null, so an incomplete reply still produces an info object.
				info.setNetwork_id(jsonObj.getIntValue("network_id"));
				info.setFile_url(jsonObj.getString("file_url"));
				info.setVersion(jsonObj.getString("version"));
				info.setMd5(jsonObj.getString("md5"));
				info.setFile_size(jsonObj.getLongValue("file_size"));
				mCallBack.success(info);
			}

			@Override
			public void failure(MXError MXError) {
				mCallBack.failure(MXError);
			}
		};
		httpCallBack.setViewCallBack(callback);
		// The request runs asynchronously: this method returns before any reply, which reaches the
		// caller only through the view callback.
		MXHttpClientAsync async = new MXHttpClientAsync(httpCallBack);
		async.execute(requestParams);
	}

	/**
	 * Convenience overload using a page size of 20.
	 */
	public void loadPersonAndDeptList(final int last_dept_id, final int last_user_id, final int parent_id, final boolean all_dept,
			final boolean only_dept, WBViewCallBack callback) {
		loadPersonAndDeptList(last_dept_id, last_user_id, parent_id, all_dept, only_dept, String.valueOf(20), callback);
	}

	/**
	 * Delegates with noParse false, so callers get a parsed IContact list.
	 */
	public void loadPersonAndDeptList(final int last_dept_id, final int last_user_id, final int parent_id, final boolean all_dept,
			final boolean only_dept, String limit, WBViewCallBack callback) {
		loadPersonAndDeptList(last_dept_id, last_user_id, parent_id, all_dept, only_dept, limit, false, callback);
	}

	/**
	 * Loads one page of departments and people. The paging cursors last_dept_id and last_user_id,
	 * and parent_id, are each sent only when positive; zero or negative leaves them out of the
	 * request.
	 */
	public void loadPersonAndDeptList(final int last_dept_id, final int last_user_id, final int parent_id, final boolean all_dept,
			final boolean only_dept, String limit, final boolean noParse, WBViewCallBack callback) {
		RequestParams requestParams = new RequestParams();
		requestParams.setRequestType(MXMethod.GET);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (last_dept_id > 0)
			params.add(new BasicNameValuePair("last_dept_id", String.valueOf(last_dept_id)));
		if (last_user_id > 0)
			params.add(new BasicNameValuePair("last_user_id", String.valueOf(last_user_id)));
		if (parent_id > 0)
			params.add(new BasicNameValuePair("parent_id", String.valueOf(parent_id)));
		// The limit string is capped at 999 before sending: "1500" becomes 999, while "20" stays
		// 20. all_dept and only_dept are always sent as true or false.
		long requestedLimit = NumberUtils.stringToLong(limit);
		long sendLimit = requestedLimit > 999 ? 999 : requestedLimit;
		params.add(new BasicNameValuePair("limit", Long.toString(sendLimit)));
		params.add(new BasicNameValuePair("all_dept", String.valueOf(all_dept)));
		params.add(new BasicNameValuePair("only_dept", String.valueOf(only_dept)));

		requestParams.setHeaders(null);
		requestParams.setFiles(null);
		requestParams.setParams(params);
		requestParams.setWbinterface(MXInterface.CONTACT_LIST);
		MXHttpCallBack httpCallBack = new MXHttpCallBack() {
			@Override
			public void success(Object obj) {
				// With noParse the raw reply object goes to the caller untouched. Otherwise it
				// must be a JSONObject and is parsed with parent_id passed through to
				// ContactParser.
				if (noParse) {
					mCallBack.success(obj);
				} else {
					ContactParser pr = new ContactParser();
					List<IContact> conacts = pr.parseContactList((JSONObject) obj, parent_id);
					mCallBack.success(conacts);
				}

			}

			@Override
			public void failure(MXError MXError) {
				mCallBack.failure(MXError);
			}
		};
		httpCallBack.setViewCallBack(callback);
		MXHttpClientAsync async = new MXHttpClientAsync(httpCallBack);
		async.execute(requestParams);
	}

	/**
	 * Fetches specific users by id. The ids are joined with commas and no trailing separator, e.g.
	 * ["4","9"] becomes "4,9". The list must not be null; an empty list sends an empty user_ids
	 * value.
	 */
	public void loadCustomUsersData(List<String> custom_user_ids, WBViewCallBack callback) {
		RequestParams requestParams = new RequestParams();
		requestParams.setRequestType(MXMethod.GET);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		StringBuffer ids = new StringBuffer();
		for (int m = 0; m < custom_user_ids.size(); m++) {
			if (m == 0)
				ids.append(custom_user_ids.get(m));
			else {
				ids.append(",");
				ids.append(custom_user_ids.get(m));
			}
		}
		params.add(new BasicNameValuePair("user_ids", ids.toString()));
		requestParams.setHeaders(null);
		requestParams.setFiles(null);
		requestParams.setParams(params);
		requestParams.setWbinterface(MXInterface.CONTACT_USER_LIST_CUSTOM);
		MXHttpCallBack httpCallBack = new MXHttpCallBack() {
			@Override
			public void success(Object obj) {
				ContactParser pr = new ContactParser();
				// This endpoint's reply is cast to a JSONArray, not a JSONObject as in the paged
				// loaders.
				List<IContact> contacts = pr.parseContactList((JSONArray) obj, -999);
				mCallBack.success(contacts);
			}

			@Override
			public void failure(MXError MXError) {
				mCallBack.failure(MXError);
			}
		};
		httpCallBack.setViewCallBack(callback);
		MXHttpClientAsync httpClient = new MXHttpClientAsync(httpCallBack);
		httpClient.execute(requestParams);
	}

	/**
	 * Loads departments of one custom type. Unlike loadPersonAndDeptList, limit is sent as given
	 * with no cap, and dept_type and limit are added without checks. parentId is never sent; it
	 * only goes to the parser.
	 */
	public void loadCustomTypeDeptData(final int last_dept_id, final int parentId, final String custom_type,
			final boolean all_dept, String limit, WBViewCallBack callback) {
		RequestParams requestParams = new RequestParams();
		requestParams.setRequestType(MXMethod.GET);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (last_dept_id > 0)
			params.add(new BasicNameValuePair("last_dept_id", String.valueOf(last_dept_id)));
		params.add(new BasicNameValuePair("dept_type", custom_type));
		params.add(new BasicNameValuePair("limit", limit));
		params.add(new BasicNameValuePair("all_dept", String.valueOf(all_dept)));
		requestParams.setHeaders(null);
		requestParams.setFiles(null);
		requestParams.setParams(params);
		requestParams.setWbinterface(MXInterface.CONTACT_LIST_CUSTOM_TYPE_DEPT);
		MXHttpCallBack httpCallBack = new MXHttpCallBack() {
			@Override
			public void success(Object obj) {
				ContactParser pr = new ContactParser();
				List<IContact> contacts = pr.parseContactList((JSONObject) obj, parentId);
				mCallBack.success(contacts);
			}

			@Override
			public void failure(MXError MXError) {
				mCallBack.failure(MXError);
			}
		};
		httpCallBack.setViewCallBack(callback);
		MXHttpClientAsync httpClient = new MXHttpClientAsync(httpCallBack);
		httpClient.execute(requestParams);
	}

	/**
	 * Convenience overload using a page size of 20.
	 */
	public void loadCustomDepPeopleData(final int last_dept_id, final int last_user_id, final int parent_id,
			final String specific_dept_codes, final boolean all_dept, final boolean with_contacts, WBViewCallBack callback) {
		loadCustomDepPeopleData(last_dept_id, last_user_id, parent_id, String.valueOf(20), specific_dept_codes, all_dept, with_contacts, callback);
	}

	/**
	 * Loads a page from the custom directory endpoint; limit is passed through uncapped, while
	 * all_dept and with_contacts are always sent.
	 */
	public void loadCustomDepPeopleData(final int last_dept_id, final int last_user_id, final int parent_id, String limit,
			final String specific_dept_codes, final boolean all_dept, final boolean with_contacts, WBViewCallBack callback) {
		RequestParams requestParams = new RequestParams();
		requestParams.setRequestType(MXMethod.GET);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (last_dept_id > 0)
			params.add(new BasicNameValuePair("last_dept_id", String.valueOf(last_dept_id)));
		if (last_user_id > 0)
			params.add(new BasicNameValuePair("last_user_id", String.valueOf(last_user_id)));
		// specific_dept_codes is left out when null, empty or exactly "0".
		if (!TextUtils.isEmpty(specific_dept_codes) && !TextUtils.equals("0", specific_dept_codes))
			params.add(new BasicNameValuePair("specific_dept_codes", specific_dept_codes));
		if (parent_id > 0)
			params.add(new BasicNameValuePair("parent_id", String.valueOf(parent_id)));
		params.add(new BasicNameValuePair("limit", limit));
		params.add(new BasicNameValuePair("all_dept", String.valueOf(all_dept)));
		params.add(new BasicNameValuePair("with_contacts", String.valueOf(with_contacts)));
		requestParams.setHeaders(null);
		requestParams.setFiles(null);
		requestParams.setParams(params);
		requestParams.setWbinterface(MXInterface.CONTACT_LIST_CUSTOM);
		MXHttpCallBack httpCallBack = new MXHttpCallBack() {
			@Override
			public void success(Object obj) {
				ContactParser pr = new ContactParser();
				List<IContact> conacts = pr.parseContactList((JSONObject) obj, parent_id);
				mCallBack.success(conacts);
			}

			@Override
			public void failure(MXError MXError) {
				mCallBack.failure(MXError);
			}
		};
		httpCallBack.setViewCallBack(callback);
		MXHttpClientAsync async = new MXHttpClientAsync(httpCallBack);
		async.execute(requestParams);
	}

	/**
	 * Keyword search against the custom directory endpoint. q is always sent, even when null or
	 * empty. custom_dept_id is sent as from_dept_id when positive and also passed to the parser as
	 * the parent id.
	 */
	public void blurSearchLoadCustomDepPeopleData(final String keywords, final int custom_dept_id, final String specificDeptCodes,
			WBViewCallBack callback) {
		RequestParams requestParams = new RequestParams();
		requestParams.setRequestType(MXMethod.GET);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("q", keywords));
		// Unlike loadCustomDepPeopleData, a specificDeptCodes value of "0" is still sent here;
		// only empty or null is skipped.
		if (!TextUtils.isEmpty(specificDeptCodes))
			params.add(new BasicNameValuePair("specific_dept_codes", specificDeptCodes));
		if (custom_dept_id > 0)
			params.add(new BasicNameValuePair("from_dept_id", String.valueOf(custom_dept_id)));
		requestParams.setHeaders(null);
		requestParams.setFiles(null);
		requestParams.setParams(params);
		requestParams.setWbinterface(MXInterface.CONTACT_LIST_CUSTOM);
		MXHttpCallBack httpCallBack = new MXHttpCallBack() {
			@Override
			public void success(Object obj) {
				ContactParser pr = new ContactParser();
				List<IContact> conacts = pr.parseContactList((JSONObject) obj, custom_dept_id);
				mCallBack.success(conacts);
			}

			@Override
			public void failure(MXError MXError) {
				mCallBack.failure(MXError);
			}
		};
		httpCallBack.setViewCallBack(callback);
		MXHttpClientAsync async = new MXHttpClientAsync(httpCallBack);
		async.execute(requestParams);
	}

	/**
	 * Pages through members of a group via the autocomplete endpoint; the reply is parsed as a
	 * JSONArray.
	 */
	public void loadGroupPeopleData(final int group_id, final int group_user_id, final int page, WBViewCallBack callback) {
		RequestParams requestParams = new RequestParams();
		requestParams.setRequestType(MXMethod.GET);
		List params = new ArrayList();
		if (group_id > 0)
			params.add(new BasicNameValuePair("g", String.valueOf(group_id)));
		// The user filter is encoded as a typed model string, e.g. 42 becomes "user:42".
		if (group_user_id > 0)
			params.add(new BasicNameValuePair("models", "user:" + String.valueOf(group_user_id)));
		// page is left out when 0 or less.
		if (page > 0)
			params.add(new BasicNameValuePair("page", String.valueOf(page)));
		requestParams.setHeaders(null);
		requestParams.setFiles(null);
		requestParams.setParams(params);
		requestParams.setWbinterface(MXInterface.CONTACT_AUTOCOMPLETE);
		MXHttpCallBack httpCallBack = new MXHttpCallBack() {
			@Override
			public void success(Object obj) {
				ContactParser pr = new ContactParser();
				List<IContact> conacts = pr.parseContactList((JSONArray) obj, -999);
				mCallBack.success(conacts);
			}

			@Override
			public void failure(MXError MXError) {
				mCallBack.failure(MXError);
			}
		};
		httpCallBack.setViewCallBack(callback);
		MXHttpClientAsync async = new MXHttpClientAsync(httpCallBack);
		async.execute(requestParams);
	}

	/**
	 * Same endpoint and group filters as loadGroupPeopleData, but with a keyword instead of a page
	 * number.
	 */
	public void searchGroupPeopleData(final int group_id, final int group_user_id, final String keywords, WBViewCallBack callback) {
		RequestParams requestParams = new RequestParams();
		requestParams.setRequestType(MXMethod.GET);
		List params = new ArrayList();
		if (group_id > 0)
			params.add(new BasicNameValuePair("g", String.valueOf(group_id)));
		if (group_user_id > 0)
			params.add(new BasicNameValuePair("models", "user:" + String.valueOf(group_user_id)));
		// q is left out when keywords is null or empty, so the request then carries only the group
		// filters.
		if (keywords != null && !"".equals(keywords))
			params.add(new BasicNameValuePair("q", keywords));
		requestParams.setHeaders(null);
		requestParams.setFiles(null);
		requestParams.setParams(params);
		requestParams.setWbinterface(MXInterface.CONTACT_AUTOCOMPLETE);
		MXHttpCallBack httpCallBack = new MXHttpCallBack() {
			@Override
			public void success(Object obj) {
				ContactParser pr = new ContactParser();
				List<IContact> conacts = pr.parseContactList((JSONArray) obj, -999);
				mCallBack.success(conacts);
			}

			@Override
			public void failure(MXError MXError) {
				mCallBack.failure(MXError);
			}
		};
		httpCallBack.setViewCallBack(callback);
		MXHttpClientAsync async = new MXHttpClientAsync(httpCallBack);
		async.execute(requestParams);
	}

	/**
	 * Searches the directory with a fixed limit of 50. noParse hands the raw reply back instead of
	 * an IContact list.
	 */
	public void searchContact(final String keywords, final int fromDeptId, final boolean noParse,
			final boolean includeDepartments, final String systemDeptType, WBViewCallBack callback) {
		RequestParams requestParams = new RequestParams();
		requestParams.setRequestType(MXMethod.GET);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (keywords != null && !"".equals(keywords))
			params.add(new BasicNameValuePair("q", keywords));
		// from_dept_id is sent only for positive ids, so the -99 id below is never sent as
		// from_dept_id; it only enables the dept_type filter.
		if (fromDeptId > 0)
			params.add(new BasicNameValuePair("from_dept_id", String.valueOf(fromDeptId)));

		// the department type filter only applies to the pseudo department id -99
		if (fromDeptId == -99 && !TextUtils.isEmpty(systemDeptType))
			params.add(new BasicNameValuePair("dept_type", systemDeptType));

		params.add(new BasicNameValuePair("limit", "50"));
		// include_departments is always sent, as true or false.
		params.add(new BasicNameValuePair("include_departments", String.valueOf(includeDepartments)));
		requestParams.setHeaders(null);
		requestParams.setFiles(null);
		requestParams.setParams(params);
		requestParams.setWbinterface(MXInterface.CONTACT_SEARCH);
		MXHttpCallBack httpCallBack = new MXHttpCallBack() {
			@Override
			public void success(Object obj) {
				if (noParse) {
					mCallBack.success(obj);
				} else {
					ContactParser pr = new ContactParser();
					List<IContact> conacts = pr.parseContactList((JSONObject) obj, -999);
					mCallBack.success(conacts);
				}
			}

			@Override
			public void failure(MXError MXError) {
				mCallBack.failure(MXError);
			}
		};
		httpCallBack.setViewCallBack(callback);
		MXHttpClientAsync async = new MXHttpClientAsync(httpCallBack);
		async.execute(requestParams);
	}

	/**
	 * Reads the personal contact list from the local database for currentUserID. Unlike the
	 * network methods, it blocks and returns the result directly.
	 */
	public List<ContactPeople> loadPersonalList(Context context, int currentUserID) {
		return DBStoreHelper.getInstance(context).queryPersonalPeopleConactList(currentUserID);
	}

	/**
	 * Local, synchronous lookup of personal contacts filtered by searchContent.
	 */
	public List<ContactPeople> queryPersonalListWithCondition(Context context, int currentUserID, String searchContent) {
		return DBStoreHelper.getInstance(context).queryPersonalPeopleConactListWithCondition(currentUserID, searchContent);
	}

	/**
	 * Name search with limit 50 against the same endpoint as searchContact, but without department
	 * or include_departments parameters. Its result is always parsed, since the shared callback
	 * has no raw-reply option.
	 */
	public void queryConact(String searchName, WBViewCallBack viewCallback) {
		RequestParams requestParams = new RequestParams();
		requestParams.setRequestType(MXMethod.GET);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (searchName != null && !"".equals(searchName))
			params.add(new BasicNameValuePair("q", searchName));
		params.add(new BasicNameValuePair("limit", "50"));
		requestParams.setHeaders(null);
		requestParams.setFiles(null);
		requestParams.setParams(params);
		requestParams.setWbinterface(MXInterface.CONTACT_SEARCH);
		// The shared callback's view callback is swapped here, so the latest caller's
		// WBViewCallBack receives any later reply handled by this instance.
		queryConactByNameCallBack.setViewCallBack(viewCallback);
		MXHttpClientAsync async = new MXHttpClientAsync(queryConactByNameCallBack);
		async.execute(requestParams);
	}

	/**
	 * Writes to the local personal table only; the server side is updated by separate calls such
	 * as syncPersonalContactToServer.
	 */
	public int addPersonalContact(Context context, int currentUserID, List<ContactPeople> contactList) {
		return DBStoreHelper.getInstance(context).insertPersonalContact(contactList, currentUserID);
	}

	/**
	 * Local removal of one personal contact; the int result is whatever DBStoreHelper returns.
	 */
	public int removePersonalContactInfo(Context context, int currentUserID, int contatPeopleID) {
		return DBStoreHelper.getInstance(context).removePersonalContactInfo(currentUserID, contatPeopleID);
	}

	public boolean checkPersonalContact(Context context, int currentUserID, int personId) {
		return DBStoreHelper.getInstance(context).checkPersonalConact(currentUserID, personId);
	}

	/**
	 * VIP counterparts of the personal-list methods above; each delegates to DBStoreHelper for
	 * currentUserID and returns synchronously.
	 */
	public List<ContactPeople> loadVipList(Context context, int currentUserID) {
		return DBStoreHelper.getInstance(context).queryVipConactList(currentUserID);
	}

	public List<ContactPeople> queryVipListWithCondition(Context context, int currentUserID, String searchContent) {
		return DBStoreHelper.getInstance(context).queryVipContactListWithCondition(currentUserID, searchContent);
	}

	public int addVipContact(Context context, int currentUserID, List<ContactPeople> contactList) {
		return DBStoreHelper.getInstance(context).insertVipContact(contactList, currentUserID);
	}

	public int removeVipContactInfo(Context context, int currentUserID, int contatPeopleID) {
		return DBStoreHelper.getInstance(context).removeVipContactInfo(currentUserID, contatPeopleID);
	}

	public boolean checkVipContact(Context context, int currentUserID, int personId) {
		return DBStoreHelper.getInstance(context).checkVipConact(currentUserID, personId);
	}

	/**
	 * Fetches one person's detail. Both ids are placed into the endpoint path through insertParam
	 * rather than sent as query parameters, so the params list stays empty.
	 */
	public void loadPersonDetail(int currentUserID, int personId, WBViewCallBack callBack) {
		List params = new ArrayList();
		RequestParams requestParams = new RequestParams();
		requestParams.setRequestType(MXMethod.GET);
		requestParams.setWbinterface(MXInterface.GET_PERSONAL_INFO.insertParam(String.valueOf(personId),
				String.valueOf(currentUserID)));
		requestParams.setHeaders(null);
		requestParams.setFiles(null);
		requestParams.setParams(params);
		MXHttpCallBack httpCallBack = new MXHttpCallBack() {
			@Override
			public void success(Object obj) {
				WBPersonExtension person = new WBPersonExtension();
				// The reply is handled as a HashMap: its top-level fields fill the bean, then a
				// user_info sub-map, if present, is mapped separately and merged in.
				person = (WBPersonExtension) person.mapToBean(obj);
				HashMap map = (HashMap) obj;
				Object person_info = map.get("user_info");
				if (person_info != null) {
					WBPersonExtension userInfo = new WBPersonExtension();
					userInfo = (WBPersonExtension) userInfo.mapToBean(person_info);
					person.merge(userInfo);
				}
				Object user_show = map.get("user_show");
				if (user_show != null) {
					UserDetailShow baseInfo = new UserDetailShow();
					// A user_show value, if present, is converted into a list of UserDetailShow
					// and attached to the person.
					List<UserDetailShow> list = baseInfo.collectionConvert(user_show, UserDetailShow.class);
					person.setUserShow(list);
				}
				// The person is written to the contact table, the VIP table and the cache before
				// the caller is notified, so a callback that rereads local data sees the new
				// details.
				DBStoreHelper.getInstance(mContext).updateContactInfo(person);
				DBStoreHelper.getInstance(mContext).updateVipContactInfo(person);
				MXCacheEngine.getInstance(mContext).saveCachePerson(person);
				mCallBack.success(person);
			}

			@Override
			public void failure(MXError MXError) {
				mCallBack.failure(MXError);
			}
		};
		httpCallBack.setViewCallBack(callBack);
		MXHttpClientAsync async = new MXHttpClientAsync(httpCallBack);
		async.execute(requestParams);
	}

	/**
	 * Adds one person through the department-sync endpoint with a POST that has an empty parameter
	 * list. currentUserID is never sent; it only keys the local writes.
	 */
	public void syncPersonalContactToServer(final int currentUserID, int personId, WBViewCallBack callBack) {
		RequestParams requestParams = new RequestParams();
		requestParams.setRequestType(MXMethod.POST);
		requestParams.setParams(new ArrayList());
		requestParams.setWbinterface(MXInterface.SYNC_PERSONAL_CONTACT_DEPT_TO_SERVER.insertParam(personId));
		requestParams.setHeaders(null);
		requestParams.setFiles(null);
		MXHttpCallBack httpCallBack = new MXHttpCallBack() {
			@Override
			public void success(Object obj) {
				// A null reply is reported as a success with a null result, and the database is
				// left untouched.
				if (obj == null) {
					mCallBack.success(null);
					return;
				}
				JSONArray jsa = (JSONArray) obj;
				ContactParser pr = new ContactParser();
				List<IContact> conacts = pr.parseContactList(jsa, -999);
				DBStoreHelper dbHelper = DBStoreHelper.getInstance(mContext);
				// Each parsed entry is cast to ContactPeople, so the reply must hold only people.
				// Rows for the returned people are deleted and then inserted, so the stored rows
				// are replaced by the server's version.
				if (conacts != null && !conacts.isEmpty()) {
					List<ContactPeople> people = new ArrayList();
					for (IContact ic : conacts) {
						people.add((ContactPeople) ic);
					}
					if (!people.isEmpty()) {
						dbHelper.deletePersonalContact(people, currentUserID);
						dbHelper.insertPersonalContact(people, currentUserID);
					}
				}
				// The caller gets the parsed list even when it is empty or null; in that case
				// nothing is written locally.
				mCallBack.success(conacts);
			}

			@Override
			public void failure(MXError MXError) {
				mCallBack.failure(MXError);
			}
		};
		httpCallBack.setViewCallBack(callBack);
		MXHttpClientAsync async = new MXHttpClientAsync(httpCallBack);
		async.execute(requestParams);
	}

	/**
	 * Adds or removes a personal contact by id on the server. isAdd chooses a POST with an empty
	 * parameter list or a DELETE that sets no parameters. The raw reply is passed on, and nothing
	 * local changes.
	 */
	public void syncPersonalContactToServer(boolean isAdd, int users, WBViewCallBack callBack) {
		RequestParams requestParams = new RequestParams();
		if (isAdd) {
			requestParams.setRequestType(MXMethod.POST);
			requestParams.setParams(new ArrayList());
		} else {
			requestParams.setRequestType(MXMethod.DELETE);
		}
		requestParams.setWbinterface(MXInterface.SYNC_PERSONAL_CONTACT_TO_SERVER.insertParam(users));
		requestParams.setHeaders(null);
		requestParams.setFiles(null);
		MXHttpCallBack httpCallBack = new MXHttpCallBack() {
			@Override
			public void success(Object obj) {
				mCallBack.success(obj);
			}

			@Override
			public void failure(MXError MXError) {
				mCallBack.failure(MXError);
			}
		};
		httpCallBack.setViewCallBack(callBack);
		MXHttpClientAsync async = new MXHttpClientAsync(httpCallBack);
		async.execute(requestParams);
	}

	/**
	 * Pulls personal contacts from the server. syncAll picks the full-list endpoint, otherwise the
	 * incremental one. A non-empty updateKeys narrows the request to those user ids.
	 */
	public void syncPersonalContactFromServer(final int currentUserID, List<String> updateKeys, final boolean syncAll,
			WBViewCallBack callBack) {
		RequestParams requestParams = new RequestParams();
		requestParams.setRequestType(MXMethod.GET);
		if (!syncAll) {
			requestParams.setWbinterface(MXInterface.SYNC_PERSONAL_CONTACT_FROM_SERVER);
		} else {
			requestParams.setWbinterface(MXInterface.SYNC_PERSONAL_CONTACT_ALL_FROM_SERVER);
		}
		if (updateKeys != null && !updateKeys.isEmpty()) {
			List params = new ArrayList();
			StringBuffer sbf = new StringBuffer();
			// Ids are each appended with a trailing comma, and the last comma is cut off
			// afterwards, e.g. ["3","7"] gives "3,7," then "3,7". Since the list is non-empty
			// here, a comma is always present.
			for (int m = 0; m < updateKeys.size(); m++) {
				sbf.append(updateKeys.get(m));
				sbf.append(",");
			}
			String result = sbf.toString();
			if (result.indexOf(",") != -1)
				result = result.substring(0, result.length() - 1);
			params.add(new BasicNameValuePair("user_ids", result));
			requestParams.setParams(params);
		} else
			requestParams.setParams(null);
		requestParams.setHeaders(null);
		requestParams.setFiles(null);
		MXHttpCallBack httpCallBack = new MXHttpCallBack() {
			@Override
			public void success(Object obj) {
				if (obj == null) {
					mCallBack.success(null);
					return;
				}
				JSONObject jsonObj = (JSONObject) obj;
				// The reply must be an object whose items array holds the changed contacts; they
				// are cast to ContactPeople and inserted into the personal table for
				// currentUserID.
				JSONArray jsa = jsonObj.getJSONArray("items");
				ContactParser pr = new ContactParser();
				List<IContact> conacts = pr.parseContactList(jsa, -999);
				DBStoreHelper dbHelper = DBStoreHelper.getInstance(mContext);
				if (conacts != null && !conacts.isEmpty()) {
					List<ContactPeople> people = new ArrayList();
					for (IContact ic : conacts) {
						people.add((ContactPeople) ic);
					}
					dbHelper.insertPersonalContact(people, currentUserID);
				}
				// meta.deleted_ids lists ids removed on the server. Each becomes a bare
				// ContactPeople carrying only its person id. A non-numeric id makes
				// Integer.parseInt throw NumberFormatException.
				JSONObject meta = jsonObj.getJSONObject("meta");
				if (meta != null) {
					JSONArray deleteArr = meta.getJSONArray("deleted_ids");
					if (deleteArr != null && !deleteArr.isEmpty()) {
						List<ContactPeople> delList = new ArrayList();
						for (int m = 0; m < deleteArr.size(); m++) {
							ContactPeople p = new ContactPeople(IContact.ContactType.PEOPLE);
							p.setPerson_id(Integer.parseInt(deleteArr.getString(m)));
							delList.add(p);
						}
						dbHelper.deletePersonalContact(delList, currentUserID);
					}
				}
				// Insertions run before deletions; the caller receives only the parsed items, not
				// the deleted ids.
				mCallBack.success(conacts);
			}

			@Override
			public void failure(MXError MXError) {
				mCallBack.failure(MXError);
			}
		};
		httpCallBack.setViewCallBack(callBack);
		MXHttpClientAsync async = new MXHttpClientAsync(httpCallBack);
		async.execute(requestParams);
	}

	/**
	 * Posts the phone number as a call-back request. Whether the reply is null or not, it is
	 * passed on unchanged.
	 */
	public void requestWaitForDial(String phoneNumber, WBViewCallBack callback) {
		RequestParams requestParams = new RequestParams();
		requestParams.setRequestType(MXMethod.POST);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("phone_number", phoneNumber));
		requestParams.setParams(params);
		requestParams.setWbinterface(MXInterface.REQUEST_DIAL_BACK);
		requestParams.setHeaders(null);
		requestParams.setFiles(null);
		MXHttpCallBack httpCallBack = new MXHttpCallBack() {
			@Override
			public void success(Object obj) {
				if (obj == null) {
					mCallBack.success(null);
					return;
				}
				mCallBack.success(obj);
			}

			@Override
			public void failure(MXError MXError) {
				mCallBack.failure(MXError);
			}

		};
		httpCallBack.setViewCallBack(callback);
		MXHttpClientAsync async = new MXHttpClientAsync(httpCallBack);
		async.execute(requestParams);
	}

	/**
	 * Adds or removes one VIP on the server. Adding POSTs user_ids to a fixed endpoint; removing
	 * sends a DELETE with the id in the endpoint path and no parameters. The local VIP table is
	 * not touched.
	 */
	public void syncVipContactToServer(boolean isAdd, final int userId, WBViewCallBack callBack) {
		RequestParams requestParams = new RequestParams();
		if (isAdd) {
			requestParams.setRequestType(MXMethod.POST);
			requestParams.setWbinterface(MXInterface.SYNC_VIP_CONTACT_TO_SERVER_POST);
			List<NameValuePair> parames = new ArrayList<NameValuePair>();
			parames.add(new BasicNameValuePair("user_ids", String.valueOf(userId)));
			requestParams.setParams(parames);
		} else {
			requestParams.setRequestType(MXMethod.DELETE);
			requestParams.setWbinterface(MXInterface.SYNC_VIP_CONTACT_TO_SERVER_DELETE.insertParam(userId));
		}
		requestParams.setHeaders(null);
		requestParams.setFiles(null);
		MXHttpCallBack httpCallBack = new MXHttpCallBack() {
			@Override
			public void success(Object obj) {
				mCallBack.success(obj);
			}

			@Override
			public void failure(MXError MXError) {
				mCallBack.failure(MXError);
			}
		};
		httpCallBack.setViewCallBack(callBack);
		MXHttpClientAsync async = new MXHttpClientAsync(httpCallBack);
		async.execute(requestParams);
	}

	/**
	 * VIP counterpart of syncPersonalContactFromServer without the syncAll switch. It uses the
	 * same comma join of updateKeys, items insert and meta.deleted_ids delete, applied to the VIP
	 * table.
	 */
	public void syncVipContactFromServer(final int currentUserID, List<String> updateKeys, WBViewCallBack callBack) {
		RequestParams requestParams = new RequestParams();
		requestParams.setRequestType(MXMethod.GET);
		requestParams.setWbinterface(MXInterface.SYNC_VIP_CONTACT_FROM_SERVER);
		if (updateKeys != null && !updateKeys.isEmpty()) {
			List params = new ArrayList();
			StringBuffer sbf = new StringBuffer();
			for (int m = 0; m < updateKeys.size(); m++) {
				sbf.append(updateKeys.get(m));
				sbf.append(",");
			}
			String result = sbf.toString();
			// As in the personal sync, a non-empty list always leaves a trailing comma, which is
			// removed here.
			if (result.indexOf(",") != -1)
				result = result.substring(0, result.length() - 1);
			params.add(new BasicNameValuePair("user_ids", result));
			requestParams.setParams(params);
		} else
			requestParams.setParams(null);
		requestParams.setHeaders(null);
		requestParams.setFiles(null);
		MXHttpCallBack httpCallBack = new MXHttpCallBack() {
			@Override
			public void success(Object obj) {
				if (obj == null) {
					mCallBack.success(null);
					return;
				}
				JSONObject jsonObj = (JSONObject) obj;
				JSONArray jsa = jsonObj.getJSONArray("items");
				ContactParser pr = new ContactParser();
				List<IContact> conacts = pr.parseContactList(jsa, -999);
				DBStoreHelper dbHelper = DBStoreHelper.getInstance(mContext);
				if (conacts != null && !conacts.isEmpty()) {
					List<ContactPeople> people = new ArrayList();
					for (IContact ic : conacts) {
						people.add((ContactPeople) ic);
					}
					dbHelper.insertVipContact(people, currentUserID);
				}
				JSONObject meta = jsonObj.getJSONObject("meta");
				if (meta != null) {
					JSONArray deleteArr = meta.getJSONArray("deleted_ids");
					if (deleteArr != null && !deleteArr.isEmpty()) {
						List<ContactPeople> delList = new ArrayList();
						for (int m = 0; m < deleteArr.size(); m++) {
							ContactPeople p = new ContactPeople(IContact.ContactType.PEOPLE);
							// Integer.parseInt throws NumberFormatException on a non-numeric id,
							// which aborts the handler before the caller is notified.
							p.setPerson_id(Integer.parseInt(deleteArr.getString(m)));
							delList.add(p);
						}
						dbHelper.deleteVipContact(delList, currentUserID);
					}
				}
				mCallBack.success(conacts);
			}

			@Override
			public void failure(MXError MXError) {
				mCallBack.failure(MXError);
			}
		};
		httpCallBack.setViewCallBack(callBack);
		MXHttpClientAsync async = new MXHttpClientAsync(httpCallBack);
		async.execute(requestParams);
	}

	/**
	 * Fetches every user of one department. dept_id, include_subdivision and include_detail are
	 * always sent. A parsed reply must be a JSONArray and uses deptId as the parent id.
	 */
	public void loadAllUserByDeptID(final int deptId, final boolean include_subdivison, final boolean include_detail,
			final boolean noParse, WBViewCallBack callback) {
		RequestParams requestParams = new RequestParams();
		requestParams.setRequestType(MXMethod.GET);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("dept_id", String.valueOf(deptId)));
		params.add(new BasicNameValuePair("include_subdivision", String.valueOf(include_subdivison)));
		params.add(new BasicNameValuePair("include_detail", String.valueOf(include_detail)));
		requestParams.setHeaders(null);
		requestParams.setFiles(null);
		requestParams.setParams(params);
		requestParams.setWbinterface(MXInterface.CONTACT_ALL_USERS);
		MXHttpCallBack httpCallBack = new MXHttpCallBack() {
			@Override
			public void success(Object obj) {
				if (noParse) {
					mCallBack.success(obj);
				} else {
					ContactParser contactParser = new ContactParser();
					JSONArray array = (JSONArray) obj;
					List<IContact> contacts = contactParser.parseContactList(array, deptId);
					mCallBack.success(contacts);
				}
			}

			@Override
			public void failure(MXError MXError) {
				mCallBack.failure(MXError);
			}
		};
		httpCallBack.setViewCallBack(callback);
		MXHttpClientAsync async = new MXHttpClientAsync(httpCallBack);
		async.execute(requestParams);
	}

	/**
	 * Requests all departments with an empty parameter list and passes the raw reply through
	 * unparsed.
	 */
	public void loadAllDept(WBViewCallBack callback) {
		RequestParams requestParams = new RequestParams();
		requestParams.setRequestType(MXMethod.GET);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		requestParams.setHeaders(null);
		requestParams.setFiles(null);
		requestParams.setParams(params);
		requestParams.setWbinterface(MXInterface.CONTACT_ALL_DEPT);
		MXHttpCallBack httpCallBack = new MXHttpCallBack() {
			@Override
			public void success(Object obj) {
				mCallBack.success(obj);
			}

			@Override
			public void failure(MXError MXError) {
				mCallBack.failure(MXError);
			}

		};
		httpCallBack.setViewCallBack(callback);
		MXHttpClientAsync async = new MXHttpClientAsync(httpCallBack);
		async.execute(requestParams);
	}

	/**
	 * Posts confirm_info to the same endpoint used by syncPersonalContactToServer(isAdd, ...),
	 * with personId in the path. The raw reply is passed on.
	 */
	public void sendVerificationInfo(int personId, String verificationInfo, WBViewCallBack callBack) {
		RequestParams requestParams = new RequestParams();
		requestParams.setRequestType(MXMethod.POST);
		List params = new ArrayList();
		params.add(new BasicNameValuePair("confirm_info", verificationInfo));
		requestParams.setHeaders(null);
		requestParams.setFiles(null);
		requestParams.setParams(params);
		requestParams.setWbinterface(MXInterface.SYNC_PERSONAL_CONTACT_TO_SERVER.insertParam(personId));
		MXHttpCallBack httpCallBack = new MXHttpCallBack() {
			@Override
			public void success(Object obj) {
				mCallBack.success(obj);
			}

			@Override
			public void failure(MXError MXError) {
				mCallBack.failure(MXError);
			}
		};
		httpCallBack.setViewCallBack(callBack);
		MXHttpClientAsync async = new MXHttpClientAsync(httpCallBack);
		async.execute(requestParams);
	}
}
