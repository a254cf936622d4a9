/*
 * Turns typed recipient text into contacts shown in an AddressBoxSimple, with suggestions taken
 * from the current identity's recent mail contacts. The text watcher converts trailing separators
 * to commas. A trailing comma makes addOrCheckSpannable build one MailContact per piece, pass each
 * to the box and clear the field. After every edit the watcher makes the parent FlexboxLayout lay
 * out again, so the view must sit directly inside one. aggregate commits pending text by appending
 * a comma; it runs on focus loss and before the contact-picker listener opens, and
 * init(AddressBoxSimple) must have been called first.
 */
package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.google.android.flexbox.FlexboxLayout;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.mail.adapter.MailAddressAdapterSimple;
import com.welbefen.kit.internal.mail.entity.MailContact;
import com.welbefen.kit.mail.k9.mail.Address;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.List;

public class MailAddressAutoCompleteSimple extends AutoCompleteTextView {

    /**
     * Reused buffer for getLocationInWindow; index 0 holds the view's x in its window.
     */
    private int[] locationInWindow = new int[2];
    private SelectPersonFromContactListener mSelectListener;
    private AddressBoxSimple addressBox;
    private Context mContext;

    public MailAddressAutoCompleteSimple(Context context) {
        super(context);
        init(context);
    }

    public MailAddressAutoCompleteSimple(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MailAddressAutoCompleteSimple(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.mContext = context;
        this.addTextChangedListener(textWatcher);
        setThreshold(0);

        setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MailContact selectedContact = (MailContact) parent.getItemAtPosition(position);
                // Only the row with id -1001 acts here: pending text is committed before the
                // listener opens the contact picker, and nothing happens without a listener.
                if (selectedContact.getId() == -1001) {
                    // 添加对手机通讯录的处理
                    if (null != mSelectListener) {
                        aggregate();
                        mSelectListener.openContact();
                    }
                }
            }
        });
        // Stays this empty list when no user is cached or the query throws, so the adapter then
        // starts with no suggestions.
        List<MailContact> values = new ArrayList<MailContact>();
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();

        if (account != null) {
            try {
                // Recent contacts are looked up by the current identity's id, with null as the
                // second argument.
                values =
                        DBStoreHelper.getInstance(this.mContext).queryRecentMailContacts(account.getCurrentIdentity().getId(),null);
            } catch (Exception e) {
                MXLog.e("mx_app_warning", e);
            }
        }

        MailAddressAdapterSimple adapter = new MailAddressAdapterSimple(this.mContext, values, this);
        setAdapter(adapter);

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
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
        // A negative offset equal to the view's x aligns the popup with the window's left edge; at
        // x = 32 the offset is -32.
        getLocationInWindow(locationInWindow);
        setDropDownHorizontalOffset(-locationInWindow[0]);
    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String content = s.toString();
            // 将输入的中文，英文，中翻英，符号分隔开
            if (content.endsWith("；")) {
                content = content.replace("；", ",");
            }
            if (content.endsWith(";")) {
                content = content.replace(";", ",");
            }

            // Only the last space becomes a comma, so "ab cd " turns into "ab cd," and stays one
            // piece with its inner space.
            if (content.endsWith(" ")) {
                try {
                    content = new StringBuilder(content).replace(content.lastIndexOf(" "), content.lastIndexOf(" ") + 1, ",").toString();
                } catch (Exception e) {
                    content = content.replace(" ", ",");
                }
            }

            if (content.endsWith("，")) {
                content = content.replace("，", ",");
            }

            // Only a trailing comma commits; anything else stays as pending input.
            if (!TextUtils.isEmpty(content.trim())) {
                getSelectionEnd();
                if (content.endsWith(",")) {
                    addOrCheckSpannable(content);
                }
            }


        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Adding and removing a hidden child makes the parent FlexboxLayout request a new
            // layout after each edit; the cast fails if the parent is any other type.
            View view = new View(mContext);
            view.setVisibility(View.GONE);
            ((FlexboxLayout)MailAddressAutoCompleteSimple.this.getParent()).addView(view);
            ((FlexboxLayout)MailAddressAutoCompleteSimple.this.getParent()).removeView(view);
        }
    };

    /**
     * One contact per non-empty comma piece, as "name|email", "name|email|userId" or a parsable
     * address; a non-numeric userId is logged and the contact is added without it.
     */
    private void addOrCheckSpannable(String content) {
        if (content == null) {
            return;
        }
        if (content.length() > 0) {
            if (content.contains(",")) {
                // split drops trailing empty strings, so "a,b," gives two pieces; empty pieces
                // from ",," are skipped.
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
                    String[] items = str.split("\\|");
                    if (items != null && items.length > 0) {
                        switch (items.length) {
                            case 1:
                                // With no pipe, the piece is parsed as a mail address, and the
                                // address is used as the name when no personal name is present; if
                                // nothing parses, the contact stays empty but is still added.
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
                                try {
                                    // The type "user" is set only after the id parses, unlike
                                    // MailAddressAutoComplete, which sets it regardless.
                                    address.setUser_id(Integer.parseInt(items[2]));
                                    address.setType("user");
                                } catch (NumberFormatException e) {
                                    MXLog.e("mx_app_warning", e);
                                }
                                break;
                        }

                    }

                    // Every non-empty piece is added, including empty contacts from unmatched pipe
                    // counts, with no duplicate check here.
                    setSpannableText(address);
                }
            }
        }
        // Clearing re-enters the watcher with empty text, which commits nothing.
        setText("");

    }

    private void setSpannableText(MailContact contact) {
        // Requires init(AddressBoxSimple) to have run first.
        addressBox.addAddressView(contact);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Focus loss commits pending text through aggregate before the superclass handles the
        // change.
        if (!focused) {
            aggregate();
        }
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    public void setSelectListener(SelectPersonFromContactListener listener) {
        this.mSelectListener = listener;
    }

    public void init(AddressBoxSimple addressBox) {
        this.addressBox = addressBox;
    }

    public interface SelectPersonFromContactListener {
        void openContact();
    }

    /**
     * Blank text is left untouched so no lone comma is committed; otherwise the appended comma
     * triggers the watcher's split and clear.
     */
    public void aggregate() {
        if ("".equals(this.getText().toString().trim())) // 不能只有一个逗号。
        {

        } else {
            setText(this.getText().toString() + ",");
        }
    }
}
