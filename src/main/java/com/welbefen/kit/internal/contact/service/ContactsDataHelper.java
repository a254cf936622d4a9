/*
 * Acts as a single shared entry point for contact screens, backed by a local database helper and a
 * lazily created ContactService. It builds the ordered list of top-level contact options from kit
 * configuration, ContactManager settings and resource config, then sorts that list by each
 * option's order value. Most other methods forward their arguments to ContactService, which
 * reports through a WBViewCallBack, or to DBStoreHelper, which returns results directly. The
 * helper also holds the current contact selection in a map, and param2String reads that map when
 * it serializes ContactsParams to JSON.
 */
package com.welbefen.kit.internal.contact.service;

import android.content.Context;
import android.text.TextUtils;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.CustomContactOption;
import com.welbefen.kit.internal.common.bean.contact.ContactOption;
import com.welbefen.kit.internal.common.bean.contact.ContactOptionDeptGroup;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.core.MXFeatureEngine;
import com.welbefen.kit.internal.core.service.ContactService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.contacts.ContactManager;
import com.welbefen.kit.utils.ResourceUtil;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsDataHelper {

  /**
   * The one shared helper, created on the first getInstance call and reused after that.
   */
  private static ContactsDataHelper instance;

  /**
   * Every server-bound method delegates here; it is assigned only in getInstance, which is the
   * only way to obtain an instance, so it is set before any instance method runs.
   */
  private static ContactService service;

  /**
   * 相同user会进行覆盖
   */
  private Map<String, IContact> selectedContactsMap = new LinkedHashMap<String, IContact>();

  /**
   * Private so that callers must go through getInstance, which also guarantees that service is
   * initialised.
   */
  private ContactsDataHelper() {
  }

  /**
   * Lazily creates the helper and, checked separately, the static service, then returns the same
   * instance on every later call.
   */
  public static ContactsDataHelper getInstance() {
    if (instance == null) {
      instance = new ContactsDataHelper();
    }
    if (service == null) {
      service = new ContactService();
    }
    return instance;
  }

  /**
   * Adds custom options first, then each built-in option that its flags enable, then the
   * resource-defined department groups, and finally sorts by order; Collections.sort is stable, so
   * options with equal order keep this insertion order.
   */
  public List<ContactOption> getOptions(Context context) {
    List<ContactOption> options = new ArrayList<ContactOption>();

    ContactManager contactManager = MXUIEngine.getInstance().getContactManager();

    boolean isOcu = MXKit.getInstance().getKitConfiguration().isContactOcu();
    boolean isCompany = MXKit.getInstance().getKitConfiguration().isContactCompany();
    // Writes into the shared ContactManager, so the getters below and any later reader see VIP
    // order 1 and multi-chat order 3 whenever neither the service nor the company option is
    // configured.
    if (!isOcu && !isCompany) {
      contactManager.setVipOptionOrder(1);
      contactManager.setMultiChatOptionOrder(3);
    }

    List<CustomContactOption> customOptions = contactManager.getCustomOptions();

    // A null or empty custom list adds nothing; each custom entry keeps its own order value, so it
    // can sort among the built-in options.
    if (customOptions != null && !customOptions.isEmpty()) {
      for (CustomContactOption customContactOption : customOptions) {
        ContactOption option = new ContactOption(IContact.ContactType.OPTION_CUSTOM);
        option.setName(customContactOption.getName());
        option.setAvatarUrl(customContactOption.getAvatar());
        option.setCustomKey(customContactOption.getUniqueKey());
        option.setOrder(customContactOption.getOrder());
        options.add(option);
      }
    }

    // Multi-chat needs both the kit flag and IM being enabled in the feature engine; VIP below
    // uses the same pair of checks.
    if (MXKit.getInstance().getKitConfiguration().isContactMultiChat() && MXFeatureEngine
        .getInstance(context).isIMEnable()) {
      ContactOption multiOption = new ContactOption(IContact.ContactType.OPTION_MULTICHAT);
      multiOption.setName(context.getResources().getString(R.string.mx_multi_chat));
      multiOption.setOrder(contactManager.getMultiChatOptionOrder());
      options.add(multiOption);
    }
    if (MXKit.getInstance().getKitConfiguration().isContactOcu()) {
      ContactOption serviceOption = new ContactOption(IContact.ContactType.OPTION_SERVICE);
      serviceOption.setName(context.getResources().getString(R.string.mx_service_contact));
      serviceOption.setOrder(contactManager.getOcuOptionOrder());
      options.add(serviceOption);
    }
    if (MXKit.getInstance().getKitConfiguration().isContactVip() && MXFeatureEngine
        .getInstance(context).isIMEnable()) {
      ContactOption vipOption = new ContactOption(IContact.ContactType.OPTION_VIP);
      vipOption.setName(context.getResources().getString(R.string.mx_vip_contact));
      vipOption.setOrder(contactManager.getVipOptionOrder());
      options.add(vipOption);
    }
    // The company option appears only when the company flag and the manager's show-contacts flag
    // are both true; getCompanyOption checks only the first.
    boolean tab = contactManager.isShowContactsEnabled();

    if (MXKit.getInstance().getKitConfiguration().isContactCompany() && tab) {
      ContactOption companyOption = new ContactOption(IContact.ContactType.OPTION_COMPANY);
      companyOption.setName(context.getResources().getString(R.string.mx_all_person_contact));
      companyOption.setOrder(contactManager.getCompanyOptionOrder());
      options.add(companyOption);
    }
    // Shown only when the resource flag mx_contact_show_mine_dept is true.
    if (ResourceUtil.getConfBoolean(context, "mx_contact_show_mine_dept", false)) {
      ContactOption mineDeptOption = new ContactOption(IContact.ContactType.OPTION_MINE_DEPT);
      mineDeptOption.setName(context.getResources()
          .getString(R.string.mx_contact_mine_dept_option));
      mineDeptOption.setOrder(contactManager.getMineDeptOptionOrder());
      options.add(mineDeptOption);
    }

    List<ContactOptionDeptGroup> indexFlagGroups = getOptionDeptGroup(context);
    if (indexFlagGroups != null && !indexFlagGroups.isEmpty()) {
      options.addAll(indexFlagGroups);
    }

    // Subtraction gives an ascending order; for example VIP at 1 against multi-chat at 3 yields
    // -2, so VIP comes first.
    Collections.sort(options, new Comparator<ContactOption>() {
      @Override
      public int compare(ContactOption lhs, ContactOption rhs) {
        return lhs.getOrder() - rhs.getOrder();
      }
    });

    return options;
  }

  /**
   * Returns null unless the company contact is enabled; unlike in getOptions, no order is set and
   * the show-contacts flag is not consulted.
   */
  public ContactOption getCompanyOption(Context context) {
    if (MXKit.getInstance().getKitConfiguration().isContactCompany()) {
      ContactOption companyOption = new ContactOption(IContact.ContactType.OPTION_COMPANY);
      companyOption.setName(context.getResources().getString(R.string.mx_all_person_contact));
      return companyOption;
    }
    return null;
  }

  /**
   * Returns null unless the mine-dept resource flag is true; no order is set on the result.
   */
  public ContactOption getMineDeptOption(Context context) {
    if (ResourceUtil.getConfBoolean(context, "mx_contact_show_mine_dept", false)) {
      ContactOption mineDeptOption = new ContactOption(IContact.ContactType.OPTION_MINE_DEPT);
      mineDeptOption.setName(context.getResources()
          .getString(R.string.mx_contact_mine_dept_option));
      return mineDeptOption;
    }
    return null;
  }

  /**
   * Each entry of the configured array names a further config array whose first three values are
   * the group's name, custom key and avatar URL; every group shares one order value, defaulting to
   * 3 here, and records its array index as its in-order position.
   */
  public List<ContactOptionDeptGroup> getOptionDeptGroup(Context context) {
    List<ContactOptionDeptGroup> indexFlagGroups = new ArrayList<ContactOptionDeptGroup>();

    //从配置中读取配置项
    String[] resourceDeptArray = ResourceUtil
        .getConfArray(context, "mx_contact_custom_option_group");
    int order = ResourceUtil.getConfInt(context, "mx_contact_custom_option_group_order", 3);
    // Callers get an empty list rather than null when no groups are configured.
    if (resourceDeptArray == null) {
      return indexFlagGroups;
    }
    for (int i = 0; i < resourceDeptArray.length; i++) {
      ContactOptionDeptGroup contactOptionDeptGroup = new ContactOptionDeptGroup(IContact.ContactType.OPTION_DEPT_GROUP);
      String[] option = ResourceUtil.getConfArray(context, resourceDeptArray[i]);
      // Entries that resolve to nothing or to fewer than three values are skipped, and they still
      // use up an index.
      if (option == null || option.length < 3) {
        continue;
      }
      contactOptionDeptGroup.setName(option[0]);
      contactOptionDeptGroup.setCustomKey(option[1]);
      contactOptionDeptGroup.setInOrder(i);
      contactOptionDeptGroup.setAvatarUrl(option[2]);
      contactOptionDeptGroup.setOrder(order);
      // First and last flags follow indices in the configured array, not the kept list; with three
      // names where the third is skipped, no group gets the last flag.
      if (i == 0) {
        contactOptionDeptGroup.setFirst(true);
      }
      if (i == resourceDeptArray.length - 1) {
        contactOptionDeptGroup.setLast(true);
      }
      indexFlagGroups.add(contactOptionDeptGroup);
    }
    return indexFlagGroups;
  }

  /**
   * Reads personal contacts from the local database for the given mode, synchronously.
   */
  public List<ContactPeople> getDBPersonList(Context context, int mode) {
    return DBStoreHelper.getInstance(context).queryPersonalPeopleConactList(mode);
  }

  /**
   * Convenience overload that passes -1 as the first two arguments of loadPersonAndDeptList.
   */
  public void getServerDepartData(int deptId, boolean isContainsSubDept,
                                  boolean isContainsNextLevelSubDept, WBViewCallBack callBack) {
    service.loadPersonAndDeptList(-1, -1, deptId, isContainsSubDept, isContainsNextLevelSubDept, callBack);
  }

  /**
   * Same request with the first two arguments supplied by the caller instead of -1.
   */
  public void getServerDepartData(int uid, int lastId, int deptId, boolean isContainsSubDept,
                                  boolean isContainsNextLevelSubDept, WBViewCallBack callBack) {
    service.loadPersonAndDeptList(uid, lastId, deptId, isContainsSubDept, isContainsNextLevelSubDept, callBack);
  }

  /**
   * Adds a query string, again with -1 for the first two arguments.
   */
  public void getServerDepartData(int deptId, boolean isContainsSubDept, boolean isContainsNextLevelSubDept,
                                  String query, WBViewCallBack callBack) {
    service.loadPersonAndDeptList(-1, -1, deptId, isContainsSubDept, isContainsNextLevelSubDept,
        query, callBack);
  }

  /**
   * Fullest overload, forwarding every argument including isOnly unchanged.
   */
  public void getServerDepartData(int id, int lastId, int deptId, boolean isContainsSubDept,
                                  boolean isContainsNextLevelSubDept, String query, boolean isOnly,
                                  WBViewCallBack callBack) {
    service.loadPersonAndDeptList(id, lastId, deptId, isContainsSubDept, isContainsNextLevelSubDept,
        query, isOnly, callBack);
  }

  public void syncDBPersonDataFromServer(int ownerID, List<String> peopleList, boolean isSync,
                                         WBViewCallBack callBack) {
    service.syncPersonalContactFromServer(ownerID, peopleList, isSync, callBack);
  }

  public void syncPersonalContactToServer(boolean isSync, int ownerID, WBViewCallBack callBack) {
    service.syncPersonalContactToServer(isSync, ownerID, callBack);
  }

  public void syncPersonalContactToServer(int ownerID, int pid, WBViewCallBack callBack) {
    service.syncPersonalContactToServer(ownerID, pid, callBack);
  }

  /**
   * Removes one personal contact locally and returns the int that DBStoreHelper's removal yields.
   */
  public int deletePersonFromDB(Context context, int ownerID, int pid) {
    return DBStoreHelper.getInstance(context).removePersonalContactInfo(ownerID, pid);
  }

  public void loadCustomPeopleData(List<String> customPeopleList, WBViewCallBack callBack) {
    service.loadCustomUsersData(customPeopleList, callBack);
  }

  public void loadCustomTypeDeptData(int type, int matchingID, String path, boolean isOnlyDept,
                                     String query, WBViewCallBack callBack) {
    service.loadCustomTypeDeptData(type, matchingID, path, isOnlyDept, query, callBack);
  }

  public void loadCustomDepPeopleData(int type, int lastDeptId, int matchingDeptID, String path,
                                      boolean isContainsSubDept,
                                      boolean isFetchChildrenCount, WBViewCallBack callBack) {
    service.loadCustomDepPeopleData(type, lastDeptId, matchingDeptID, path, isContainsSubDept,
        isFetchChildrenCount, callBack);
  }

  /**
   * Forwards to the eight-argument loadCustomDepPeopleData with -1, -1 before the id and null in
   * the slot after path.
   */
  public void loadCustomDeptPeopleData(int matchingID, String path, boolean isOnlyDept,
                                       boolean isContainsSubDept, WBViewCallBack callBack) {
    service.loadCustomDepPeopleData(-1, -1, matchingID, path, null, isOnlyDept, isContainsSubDept, callBack);
  }

  /**
   * Passes null as the node type, leaving the special-node filter unset.
   */
  public void searchContact(String query, int deptId, boolean isOnlyDept, boolean loadSubNodes,
                            WBViewCallBack callBack) {
    service.searchContact(query, deptId, isOnlyDept, loadSubNodes, null, callBack);
  }

  /**
   * Always sends false for the dept-only flag and forwards the caller's node type.
   */
  public void searchContact(String query, int deptId, boolean loadSpecialNodes,
                            String nodeType, WBViewCallBack callBack) {
    service.searchContact(query, deptId, false, loadSpecialNodes, nodeType, callBack);
  }

  public void searchContactConstum(String query, int deptId, String uniqueKey,
                                   WBViewCallBack callBack) {
    service.blurSearchLoadCustomDepPeopleData(query, deptId, uniqueKey, callBack);
  }

  public void loadPersonInfoByDeptID(int dept_id, boolean isContainSubOfDept,
                                     boolean isWithWorkNumber, boolean isWithNumber,
                                     WBViewCallBack callBack) {
    service.loadAllUserByDeptID(dept_id, isContainSubOfDept, isWithWorkNumber, isWithNumber,
        callBack);
  }

  public void loadAllDept(WBViewCallBack callBack) {
    service.loadAllDept(callBack);
  }

  /**
   * Returns the map itself, not a copy, so changes callers make become the shared selection that
   * param2String later reads.
   */
  public Map<String, IContact> getSelectedContactsMap() {
    return selectedContactsMap;
  }

  /**
   * Searches the owner's personal contacts in the local database, synchronously.
   */
  public List<IContact> searchLocalContact(Context context, int ownerID, String query) {
    return DBStoreHelper.getInstance(context).searchPersonalContactList(ownerID, query);
  }

  public void sendVerificationInfo(int pid, String info, WBViewCallBack callBack) {
    service.sendVerificationInfo(pid, info, callBack);
  }

  /**
   * Copies every ContactsParams field into a JSON object and returns its string form.
   */
  public String param2String(ContactsParams params) {
    JSONObject json = new JSONObject();
    try {
      json.put("mode", params.getMode());
      json.put("startDeptID", params.getStartDeptID());
      json.put("customDept", params.isCustomDept());
      json.put("customPersonalContactEnable", params.isCustomPersonalContactEnable());
      json.put("customDeptIDs", params.getCustomDeptIDs());
      json.put("isAllDept", params.isAllDept());
      json.put("personInfo", params.getPersonInfo());
      json.put("deptSelectAble", params.isDeptSelectAble());
      json.put("judgeImPermission", params.isJudgeImPermission());
      json.put("judgeMailPermission", params.isJudgeMailPermission());
      json.put("headTitle", params.getHeadTitle());
      json.put("hiddenPhone", params.getStateHiddenPhone());
      json.put("callbackIndex", params.getCallbackIndex());
      json.put("allowSelectSelf", params.isAllowSelectSelf());
      json.put("allowSelectNoPerson", params.isAllowSelectNoPerson());
      List<String> selectedPersons = params.getSelectedPersons();
      json.put("selectedPersons", new JSONArray(selectedPersons));
      List<String> selectedDeptIds = params.getSelectedDeptIds();
      json.put("selectedDepts", new JSONArray(selectedDeptIds));
      // Only multi-choice mode adds newSelectedPersons, built from the selection map's keys: a key
      // "user123" contributes "123", a bare "user" is dropped as empty, and keys without that
      // prefix are ignored.
      if (params.getMode() == ContactsParams.CONTACT_MULTI_COHICE_MODE) {
        List<String> dbMulPersons = new ArrayList<String>();
        for (String item : selectedContactsMap.keySet()) {
          if (item.startsWith("user")) {
            String person = item.substring("user".length());
            if (!TextUtils.isEmpty(person)) {
              dbMulPersons.add(person);
            }
          }
        }
        json.put("newSelectedPersons", new JSONArray(dbMulPersons));
      }
    } catch (Exception e) {
      MXLog.e("mx_app_warning", e);
    }
    return json.toString();
  }

}
