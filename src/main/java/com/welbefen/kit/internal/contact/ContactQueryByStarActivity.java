/*
 * Lists the official accounts in one category that the current identity has not subscribed to, and
 * opens an account's detail screen on tap. onCreate reads the category id from the launching
 * intent and then requests the list from ConversationService. Entries whose ocu type is "2" are
 * dropped, and the adapter is rebuilt from what remains. When the detail screen returns RESULT_OK,
 * sendSuccessIntent broadcasts a refresh, sets RESULT_OK and finishes; otherwise the back key and
 * title-bar button finish with the stored resultCode. A search button, shown only when
 * mx_ocu_search_show is configured true, opens the common search for subscribed and unsubscribed
 * accounts.
 */
package com.welbefen.kit.internal.contact;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.search.CommonSearchActivity;
import com.welbefen.kit.internal.common.search.core.CommonSearchEngine;
import com.welbefen.kit.internal.contact.adapter.StarContactAdapter;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("UseSparseArrays")
public class ContactQueryByStarActivity extends BaseActivity {

	// 列表视图
	private ListView listView = null;

	// 顶部返回按钮
	private ImageButton leftbutton = null;

	// 标题
	private TextView system_titleName = null;

	// 数据没有信息提示视图
	private ImageView nodata = null;

	// 第一次加载进度条
	private ProgressBar loading = null;

	// 公众号数据
	private List<ConversationOCUOwner> ocuList = new ArrayList<>();

	// 适配器
	private StarContactAdapter adapter = null;

	// 会话业务类
	private ConversationService service = null;

	private ImageButton searchBtn;

	/**
	 * Request code for the detail screen; onActivityResult acts on it only when that screen
	 * returns RESULT_OK.
	 */
	private static final int REQUEST_LOAD_PUBLIC_INFO = 1003;

	/**
	 * Result handed back when leaving. It starts at 0, which equals RESULT_CANCELED, and becomes
	 * RESULT_OK only in sendSuccessIntent.
	 */
	private int resultCode = 0;

	/**
	 * Category taken from the intent, or -1 when the intent does not carry one; it is sent with
	 * the list request.
	 */
	private int categoryId;

	/**
	 * 当前Act创建时调用
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.initView();
		// Read after initView but before queryPersonalData at the end of onCreate, because the
		// request needs it.
		categoryId = getIntent().getIntExtra(ContactPublicGridActivity.OCU_CATEGORY_ID, -1);
		service = new ConversationService();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				enterAddPersonDetail(ocuList.get(position));
			}
		});
		queryPersonalData();
	}

	/**
	 * 初始显示
	 */
	private void initView() {

		setContentView(R.layout.mx_contact_search_star);

		nodata = (ImageView) findViewById(R.id.nodata);

		loading = (ProgressBar) findViewById(R.id.firstloading);

		listView = (ListView) findViewById(R.id.contact_list);

		leftbutton = (ImageButton) this.findViewById(R.id.title_left_button);
		leftbutton.setVisibility(View.VISIBLE);
		leftbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ContactQueryByStarActivity.this.setResult(resultCode);
				ContactQueryByStarActivity.this.finish();
			}
		});

		system_titleName = (TextView) this.findViewById(R.id.title_name);
		system_titleName.setText(R.string.mx_search_public);

		searchBtn = (ImageButton) findViewById(R.id.mx_search_btn);
		boolean isShow = ResourceUtil.getConfBoolean(this, "mx_ocu_search_show", false);
		if(isShow){
			searchBtn.setVisibility(View.VISIBLE);
		}else{
			searchBtn.setVisibility(View.GONE);
		}
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ContactQueryByStarActivity.this, CommonSearchActivity.class);
				ArrayList<String> search_types = new ArrayList<>();
				search_types.add(CommonSearchEngine.SEARCH_SUBSCRIBED_OCU);
				search_types.add(CommonSearchEngine.SEARCH_UNSUBSCRIBED_OCU);
				intent.putStringArrayListExtra("search_types", search_types);
				// Sets the result count on the shared search engine before the search screen
				// starts.
				CommonSearchEngine.getInstance().setShowResultNum(5);
				String tip_content = getResources().getString(R.string.mx_common_search_ocu_tip_content_text);
				intent.putExtra("tip_content", tip_content);
				startActivity(intent);
			}
		});

	}

	/**
	 * 进入公众号详情界面
	 */
	private void enterAddPersonDetail(ConversationOCUOwner friend) {
		Intent intent = new Intent(this, ContactDetailPublicActivity.class);
		intent.putExtra("person_id", friend.getPublic_person_id());
		startActivityForResult(intent, REQUEST_LOAD_PUBLIC_INFO);
	}

	/**
	 * 查询公众号信息
	 */
	private void queryPersonalData() {
		ocuList.clear();
		requestUnSubscribedPublicAccount();
	}

	/**
	 * 请求自己没有订阅的公共号
	 */
	private void requestUnSubscribedPublicAccount() {
		loading.setVisibility(View.VISIBLE);
		UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
		// With no current user or identity, no request is sent and the spinner shown above stays
		// visible.
		if (userAccount == null || userAccount.getCurrentIdentity() == null) {
			return;
		}
		service.requestUnSubOCUList(userAccount.getCurrentIdentity().getId(), categoryId, new WBViewCallBack(this) {

			@Override
			public void success(Object data) {
				// The response replaces ocuList outright, so the click listener and the new
				// adapter both read this list.
				ocuList = (List)data;
				List<ConversationOCUOwner>  removeList = new ArrayList<>();
				// Matching entries are collected first and removed in a second pass. Removing them
				// inside the index loop would shift later items down and skip the one after each
				// removal.
				for(int i = 0; i < ocuList.size(); i++){
					if("2".equals(ocuList.get(i).getOcuType())){
						removeList.add(ocuList.get(i));
					}
				}
				for(ConversationOCUOwner ocuOwner:removeList){
					if(ocuList.contains(ocuOwner)){
						ocuList.remove(ocuOwner);
					}
				}
				prepareViewData();
				loading.setVisibility(View.GONE);
				if (ocuList.isEmpty()) {
					nodata.setVisibility(View.VISIBLE);
				} else {
					nodata.setVisibility(View.GONE);
				}
			}

			@Override
			public void failure(MXError error) {
				// Failure defers to the base callback; the spinner and current list are left as
				// they are.
				super.failure(error);
			}
		});

	}

	/**
	 * 准备渲染数据
	 */
	private void prepareViewData() {
		adapter = new StarContactAdapter(ContactQueryByStarActivity.this, ocuList);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			ContactQueryByStarActivity.this.setResult(resultCode);
			ContactQueryByStarActivity.this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void sendSuccessIntent() {
		Intent intent = new Intent("com.welbefen.refresh.ocuinfos");
		intent.putExtra("isNeedReoload", true);
		// Only receivers holding the app signature permission get this refresh broadcast.
		sendBroadcast(intent, MXKit.getInstance().getAppSignaturePermission());
		resultCode = RESULT_OK;
		setResult(resultCode);
		ContactQueryByStarActivity.this.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The resultCode parameter shadows the field. Any result other than RESULT_OK returns
		// early, so only an OK from the detail screen triggers sendSuccessIntent.
		switch (resultCode) {
		case RESULT_OK:
			break;
		default:
			return;
		}

		switch (requestCode) {
			case REQUEST_LOAD_PUBLIC_INFO:
				sendSuccessIntent();
				break;
			default:
		}
	}

}
