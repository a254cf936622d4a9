/*
 * Lets the user write a reply to a circle message with text, inline smileys, @mentions and file
 * attachments, then posts it through WBMessageService. onCreate reads the reply target from the
 * intent, limits the text to the circle manager's word limit, restores any saved draft and builds
 * the smiley pager. Tapping send calls uploadAttach(false). The reply itself is posted from
 * uploadAttachSuccess with the resulting file ids, and on success the activity returns the reply
 * data as its result and finishes. The text is saved as a per-user draft on each pause unless a
 * send has just succeeded, and a currentUserID of -1 turns drafts off.
 */
package com.welbefen.kit.internal.circle;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.im.ConversationSmiley;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.AutoFeedLayout;
import com.welbefen.kit.internal.common.view.ConversationEditText;
import com.welbefen.kit.internal.common.view.NewMessageBottomBar;
import com.welbefen.kit.internal.core.service.WBMessageService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.im.adapter.ConversationSmileyAdapter;
import com.welbefen.kit.internal.im.adapter.ConversationSmileyViewPagerAdapter;
import com.welbefen.kit.internal.im.util.ConversationSmileyConversionUtil;
import com.welbefen.kit.internal.upload.UploadFileWrapper;
import com.welbefen.kit.ui.widget.skin.MXThemeTitleBarButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MessageReplyActivity extends NewMessageBottomBarActivity {

	private TextView title_name;

	private MXThemeTitleBarButton title_right_button;

	private ImageButton title_left_button;

	private NewMessageBottomBar bottomBar;

	private ConversationEditText textContent;

	private WBMessageService service;

	/**
	 * Id of the message being replied to, read from the "replied_to_id" extra and passed to
	 * replyMessage along with taskItemId and reply_to_user.
	 */
	private String replied_to_message;

	private String taskItemId;

	private String reply_to_user;

	private TextView count_tips;

	private AutoFeedLayout attachement_file;

	private String reply_to_name;

	/**
	 * When true, the bottom bar's @ button is hidden, so mentions can't be added from it.
	 */
	private boolean isConversationTopic;

	private LinearLayout add_smiley_layout = null;

	private LinearLayout message_smiley_panel = null;

	private ViewPager smiley_panel_flipper = null;

	private LinearLayout smiley_panel_dot = null;

	/**
	 * Index into smileyAdapters of the grid page on screen. It is the pager position minus one,
	 * because pager position 0 is a blank edge page.
	 */
	private int currentSmileyPage = 0;

	/**
	 * Pager pages in order are a blank view, one GridView per smiley list, then another blank
	 * view, so n smiley lists give n + 2 pages.
	 */
	private List<View> pageViews = new ArrayList<View>();

	private List<ConversationSmileyAdapter> smileyAdapters = null;

	/**
	 * Holds one indicator dot per entry in pageViews, at the same index. The dots for the two
	 * blank pages are hidden.
	 */
	private List<ImageView> pointViews = null;

	private GroupPO sendGroup = null;

	/**
	 * Cleared after a successful send so the onPause that follows does not write the sent text
	 * back as a draft. onResume sets it again.
	 */
	private boolean isNeedStoreDraft = true;

	/**
	 * Stays -1 when there is no current user or identity, which skips loading, saving and clearing
	 * the draft.
	 */
	private int currentUserID = -1;

	/**
	 * Only a starting value. onCreate replaces it with the circle manager's limit before it is
	 * used by the counter or the length filter.
	 */
	private int totalCount = 140;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_message_reply);
		UserAccount user = MXCacheManager.getInstance().getCurrentUser();
		if (user != null && user.getCurrentIdentity() != null) {
			currentUserID = user.getCurrentIdentity().getId();
		}
		Intent intent = getIntent();
		replied_to_message = intent.getStringExtra("replied_to_id");
		sendGroup = (GroupPO) intent.getSerializableExtra("send_group_key");
		isConversationTopic = intent.getBooleanExtra("isConversationTopic", false);
		taskItemId = intent.getStringExtra("taskItemId");
		reply_to_name = intent.getStringExtra("reply_to_name");
		reply_to_user = intent.getStringExtra("reply_to_user");
		service = new WBMessageService();
		title_left_button = (ImageButton) findViewById(R.id.title_left_button);
		title_right_button = (MXThemeTitleBarButton) findViewById(R.id.title_right_button);
		title_name = (TextView) findViewById(R.id.title_name);
		count_tips = (TextView) findViewById(R.id.count_tips);
		// The same limit drives the counter text, setMaxLength and the LengthFilter, so typing or
		// pasting stops at totalCount characters.
		totalCount = MXUIEngine.getInstance().getCircleManager().getMaxCircleWords();
		count_tips.setText("0/" + totalCount);
		title_left_button.setVisibility(View.VISIBLE);
		title_right_button.setVisibility(View.VISIBLE);

		title_name.setText(R.string.mx_reply);

		title_right_button.setText(R.string.mx_send);

		bottomBar = (NewMessageBottomBar) this.findViewById(R.id.new_message_bottombar);

		bottomBar.setSendGroup(sendGroup);

		bottomBar.hideTopicButton();
		if (isConversationTopic) {
			bottomBar.hideAtButton();
		}
		title_left_button.setOnClickListener(listener);
		title_right_button.setOnClickListener(listener);
		textContent = (ConversationEditText) findViewById(R.id.text);
		textContent.setMaxLength(totalCount);
		textContent.setFilters(new InputFilter[] { new InputFilter.LengthFilter(totalCount) });
		// Backspace handling that removes a whole @mention at once. onSelectedContact builds a
		// mention as "@" + name + the mx_conversation_person_at_me string, so a mention is
		// recognised when the text before the cursor ends with that string.
		textContent.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int i, KeyEvent keyEvent) {
				if (i == KeyEvent.KEYCODE_DEL && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
					int selectionStart = textContent.getSelectionStart();
					int sum = textContent.getText().length();
					if (textContent != null && textContent.getText().toString().contains("@") && textContent.getText().toString().contains(getString(R.string.mx_conversation_person_at_me))) {
						int number = StringUtils.appearNumber(textContent.getText().toString(), "@");
						// Cursor at the end: the cut runs from the index appearNumberIndex gives
						// for the total count of "@" signs up to the cursor. The terminator string
						// is then appended again before the normal backspace runs.
						if (selectionStart >= sum) {
							if (textContent.getText().toString().endsWith(getString(R.string.mx_conversation_person_at_me))) {
								textContent.getText().delete(StringUtils.appearNumberIndex(textContent.getText().toString(), "@", number), selectionStart);
								textContent.setText(textContent.getText() + getString(R.string.mx_conversation_person_at_me));
								textContent.setSelection(textContent.getText().length());
							}
						} else {
							// Cursor inside the text: only the part before the cursor is examined.
							// When it ends with the terminator, the cut starts at the index
							// appearNumberIndex gives for that part's "@" count, and the cursor is
							// left where the cut began.
							String str = textContent.getText().toString().substring(0, selectionStart);
							int strNumber = StringUtils.appearNumber(str, "@");
							if (str != null && str.contains("@")) {
								if (str.endsWith(getString(R.string.mx_conversation_person_at_me))) {
									int strTextIndex = StringUtils.appearNumberIndex(str, "@", strNumber);
									textContent.getText().delete(strTextIndex, selectionStart);
									if (!textContent.getText().toString().endsWith("@")) {
										textContent.setText(textContent.getText() + getString(R.string.mx_conversation_person_at_me));
									}
									textContent.setSelection(strTextIndex);
								}
							}
						}
					}
					// With the cursor at the start, text that is nothing but the terminator string
					// is cleared completely.
					if (selectionStart == 0) {
						if (textContent != null && textContent.getText().toString().equals(getString(R.string.mx_conversation_person_at_me))) {
							textContent.getText().delete(0, textContent.length());
						}
					}
				}
				// Returning false leaves the key event unconsumed, so the EditText still applies
				// its own backspace after the adjustments above.
				return false;
			}
		});
		// Draft restore runs before the TextWatcher is added, so the counter is set here by hand.
		// The stored draft's smiley keys are turned back into image spans sized to the current
		// text size.
		if (currentUserID != -1) {
			String circleReplyDraft = MXPreferenceEngine.getInstance(this).getCircleReplyDraft(currentUserID);
			if (circleReplyDraft != null && !"".equals(circleReplyDraft)) {
				textContent.getEditableText().append(ConversationSmileyConversionUtil.getInstace(this).getExpressionStringByBuilder(this, new SpannableStringBuilder(circleReplyDraft), textContent.getTextSize()));
				String content = String.valueOf(textContent.getText());
				if (content.length() == 0) {
					count_tips.setText("0" + "/" + totalCount);
				} else {
					count_tips.setText(content.length() + "/" + totalCount);
				}
			}
		}
		// Tapping the text field closes the smiley panel if it has been built.
		textContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (message_smiley_panel != null) {
					message_smiley_panel.setVisibility(View.GONE);
				}
			}
		});
		// The hint becomes the reply label followed by the target's name. A null or empty name
		// leaves the layout's own hint in place.
		if (reply_to_name != null && !"".equals(reply_to_name)) {
			textContent.setHint(getResources().getString(R.string.mx_reply) + reply_to_name);
		}
		attachement_file = (AutoFeedLayout) findViewById(R.id.attachement_file);
		handleSmileyBar();
		// After each change the counter shows the length against the limit, so 12 characters with
		// a limit of 140 read "12/140".
		textContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				int size = s.length();
				count_tips.setText(size + "/" + totalCount);
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * With attachments selected, back asks for confirmation first. The dialog's positive button
	 * runs the default back handling, and no negative handler is passed.
	 */
	@Override
	public void onBackPressed() {
		if (attachement_file.getChildCount() > 0) {
			WBSysUtils.showSystemDialog(MessageReplyActivity.this, getResources().getString(R.string.mx_warning_dialog_title), getString(R.string.mx_dialog_message_reply_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MessageReplyActivity.super.onBackPressed();
				}
			}, null, true);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Handles both title buttons. Cancel asks for confirmation the same way onBackPressed does but
	 * ends with finish(). Send records the "mx_circles_comment" click event with empty attributes
	 * and starts the attachment upload; no reply is posted here.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.title_left_button) {
				if (attachement_file.getChildCount() > 0) {
					WBSysUtils.showSystemDialog(MessageReplyActivity.this, getResources().getString(R.string.mx_warning_dialog_title), getString(R.string.mx_dialog_message_reply_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}, null, true);
				} else {
					finish();
				}
			} else if (id == R.id.title_right_button) {

				HashMap<String, String> attributes = new HashMap<>();
				MXKit.getInstance().callBackClickNumberEvent(MessageReplyActivity.this, "mx_circles_comment", attributes);
				uploadAttach(false);
			}
		}

	};

	/**
	 * Reached after uploadAttach, and the super call runs first. The text is trimmed, so a
	 * whitespace-only reply with null or empty file ids is rejected with a toast and nothing is
	 * sent.
	 */
	@Override
	public void uploadAttachSuccess(ArrayList<String> file_ids) {
		super.uploadAttachSuccess(file_ids);
		String text = textContent.getText().toString().trim();
		if (text.length() == 0 && (file_ids == null || file_ids.isEmpty())) {
			WBSysUtils.toast(this, getResources().getString(R.string.mx_toast_reply_input_message), Toast.LENGTH_SHORT);
			return;
		}
		service.replyMessage(text, file_ids, replied_to_message, taskItemId, reply_to_user, new WBViewCallBack(this, true, getResources().getString(R.string.mx_warning_dialog_title), getResources().getString(R.string.mx_warning_dialog_in_progress)) {
			@Override
			public void success(Object data) {
				WBSysUtils.toast(MessageReplyActivity.this, getResources().getString(R.string.mx_toast_reply_success), Toast.LENGTH_SHORT);
				Intent i = new Intent();
				i.putExtra("reply", (ArrayList) data);
				setResult(RESULT_OK, i);
				updateFileComplete();
				isNeedStoreDraft = false;
				if (currentUserID != -1) {
					MXPreferenceEngine.getInstance(mContext).clearCircleReplyDraft(currentUserID);
				}
				finish();
			}

			@Override
			public void failure(MXError error) {
				super.failure(error);
			}
		});
	}

	@Override
	protected void onPause() {
		// Saves the trimmed text as the draft even when it is empty, unless a send has just
		// succeeded or there is no user id.
		String text = textContent.getText().toString().trim();
		if (currentUserID != -1 && isNeedStoreDraft) {
			MXPreferenceEngine.getInstance(this).saveCircleReplyDraft(text, currentUserID);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Turns draft saving back on each time the screen returns to the foreground.
		isNeedStoreDraft = true;
		super.onResume();
	}

	@Override
	public void onSelectedContact(List<WBPersonPO> contacts) {
		// Each contact adds "@" + name + the terminator string t, so contacts A and B give "@A" +
		// t + "@B" + t. The block is inserted at the cursor, or appended when the cursor is
		// negative or at the end.
		int index = textContent.getSelectionStart();
		Editable editable = textContent.getEditableText();
		String content = "";
		for (WBPersonPO contact : contacts) {
			content += "@" + contact.getName() + getString(R.string.mx_conversation_person_at_me);
		}
		if (index < 0 || index >= editable.length()) {
			editable.append(content);
		} else {
			editable.insert(index, content);
		}
		// The soft keyboard is forced open 200 ms later on the main looper rather than at once.
		new Handler(this.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) MessageReplyActivity.this.getSystemService(INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(textContent, InputMethodManager.SHOW_FORCED);
			}
		}, 200);
	}

	@Override
	public void onSelectedFile(View view) {
		// Shows the container and reports the new child count to the bottom bar.
		attachement_file.addView(view);
		attachement_file.setVisibility(View.VISIBLE);
		bottomBar.updateAttachmentsSize(attachement_file.getChildCount());
	}

	@Override
	public void onUnSelectedFile(int position) {
		// position indexes the container's children. The container is hidden once its last child
		// is removed.
		attachement_file.removeViewAt(position);
		if (attachement_file.getChildCount() == 0) {
			attachement_file.setVisibility(View.GONE);
		}
		bottomBar.updateAttachmentsSize(attachement_file.getChildCount());
	}

	private void handleSmileyBar() {

		add_smiley_layout = (LinearLayout) bottomBar.findViewById(R.id.add_smiley_layout);

		handleSmileyViewFlipper();

		((ImageView) bottomBar.findViewById(R.id.add_smiley)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Hides the keyboard, then toggles the panel in a posted runnable, so the toggle
				// runs on a later pass of the main loop after the hide request has been made.
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(textContent.getWindowToken(), 0);

				new Handler().post(new Runnable() {
					@Override
					public void run() {
						if (message_smiley_panel != null) {
							if (message_smiley_panel.getVisibility() == View.GONE) {
								message_smiley_panel.setVisibility(View.VISIBLE);
							} else {
								message_smiley_panel.setVisibility(View.GONE);
							}
						}
					}
				});
			}

		});

		add_smiley_layout.setVisibility(View.VISIBLE);

	}

	/**
	 * Builds the smiley pager from the util's emojiLists. With three lists there are five pages,
	 * at positions 0 to 4. Positions 1 to 3 hold the grids for lists 0 to 2, and positions 0 and 4
	 * are blank.
	 */
	private void handleSmileyViewFlipper() {

		message_smiley_panel = (LinearLayout) findViewById(R.id.message_smiley_panel);

		smiley_panel_flipper = (ViewPager) findViewById(R.id.smiley_panel_flipper);

		smiley_panel_dot = (LinearLayout) findViewById(R.id.smiley_panel_dot);

		View gv = new View(this);
		gv.setBackgroundColor(Color.TRANSPARENT);
		pageViews.add(gv);

		List<List<ConversationSmiley>> smileyLists = ConversationSmileyConversionUtil.getInstace(this).emojiLists;

		smileyAdapters = new ArrayList<ConversationSmileyAdapter>();

		for (int i = 0; i < smileyLists.size(); i++) {
			GridView smileyGridView = new GridView(this);
			ConversationSmileyAdapter smiley = new ConversationSmileyAdapter(this, smileyLists.get(i));
			smileyGridView.setAdapter(smiley);
			smileyAdapters.add(smiley);
			smileyGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The adapter is chosen by currentSmileyPage rather than by the grid that was
					// clicked, so this relies on the page listener keeping that index current.
					ConversationSmiley smileyItem = (ConversationSmiley) smileyAdapters.get(currentSmileyPage).getItem(position);

					int selectionIndex = textContent.getSelectionStart();
					// The delete key is an ordinary grid item, recognised by its image id
					// mx_del_btn.
					if (smileyItem.getImageID() == R.drawable.mx_del_btn) {
						String text = textContent.getText().toString();
						if (selectionIndex > 0) {
							// If the text before the cursor ends with a smiley key, that whole key
							// is removed as one unit up to the cursor. Otherwise only the single
							// character before the cursor is removed. Nothing is deleted when the
							// cursor is at position 0.
							int smileyIndex = ConversationSmileyConversionUtil.getInstace(MessageReplyActivity.this).deleteLastSmiley(text.substring(0, selectionIndex));
							if (smileyIndex != -1) {
								textContent.getText().delete(smileyIndex, selectionIndex);
								return;
							}
							textContent.getText().delete(selectionIndex - 1, selectionIndex);
						}

					} else {
						// Other items insert their smiley span at the cursor. Items with an empty
						// key insert nothing.
						if (!TextUtils.isEmpty(smileyItem.getKey())) {
							SpannableString spannableString = ConversationSmileyConversionUtil.getInstace(MessageReplyActivity.this).addFace(MessageReplyActivity.this, smileyItem.getImageID(), smileyItem.getKey());
							textContent.getText().insert(selectionIndex, spannableString);
						}
					}
				}
			});
			smileyGridView.setNumColumns(7);
			smileyGridView.setBackgroundColor(Color.TRANSPARENT);
			smileyGridView.setHorizontalSpacing(1);
			smileyGridView.setVerticalSpacing(1);
			smileyGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			smileyGridView.setCacheColorHint(0);
			smileyGridView.setPadding(5, 0, 5, 0);
			smileyGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			smileyGridView.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
			smileyGridView.setGravity(Gravity.CENTER);
			pageViews.add(smileyGridView);
		}

		View av = new View(this);
		av.setBackgroundColor(Color.TRANSPARENT);
		pageViews.add(av);

		pointViews = new ArrayList<ImageView>();
		// Dots are 8 by 8 pixels with 10 pixel margins on each side. The first and last dots are
		// hidden, and dot 1 starts highlighted because the pager opens on position 1.
		for (int i = 0; i < pageViews.size(); i++) {
			ImageView dotView = new ImageView(this);
			dotView.setBackgroundResource(R.drawable.mx_d1);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			params.leftMargin = 10;
			params.rightMargin = 10;
			params.width = 8;
			params.height = 8;
			smiley_panel_dot.addView(dotView, params);
			if (i == 0 || i == pageViews.size() - 1) {
				dotView.setVisibility(View.GONE);
			}
			if (i == 1) {
				dotView.setBackgroundResource(R.drawable.mx_d2);
			}
			pointViews.add(dotView);

		}

		smiley_panel_flipper.setAdapter(new ConversationSmileyViewPagerAdapter(pageViews));

		// Opening on position 1 shows the first grid, which is why currentSmileyPage starts at 0.
		smiley_panel_flipper.setCurrentItem(1);

		currentSmileyPage = 0;

		smiley_panel_flipper.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// For example, position 2 shows list 1, so currentSmileyPage becomes 1.
				currentSmileyPage = position - 1;

				draw_Point(position);
				// the first and last pages are blank edge pages; bounce back to the nearest real page
				if (position == pointViews.size() - 1 || position == 0) {
					// With five pages, reaching 0 snaps to 1 and reaching 4 snaps to 3. The snap
					// fires onPageSelected again, which sets currentSmileyPage back to a real
					// page. The nearest real page's dot is highlighted again because draw_Point
					// has just highlighted the edge dot instead.
					if (position == 0) {
						smiley_panel_flipper.setCurrentItem(position + 1);
						pointViews.get(1).setBackgroundResource(R.drawable.mx_d2);
					} else {
						smiley_panel_flipper.setCurrentItem(position - 1);
						pointViews.get(position - 1).setBackgroundResource(R.drawable.mx_d2);
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

		});

	}

	/**
	 * Highlights the dot at index and dims the others. The loop starts at 1 because dot 0 is
	 * always hidden.
	 */
	private void draw_Point(int index) {
		for (int i = 1; i < pointViews.size(); i++) {
			if (index == i) {
				pointViews.get(i).setBackgroundResource(R.drawable.mx_d2);
			} else {
				pointViews.get(i).setBackgroundResource(R.drawable.mx_d1);
			}
		}
	}

	@Override
	public void updateFileProgress(UploadFileWrapper file) {

		// Attachment views are found by the file's index in getAttachments(), so this relies on
		// that list and the container's children being in the same order. A file that isn't in the
		// list gives -1, getChildAt returns null, and nothing changes.
		int position = getAttachments().indexOf(file);

		ViewGroup viewGroup = (ViewGroup) attachement_file.getChildAt(position);
		if (viewGroup == null) {
			return;
		}
		TextView textView = (TextView) viewGroup.findViewById(R.id.upload_progress);

		textView.setVisibility(View.VISIBLE);
		// Progress of 42 shows "42%", and 100 or more shows "OK".
		String progress = file.getProgress() >= 100 ? "OK" : file.getProgress() + "%";

		textView.setText(progress);
		textView.invalidate();
	}

	@Override
	public void updateFileComplete() {
		// Marks every attachment view "OK" whatever its recorded progress. It is called from the
		// send success path and does nothing when there are no attachments.
		int childCount = attachement_file.getChildCount();
		if (childCount == 0) {
			return;
		}
		for (int i = 0; i < childCount; i++) {
			ViewGroup viewGroup = (ViewGroup) attachement_file.getChildAt(i);
			if (viewGroup == null) {
				continue;
			}
			TextView textView = (TextView) viewGroup.findViewById(R.id.upload_progress);
			textView.setVisibility(View.VISIBLE);
			textView.setText("OK");
		}

		attachement_file.invalidate();
	}

}
