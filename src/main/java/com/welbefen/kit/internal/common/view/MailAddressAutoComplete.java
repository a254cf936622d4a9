/*
 * Turns typed text into recipient contacts. The text watcher converts a trailing semicolon,
 * full-width semicolon, space or full-width comma into commas. A trailing comma makes
 * addOrCheckSpannable split the text, build one MailContact per piece, hand those with a new email
 * to the AddressBox, then clear the field. aggregate appends a comma so pending text is committed
 * the same way; it runs on focus loss and before the contact-picker listener opens. The AddressBox
 * given to init(AddressBox) must be set before any piece is committed, and an optional second
 * TextWatcher can receive raw edits when dispatching is on.
 */
package com.welbefen.kit.internal.common.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.mail.adapter.MailAddressAdapter;
import com.welbefen.kit.internal.mail.entity.MailContact;
import com.welbefen.kit.mail.k9.mail.Address;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("AppCompatCustomView")
public class MailAddressAutoComplete extends AutoCompleteTextView {

    /**
     * Called after pending text is committed when the row with id -1001 is picked; while null,
     * picking that row does nothing.
     */
    private SelectPersonFromContactListener mSelectListener;
    private AddressBox addressBox;
    /**
     * Text from the latest watcher call after separator conversion.
     */
    private String mContent;
    private Context mContext;
    /**
     * Reused buffer for getLocationInWindow; index 0 is the view's x in its window.
     */
    private int[] locationInWindow = new int[2];

    public MailAddressAutoComplete(Context context) {
        super(context);
        init(context);
    }

    public MailAddressAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MailAddressAutoComplete(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * When true, non-blank edits go to the watcher set by setTextWatcher before any separator
     * handling.
     */
    private boolean dispatchWatcher = false;

    public void setDispatchWatcher(boolean dispatchWatcher) {
        this.dispatchWatcher = dispatchWatcher;
    }

    private void init(Context context) {
        this.mContext = context;
        this.addTextChangedListener(textWatcher);
        // AutoCompleteTextView treats a threshold at or below zero as 1, so suggestions start
        // after the first character.
        setThreshold(0);

        setDropDownBackgroundDrawable(this.mContext.getResources().getDrawable(R.drawable.mx_transparent));

        // The same list is given to the adapter and read by position in the item click listener.
        final List<MailContact> values = new ArrayList<MailContact>();

        MailAddressAdapter adapter = new MailAddressAdapter(
                this.mContext, values, this);
        setAdapter(adapter);

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row whose email is empty or fails StringUtils.checkEmail only shows a long
                // toast and adds nothing.
                if (TextUtils.isEmpty(values.get(position).getEmail()) || !StringUtils.checkEmail(values.get(position).getEmail())) {
                    WBSysUtils.toast(mContext, mContext.getResources().getString(R.string.mx_mail_contact_address_config_fail), Toast.LENGTH_LONG);
                } else {
                    MailContact selectedContact = (MailContact) parent.getItemAtPosition(position);
                    // Pending text is committed first so it stays in the box while the contact
                    // picker is open.
                    if (selectedContact.getId() == -1001) {
                        // 添加对手机通讯录的处理
                        if (null != mSelectListener) {
                            aggregate();
                            mSelectListener.openContact();
                        }
                    }
                }
            }

        });

    }

    @Override
    public final void showDropDown() {
        // An already open popup is not repositioned again.
        if (isPopupShowing()) {
            return;
        } else {
            resizeDropDown();
            super.showDropDown();
        }
    }

    private void resizeDropDown() {
        // The offset is the negative of the view's x in its window, so the popup starts at the
        // window's left edge; a field at x = 48 gets offset -48.
        getLocationInWindow(locationInWindow);
        setDropDownHorizontalOffset(-locationInWindow[0]);
    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String content = s.toString();
            // The raw sequence is forwarded, so the extra watcher sees semicolons and spaces as
            // typed.
            if (dispatchWatcher && watcher != null && !TextUtils.isEmpty(content.trim())) {
                watcher.onTextChanged(s, start, before, count);
            }
            // 将输入的中文，英文，中翻英，符号分隔开
            if (content.endsWith("；")) {
                content = content.replace("；", ",");
            }
            if (content.endsWith(";")) {
                content = content.replace(";", ",");
            }
            if (content.endsWith(" ")) {
                content = content.replace(" ", ",");
            }
            if (content.endsWith("，")) {
                content = content.replace("，", ",");

            }
            // Only a trailing comma commits; blank text or text without one stays in the field as
            // pending input.
            if (!TextUtils.isEmpty(content.trim())) {
                getSelectionEnd();
                if (content.endsWith(",")) {
                    addOrCheckSpannable(content);
                }
            }
            // The nested watcher call caused by setText("") stores an empty string first, then
            // this outer call overwrites it, so after a commit this holds the converted text such
            // as "a,b,".
            setmContent(content);// 设置输入的内容到全局变量中去
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private TextWatcher watcher;

    /**
     * Splits on commas and adds one contact per non-empty piece. A piece may be "name|email",
     * "name|email|userId" or a plain address parsed for a personal name; other pipe counts still
     * add an empty contact. A non-numeric userId is left unset.
     */
    private void addOrCheckSpannable(String content) {
        if (content == null) {
            return;
        }
        if (content.length() > 0) {
            if (content.contains(",")) {
                // split drops trailing empty strings, so "a,b," yields two pieces; empty middle
                // pieces from ",," are skipped below.
                String[] arr = content.split(",");
                for (int i = 0; i < arr.length; i++) {
                    if (arr[i] == null || "".equals(arr[i])) {
                        continue;
                    }
                    String str = arr[i];
                    MailContact address = new MailContact();
                    if (str == null || "".equals(str)) {
                        continue;
                    }
                    // The pipe is escaped because split takes a regex; the number of pieces picks
                    // the case below.
                    String[] items = str.split("\\|");
                    if (items != null && items.length > 0) {
                        switch (items.length) {
                            case 1:
                                // Handles a display name followed by an address in angle brackets,
                                // or a bare address, which then doubles as the name; if nothing
                                // parses, the contact stays empty but is still passed on.
                                Address[] parsed = Address.parseUnencoded(str.trim());
                                if (parsed != null && parsed.length > 0) {
                                    Address unaddress = parsed[0];
                                    String name = unaddress.getPersonal();
                                    if (TextUtils.isEmpty(name)) {
                                        address.setName(unaddress.getAddress());

                                    } else {
                                        address.setName(name);
                                    }
                                    address.setEmail(unaddress.getAddress());
                                }
                                break;
                            case 2:
                                address.setName(items[0]);
                                address.setEmail(items[1]);
                                break;
                            case 3:
                                address.setName(items[0]);
                                address.setEmail(items[1]);
                                address.setType("user");
                                try {
                                    address.setUser_id(Integer.parseInt(items[2]));
                                } catch (NumberFormatException e) {
                                    // non-numeric user id: leave it unset
                                }
                                break;
                        }

                    }
                    // Reached for every non-empty piece, even when no case matched or parsing
                    // failed.
                    setSpannableText(address);
                }
            }
        }
        // Clearing the field re-enters the text watcher with empty text, which commits nothing.
        setText("");
    }

    private void setSpannableText(MailContact contact) {
        // Requires init(AddressBox) to have been called, since the box is used without a null
        // check.
        List<MailContact> lists = addressBox.getInputContacts();
        boolean isEdit = true;
        if (lists != null && lists.size() > 0) {
            for (MailContact info : lists) {
                // Duplicates are matched by exact, case-sensitive email; contact.getEmail() may
                // be null here.
                if (TextUtils.equals(contact.getEmail(), info.getEmail())) {
                    isEdit = false;
                    break;
                }
            }
        }

        if (!isEdit) // 已有相同邮箱的联系人
            return;

        addressBox.addAddressView(contact);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (!focused) {
            // Losing focus commits pending text, because the appended comma makes the watcher
            // split it.
            aggregate();
        }
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    public interface SelectPersonFromContactListener {
        void openContact();

    }

    public void setSelectListener(SelectPersonFromContactListener listener) {
        this.mSelectListener = listener;
    }

    public SelectPersonFromContactListener getmSelectListener() {
        return mSelectListener;
    }

    /**
     * An overload distinct from init(Context): it attaches the box that receives committed
     * contacts and whose contacts are checked for duplicate emails.
     */
    public void init(AddressBox addressBox) {
        this.addressBox = addressBox;
    }

    public String getmContent() {
        return mContent;
    }

    public void setmContent(String content) {
        this.mContent = content;
    }

    /**
     * Blank text is left alone so a lone comma is never committed; otherwise the appended comma
     * makes the watcher split and clear the field.
     */
    public void aggregate() {
        if ("".equals(this.getText().toString().trim())) // 不能只有一个逗号。
        {

        } else {
            setText(this.getText().toString() + ",");
        }
    }

    /**
     * Receives only onTextChanged calls, and only while setDispatchWatcher(true) is in effect.
     */
    public void setTextWatcher(TextWatcher watcher) {
        this.watcher = watcher;
    }
}
