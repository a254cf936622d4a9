/*
 * Shows a two-pane contact picker: a department list and the people of the selected department,
 * both loaded asynchronously through the kit's ContactManager. Callers must call setParam, then
 * init, then loadData; init reads the mode from the param (100 view, 101 multi, 102 single) and
 * routes clicks from both lists to onItemClick. Selections live in PersonAdapter's static
 * selectedContactsMap, keyed "user"+person id, and in multi mode they are mirrored by avatar chips
 * in a horizontal strip tracked by selectedViewsMap. Results and select-all changes reach the host
 * only as Messages to the Handler given to setViewHandle.
 */
package com.welbefen.client.contact.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.client.R;
import com.welbefen.client.contact.adapter.DeptAdapter;
import com.welbefen.client.contact.adapter.PersonAdapter;
import com.welbefen.client.contact.bean.CustomContactParam;
import com.welbefen.client.contact.bean.CustomDept;
import com.welbefen.client.contact.bean.CustomPerson;
import com.welbefen.client.contact.bean.ICustomContact;
import com.welbefen.client.util.Utils;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.api.callback.MXCommonCallBack;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.ContactDepartment;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 自定义联系人view
 */
public class CustomContactView extends LinearLayout implements AdapterView.OnItemClickListener {
	private ListView deptListView;
	private DeptAdapter deptAdapter;
	private PersonAdapter personAdapter;
	private ListView personListView;
	private ProgressBar deptLoading, personLoading;
	private Context mContext;
	/**
	 * Id of the logged-in user, set in init. It leads the comma-joined id string of every result
	 * and is checked against clicked people when isAllowSelectSelf is false.
	 */
	private int currentUserID;
	/**
	 * Receives CHOICE_RESULT carrying a ContactsResult, and CHOICE_SELECT_ALL or CHOICE_CANCEL_ALL
	 * telling the host which toggle action to offer. While it is null, messages are dropped and
	 * the selection map is not cleared.
	 */
	private Handler viewHandle;
	private CustomContactParam param;
	public HorizontalScrollView addresSelectdScroll;
	private LinearLayout contact_select_layout;
    private Button selectFinishBtn;
    public static final int CHOICE_RESULT = 1;
    public static final int CHOICE_SELECT_ALL = 2;
    public static final int CHOICE_CANCEL_ALL = 3;
    public static final int CANCEL_PAGE = 4;

    private LinearLayout selectedAvatarLayout;
	/**
	 * Maps "user"+person id to that person's chip in selectedAvatarLayout, so the chip can be
	 * found and removed on deselection and is never added twice.
	 */
	private Map<String, View> selectedViewsMap = new HashMap<String, View>();

	public CustomContactView(Context context) {
		super(context);
		mContext = context;
	}

	public CustomContactView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public CustomContactView(Context context, AttributeSet attrs, int defStyleAttr){
		super(context, attrs, defStyleAttr);
		mContext = context;
	}

	/**
	 * setParam must come first, because the mode check reads param. In multi mode the kit's
	 * earlier selection is restored into the map and the button label is set before the adapters
	 * exist; this works because selectedContactsMap is static. With no logged-in user the method
	 * returns after adding the layout, leaving the adapters and click listeners unset.
	 */
	public void init() {
		View view = View.inflate(mContext,R.layout.contact_view_layout, null);
		contact_select_layout = (LinearLayout)view.findViewById(R.id.contact_select_layout);
		deptLoading = (ProgressBar) view.findViewById(R.id.contact_dept_loading);
		personLoading = (ProgressBar) view.findViewById(R.id.contact_person_loading);
		deptListView = (ListView) view.findViewById(R.id.contact_dept_list);
		personListView = (ListView) view.findViewById(R.id.contact_person_list);
		selectFinishBtn = (Button) view.findViewById(R.id.select_finish_btn);

        selectedAvatarLayout = (LinearLayout)view.findViewById(R.id.selectd_avatar);
        addresSelectdScroll = (HorizontalScrollView)view.findViewById(R.id.selectd_scroll);
		// 101: 多选模式
		if (param.getMode() == 101) {
			contact_select_layout.setVisibility(VISIBLE);
			handleNewSelectedPersons();
            refreshContactSelectedButton();
		} else {
			contact_select_layout.setVisibility(GONE);
		}
		addView(view,
                new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));

		MXCurrentUser currentUser = MXAPI.getInstance(mContext)
				.currentUser();

		if (currentUser == null) {
			return;
		}
		currentUserID = currentUser.getId();
		deptAdapter = new DeptAdapter(mContext);
		deptListView.setAdapter(deptAdapter);
		personAdapter = new PersonAdapter(mContext);
		personAdapter.setParam(param);
		personListView.setAdapter(personAdapter);
		deptListView.setOnItemClickListener(this);
		personListView.setOnItemClickListener(this);
		selectFinishBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMultiResult();
			}
		});
	}

	/**
	 * 加载数据
	 */
	public void loadData() {
		// Both spinners are shown here. The person spinner is hidden by the person load, or
		// directly below when there are no departments.
		deptLoading.setVisibility(View.VISIBLE);
		personLoading.setVisibility(View.VISIBLE);
		MXUIEngine.getInstance().getContactManager()
                .getContactAllDept(mContext,
				new MXCommonCallBack() {
					@Override
					public void onSuccess(final Object depts) {
						deptLoading.setVisibility(View.GONE);
						// The callback result is cast to String and parsed. The first department
						// becomes the selected one, and its people are loaded at once.
						List<ICustomContact> deptList = CustomDept.parse((String) depts);
						if (!deptList.isEmpty()) {
							CustomDept customDept = (CustomDept) deptList.get(0);
							deptAdapter.setSelectedDept(customDept);
							deptAdapter.setDeptList(deptList);

							getPersonInfoByDeptCode(customDept.getDept_id());
						} else {
							personLoading.setVisibility(View.GONE);
						}
					}

					@Override
					public void mxError(final Object errorMessage) {
						deptLoading.setVisibility(View.GONE);
						personLoading.setVisibility(View.GONE);
					}
				});

	}

	/**
	 * 设置自定义参数
	 *
	 * @param param
	 */
	public void setParam(CustomContactParam param) {
		this.param = param;
	}

	/**
	 * Loads the department's people into the person list and then works out the select-all state.
	 * The department flag starts true and turns false at the first person whose key is missing
	 * from the selection map.
	 */
	private void getPersonInfoByDeptCode(final int deptID) {
		personLoading.setVisibility(View.VISIBLE);
		MXUIEngine.getInstance().getContactManager()
                .getPersonInfoByDeptID(mContext,
				deptID, false, true, true,
				new MXCommonCallBack() {
					@Override
					public void onSuccess(Object object) {
						personLoading.setVisibility(View.GONE);
						List<ICustomContact> list = CustomPerson.parse(object);
                        personAdapter.setPersonList(list);
                        ((CustomDept) deptAdapter.getSelectedDept())
                                .setSelectAll(true);
                        for (ICustomContact iCustomContact : list) {
                            CustomPerson person = (CustomPerson) iCustomContact;
                            if (!personAdapter.selectedContactsMap
                                    .containsKey("user"
                                            + String.valueOf(person
                                            .getPerson_id()))) {
                                ((CustomDept) deptAdapter.getSelectedDept())
                                        .setSelectAll(false);
                                break;
                            }
                        }
                        // If all are selected it sends CHOICE_CANCEL_ALL so the host offers
                        // cancelling; otherwise it sends CHOICE_SELECT_ALL. An empty department
                        // leaves the flag true, so it also sends CHOICE_CANCEL_ALL.
                        if (((CustomDept) deptAdapter.getSelectedDept())
                                .isSelectAll()) {
                            Message message = Message.obtain();
                            message.what = CHOICE_CANCEL_ALL;
                            if (viewHandle != null) {
                                viewHandle.sendMessage(message);
                            }
                        } else {
                            Message message = Message.obtain();
                            message.what = CHOICE_SELECT_ALL;
                            if (viewHandle != null) {
                                viewHandle.sendMessage(message);
                            }
                        }
					}

					@Override
					public void mxError(Object errorMessage) {
						personLoading.setVisibility(View.GONE);
					}
				});
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Clicks from both lists arrive here and are told apart by the list's view id.
		if (parent.getId() == R.id.contact_dept_list) {
			CustomDept item = (CustomDept) deptAdapter.getItem(position);
			deptAdapter.setSelectedDept(item);
			deptAdapter.notifyDataSetChanged();
			getPersonInfoByDeptCode(item.getDept_id());
		}else if (parent.getId() == R.id.contact_person_list) {
			CustomPerson item = (CustomPerson) personAdapter.getItem(position);
			// 100: 仅查看成员, 101: 多选, 102: 单选
			if(param.getMode() == 100){
				MXAPI.getInstance(mContext).viewPersonInfo(
						item.getPerson_id());
			}else if(param.getMode() == 101){
				// In multi mode a click is ignored in these cases: the person's id is in the
				// param's preset list; a required permission bit is unset (0x2 when IM permission
				// is judged, 0x4 when mail permission is judged); mail is judged and the address
				// is missing or fails Utils.checkEmail, where a toast explains why; or the person
				// is the current user and selecting self is not allowed.
				if(!allowPeopleSelected(item)) {
					return;
				}
                if(param.isJudgeImPermission() && (item.getPermission() & 0x2) != 0x2 ) {
                    return;
                }
                if(param.isJudgeMailPermission() && (item.getPermission() & 0x4) != 0x4 ) {
                    return;
                }
                if(param.isJudgeMailPermission() && (item.getEmail() == null || "".equals(item.getEmail()) || !Utils.checkEmail(item.getEmail()))) {
                    Utils.toast(mContext, mContext.getString(R.string.toast_contact_selected_not_set_mail_address_pls_set), Toast.LENGTH_SHORT);
                    return;
                }
                if(!param.isAllowSelectSelf() && item.getPerson_id() == currentUserID) {
                    return;
                }
				ImageView iconView =  (ImageView) view.findViewById(R.id.selectIcon);
				// Whether the row is selected is read from the shared map, not from the icon. The
				// icon is set to the new state, and handleSelectedView updates the map, the chip
				// strip and the button.
				if(PersonAdapter.selectedContactsMap.keySet().contains("user"+String.valueOf(item.getPerson_id()))){
					iconView.setBackgroundResource(R.drawable.icon_checkbox_no_check);
					handleSelectedView(false,item);
				}else{
					iconView.setBackgroundResource(R.drawable.icon_checkbox_selected);
					handleSelectedView(true, item);
				}
			}else if(param.getMode() == 102){
                if(param.isJudgeImPermission() && (item.getPermission() & 0x2) != 0x2 ) {
                    return;
                }
                if(param.isJudgeMailPermission() && (item.getPermission() & 0x4) != 0x4 ) {
                    return;
                }
                if(param.isJudgeMailPermission() && (item.getEmail() == null || "".equals(item.getEmail()) || !Utils.checkEmail(item.getEmail()))) {
                    Utils.toast(mContext, mContext.getString(R.string.toast_contact_selected_not_set_mail_address_pls_set), Toast.LENGTH_SHORT);
                    return;
                }
                if(!param.isAllowSelectSelf() && item.getPerson_id() == currentUserID) {
                    return;
                }
				// Single mode reuses the multi-result path: the one person is put in the map and
				// sent at once with CHOICE_RESULT, together with any entries already in the map.
				PersonAdapter.selectedContactsMap.put("user" + String.valueOf(item.getPerson_id()), item);
				sendMultiResult();
			}
		}
	}

	/**
	 * 刷新按钮状态
	 */
	private void refreshContactSelectedButton() {
		// The label is the ok_number format filled with the selection count. With nothing
		// selected, the button stays enabled only when isAllowSelectNoPerson is true.
		int contactSelectLength = personAdapter.selectedContactsMap.size();
		selectFinishBtn.setText(String.format(mContext.getString(R.string.ok_number),contactSelectLength));
		if (contactSelectLength == 0) {
            if(param.isAllowSelectNoPerson()) {
                selectFinishBtn.setEnabled(true);
            }else{
                selectFinishBtn.setEnabled(false);
            }
		} else {
			selectFinishBtn.setEnabled(true);
		}

	}

	/**
	 *  将MXKit最新的选择人转为本地类型缓存带Map中
	 */
	private void handleNewSelectedPersons(){
		// Copies the kit's previously selected ContactPeople into selectedContactsMap as
		// CustomPerson entries under the same "user"+id keys, so they count as selected here.
		List<ContactPeople> newSelectedPersons = MXUIEngine.getInstance().getContactManager().getHasSelectedPersons();
		List<ICustomContact> list = CustomPerson.parse(newSelectedPersons);
		for(ICustomContact item : list) {
			CustomPerson item1 = (CustomPerson) item;
			personAdapter.selectedContactsMap.put("user"
                    + String.valueOf(item1.getPerson_id()), item1);
		}
	}
	/**
	 * Returns false for anyone whose id, as a string, equals an entry of the param's
	 * selected-persons list; for example, the list ["12"] blocks person 12. A null list allows
	 * everyone.
	 */
	private boolean allowPeopleSelected(CustomPerson person){
		if (param.getSelectedPersons() == null)
			return true;

		for (String personIDStr : param.getSelectedPersons()) {
			if (TextUtils.equals(personIDStr,
					String.valueOf(person.getPerson_id()))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Selecting builds a chip. Unless selectedViewsMap already holds one for the person, it
	 * inserts the chip, records the person in both maps and scrolls the strip. Deselecting removes
	 * the map entry and any chip. The button label is refreshed afterwards, except when the chip
	 * already existed.
	 */
	private void handleSelectedView(boolean isSelected,
									  final CustomPerson person) {
		if (isSelected) {
			LinearLayout avatarLayout = (LinearLayout)inflate(mContext, R.layout.contact_list_selected_item, null);
			ImageView avatar = (ImageView) avatarLayout
					.findViewById(R.id.seleced_avatar);
			TextView name = (TextView) avatarLayout
					.findViewById(R.id.seleced_name);
            LayoutParams params =new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Margins depend on whether anything was selected before this person: the first chip
			// gets 0 left and 10 right, and later chips get 10 on both sides.
			if (!personAdapter.selectedContactsMap.isEmpty()) {
				params.setMargins(10,0,10,0);
			} else {
				params.setMargins(0, 0, 10, 0);
			}
            avatarLayout.setLayoutParams(params);
			ImageLoader.getInstance().displayImage(person.getAvatar_url(), avatar);
			name.setText(person.getPerson_name());
			if (selectedViewsMap
					.keySet()
					.contains("user" + String.valueOf(person.getPerson_id()))) {
				return;
			}
			// Inserting at getChildCount() - 1 keeps the "+" tile added by fillSelectedBottom at
			// the end of the strip.
			selectedAvatarLayout.addView(avatarLayout,
					selectedAvatarLayout.getChildCount() - 1);
			personAdapter.selectedContactsMap.put("user"
                    + String.valueOf(person.getPerson_id()), person);
			selectedViewsMap.put("user"+String.valueOf(person.getPerson_id()),avatarLayout);
			avatarLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					handleSelectedView(false, person);
					personAdapter.notifyDataSetChanged();
				}
			});
            scrollToEnd();
		} else {
			personAdapter.selectedContactsMap.remove("user" + String.valueOf(person.getPerson_id()));
			View finishView = selectedViewsMap.get("user"+String.valueOf(person.getPerson_id()));
			if(finishView!=null) {
				selectedAvatarLayout.removeView(finishView);
				selectedViewsMap.remove("user"+person.getPerson_id());
			}
		}
        refreshContactSelectedButton();
	}

    private void scrollToEnd() {
        // Posted with a 10 ms delay rather than run inline, so the strip's width is read after the
        // new chip has been added.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    // The scroll target is how far the strip overflows the visible width, plus 25.
                    // For example, content 800 wide in a 600 viewport gives 225; content narrower
                    // than the viewport gives 0.
                    int offset = selectedAvatarLayout.getMeasuredWidth()
                            - addresSelectdScroll.getWidth();
                    if (offset < 0)
                        offset = 0;
                    else if (offset > 0)
                        offset += 25;
                    addresSelectdScroll.smoothScrollTo(offset, 0);
                } catch (Exception e) {
                    MXLog.e("mx_app_warning", e);
                }
            }
        }, 10L);
    }

    /**
     * 填充底部选择view
     */
    public void fillSelectedBottom() {
        if (personAdapter.selectedContactsMap.isEmpty()) {
            selectedAvatarLayout.removeAllViews();
            LinearLayout avatarLayout = (LinearLayout) inflate(mContext, R.layout.contact_list_selected_item, null);
            ImageView avatar = (ImageView) avatarLayout
                    .findViewById(R.id.seleced_avatar);
            avatar.setImageResource(R.drawable.icon_add_member);
            selectedAvatarLayout.addView(avatarLayout);
        } else {
            selectedViewsMap.clear();
            selectedAvatarLayout.removeAllViews();
            //添加"+"
            LinearLayout avatarLayout = (LinearLayout) inflate(mContext, R.layout.contact_list_selected_item, null);
            ImageView avatar = (ImageView) avatarLayout
                    .findViewById(R.id.seleced_avatar);
            avatar.setImageResource(R.drawable.icon_add_member);
            selectedAvatarLayout.addView(avatarLayout);
            Iterator<Map.Entry<String, ICustomContact>> selectionIter = personAdapter.selectedContactsMap.entrySet().iterator();
            while (selectionIter.hasNext()) {
                Map.Entry<String, ICustomContact> selectionEntry = selectionIter.next();
                CustomPerson member = (CustomPerson) selectionEntry
                        .getValue();
                handleSelectedView(true, member);
            }
        }
    }

    /**
     * 发送多人选择结果
     */
    private void sendMultiResult() {
        sendMultiResult(CHOICE_RESULT);
    }

	/**
	 * Builds a ContactsResult from the CustomPerson entries of the map. Each becomes a WBPersonPO,
	 * is appended to the id string and is saved to the kit's person cache. The id string starts
	 * with currentUserID; for example, user 7 with 12 and 15 selected gives "7,12,15" in the map's
	 * iteration order. The department list and department id string stay empty.
	 */
	public void sendMultiResult(int what) {
		List<WBPersonPO> personResult = new ArrayList<>();
		ArrayList<ContactDepartment> departmentResult = new ArrayList<>();
		StringBuffer useridSB = new StringBuffer(String.valueOf(currentUserID));

        StringBuffer deptidSB = new StringBuffer();
        for (Map.Entry<String, ICustomContact> next : personAdapter.selectedContactsMap.entrySet()) {
            ICustomContact item  = next.getValue();
			if(item instanceof  CustomPerson) {
				CustomPerson personEntry = (CustomPerson) item;
				WBPersonPO personModel = new WBPersonPO();
				cloneContactToWBPerson(personEntry, personModel);
				personResult.add(personModel);
				useridSB.append(",");
				useridSB.append(personModel.getId());

				// 实时保存缓存人员信息
				MXAPI.getInstance(mContext).saveCachePerson(
						mContext,
						personEntry.getPerson_id(),
						personEntry.getPerson_name(),
						personEntry.getPinyin(),
						personEntry.getAvatar_url(),
						personEntry.getLogin_name());
			}
		}
		ContactsResult result = new ContactsResult();
		result.setDepartmentResult(departmentResult);
		result.setPersonResult(personResult);
		result.setDeptidSB(deptidSB);
		result.setUseridSB(useridSB);
        Message message = Message.obtain();
        message.what = what;
        message.obj = result;
        if (viewHandle != null) {
            viewHandle.sendMessage(message);
            // The map is cleared only after the message is sent, so without a Handler the
            // selection is kept.
            personAdapter.selectedContactsMap.clear();
        }
	}
	
    /**
     * Copies the person's fields onto the kit model, mapping the mobile number to cellvoice1.
     */
    protected void cloneContactToWBPerson(CustomPerson personEntry, WBPersonPO personModel) {
        personModel.setId(personEntry.getPerson_id());
        personModel.setName(personEntry.getPerson_name());
        personModel.setAvatar_url(personEntry.getAvatar_url());
        personModel.setPinyin(personEntry.getPinyin());
        personModel.setRole_code(personEntry.getRole_code());
        personModel.setEmail(personEntry.getEmail());
        personModel.setLogin_name(personEntry.getLogin_name());
        personModel.setDept_id(personEntry.getDept_id());
        personModel.setDept_name(personEntry.getDept_name());
        personModel.setDept_code(personEntry.getDept_code());
        personModel.setCellvoice1(personEntry.getMobile_number());
    }


	/**
	 * 设置回调Handle
	 *
	 * @param viewHandle
	 */
	public void setViewHandle(Handler viewHandle) {
		this.viewHandle = viewHandle;

	}

    /**
     * 全选操作
     */
    private void selectAll() {
        // Selects every person in the current list, which also adds their chips and map entries.
        // It then marks the department all-selected and sends CHOICE_CANCEL_ALL so the host offers
        // cancelling next.
        List<ICustomContact> list = personAdapter.getPersonList();
        for(ICustomContact item : list) {
            handleSelectedView(true,(CustomPerson)item);
        }
        personAdapter.notifyDataSetChanged();
        ((CustomDept) deptAdapter.getSelectedDept()).setSelectAll(true);
        Message message = Message.obtain();
        message.what = CHOICE_CANCEL_ALL;
        if (viewHandle != null) {
            viewHandle.sendMessage(message);
        }
    }

    /**
     * 取消全选
     */
    private void cancelAll() {
        // Deselects every listed person, removing their chips and map entries. It then marks the
        // department not all-selected and sends CHOICE_SELECT_ALL.
        List<ICustomContact> list = personAdapter.getPersonList();
        for(ICustomContact item : list) {
            handleSelectedView(false,(CustomPerson)item);
        }
        personAdapter.notifyDataSetChanged();
        ((CustomDept) deptAdapter.getSelectedDept()).setSelectAll(false);
        Message message = Message.obtain();
        message.what = CHOICE_SELECT_ALL;
        if (viewHandle != null) {
            viewHandle.sendMessage(message);
        }
    }

    /**
     * Toggles based on the selected department's flag, as last set by the person load, selectAll
     * or cancelAll.
     */
    public void handleSelectAll() {
        if (((CustomDept) deptAdapter.getSelectedDept())
                .isSelectAll()) {
            cancelAll();
        } else {
            selectAll();
        }
    }
}
