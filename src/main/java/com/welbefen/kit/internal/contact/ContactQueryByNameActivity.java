/*
 * Searches contacts by name as the user types, lists the matches and opens a contact's detail
 * screen when a row is tapped. Text changes are debounced and delivered on the main thread to
 * searchListView. That method clears the list for blank input, rejects text that
 * StringUtils.checkNumber accepts, and otherwise calls queryPersonalData. Each query clears
 * personalData, bumps queryToken and asks ContactService. Only the callback whose token is still
 * current fills the list and rebuilds the adapter. personalData is the single list read by the
 * adapter, the row click listener and ContactListHandler, so row positions index into it directly.
 */
package com.welbefen.kit.internal.contact;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jakewharton.rxbinding2.widget.RxTextView;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.dialog.ContactCallBottomDialog;
import com.welbefen.kit.internal.contact.adapter.ContactsAdapter;
import com.welbefen.kit.internal.core.service.ContactService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.contacts.ContactManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 通过用户名查询联系人
 */
@SuppressLint("UseSparseArrays")
public class ContactQueryByNameActivity extends BaseActivity {

	// 列表视图
	private ListView listView = null;

	// 搜索组件
	private EditText searchView = null;

	// 顶部返回按钮
	private ImageButton leftbutton = null;

	// 取消搜索
	private ImageView removeIcon = null;

	// 标题
	private TextView system_titleName = null;

	// 数据没有信息提示视图
	private LinearLayout nodata = null;

	// 加载进度条
	private ProgressBar loadingProgress = null;

	// 联系人数据
	private List<IContact> personalData = new ArrayList<IContact>();

	// 选中的联系人
	private Map<String, IContact> selectedContacts = new LinkedHashMap<String, IContact>();

	// 适配器
	private ContactsAdapter adapter = null;

	// 联系人业务类
	private ContactService service = null;

	private ContactCallBottomDialog popMenu = null;

	// 最近一次查询的序号
	private int queryToken = 0;

	/**
	 * 当前Act创建时调用
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.initView();
		service = new ContactService();
		// The position is used directly as an index into personalData, which the current adapter
		// renders, and each entry is cast to ContactPeople.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				enterAddPersonDetail((ContactPeople) personalData.get(position));
			}
		});

	}

	/**
	 * 初始显示
	 */
	private void initView() {

		setContentView(R.layout.mx_contact_search_name);

		nodata = (LinearLayout) findViewById(R.id.nodata);

		loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);

		listView = (ListView) findViewById(R.id.contact_list);

		searchView = (EditText) this.findViewById(R.id.searchName);
		// The 500 ms debounce sends one search after typing pauses instead of one per keystroke.
		// observeOn returns delivery to the main thread because searchListView updates views.
		// RxTextView also emits the field's current text on subscribe, so one empty search runs
		// shortly after start.
		RxTextView.textChanges(searchView).debounce(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<CharSequence>() {
			@Override
			public void accept(CharSequence charSequence) throws Exception {
				searchListView();
			}
		});

		removeIcon = (ImageView) this.findViewById(R.id.remove_icon);
		removeIcon.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (personalData != null && personalData.size() > 0)
					personalData.clear();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				// Clearing the text is itself a text change, so the debounced stream later calls
				// searchListView with empty input, which hides the no-data hint.
				searchView.setText("");
				removeIcon.setImageResource(R.drawable.mx_comm_delete_up);
			}

		});

		leftbutton = (ImageButton) this.findViewById(R.id.title_left_button);
		leftbutton.setVisibility(View.VISIBLE);
		leftbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ContactQueryByNameActivity.this.finish();
			}
		});

		system_titleName = (TextView) this.findViewById(R.id.title_name);
		system_titleName.setText(R.string.mx_search_name);

	}

	/**
	 * 进入联系人详情界面
	 */
	private void enterAddPersonDetail(ContactPeople friend) {
		Intent intent = new Intent(this, ContactDetailActivity.class);
		intent.putExtra("person_id", friend.getPerson_id());
		intent.putExtra("searched_person_detail", true);
		// CLEAR_TOP reuses a ContactDetailActivity already in the task, finishing the activities
		// above it, instead of stacking another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

	}

	/**
	 * 查询联系人信息
	 */
	private void queryPersonalData(String query_string) {
		loadingProgress.setVisibility(View.VISIBLE);
		nodata.setVisibility(View.GONE);
		personalData.clear();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		// Each request takes a new token, and later searches raise queryToken again, so slower
		// stale responses are dropped. For example, typing "li" then "lin" issues tokens 1 and 2;
		// if token 1 answers last, it returns without touching the list.
		final int token = ++queryToken;
		service.queryConact(query_string, new WBViewCallBack(this) {

			@Override
			public void success(Object data) {
				if (token != queryToken)
					return;
				loadingProgress.setVisibility(View.GONE);
				List conList = (List) data;
				// The list was cleared when this request started, so after addAll it holds exactly
				// this response's rows.
				personalData.addAll(conList);
				if (personalData.isEmpty()) {
					nodata.setVisibility(View.VISIBLE);
				} else {
					nodata.setVisibility(View.GONE);
				}
				prepareViewData();
			}

			@Override
			public void failure(MXError error) {
				// Failure only hides the spinner; the list stays empty because it was cleared
				// before the request.
				super.failure(error);
				loadingProgress.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * 搜索列表
	 */
	private void searchListView() {
		String str = searchView.getText().toString();
		if (str != null && str.trim().length() != 0) {
			if (StringUtils.checkNumber(str)) {
				WBSysUtils.toast(ContactQueryByNameActivity.this, getString(R.string.mx_toast_please_input_name_to_search), Toast.LENGTH_SHORT);
			} else {
				queryPersonalData(str);
			}
		} else {
			// Blank input empties the list and hides the no-data hint instead of sending a query.
			personalData.clear();
			prepareViewData();
			nodata.setVisibility(View.GONE);
		}

	}

	/**
	 * 准备渲染数据
	 */
	private void prepareViewData() {
		// A new adapter is built over the same personalData list on every render, so later clear()
		// calls on that list are visible to it.
		adapter = new ContactsAdapter(personalData, ContactQueryByNameActivity.this, 100, 200, false, 0, null, null);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			ContactQueryByNameActivity.this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 处理listview中拨打电话的点击事件
	 */
	class ContactListHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Only message code 0 is handled. msg.obj carries the row index as a String, which is
			// parsed and used to index personalData.
			if (msg.what == 0) {
				String index = (String) msg.obj;
				ContactPeople item = (ContactPeople) personalData.get(Integer.parseInt(index));
				String phones = item.getCall_phones();
				if (phones != null && !"".equals(phones)) {
					// Phone numbers are separated by ";". "111;222" gives two entries, which opens
					// the picker dialog, while a single entry may be dialed directly.
					String[] phone_no = phones.split(";");
					if (phone_no.length == 1) {
						String dialPlus = ContactQueryByNameActivity.this.getString(R.string.mx_config_dial_plus);
						// A single number goes to the bottom dialog only when mx_config_dial_plus
						// is non-empty and the number passes checkMobileNumber. Otherwise a dial
						// listener registered on the ContactManager handles it, and without one
						// the system dialer is used.
						if (dialPlus != null && !"".equals(dialPlus) && StringUtils.checkMobileNumber(phone_no[0])) {
							popMenu = new ContactCallBottomDialog(ContactQueryByNameActivity.this, item.getPerson_name(), item.getAvatar_url(), phone_no);
							if (!popMenu.isShowing()) {
								popMenu.show();
							}
						} else {
							ContactManager.ContactDialListener dialListener = MXUIEngine.getInstance().getContactManager().getDialListener();
							if (dialListener != null) {
								dialListener.onDial(ContactQueryByNameActivity.this, item.getPerson_name(), item.getAvatar_url(), phone_no[0]);
							} else {
								WBSysUtils.dialSystem(ContactQueryByNameActivity.this, phone_no[0]);
							}
						}
					} else if (phone_no.length > 1) {
						popMenu = new ContactCallBottomDialog(ContactQueryByNameActivity.this, item.getPerson_name(), item.getAvatar_url(), phone_no);
						if (!popMenu.isShowing()) {
							popMenu.show();
						}
					}
				}

			}
		}
	}
}
