/*
 * Shows recipients as a wrapping row of buttons with a text field, like AddressBox, but editMode
 * starts false, and in that mode init disables the field and buttons get no focus or removal
 * handlers. Buttons and mailContactList entries share indexes, which addAddressView and the
 * removal paths keep in step. Tapping a button opens a dialog that sends mail to, or copies, an
 * address found by matching the button's name against fromAddrs, which initAddress supplies.
 * append skips text that names a recipient already shown, and getText builds the same
 * comma-separated string as AddressBox.
 */
package com.welbefen.kit.internal.common.view;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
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
import android.widget.Toast;

import com.google.android.flexbox.FlexboxLayout;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.MXFeatureEngine;
import com.welbefen.kit.internal.mail.OnScroolListener;
import com.welbefen.kit.internal.mail.entity.MailContact;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.activity.MessageCompose;
import com.welbefen.kit.mail.k9.mail.Address;

import java.util.ArrayList;
import java.util.List;

/**
 * 多联系人显示.<br>
 * 与{@link AddressBox}的区别在于不能手动输入.
 */
public class AddressBoxSimple extends LinearLayout {

    private MailAddressAutoCompleteSimple mailAddress;

    private FlexboxLayout contaceContainer;

    private List<MailContact>             mailContactList = new ArrayList<>();

    private OnScroolListener onScroolListener;

    private Context context;

    private boolean scrollAble    = false;

    /**
     * When false, addAddressView skips the error background for invalid addresses; it starts
     * false.
     */
    private boolean mailValidate  = false;

    /**
     * Read by init to either attach the tap listener or disable the field, and by addAddressView
     * to decide whether buttons get focus, delete-key and long-press handlers.
     */
    private boolean editMode      = false;

    /**
     * The addresses searchEmail uses to turn a button's name into an email. It starts empty, and
     * initAddress replaces it, possibly with null, which searchEmail tolerates.
     */
    Address[] fromAddrs           = new Address[] {};

    public AddressBoxSimple(Context context) {
        super(context);
        this.context = context;
    }

    public AddressBoxSimple(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public AddressBoxSimple(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Must be called after inflation because it finds the children by id. The parameters act as in
     * AddressBox: label text, scroll flag and arrow visibility.
     */
    public void init(String sentPatent, OnScroolListener onScroolListener, boolean acs, boolean showArrow) {
        mailAddress = (MailAddressAutoCompleteSimple) this.findViewById(R.id.to_address);
        // 设置下拉用透明背景
        mailAddress.setDropDownBackgroundResource(R.color.mx_transparent);
        this.onScroolListener = onScroolListener;
        scrollAble = acs;
        mailAddress.init(this);
        contaceContainer = (FlexboxLayout) this.findViewById(R.id.contact_btn_container);
        ImageView imageView = (ImageView) findViewById(R.id.arrow_right);

        if (!showArrow)
            imageView.setVisibility(GONE);

        TextView sentTo = (TextView) this.findViewById(R.id.mail_sent_to_text);
        sentTo.setText(sentPatent);

        if (editMode) {
            this.setOnClickListener(new OnAddressBoxClicListener());
        } else {
            mailAddress.setClickable(false);
            mailAddress.setEnabled(false);
        }
        // Outside edit mode every key is consumed, so nothing reaches the field. In edit mode,
        // delete on an empty field selects and then removes the last recipient through
        // backClickOnButton; with no recipients the index is -1 and nothing happens.
        mailAddress.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (!editMode) {
                    return true;
                } else {
                    if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                        if ("".equals(mailAddress.getText().toString().trim())) {
                            backClickOnButton(mailContactList.size() - 1);
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    public List<MailContact> getInputContacts() {
        return mailContactList;
    }

    /**
     * 检查联系人是否合法.
     *
     * @return 是否合法
     */
    public boolean isMailContactContentValid() {
        boolean result = true;
        for (MailContact mailContact : mailContactList) {// 联系人显示区域邮箱不合法
            // Unlike AddressBox, every contact is checked in any mode; an empty list is valid.
            if (!StringUtils.checkEmail(mailContact.getEmail()))
                return false;
        }

        return result;
    }

    public void setSelectListener(MailAddressAutoCompleteSimple.SelectPersonFromContactListener selectlistener) {
        mailAddress.setSelectListener(selectlistener);
    }

    public void append(String mailAddressStr) {
        if (containsMail(mailAddressStr)) {
            return;
        }
        mailAddress.append(mailAddressStr);
    }

    /**
     * Keeps the given array itself and returns that same reference, so later changes to it change
     * what searchEmail finds.
     */
    public Address[] initAddress(Address[] addrsArray) {
        this.fromAddrs = addrsArray;
        return fromAddrs;
    }

    public void addAddressView(final MailContact contact) {
        LayoutInflater from = LayoutInflater.from(context);

        // Inflated from a template and detached below, because Android refuses to add a view that
        // still has a parent.
        ViewGroup btnParent = (ViewGroup) from.inflate(R.layout.mx_mail_address_btn, null);
        final Button btn = (Button) btnParent.findViewById(R.id.compose_addr_view_btn);
        if (mailValidate && !StringUtils.checkEmail(contact.getEmail())) {
            btn.setBackgroundResource(R.drawable.mx_s_compose_addr_btn_error);
        }
        btnParent.removeView(btn);

        btn.setText(contact.getName());

        // Set in every mode. The max width is raised to 2000 pixels so a long name can show in
        // full, and then the send/copy dialog opens for this contact.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button targetView = (Button) v;
                targetView.setMaxWidth(2000);
                v.invalidate();
                showChooseDialog(contact);
            }
        });

        // Only edit-mode buttons can take focus, and only they get the selection, delete-key and
        // long-press removal handlers, which work as in AddressBox.
        if (editMode) {
            btn.setFocusableInTouchMode(true);

            btn.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // 焦点改变时切换选中状态
                    if (hasFocus) {
                        btn.setSelected(true);
                    } else {
                        btn.setSelected(false);
                    }
                }
            });

            btn.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (btn.isSelected()) {
                            // 删除键删除选中的联系人,然后焦点回到输入框
                            int index = contaceContainer.indexOfChild(btn);
                            contaceContainer.removeView(btn);
                            mailContactList.remove(index);
                            requestDefaultFocus();
                            return true;
                        }
                    }
                    return false;
                }
            });

            btn.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // 长按删除任意位置的联系人
                    int index = contaceContainer.indexOfChild(v);
                    contaceContainer.removeView(v);
                    mailContactList.remove(index);
                    return true;
                }
            });
        }

        // Inserted at position list size before the contact is added, which keeps the indexes
        // aligned. The container is made visible unconditionally because it now holds a button.
        contaceContainer.addView(btn, mailContactList.size());
        contaceContainer.setVisibility(View.VISIBLE);

        mailContactList.add(contact);
    }

    /**
     * Item order matters: position 0 is send and position 1 is copy, matching the which values
     * tested in the listener.
     */
    private void showChooseDialog(final MailContact contact) {
        List<String> items = new ArrayList<>();
        items.add(context.getString(R.string.mx_mail_address_box_simple_choose_action_send));
        items.add(context.getString(R.string.mx_mail_address_box_simple_choose_action_copy));

        CharSequence[] charSequence = items.toArray(new CharSequence[items.size()]);

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 根据联系人名称在fromAddrs中查找邮箱
                String emailSearch = searchEmail(contact);

                if (which == 0) {
                    Uri uri = Uri.parse("mailto:" + emailSearch);

                    //检查是否有安装邮件应用
                    PackageManager packageManager = context.getPackageManager();
                    // An ACTION_SENDTO intent with a mailto URI. If no installed activity resolves
                    // it, a toast asks for a mail app and nothing is started.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    intent.putExtra("com.android.browser.application_id", context.getPackageName());
                    if (packageManager.resolveActivity(intent, 0) == null) {
                        WBSysUtils.toast(context, context.getString(R.string.mx_toast_please_install_mail_app), Toast.LENGTH_SHORT);
                        return;
                    }
                    boolean isMailEnable = MXFeatureEngine.getInstance(context).isMailEnable();
                    // When both the mail feature and the in-app mail are enabled, the intent is
                    // pointed at MessageCompose; otherwise the system picks the handler.
                    if(isMailEnable && MXMail.isMailAppEnable(context)){
                        intent.setClass(context, MessageCompose.class);
                    }
                    context.startActivity(intent);

                } else if (which == 1) {
                    // Copies the looked-up address as plain text and confirms with a long toast.
                    ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("", emailSearch);
                    clipboardManager.setPrimaryClip(clip);
                    WBSysUtils.toast(context, "已复制", Toast.LENGTH_LONG);
                }
            }
        };

        dialog.setItems(charSequence, clickListener).setCancelable(true).show();
    }

    private String searchEmail(MailContact contact) {
        if (fromAddrs != null && fromAddrs.length > 0) {
            for (Address address : fromAddrs) {
                if (address.getPersonal() != null && address.getPersonal().equals(contact.getName())) {
                    return address.getAddress();
                } else if (address.getAddress() != null && address.getAddress().equals(contact.getName())) {
                    return address.getAddress();
                }
            }
        }

        return null;
    }

    /**
     * Same two-step removal as AddressBox: a first call focuses, and so selects, an unselected
     * button, and a second call removes the selected one with its contact. Negative indexes are
     * ignored.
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

    /**
     * Scrolls this box into view through the listener only when init turned scrolling on.
     */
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
     * Empties only the text field; recipient buttons and contacts stay.
     */
    public void clear() {
        mailAddress.setText("");
    }

    public String getText() {
        List<MailContact> list = getInputContacts();
        StringBuffer result = new StringBuffer();
        for (MailContact contact : list) {
            String type = contact.getType();
            // Type "user" gives "Name" <email>, and any other type gives the bare email. Every
            // entry, the last included, is followed by a comma.
            String email = "user".equals(type) ? "\"" + contact.getName() + "\" <" + contact.getEmail()
                    + ">" : contact.getEmail() ;
            result.append(email + ",");
        }
        return result.toString();
    }

    /**
     * 判断输入的邮箱是否已存在
     * @param mailAddressStr 邮箱
     * @return 存在时返回true，否则false
     */
    public boolean containsMail(String mailAddressStr) {
        if (TextUtils.isEmpty(mailAddressStr)) {
            return false;
        }

        boolean result = false;

        String[] mails = mailAddressStr.split(",");
        for (String mail: mails) {
            if (TextUtils.isEmpty(mail)) {
                continue;
            }
            for (MailContact mailContact: mailContactList) {
                if (mail.trim().equals(mailContact.getEmail()) || mail.trim().equals(mailContact.getName())) {
                    result = true;
                    break;
                }
            }
            if (result) {
                break;
            }
        }

        return result;
    }

    /**
     * init attaches this only in edit mode. It focuses the field, forces the keyboard up and opens
     * the drop-down.
     */
    public class OnAddressBoxClicListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            mailAddress.requestFocus();

            InputMethodManager im = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            im.showSoftInput(mailAddress, InputMethodManager.SHOW_FORCED);
            mailAddress.showDropDown();
        }
    }
}
