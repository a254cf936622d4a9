/*
 * Bridges web-page contact-picker requests to the native contact chooser and sends the chosen
 * people or departments back to the page as JSON. execute reads each action's arguments into
 * ContactsParams through selectUser or selectDeptments, which start the chooser with a request
 * code that records single or multi mode. onActivityResult turns the returned ContactsResult into
 * JSON and hands it to onUserSelectListener, which forwards it to the CallbackContext of the
 * latest execute call. Because that listener is a field replaced on every call, a chooser result
 * is delivered to whichever call came last.
 */
package com.welbefen.kit.plugin.web.contacts;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.contact.ContactDepartment;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.contact.ContactDetailPublicActivity;
import com.welbefen.kit.ui.contacts.ContactIntentAdapter;
import com.welbefen.kit.ui.web.WebManager;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.engine.mx.MXCordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contacts extends MXCordovaPlugin {

	/**
	 * Set afresh at the top of every execute call, for any action, and read by onActivityResult
	 * and rebackDepartmentDatas; it is null until the first execute.
	 */
	private WebManager.OnUserSelectListener onUserSelectListener;

	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

		// The listener captures this call's callbackContext, so a picker result only reaches the
		// page if no other action ran on this plugin in between.
		onUserSelectListener = new WebManager.OnUserSelectListener() {

			// The String overloads are no-ops; only the JSONObject overloads used by
			// onActivityResult send anything.
			@Override
			public void onSingleSelect(String callbackMethod) {
			}

			@Override
			public void onSingleSelect(JSONObject result) {
				callbackContext.success(result);
			}

			@Override
			public void onMutiSelect(String callbackMethod) {
			}

			@Override
			public void onMutiSelect(JSONObject result) {
				callbackContext.success(result);
			}
		};
		// Returning false tells Cordova the action is not handled; this is also where any
		// unmatched action ends up.
		if (TextUtils.isEmpty(action)) {
			return false;
		}
		if (action.equals("selectUsers")) {
			JSONObject paramsJson = null;
			// Arguments come either as one object at index 0 or as positional values; if index 0
			// is not an object, getJSONObject throws, the error is logged and paramsJson stays
			// null, selecting the positional branch.
			try {
				paramsJson = args.getJSONObject(0);
			} catch (Exception e) {
				MXLog.e("mx_app_warning", e);
			}

			boolean enableSelectDept = false;
			String orgIds = "";
			boolean personalContactEnable = false;
			boolean canSelectSelf = true;
			List<String> selectedUsers = new ArrayList<String>();
			boolean adminPermission = true;
			int atMost = 0;
			List<String> contains = new ArrayList<>();
			List<String> selectDeptIds = new ArrayList<>();
			boolean disableEnterSelectedDept = false;
			String inCustomParam = null;

			// Positional order is enableSelectDept, org id array, personalContactEnable,
			// canSelectSelf, selected user ids, adminPermission, atMost; disableEnterSelectedDept,
			// custom user ids, extra param and selected departments stay at their defaults here.
			if (paramsJson == null) {
				try {
					// optBoolean gives false for a missing or non-boolean value instead of
					// throwing.
					enableSelectDept = args.optBoolean(0);
				} catch (Exception e) {
					MXLog.e("mx_app_warning", e);
				}
				JSONArray appendOrgIDs = args.optJSONArray(1);
				if (appendOrgIDs != null) {
					// Org ids are passed on as one comma-separated string, e.g. [5, 9] becomes
					// "5,9".
					orgIds = StringUtils.join(appendOrgIDs, ",");
				}

				try {
					personalContactEnable = args.optBoolean(2);
				} catch (Exception e) {
					MXLog.e("mx_app_warning", e);
				}

				try {
					// getBoolean throws when index 3 is missing, so canSelectSelf keeps its
					// default true; the selectUser action uses optBoolean and gets false instead.
					canSelectSelf = args.getBoolean(3);
				} catch (Exception e) {
					MXLog.e("mx_app_warning", e);
				}
				JSONArray selectedUserarray = args.optJSONArray(4);
				if (selectedUserarray != null && selectedUserarray.length() > 0) {

					for (int i = 0; i < selectedUserarray.length(); i++) {
						// Ids are stored as strings, e.g. 42 becomes "42"; a non-numeric entry
						// makes getInt throw a JSONException that is not caught here and leaves
						// execute.
						selectedUsers.add(String.valueOf(selectedUserarray.getInt(i)));
					}
				}

				try {
					// optBoolean returns false when index 5 is absent, so adminPermission ends up
					// false rather than its initial true.
					adminPermission = args.optBoolean(5);
				} catch (Exception e) {
					MXLog.e("mx_app_warning", e);
				}

				try {
					// optInt yields 0 when index 6 is absent or not a number.
					atMost = args.optInt(6);
				} catch (Exception e) {
					MXLog.e("mx_app_warning", e);
				}

			} else {
				try {
					enableSelectDept = paramsJson.optBoolean("enableSelectDept");
				} catch (Exception e) {
					MXLog.e("mx_app_warning", e);
				}
				// The key is read exactly as spelled; a page sending a different spelling gets no
				// custom departments.
				JSONArray appendOrgIDs = paramsJson.optJSONArray("cutomDeptReferencesIDS");
				if (appendOrgIDs != null) {
					orgIds = StringUtils.join(appendOrgIDs, ",");
				}
				try {
					personalContactEnable = paramsJson.optBoolean("personalContactEnable");
				} catch (Exception e) {
					MXLog.e("mx_app_warning", e);
				}
				try {
					// A missing key gives false here, so in object form the user cannot select
					// themselves unless canSelectSelf is sent as true.
					canSelectSelf = paramsJson.optBoolean("canSelectSelf");
				} catch (Exception e) {
					MXLog.e("mx_app_warning", e);
				}

				JSONArray selectedUserarray = paramsJson.optJSONArray("selectedUsers");
				if (selectedUserarray != null && selectedUserarray.length() > 0) {

					for (int i = 0; i < selectedUserarray.length(); i++) {
						selectedUsers.add(String.valueOf(selectedUserarray.getInt(i)));
					}
				}

				try {
					adminPermission = paramsJson.optBoolean("adminPermission");
				} catch (Exception e) {
					MXLog.e("mx_app_warning", e);
				}

				try {
					atMost = paramsJson.optInt("atMost");
				} catch (Exception e) {
					MXLog.e("mx_app_warning", e);
				}

				try {
					disableEnterSelectedDept = paramsJson.optBoolean("disableEnterSelectedDept");
				} catch (Exception e) {
					MXLog.e("mx_app_warning", e);
				}
				try {
					// When the key is absent, optJSONArray returns null and the loop throws; the
					// catch logs it and contains stays empty.
					JSONArray customUserIds = paramsJson.optJSONArray("customUserIDS");
					for (int i = 0; i < customUserIds.length(); i++) {
						contains.add(customUserIds.getString(i));
					}
				} catch (Exception e) {
					MXLog.e("mx_app_warning", e);
				}

				try {

					// A missing extraParam makes optJSONObject return null, the toString call
					// throws, and inCustomParam stays null.
					inCustomParam = paramsJson.optJSONObject("extraParam").toString();

				} catch (Exception e) {
					MXLog.e("mx_app_warning", e);
				}

				try {
					// Errors here, such as a non-numeric department id, are dropped without
					// logging, keeping any ids added before the failure.
					JSONArray selectedDeptarray = paramsJson.optJSONArray("selectedDepts");
					if (selectedDeptarray != null && selectedDeptarray.length() > 0) {
						for (int i = 0; i < selectedDeptarray.length(); i++) {
							selectDeptIds.add(String.valueOf(selectedDeptarray.getInt(i)));
						}
					}
				} catch (Exception e) {

				}
			}

			// The true argument requests multi-select, which selectUser maps to mode 101 and
			// request code 18882.
			selectUser(
					cordova.getActivity(),
					true,
					enableSelectDept,
					personalContactEnable,
					orgIds,
					canSelectSelf,
					selectedUsers,
					adminPermission,
					atMost,
					disableEnterSelectedDept,
					contains,
					inCustomParam,
					selectDeptIds);
			// Returning true only means the chooser was started; the page gets its data later
			// through the listener.
			return true;
		} else if (action.equals("selectUser")) {
			// Same parsing as selectUsers except that selected user ids stay Integers and
			// canSelectSelf uses optBoolean.
			JSONObject paramsJson = null;
			try {
				paramsJson = args.getJSONObject(0);
			} catch (Exception e) {
				MXLog.e("mx_app_warning", e);
			}
			boolean enableSelectDept = false;
			String orgIds = "";
			boolean personalContactEnable = false;
			boolean canSelectSelf = true;
			List<Integer> selectedUsers = new ArrayList<Integer>();
			boolean adminPermission = true;
			int atMost = 0;
			boolean disableEnterSelectedDept = false;
			String inCustomParam = null;
			List<String> contains = new ArrayList<>();
			List<String> selectDeptIds = new ArrayList<>();
			if (paramsJson == null) {
				try {
					enableSelectDept = args.optBoolean(0);
				} catch (Exception e) {
					MXLog.e("mx_app_warning", e);
				}
				JSONArray appendOrgIDs = args.optJSONArray(1);
				if (appendOrgIDs != null) {
					orgIds = StringUtils.join(appendOrgIDs, ",");
				}

				try {
					personalContactEnable = args.optBoolean(2);
				} catch (Exception e) {
					MXLog.e("mx_app_warning", e);
				}

				try {
					canSelectSelf = args.optBoolean(3);
				} catch (Exception e) {
					MXLog.e("mx_app_warning", e);
				}
				JSONArray selectedUserarray = args.optJSONArray(4);
				if (selectedUserarray != null && selectedUserarray.length() > 0) {

					for (int i = 0; i < selectedUserarray.length(); i++) {
						selectedUsers.add(selectedUserarray.getInt(i));
					}
				}

				try {
					adminPermission = args.optBoolean(5);
				} catch (Exception e) {
					MXLog.e("mx_app_warning", e);
				}
				try {
					atMost = args.optInt(6);
				} catch (Exception e) {
					MXLog.e("mx_app_warning", e);
				}
			} else {

				try {
					enableSelectDept = paramsJson.optBoolean("enableSelectDept");
				} catch (Exception e) {
					MXLog.e("mx_app_warning", e);
				}
				JSONArray appendOrgIDs = paramsJson.optJSONArray("cutomDeptReferencesIDS");
				if (appendOrgIDs != null) {
					orgIds = StringUtils.join(appendOrgIDs, ",");
				}
				try {
					personalContactEnable = paramsJson.optBoolean("personalContactEnable");
				} catch (Exception e) {
					MXLog.e("mx_app_warning", e);
				}

				try {
					canSelectSelf = paramsJson.optBoolean("canSelectSelf");
				} catch (Exception e) {
					MXLog.e("mx_app_warning", e);
				}

				JSONArray selectedUserarray = paramsJson.optJSONArray("selectedUsers");
				if (selectedUserarray != null && selectedUserarray.length() > 0) {
					for (int i = 0; i < selectedUserarray.length(); i++) {
						selectedUsers.add(selectedUserarray.getInt(i));
					}
				}
				try {
					adminPermission = paramsJson.optBoolean("adminPermission");
				} catch (Exception e) {
					MXLog.e("mx_app_warning", e);
				}
				try {
					atMost = paramsJson.optInt("atMost");
				} catch (Exception e) {
					MXLog.e("mx_app_warning", e);
				}
				try {
					disableEnterSelectedDept = paramsJson.optBoolean("disableEnterSelectedDept");
				} catch (Exception e) {
					MXLog.e("mx_app_warning", e);
				}
				try {
					JSONArray customUserIds = paramsJson.optJSONArray("customUserIDS");
					for (int i = 0; i < customUserIds.length(); i++) {
						contains.add(customUserIds.getString(i));
					}
				} catch (Exception e) {
					MXLog.e("mx_app_warning", e);
				}

				try {

					inCustomParam = paramsJson.optJSONObject("extraParam").toString();

				} catch (Exception e) {
					MXLog.e("mx_app_warning", e);
				}

				try {
					JSONArray selectedDeptarray = paramsJson.optJSONArray("selectedDepts");
					if (selectedDeptarray != null && selectedDeptarray.length() > 0) {
						for (int i = 0; i < selectedDeptarray.length(); i++) {
							selectDeptIds.add(String.valueOf(selectedDeptarray.getInt(i)));
						}
					}
				} catch (Exception e) {

				}
			}

			// The false argument requests single select, mode 102 and request code 18881.
			selectUser(
					cordova.getActivity(),
					false,
					enableSelectDept,
					personalContactEnable,
					orgIds,
					canSelectSelf,
					selectedUsers,
					adminPermission,
					atMost,
					disableEnterSelectedDept,
					contains,
					inCustomParam,
					selectDeptIds);
			return true;
		} else if (action.equals("showOCU")) {

			// getString throws a JSONException out of execute when index 0 is missing.
			String userIds = args.getString(0);
			Intent intent = new Intent(cordova.getActivity().getBaseContext(), ContactDetailPublicActivity.class);
			intent.putExtra("public_ocu_id", userIds);
			intent.putExtra("conversation_back", true);
			cordova.getActivity().startActivity(intent);

			// Both paths return true once the activity is started, whether or not there
			// is a current user.
			if (MXCacheManager.getInstance().getCurrentUser() == null) {

				return true;
			}
			return true;

		} else if (action.equals("completedSelectUsers")) {

			// The web view listener is looked up by the activity's hashCode as a string, and the
			// raw args are passed on as the window's result.
			MXUIEngine.getInstance()
				.getWebManager()
				.getOnWebViewUIChangeListener(String.valueOf(cordova.getActivity().hashCode()))
				.closeWindowForResult(args);
			// There is no return in this branch, so after success execution reaches the final
			// return false.
			callbackContext.success();

		} else if (action.equals("getOriginUserNames")) {

			// Like the branch above, this one also ends at the final return false after success.
			callbackContext.success(MXUIEngine.getInstance().getContactManager().getOriginalSelectedUsers());

		} else if (action.equals("selectDeptments")) {
			// A missing or non-object index 0 throws a JSONException out of execute.
			JSONObject paramsJson = args.getJSONObject(0);
			selectDeptments(cordova.getActivity(), paramsJson);
			return true;
		}
		return false;
	}

	@Override
	public Object onMessage(String id, Object data) {

		return null;
	}

	/**
	 * Starts a department-only chooser; singleSelect chooses mode 102 with request code 18885,
	 * otherwise mode 101 with 18886, and onActivityResult maps both codes back to
	 * rebackDepartmentDatas.
	 */
	private void selectDeptments(Activity activity, JSONObject paramsJson) {
		boolean singleSelect = false;

		int customDeptId = 0;
		boolean disableEnterSelectedDept = false;
		if (paramsJson != null) {

			// All three keys share one try, so a missing singleSelect skips the other two reads
			// and a missing disableEnterSelectedDept leaves customDeptId at 0.
			try {

				singleSelect = paramsJson.getBoolean("singleSelect");
				disableEnterSelectedDept = paramsJson.getBoolean("disableEnterSelectedDept");
				customDeptId = paramsJson.getInt("customDeptId");
			} catch (JSONException e) {
				MXLog.e("mx_app_warning", e);
			}

		}

		ContactsParams.Builder builder = new ContactsParams.Builder();
		builder.setOnlySelectDeptments(true);
		builder.setDeptSelectAble(true);
		builder.setSelectDeptContainChild(disableEnterSelectedDept);
		builder.setHeadTitle(activity.getString(R.string.mx_contact_only_department));
		builder.setStartDeptID(customDeptId);
		if (!singleSelect) {
			builder.setMode(101);
			ContactIntentAdapter.getInstance().cordovaStartContactActivityForResult(this,activity,
				cordova, builder.build(cordova.getActivity()), 18886);

		} else {
			builder.setMode(102);
			ContactIntentAdapter.getInstance().cordovaStartContactActivityForResult(this,activity,
				cordova, builder.build(cordova.getActivity()), 18885);
		}
	}

	/**
	 * Builds the chooser parameters: the start department is chosen by precedence, org ids first
	 * (-2), then custom user ids (-3), otherwise -1, and the mode and request code follow multi.
	 */
	private void selectUser(Activity activity,
			boolean multi,
			boolean enableChooseDepartment,
			boolean enablePersonalContact,
			String orgIDS,
			boolean canSelectSelf,
			List selectedUsers,
			boolean adminPermission,
			int atMost,
			boolean disableEnterSelectedDept,
			List<String> contains,
			String inCustomParam,
			List<String> selectDeptIds) {

		MXUIEngine.getInstance().getContactManager();
		ContactsParams.Builder builder = new ContactsParams.Builder();
		// When both org ids and custom user ids are given, only the org ids are used and the user
		// ids are ignored.
		if (!TextUtils.isEmpty(orgIDS)) {
			builder.setCustomDept(true);
			builder.setCustomDeptIDs(orgIDS);
			if (enablePersonalContact) {
				builder.setCustomPersonalContactEnable(enablePersonalContact);
			}
			builder.setStartDeptID(-2);
			builder.setJudgeImPermission(false);
		} else if (contains != null && !contains.isEmpty()) {
			builder.setCustomDept(true);
			builder.setCustomUserIDs(contains);
			if (enablePersonalContact) {
				builder.setCustomPersonalContactEnable(enablePersonalContact);
			}
			builder.setStartDeptID(-3);
		} else {
			// Each branch's setJudgeImPermission call is followed by a later one with
			// adminPermission, which is the last value set.
			builder.setJudgeImPermission(true);
			builder.setStartDeptID(-1);
		}

		builder.setAllowSelectSelf(canSelectSelf);
		builder.setDeptSelectAble(enableChooseDepartment);
		// The list may hold Strings (selectUsers) or Integers (selectUser), which is why the
		// parameter is a raw List.
		builder.setSelectedPersons(selectedUsers);
		builder.setJudgeImPermission(adminPermission);
		builder.setAtMost(atMost);
		builder.setSelectDeptContainChild(disableEnterSelectedDept);
		builder.setOutCustomParam(inCustomParam);
		builder.setSelectedDepts(selectDeptIds);

		if (multi) {
			builder.setMode(101);
			ContactIntentAdapter.getInstance().cordovaStartContactActivityForResult(this,activity,
				cordova, builder.build(cordova.getActivity()), 18882);
		} else {
			builder.setMode(102);
			ContactIntentAdapter.getInstance()
				.cordovaStartContactActivityForResult(this,activity,
				 cordova, builder.build(cordova.getActivity()), 18881);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// With no intent, as when the chooser returns no data, nothing is sent and the page
		// callback never fires.
		if (intent == null) {
			return;
		}
		switch (requestCode) {
			case 18881:// 人员单选
				try {

					// Both codes read a ContactsResult stored under "result_for_choice".
					ContactsResult result = (ContactsResult) intent.getSerializableExtra("result_for_choice");

					List<WBPersonPO> persons = result.getPersonResult();
					List<ContactDepartment> deptments = result.getDepartmentResult();
					ContactDepartment deptment = null;
					WBPersonPO res = null;

					// Only one kind of result is used: people if no departments were returned, a
					// department if no people were returned; if both lists are non-empty neither
					// is set and no callback is made.
					if (persons.isEmpty()) {
						deptment = deptments.get(0);
					}
					if (deptments.isEmpty()) {
						res = persons.get(0);
					}
					JSONObject jo = new JSONObject();
					JSONObject result_reback = generateCallBackResult(true, null);
					// A chosen person is sent without a "type" key, while a chosen department
					// carries "type": "department".
					if (res != null) {

						jo.put("id", res.getId());
						jo.put("email", res.getEmail());
						jo.put("name", res.getName());
						jo.put("login_name", res.getLogin_name());
						jo.put("avatar_url", res.getAvatar_url());
						jo.put("dept_id", res.getDept_id());
						jo.put("dept_code", res.getDept_code());
						jo.put("dept_name", res.getDept_name());

						result_reback.put("data", jo);

						if (onUserSelectListener != null) {
							onUserSelectListener.onSingleSelect(result_reback);
						}

					} else if (deptment != null) {
						JSONObject departJo = new JSONObject();
						departJo.put("id", deptment.getId());
						departJo.put("full_name", deptment.getFull_name());
						departJo.put("short_name", deptment.getShort_name());
						departJo.put("dept_id", deptment.getDept_id());
						departJo.put("dept_code", deptment.getDept_code());
						departJo.put("parent_dept_code", deptment.getParent_dept_code());
						departJo.put("parent_dept_id", deptment.getParentDeptID());
						departJo.put("type", "department");
						departJo.put("users_count", deptment.getUsers_count());
						result_reback.put("data", departJo);

						if (onUserSelectListener != null) {
							onUserSelectListener.onSingleSelect(result_reback);
						}

					}

				} catch (JSONException e) {
					MXLog.e("mx_app_warning", e);
				}

				break;
			case 18882:// 人员多选
				try {
					ContactsResult result = (ContactsResult) intent.getSerializableExtra("result_for_choice");

					List<WBPersonPO> persons = result.getPersonResult();
					List<ContactDepartment> deptments = result.getDepartmentResult();

					// People are added before departments, each tagged with "type" as "user" or
					// "department", in the order the chooser returned them.
					JSONArray jArray = new JSONArray();
					if (persons != null) {

						for (int k = 0; k < persons.size(); k++) {
							WBPersonPO model = persons.get(k);
							JSONObject jo = new JSONObject();
							jo.put("id", model.getId());
							jo.put("email", model.getEmail());
							jo.put("name", model.getName());
							jo.put("login_name", model.getLogin_name());
							jo.put("avatar_url", model.getAvatar_url());
							jo.put("dept_id", model.getDept_id());
							jo.put("dept_code", model.getDept_code());
							jo.put("dept_name", model.getDept_name());
							jo.put("type", "user");
							jArray.put(jo);
						}
					}
					if (deptments != null) {
						for (ContactDepartment d : deptments) {
							JSONObject jo = new JSONObject();
							jo.put("id", d.getId());
							jo.put("full_name", d.getFull_name());
							jo.put("short_name", d.getShort_name());
							jo.put("dept_id", d.getDept_id());
							jo.put("dept_code", d.getDept_code());
							jo.put("parent_dept_code", d.getParent_dept_code());
							jo.put("parent_dept_id", d.getParentDeptID());
							jo.put("users_count", d.getUsers_count());
							jo.put("type", "department");
							jArray.put(jo);
						}

					}
					JSONObject result_reback = generateCallBackResult(true, null);
					result_reback.put("data", jArray);

					if (onUserSelectListener != null) {
						// Even an empty selection sends a result whose "data" is an empty array.
						onUserSelectListener.onMutiSelect(result_reback);
					}
				} catch (JSONException e) {
					MXLog.e("mx_app_warning", e);
				}
				break;
			case 18885:
				rebackDepartmentDatas(intent, true);
				break;
			case 18886:
				rebackDepartmentDatas(intent, false);
				break;
		}
	}

	/**
	 * Sends departments as an array even for single select; singleSelect only picks which listener
	 * method receives it.
	 */
	private void rebackDepartmentDatas(Intent intent, boolean singleSelect) {
		ContactsResult result = (ContactsResult) intent.getSerializableExtra("result_for_choice");
		List<ContactDepartment> deptments = result.getDepartmentResult();
		JSONArray jArray = new JSONArray();
		if (deptments != null) {
			for (ContactDepartment d : deptments) {
				JSONObject jo = new JSONObject();
				// A failing put is logged and the partly filled object is still appended to the
				// array.
				try {
					jo.put("id", d.getId());
					jo.put("full_name", d.getFull_name());
					jo.put("short_name", d.getShort_name());
					jo.put("dept_id", d.getDept_id());
					jo.put("dept_code", d.getDept_code());
					jo.put("parent_dept_code", d.getParent_dept_code());
					jo.put("parent_dept_id", d.getParentDeptID());
					jo.put("users_count", d.getUsers_count());
					jo.put("type", "department");
				} catch (JSONException e) {
					MXLog.e("mx_app_warning", e);
				}
				jArray.put(jo);
			}

		}

		// The result wraps the array under "data" in the object from generateCallBackResult(true,
		// null), as in the people cases.
		JSONObject result_reback = generateCallBackResult(true, null);
		try {
			result_reback.put("data", jArray);
		} catch (JSONException e) {
			MXLog.e("mx_app_warning", e);
		}
		if (onUserSelectListener != null) {
			if (singleSelect)
				onUserSelectListener.onSingleSelect(result_reback);
			else
				onUserSelectListener.onMutiSelect(result_reback);
		}
	}

}
