/*
 * Searches the files of a single conversation as the user types, and opens a tapped result in one
 * of several ways. onCreate reads the conversation id, binds the views and listeners, and then
 * asks for the keyboard after a short delay. Each text change queries the local store with the
 * trimmed keyword for the current identity and that conversation. The matches are kept in result,
 * which onItemClick later reads by list position. How a tapped file opens depends on three things:
 * whether file download is enabled, whether the message carries an owa url, and whether the
 * save-to-cloud-disk option is shown.
 */
package com.welbefen.kit.internal.im;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.assist.FileViewTool;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.XListView;
import com.welbefen.kit.internal.common.view.dialog.FileConversationClickDialog;
import com.welbefen.kit.internal.im.adapter.ConversationFileAdapter;
import com.welbefen.kit.plugin.web.MXWebActivity;

import java.util.List;

/**
 * Listens for its own clicks, text changes and list item taps, so all of the screen's input goes
 * through the methods of this class.
 */
public class ConversationFileSearchActivity extends BaseActivity implements
		View.OnClickListener, TextWatcher, AdapterView.OnItemClickListener {

	private ImageButton leftBtn;

	private TextView title;

	private TextView cancel_btn;

	private ImageView nodata;

	private EditText search_input;

	private ImageView remove_icon;

	private XListView conversation_file_listview;

	/**
	 * Holds -999 when the intent has no "Conversation_id" extra, and that value is passed to the
	 * query unchanged.
	 */
	private int conversationId;

	/**
	 * Written by onTextChanged and read by onItemClick, so a tapped position always refers to the
	 * latest search results.
	 */
	private List<ConversationMessage> result;

	/**
	 * Created on the first search that finds something, then reused by swapping its list.
	 */
	private ConversationFileAdapter fileAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_conversation_file_search);
		// The window does not open the keyboard by itself and neither resizes nor pans for it; the
		// keyboard is requested below once the input field can take it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		handleIntentData();
		findById();
		setOnClick();
		// The keyboard request is posted to the main looper 200 ms later instead of being made at
		// once. SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
		Handler handler = new Handler(getMainLooper());
		handler.postDelayed(new Runnable() {
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) ConversationFileSearchActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(search_input, InputMethodManager.SHOW_FORCED);
			}
		}, 200);
	}

	private void setOnClick() {
		leftBtn.setOnClickListener(this);
		cancel_btn.setOnClickListener(this);
		remove_icon.setOnClickListener(this);
		search_input.addTextChangedListener(this);
		conversation_file_listview.setOnItemClickListener(this);
	}

	private void findById() {
		leftBtn = (ImageButton) this.findViewById(R.id.title_left_button);
		title = (TextView) this.findViewById(R.id.title_name);
		title.setText(R.string.mx_common_search);
		cancel_btn = (TextView) this.findViewById(R.id.cancel_btn);
		nodata = (ImageView) this.findViewById(R.id.nodata);
		search_input = (EditText) this.findViewById(R.id.search_input);
		remove_icon = (ImageView) this.findViewById(R.id.remove_icon);
		conversation_file_listview = (XListView) this
				.findViewById(R.id.conversation_file_listview);
		// Pulling to refresh or to load more is turned off, because the list only ever holds
		// search results.
		conversation_file_listview.setPullRefreshEnable(false);
		conversation_file_listview.setPullLoadEnable(false);
	}

	private void handleIntentData() {
		conversationId = getIntent().getIntExtra(
				"Conversation_id", -999);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.title_left_button) {
			finish();
		}
		if (v.getId() == R.id.cancel_btn) {
			finish();
		}
		// Clearing the text fires onTextChanged with an empty string, which hides the list, the
		// no-data image and this icon.
		if (v.getId() == R.id.remove_icon) {
			search_input.setText("");
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Input made only of whitespace counts as empty, so "  " runs no query. The old result
		// list is kept but hidden.
		if (s.toString().trim().length() == 0) {
			remove_icon.setVisibility(View.GONE);
			conversation_file_listview.setVisibility(View.GONE);
			nodata.setVisibility(View.GONE);
		} else {
			remove_icon.setVisibility(View.VISIBLE);
			String keyWords = s.toString().trim();
			// The query runs inside the text callback, once for every change to the text. For
			// example, typing "ab" queries "a" and then "ab".
			int current_identify_id = MXCacheManager.getInstance()
					.getCurrentUser().getCurrentIdentity().getId();
			result = DBStoreHelper
					.getInstance(ConversationFileSearchActivity.this)
					.fuzzyQueryFile(current_identify_id, conversationId,
							keyWords);
			if (result.size() == 0) {
				conversation_file_listview.setVisibility(View.GONE);
				nodata.setVisibility(View.VISIBLE);
			} else {
				conversation_file_listview.setVisibility(View.VISIBLE);
				nodata.setVisibility(View.GONE);
				// The adapter is created once and attached to the list. Later searches hand it the
				// new list and call notifyDataSetChanged instead of replacing it.
				if (fileAdapter == null) {
					fileAdapter = new ConversationFileAdapter(this, result);
					conversation_file_listview.setAdapter(fileAdapter);
				} else {
					fileAdapter.setmList(result);
					fileAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent.getId() == R.id.conversation_file_listview) {
			// The tapped position is used directly as an index into result.
			final ConversationMessage cMessage = result.get(position);
			boolean is_file_download = MXUIEngine.getInstance()
					.getChatManager().isFileDownloadEnabled();
			// When download is enabled and the message has an owa url, the dialog opens with mode
			// 1 in every case.
			if (is_file_download
					&& !TextUtils.isEmpty(cMessage.getOwa_url())) {
				int current_identify_id = MXCacheManager.getInstance()
						.getCurrentUser().getCurrentIdentity().getId();
				FileConversationClickDialog fileCClickDialog = new FileConversationClickDialog(
						ConversationFileSearchActivity.this, cMessage,
						current_identify_id, 5,
						1);
				if (!fileCClickDialog.isShowing()) {
					fileCClickDialog.show();
				}
			} else if (!TextUtils.isEmpty(cMessage.getOwa_url())) {
				if (WBSysUtils
						.isDisplaySaveToCloudDiskOption(ConversationFileSearchActivity.this)) {
					int current_identify_id = MXCacheManager.getInstance()
							.getCurrentUser().getCurrentIdentity().getId();
					FileConversationClickDialog fileCClickDialog = new FileConversationClickDialog(
							ConversationFileSearchActivity.this, cMessage,
							current_identify_id, 5,
							2);
					if (!fileCClickDialog.isShowing()) {
						fileCClickDialog.show();
					}
				} else {
					MXWebActivity.loadUrl(
							ConversationFileSearchActivity.this,
							MXKit.getInstance().getKitConfiguration()
									.getServerHost()
									+ cMessage.getOwa_url());
				}
			} else {
				// The message has no owa url and the cloud-disk option is shown. The dialog mode
				// is 3 when download is enabled and 7 when it is not.
				if (WBSysUtils
						.isDisplaySaveToCloudDiskOption(ConversationFileSearchActivity.this)) {
					int current_identify_id = MXCacheManager.getInstance()
							.getCurrentUser().getCurrentIdentity().getId();
					if (is_file_download) {
						FileConversationClickDialog fileCClickDialog = new FileConversationClickDialog(
								ConversationFileSearchActivity.this,
								cMessage,
								current_identify_id,
								5,
								3);
						if (!fileCClickDialog.isShowing()) {
							fileCClickDialog.show();
						}
					} else {
						FileConversationClickDialog fileCClickDialog = new FileConversationClickDialog(
								ConversationFileSearchActivity.this,
								cMessage,
								current_identify_id,
								5,
								7);
						if (!fileCClickDialog.isShowing()) {
							fileCClickDialog.show();
						}
					}
				} else {
					// 文件可能因企业策略而禁止下载
					if (is_file_download) {
						FileViewTool psFileViewTool = new FileViewTool(this);
						if (cMessage.getDownload_url() == null) {
							return;
						}
						if (cMessage.getDownload_url().startsWith("file://")) {
							String file_path = cMessage.getDownload_url()
									.replaceFirst("file://", "");
							psFileViewTool.show(file_path,
									cMessage.getContent_type(), this);
							return;
						}
						WBSysUtils.downloadConversationFile(
								ConversationFileSearchActivity.this, cMessage,
								true);
					} else {
						WBSysUtils.toast(
								ConversationFileSearchActivity.this,
								R.string.mx_error_file_download_forbidden,
								Toast.LENGTH_SHORT);
					}
				}
			}
		}

	}
}
