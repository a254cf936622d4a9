/*
 * Hosts an editor for text that arrives in the "speech_content" extra, which the user can change
 * by keyboard, by an emoji panel or by further speech input. Closing returns the trimmed text
 * under the same key with RESULT_OK, and sending also sets "isSendMessage". Two int flags,
 * smileFlag and inputModeFlag, track whether the emoji panel and the speech view are open; each is
 * flipped by its button and reset when the text box is touched. The emoji pager has a blank page
 * at each end that bounces back to the nearest real page.
 */
package com.welbefen.kit.internal.im;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.im.ConversationSmiley;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.ConversationEditText;
import com.welbefen.kit.internal.im.adapter.ConversationSmileyAdapter;
import com.welbefen.kit.internal.im.adapter.ConversationSmileyViewPagerAdapter;
import com.welbefen.kit.internal.im.util.AdjustLayoutByKeyBoard;
import com.welbefen.kit.internal.im.util.ConversationSmileyConversionUtil;
import com.welbefen.kit.internal.im.view.SpeechInputView;
import com.welbefen.kit.internal.im.view.SpeechInputView.CallBackListener;
import com.welbefen.kit.runtimepermission.PermissionRequest;

import java.util.ArrayList;
import java.util.List;

public class ConversationSpeechInputEditActivity extends BaseActivity implements View.OnClickListener {
	private View leftButton;
	private TextView titleName;

	private View editContentLayout;
	private View normalFooterLayout;
	/**
	 * Initial text from the launching intent; may be null or empty, in which case nothing is
	 * preloaded.
	 */
	private String speechContent;

	private ImageButton modeSwitchButton;
	private ConversationEditText textContent;
	private SpeechInputView speechInputView;
	private ImageButton smileButton;
	private TextView sendButton;
	/**
	 * One adapter per emoji page; adapter i backs pager position i + 1 because pager position 0 is
	 * a blank page.
	 */
	private ArrayList<ConversationSmileyAdapter> smileyAdapters;
	private PermissionRequest permissionRequest;

	// ======表情包相关控件======
	private ViewPager smiley_panel_flipper;
	private LinearLayout smiley_panel_dot;
	/** 底部表情面板 */
	private FrameLayout message_bottom_panel;
	/** 单页 */
	private LinearLayout message_smiley_panel;
	/** 记录表情页面的集合 */
	private List<View> pageViews = new ArrayList<View>();
	/** 底部标识点的集合 */
	private List<ImageView> pointViews = null;
	/**
	 * Pager position minus one, so it indexes smileyAdapters directly.
	 */
	private int currentSmileyPage = 0;
	private boolean smileButtonState = false;
	/**
	 * 1 means the emoji panel is closed and 0 means it is open; onClick flips it with (x + 1) % 2.
	 */
	private int smileFlag = 1;
	private int inputModeFlag = 1; // 输入模式 0为语音输入，1 为键盘输入

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.mx_activity_conversation_speech_input_edit);
		// Created before initView because handleSpeechInputView hands this object to the speech
		// view.
		permissionRequest = new PermissionRequest(this);
		AdjustLayoutByKeyBoard.assistActivity(this);
		speechContent = this.getIntent().getStringExtra("speech_content");
		initView();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// When the speech view or emoji panel is open on resume, focus moves to the container and
		// the keyboard is hidden so it does not sit over the open panel.
		if (inputModeFlag == 0 || smileFlag == 0) {
			editContentLayout.clearFocus();
			editContentLayout.setFocusable(true);
			editContentLayout.setFocusableInTouchMode(true);
			editContentLayout.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(textContent.getWindowToken(), 0);
		}
	}

	private void initView() {
		leftButton = findViewById(R.id.title_left_button);
		titleName = (TextView) findViewById(R.id.title_name);
		titleName.setText(getString(R.string.mx_conversation_sppech_input_edit_title));

		textContent = (ConversationEditText) findViewById(R.id.et_speech_input);
		editContentLayout = findViewById(R.id.edit_content);
		normalFooterLayout = findViewById(R.id.conversation_footer_normal);

		message_bottom_panel = (FrameLayout) findViewById(R.id.message_bottom_panel);

		smileButton = (ImageButton) findViewById(R.id.message_smile_btn);
		sendButton = (TextView) findViewById(R.id.message_send_btn);
		modeSwitchButton = (ImageButton) findViewById(R.id.message_mode_switch_btn);

		leftButton.setOnClickListener(this);
		smileButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		modeSwitchButton.setOnClickListener(this);

		textContent.requestFocus();

		handleSmileyViewFlipper();
		handleSpeechInputView();

		// Touching the text box closes whichever panel is open and resets its flag; returning
		// false lets the edit text still handle the touch itself.
		textContent.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (smileFlag == 0) {
						smileButtonState = false;
						smileFlag = 1;
						hideEmojiView();
					}
					if (inputModeFlag == 0) {
						inputModeFlag = 1;
						hideSpeechInputMode();
					}
				}
				return false;
			}
		});

		// The box is cleared first, then the incoming text is written with smiley codes turned
		// into emoji images.
		if (!TextUtils.isEmpty(speechContent)) {
			textContent.setText("");
			ConversationSmileyConversionUtil.getInstace(this).replaceSmileyCodeWithEmoji(this, textContent, speechContent, 99999);
		}

	}

	private void handleSpeechInputView() {
		speechInputView = (SpeechInputView) findViewById(R.id.mx_speech_input_view);
		if (!TextUtils.isEmpty(speechContent)) {
			speechInputView.refreshContent(speechContent);
		}
		speechInputView.setPermissionRequest(permissionRequest);
		// Only this activity's edit text shows the text; the speech view's own box is hidden.
		speechInputView.setContentEditTextInvisible();
		speechInputView.setDivideViewShownStatus(View.GONE);
		speechInputView.setCallBackListener(new CallBackListener() {
			@Override
			public void getReturnWords(String text, boolean isLast) {
				if (TextUtils.isEmpty(text)) {
					return;
				}
				// Recognized text goes in at the cursor, or is appended when the cursor is missing
				// or at the end. With "abc": cursor 3 appends, cursor 1 gives "a" + text + "bc".
				int startPostion = textContent.getSelectionStart();
				Editable editAble = textContent.getEditableText();
				if (startPostion < 0 || startPostion >= editAble.length()) {
					editAble.append(text);
				} else { // 光标所在位置插入文字
					editAble.insert(startPostion, text);
				}
				// The speech view is kept in step with the whole trimmed box content, not just the
				// new chunk.
				speechInputView.refreshContent(textContent.getText().toString().trim());
				if (isLast) {
					setSpeechInputViewStatus();
				}
			}

			@Override
			public void emptySpeechInput() {
				textContent.setText("");
			}

			@Override
			public void sendSpeechInput(String text) {
				// The box content is sent, not the text argument; empty or blank text only shows a
				// toast and the activity stays open.
				String contentStr = textContent.getText().toString().trim();
				if (TextUtils.isEmpty(contentStr)) {
					WBSysUtils.toast(ConversationSpeechInputEditActivity.this, getString(R.string.mx_send_empty_alert), Toast.LENGTH_SHORT);
				} else {
					speechInputView.setViewShow(2);
					Intent intent = new Intent();
					intent.putExtra("speech_content", contentStr);
					intent.putExtra("isSendMessage", true);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}

			@Override
			public void cancelSpeech() {
				// Returns to keyboard mode; hideSpeechInputMode leaves the flag alone, so it is
				// reset here.
				hideSpeechInputMode();
				inputModeFlag = 1;

			}

			@Override
			public void startEditSpeechInput(String text) {

			}
		});
	}

	/**
	 * Builds pager pages as [blank, one grid per emoji list, blank] and one dot per page, then
	 * wires page changes to the dots and to currentSmileyPage.
	 */
	@TargetApi(9)
	private void handleSmileyViewFlipper() {
		message_smiley_panel = (LinearLayout) findViewById(R.id.message_smiley_panel);
		smiley_panel_flipper = (ViewPager) findViewById(R.id.smiley_panel_flipper);
		smiley_panel_dot = (LinearLayout) findViewById(R.id.smiley_panel_dot);

		// Leading blank page, the left bounce target.
		View view = new View(this);
		view.setBackgroundColor(Color.TRANSPARENT);
		pageViews.add(view);
		// 分页
		List<List<ConversationSmiley>> emojiLists = ConversationSmileyConversionUtil.getInstace(this).emojiLists;

		smileyAdapters = new ArrayList<ConversationSmileyAdapter>();
		for (int i = 0; i < emojiLists.size(); i++) {
			GridView view_addemoji = new GridView(this);
			ConversationSmileyAdapter adapter = new ConversationSmileyAdapter(this, emojiLists.get(i));
			view_addemoji.setAdapter(adapter);
			smileyAdapters.add(adapter);
			view_addemoji.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The item is looked up through currentSmileyPage rather than the clicked
					// parent, so that index must match the visible page.
					ConversationSmiley item = (ConversationSmiley) smileyAdapters.get(currentSmileyPage).getItem(position);
					int index = textContent.getSelectionStart();
					// The delete cell removes the smiley or character before the cursor; at cursor
					// 0 nothing happens.
					if (item.getImageID() == R.drawable.mx_del_btn) {
						String string = textContent.getText().toString();
						if (index > 0) {
							// deleteLastSmiley works on the text before the cursor. Its result is
							// used as the start of a delete that ends at the cursor; -1 means no
							// smiley, so one character is removed instead.
							int flag = ConversationSmileyConversionUtil.getInstace(ConversationSpeechInputEditActivity.this).deleteLastSmiley(string.substring(0, index));
							if (flag != -1) {
								textContent.getText().delete(flag, index);
								// After a smiley is deleted the smile button is shown as active
								// and smileFlag is set to open.
								smileButtonState = true;
								smileButton.setBackgroundResource(R.drawable.mx_input_smile_blue);
								smileFlag = 0;
							} else {
								textContent.getText().delete(index - 1, index);
							}
						}
					} else {
						// Cells with an empty key are ignored.
						if (TextUtils.isEmpty(item.getKey())) {
							return;
						}
						// The smiley goes in as an image span at the cursor and the panel state is
						// marked open.
						SpannableString ss = ConversationSmileyConversionUtil.getInstace(ConversationSpeechInputEditActivity.this).addFace(ConversationSpeechInputEditActivity.this, item.getImageID(), item.getKey());
						textContent.getText().insert(index, ss);
						smileButtonState = true;
						smileButton.setBackgroundResource(R.drawable.mx_input_smile_blue);
						smileFlag = 0;
					}

				}
			});
			// Seven columns per grid page; the page content comes from the adapter's list.
			view_addemoji.setNumColumns(7);
			view_addemoji.setBackgroundColor(Color.TRANSPARENT);
			view_addemoji.setHorizontalSpacing(1);
			view_addemoji.setVerticalSpacing(1);
			view_addemoji.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			view_addemoji.setCacheColorHint(0);
			view_addemoji.setPadding(5, 50, 5, 0);
			view_addemoji.setSelector(new ColorDrawable(Color.TRANSPARENT));
			view_addemoji.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			view_addemoji.setGravity(Gravity.CENTER);
			pageViews.add(view_addemoji);
		}
		// Trailing blank page, the right bounce target.
		View view1 = new View(this);
		view1.setBackgroundColor(Color.TRANSPARENT);
		pageViews.add(view1);

		// 底部标识
		pointViews = new ArrayList<ImageView>();
		ImageView imageView;
		// With three emoji lists pageViews holds 5 pages: dots 0 and 4 are hidden and dot 1 starts
		// highlighted.
		for (int i = 0; i < pageViews.size(); i++) {
			imageView = new ImageView(this);
			imageView.setBackgroundResource(R.drawable.mx_d1);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			layoutParams.leftMargin = 10;
			layoutParams.rightMargin = 10;
			smiley_panel_dot.addView(imageView, layoutParams);
			if (i == 0 || i == pageViews.size() - 1) {
				imageView.setVisibility(View.GONE);
			}
			if (i == 1) {
				imageView.setBackgroundResource(R.drawable.mx_d2);
			}
			pointViews.add(imageView);

		}

		ConversationSmileyViewPagerAdapter addemojiAdapter = new ConversationSmileyViewPagerAdapter(pageViews);

		smiley_panel_flipper.setAdapter(addemojiAdapter);
		// Opens on the first real page, and currentSmileyPage 0 matches adapter 0.
		smiley_panel_flipper.setCurrentItem(1);
		currentSmileyPage = 0;

		smiley_panel_flipper.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				// Position 2 gives adapter index 1. On a blank page this is briefly -1 or one past
				// the last adapter, until the bounce below fires this callback again and corrects
				// it.
				currentSmileyPage = arg0 - 1;
				// 绘制小点
				draw_Point(arg0);

				// 如果是第一屏或者是最后一屏禁止滑动，其实这里实现的是如果滑动的是第一屏则跳转至第二屏，如果是最后一屏则跳转到倒数第二屏.
				if (arg0 == pointViews.size() - 1 || arg0 == 0) {
					if (arg0 == 0) {
						smiley_panel_flipper.setCurrentItem(arg0 + 1);// 第二屏会再次实现该回调方法实现跳转.
						pointViews.get(1).setBackgroundResource(R.drawable.mx_d2);
					} else {
						smiley_panel_flipper.setCurrentItem(arg0 - 1);// 倒数第二屏会再次实现该回调方法实现跳转.
						pointViews.get(arg0 - 1).setBackgroundResource(R.drawable.mx_d2);
					}
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		// Returns the trimmed text without "isSendMessage"; finishing is posted 100 ms after the
		// keyboard hide request.
		if (viewId == R.id.title_left_button) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(textContent.getWindowToken(), 0);
			new Handler().postDelayed(new Runnable() {
				public void run() {
					String contentStr = textContent.getText().toString().trim();
					Intent intent = new Intent();
					intent.putExtra("speech_content", contentStr);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}

			}, 100);
		} else if (viewId == R.id.message_send_btn) {
			// Same checks as the speech view's send path: blank text gives a toast, otherwise the
			// text is returned with "isSendMessage" true.
			String contentStr = textContent.getText().toString().trim();
			if (TextUtils.isEmpty(contentStr)) {
				WBSysUtils.toast(ConversationSpeechInputEditActivity.this, getString(R.string.mx_send_empty_alert), Toast.LENGTH_SHORT);
			} else {
				Intent intent = new Intent();
				intent.putExtra("speech_content", contentStr);
				intent.putExtra("isSendMessage", true);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		} else if (viewId == R.id.message_smile_btn) {
			textContent.requestFocus();
			// Flag 1 opens the panel; otherwise the panel closes and the keyboard is forced up.
			// The flag flips after either branch.
			if (smileFlag == 1) {
				showEmojiView();
			} else {
				hideEmojiView();
				InputMethodManager softInput = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				softInput.showSoftInput(this.textContent, InputMethodManager.SHOW_FORCED);
			}
			smileFlag = (smileFlag + 1) % 2;
		} else if (viewId == R.id.message_mode_switch_btn) {
			textContent.requestFocus();
			// Flag 1 enters speech mode, 0 returns to the keyboard; flipped afterwards like
			// smileFlag.
			if (inputModeFlag == 1) {
				showSpeechInputMode();
			} else {
				hideSpeechInputMode();
			}
			inputModeFlag = (inputModeFlag + 1) % 2;
		}
	}

	@SuppressWarnings("unused")
	private boolean isSoftShowing() {
		// 获取当屏幕内容的高度
		int screenHeight = getWindow().getDecorView().getHeight();
		// 获取View可见区域的bottom
		Rect rect = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		return screenHeight * 2 / 3 > rect.bottom;

	}

	/**
	 * Hides the keyboard first, then shows the panels 150 ms later; either branch leaves both the
	 * bottom panel and the smiley panel visible.
	 */
	private void showEmojiView() {
		smileButtonState = true;
		smileButton.setBackgroundResource(R.drawable.mx_input_smile_blue);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(textContent.getWindowToken(), 0);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (message_bottom_panel.getVisibility() == View.GONE) {
					message_bottom_panel.setVisibility(View.VISIBLE);
					message_smiley_panel.setVisibility(View.VISIBLE);
				} else {
					message_smiley_panel.setVisibility(View.VISIBLE);
				}
			}
		}, 150);

	}

	/**
	 * Either branch leaves the smiley panel gone, and the bottom panel too if it was visible;
	 * callers reset smileFlag themselves.
	 */
	private void hideEmojiView() {
		smileButtonState = false;
		smileButton.setBackgroundResource(R.drawable.mx_input_smile_grey);
		if (message_bottom_panel.getVisibility() == View.VISIBLE) {
			message_bottom_panel.setVisibility(View.GONE);
			message_smiley_panel.setVisibility(View.GONE);
		} else {
			message_smiley_panel.setVisibility(View.GONE);
		}
	}

	/**
	 * An open emoji panel is closed and its flag reset; otherwise the keyboard is hidden. After
	 * 150 ms the speech view replaces the smile and send buttons, and its state depends on whether
	 * the box holds text.
	 */
	private void showSpeechInputMode() {
		modeSwitchButton.setBackgroundResource(R.drawable.mx_input_smile_blue);
		if (smileFlag == 0) {
			hideEmojiView();
			smileFlag = 1;
		} else {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(textContent.getWindowToken(), 0);
		}

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				String contentStr = textContent.getText().toString().trim();
				speechInputView.setVisibility(View.VISIBLE);
				smileButton.setVisibility(View.GONE);
				sendButton.setVisibility(View.GONE);
				if (TextUtils.isEmpty(contentStr)) {
					speechInputView.setViewShow(0);
				} else {
					speechInputView.setViewShow(2);
				}

			}
		}, 150);

	}

	/**
	 * Restores the smile and send buttons and forces the keyboard up; inputModeFlag is left to the
	 * caller.
	 */
	private void hideSpeechInputMode() {
		modeSwitchButton.setBackgroundResource(R.drawable.mx_input_speech_grey);

		speechInputView.setVisibility(View.GONE);
		smileButton.setVisibility(View.VISIBLE);
		sendButton.setVisibility(View.VISIBLE);

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(textContent, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * Only in speech mode: after the final recognized chunk the speech view is set by whether the
	 * box is now empty.
	 */
	private void setSpeechInputViewStatus() {
		if (inputModeFlag == 0) {
			String contentStr = textContent.getText().toString().trim();
			if (TextUtils.isEmpty(contentStr)) {
				speechInputView.setViewShow(0);
			} else {
				speechInputView.setViewShow(2);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Back returns the trimmed text without "isSendMessage", like the title back button
			// but with no delay.
			case KeyEvent.KEYCODE_BACK:
				String contentStr = textContent.getText().toString().trim();
				Intent intent = new Intent();
				intent.putExtra("speech_content", contentStr);
				setResult(Activity.RESULT_OK, intent);
				finish();
				break;
			default:
				return super.onKeyDown(keyCode, event);
		}
		return false;
	}

	// =======描点
	private void draw_Point(int index) {
		for (int i = 1; i < pointViews.size(); i++) {
			if (index == i) {
				pointViews.get(i).setBackgroundResource(R.drawable.mx_d2);
			} else {
				pointViews.get(i).setBackgroundResource(R.drawable.mx_d1);
			}
		}
	}

}
