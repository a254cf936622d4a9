/*
 * Shows mail recipients as a wrapping row of buttons in a FlexboxLayout, followed by an
 * auto-complete field for typing more addresses. Button i in the container and entry i in
 * mailContactList describe the same contact: addAddressView adds both at the end, and every
 * removal takes the same index out of both. init must run once the layout's children exist,
 * because it looks them up by id and the other methods use what it stores. The delete key and long
 * presses remove recipients, and editMode decides whether buttons can take focus or be removed.
 * getText turns the list into a comma-separated address string.
 */
package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.mail.OnScroolListener;
import com.welbefen.kit.internal.mail.entity.MailContact;

import java.util.ArrayList;
import java.util.List;

public class AddressBox extends LinearLayout {

	private MailAddressAutoComplete		mailAddress;

	private FlexboxLayout				contaceContainer;

	/**
	 * Kept index-aligned with the buttons in contaceContainer, so each removal looks up a button's
	 * child index and removes that same index here.
	 */
	private List<MailContact>			mailContactList		= new ArrayList<>();

	private OnScroolListener			onScroolListener;

	private View.OnClickListener		onAdderssItemClickListener;

	private Context						context;

	private InputMethodManager			mInputMethodManager;

	/**
	 * Set from init's acs flag; getFocuse asks onScroolListener to scroll only when this is true.
	 */
	private boolean						scrollAble			= false;

	// 默认开启edit mode
	private boolean						editMode			= true;

	// 添加/收回按钮监听器
	private ExpandOrPackupAddressBoxListener	mExpandAddressBoxListener;

	public boolean isEditMode() {
		return editMode;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	public AddressBox(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AddressBox(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		mInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	public AddressBox(Context context) {
		this(context, null);
	}

	public View.OnClickListener getOnAdderssItemClickListener() {
		return onAdderssItemClickListener;
	}

	public void setOnAdderssItemClickListener(View.OnClickListener onAdderssItemClickListener) {
		this.onAdderssItemClickListener = onAdderssItemClickListener;
	}

	/**
	 * The field is made focusable before requestFocus because a view that is not focusable ignores
	 * the request. Does nothing until init has set mailAddress.
	 */
	public void showSoftKeyboard() {
		if (mailAddress != null && mInputMethodManager != null) {
			mailAddress.setFocusable(true);
			mailAddress.setFocusableInTouchMode(true);
			mailAddress.requestFocus();

			mInputMethodManager.showSoftInput(mailAddress, InputMethodManager.SHOW_FORCED);
		}
    }

	/**
	 * Must be called after the layout is inflated into this view. sentPatent becomes the label
	 * text, acs turns on scrolling through getFocuse, and showArrow false hides the arrow image.
	 */
	public void init(String sentPatent, OnScroolListener onScroolListener, boolean acs, boolean showArrow) {
		mailAddress = (MailAddressAutoComplete) this.findViewById(R.id.to_address);
		// 设置下拉用“微信”风格的背景
		mailAddress.setDropDownBackgroundResource(R.color.mx_list_bg_contact_dropdown_item);

		this.onScroolListener = onScroolListener;
		scrollAble = acs;
		mailAddress.init(this);

		contaceContainer = (FlexboxLayout) this.findViewById(R.id.contact_btn_container);
		// Tapping free space among the recipient buttons focuses the text field and raises the
		// keyboard.
		contaceContainer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showSoftKeyboard();
			}
		});
		ImageView imageView = (ImageView) findViewById(R.id.arrow_right);

		if (!showArrow)
			imageView.setVisibility(GONE);

		TextView sentTo = (TextView) this.findViewById(R.id.mail_sent_to_text);
		sentTo.setText(sentPatent);
		ImageView addressContact = (ImageView) this.findViewById(R.id.iv_add_contact);
		addressContact.setOnClickListener(new OnAddressBoxClicListener());

		mailAddress.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Delete on an empty field, or one holding only spaces because of trim, acts on
				// the last recipient. With three contacts it passes index 2, and backClickOnButton
				// selects that button on the first press and removes it on the next. With no
				// contacts the index is -1 and nothing happens. Returning true consumes the key.
				if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
					if ("".equals(mailAddress.getText().toString().trim())) {
						backClickOnButton(mailContactList.size() - 1);
						return true;
					}
				}
				return false;
			}
		});
	}

	/**
	 * Returns the live list, so changes made by callers also change what getText and the validity
	 * check see.
	 */
	public List<MailContact> getInputContacts() {
		return mailContactList;
	}

	/**
	 * 检查联系人是否合法
	 * 
	 * @return 是否合法
	 */
	public boolean isMailContactContentValid() {
		// Outside edit mode the loop never returns false, so the result is true; an empty list is
		// also valid.
		boolean result = true;
		for (MailContact mailContact : mailContactList) {// 联系人显示区域邮箱不合法
			if (editMode && !StringUtils.checkEmail(mailContact.getEmail()))
				return false;
		}
		return result;
	}

	public void setSelectListener(MailAddressAutoComplete.SelectPersonFromContactListener selectlistener) {
		mailAddress.setSelectListener(selectlistener);
	}

	/**
	 * 设置收回按钮点击的监听器
	 * 
	 * @param mExpandAddressBoxListener
	 */
	public void setmExpandAddressBoxListener(ExpandOrPackupAddressBoxListener mExpandAddressBoxListener) {
		this.mExpandAddressBoxListener = mExpandAddressBoxListener;
	}

	public void append(String list) {
		if (list != null) {
			list = list.replace(" ","");
		}
		mailAddress.append(list);
	}

	public void prepare() {
		mailAddress.append(" ");
	}

	public void addAddressView(final MailContact contact) {
		LayoutInflater from = LayoutInflater.from(context);

		// The button is inflated from a template and then detached from its wrapper below, because
		// Android refuses to add a view that still has a parent.
		ViewGroup btnParent = (ViewGroup) from.inflate(R.layout.mx_mail_address_btn, null);
		final Button btn = (Button) btnParent.findViewById(R.id.compose_addr_view_btn);
		// The error background is chosen once, here, from the email check, whether or not edit
		// mode is on.
		if (!StringUtils.checkEmail(contact.getEmail()))
			btn.setBackgroundResource(R.drawable.mx_s_compose_addr_btn_error);
		btnParent.removeView(btn);

        // Outside edit mode the button cannot take focus, so it is never selected and the
        // delete-key path cannot remove it.
        if (!editMode) {
            btn.setFocusable(false);
            btn.setFocusableInTouchMode(false);
        } else {
            btn.setFocusableInTouchMode(true);
        }
        btn.setText(contact.getName());

		// Selection follows focus, and the delete handlers act only on a selected button.
		btn.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
                if (!editMode) {
                    return;
                }
                // 焦点改变时切换选中状态
                if (hasFocus) {
                    btn.setSelected(true);
                } else {
                    btn.setSelected(false);
                }
            }
        });
		// Uses the listener set before this call; setting a new one later does not reach existing
		// buttons.
		btn.setOnClickListener(onAdderssItemClickListener);
		btn.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (btn.isSelected()) {
                        if (!editMode) {
                            return false;
                        } else {
                            // 删除键删除选中的联系人,然后焦点回到输入框
                            int index = contaceContainer.indexOfChild(btn);
                            contaceContainer.removeView(btn);
                            mailContactList.remove(index);
							requestDefaultFocus();
							return true;
						}
					}
				}
				return false;
			}
		});
		// Inserted at position list size before the contact is added, so the new button and its
		// contact get the same index.
		contaceContainer.addView(btn, mailContactList.size());

		// The long press is consumed in both modes, but only in edit mode does it remove the
		// button and its contact, at any position.
		btn.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
                // 长按删除任意位置的联系人
                if (!editMode) {
                    return true;
                } else {
                    int index = contaceContainer.indexOfChild(v);
                    contaceContainer.removeView(v);
                    mailContactList.remove(index);
                    return true;
                }
            }
        });
		// A button was just added, so the count is at least one and the container is shown.
		contaceContainer.setVisibility(contaceContainer.getChildCount() > 0 ? View.VISIBLE : View.GONE);

		mailContactList.add(contact);
	}

	/**
	 * Removal takes two steps. An unselected button only receives focus, which selects it through
	 * its focus listener; a selected one is removed together with its contact. Negative indexes
	 * are ignored.
	 */
	public void backClickOnButton(int index) {
		if (index < 0)
			return;

		final Button child = (Button) contaceContainer.getChildAt(index);

		if (!child.isSelected())
			child.requestFocus();
		else {
            contaceContainer.removeView(child);
            mailContactList.remove(index);
        }
    }

	public void getFocuse() {
		if (scrollAble)
			onScroolListener.scroolTo(this);

	}

	public void requestDefaultFocus() {
		mailAddress.requestFocus();
	}

	public void aggregate() {
		mailAddress.aggregate();
	}

	/**
	 * Unlike clear, which empties only the text field, this also drops every recipient button and
	 * contact.
	 */
	public void clearItems() {
		mailContactList.clear();
		contaceContainer.removeAllViews();
		mailAddress.setText("");
	}

	public void clear() {
		mailAddress.setText("");
	}

	public String getText() {
		List<MailContact> list = getInputContacts();
		StringBuffer result = new StringBuffer();
		for (MailContact contact : list) {
			String type = contact.getType();
			String email = "user".equals(type) ? "\"" + contact.getName() + "\" <" + contact.getEmail() + ">" : contact
					.getEmail();
			result.append(email + ",");
		}
		return result.toString();
	}

	/**
	 * 获得用户手动输入的邮件联系人的邮箱地址
	 * 
	 * @return 用户手动输入的邮件联系人的邮箱地址
	 */
	public String getInputText() {
		clearFocus();
		return mailAddress.getmContent();
	}

	/**
	 * Sets the field's dispatch flag before the mode check, so this happens even outside edit
	 * mode. In edit mode it then raises the keyboard, shows the drop-down and calls the select
	 * listener's openContact.
	 */
	public class OnAddressBoxClicListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// 强制执行添加
			mailAddress.setDispatchWatcher(true);
            if (!editMode) {
                return;
            } else {
				showSoftKeyboard();
				mailAddress.showDropDown();
				mailAddress.getmSelectListener().openContact();//跳转到联系人列表
			}
		}
	}

	/**
	 * 切换展开和收起模式
	 * 
	 */
	public static interface ExpandOrPackupAddressBoxListener {
		public void expandOrPackup();
	}

	/**
	 * 设置输入框字符监听器
	 * 
	 * @param textWatcher
	 */
	public void setTextChangedListener(TextWatcher textWatcher) {
		mailAddress.setTextWatcher(textWatcher);
	}
}
