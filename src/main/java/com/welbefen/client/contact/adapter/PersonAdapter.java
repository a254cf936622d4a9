/*
 * Binds contact person rows into a ListView and, depending on the mode in CustomContactParam,
 * shows either a selection checkbox or quick action buttons for call, SMS, email and chat. getView
 * reads each CustomPerson's permission bit mask and contact fields to enable those buttons. Clicks
 * go to call, sms and eMail, or straight to the chat API. Selection state lives in a static map
 * shared by every instance. setParam must be called before rows are drawn, and setPersonList
 * replaces the rows and refreshes the list.
 */
package com.welbefen.client.contact.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.client.R;
import com.welbefen.client.contact.bean.CustomContactParam;
import com.welbefen.client.contact.bean.CustomPerson;
import com.welbefen.client.contact.bean.ICustomContact;
import com.welbefen.client.contact.pop.CustomCallPopWindow;
import com.welbefen.client.util.ResourceUtil;
import com.welbefen.client.util.Utils;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.activity.MessageCompose;
import com.welbefen.kit.ui.contacts.ContactManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PersonAdapter extends BaseAdapter {

    /**
     * Null until setPersonList runs, and getCount then reports zero rows. Each entry is cast to
     * CustomPerson when drawn.
     */
    private List<ICustomContact> personList;

    private Context mContext;

    private CustomContactParam param;

    /**
     * Static, so every PersonAdapter reads the same selection. Keys look like "user42" for person
     * id 42, and LinkedHashMap keeps entries in the order they were put.
     */
    public static Map<String, ICustomContact> selectedContactsMap = new LinkedHashMap<String, ICustomContact>();

    /**
     * Id of the logged-in user, read once when the adapter is built and used to flag the user's
     * own row in selection mode.
     */
    private int currentUserID;

    /**
     * When true, showOnlineStatus hides the online indicators whatever the configuration says.
     */
    private boolean isSearch;

    public PersonAdapter(Context context) {
        this.mContext = context;
        currentUserID = MXAPI.getInstance(mContext).currentUser().getId();
    }

    @Override
    public int getCount() {
        return personList == null ? 0 : personList.size();
    }

    @Override
    public Object getItem(int position) {
        return personList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A view is inflated, with its children cached in a ViewHolder tag, only when no recycled
        // row is passed in.
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.custom_contact_person_item_layout, null);
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.selectIcon = (ImageView) convertView.findViewById(R.id.selectIcon);
            holder.email = (ImageView) convertView.findViewById(R.id.email_icon);
            holder.sms = (ImageView) convertView.findViewById(R.id.sms_icon);
            holder.call = (ImageView) convertView.findViewById(R.id.call_icon);
            holder.chat = (ImageView) convertView.findViewById(R.id.chat_icon);
            holder.cell_num = (TextView) convertView.findViewById(R.id.cell_num);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.department = (TextView) convertView.findViewById(R.id.department);
            holder.mail_address = (TextView) convertView.findViewById(R.id.mail_address);
            holder.contacts_avatar_cover = convertView.findViewById(R.id.contacts_avatar_cover);
            holder.contacts_status_icon = (ImageView) convertView.findViewById(R.id.contacts_status_icon);
            holder.duty = (TextView) convertView.findViewById(R.id.duty);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // These fields are reset on every bind because a recycled row may still show them from an
        // earlier person.
        holder.department.setVisibility(View.GONE);
        holder.mail_address.setVisibility(View.GONE);
        holder.cell_num.setVisibility(View.GONE);

        holder.duty.setVisibility(View.VISIBLE);
        final CustomPerson normalPeople = (CustomPerson) personList.get(position);
        final CustomPerson person = (CustomPerson) personList.get(position);
        holder.name.setText(person.getPerson_name());
        holder.duty.setText(person.getDuty());

        ImageLoader imageLoader = ImageLoader.getInstance();
        if (person.getAvatar_url() != null) {
            imageLoader.displayImage(person.getAvatar_url(), holder.avatar);
        } else {
            holder.avatar.setImageDrawable(null);
        }

        final String remarkPhone, emailAddress;
        remarkPhone = normalPeople.getMobile_number();
        emailAddress = normalPeople.getEmail();

        // Mode 101 draws a selection checkbox, and any other mode hides it. The checks below run
        // in order, so a later one overrides an earlier choice. A missing permission hides the
        // icon, and a preselected person or the user's own row gets the plain checkbox drawable in
        // place of the checked or unchecked one.
        if (param.getMode() == 101) {
            holder.selectIcon.setVisibility(View.VISIBLE);
            // Example: person id 42 is shown as checked only if the map holds the key "user42".
            if (selectedContactsMap.keySet().contains("user"
                    + String.valueOf(person.getPerson_id()))) {
                holder.selectIcon.setBackgroundResource(R.drawable.icon_checkbox_selected);
            } else {
                holder.selectIcon.setBackgroundResource(R.drawable.icon_checkbox_no_check);
            }
            // permission bit 2: chat
            if (param.isJudgeImPermission() &&
                    (person.getPermission() & 2) != 2) {
                holder.selectIcon.setVisibility(View.GONE);
            }
            // permission bit 4: mail
            if (param.isJudgeMailPermission() &&
                    (person.getPermission() & 4) != 4) {
                holder.selectIcon.setVisibility(View.GONE);

            }
            // Preselected entries come from param. allowSelected returns false when one of them
            // equals this person's id as text.
            if (param.getSelectedPersons() != null) {
                if (!param.getSelectedPersons().isEmpty() && !allowSelected(person)) {
                    holder.selectIcon.setBackgroundResource(R.drawable.icon_checkbox_normal);
                }
            }
            if (!param.isAllowSelectSelf() && person.getPerson_id() == currentUserID) {
                holder.selectIcon.setBackgroundResource(R.drawable.icon_checkbox_normal);
            }
        } else {
            holder.selectIcon.setVisibility(View.GONE);
        }

        int currentUserID = MXAPI.getInstance(mContext).currentUser().getId();
        // Quick action buttons are set up only in mode 100 and never on the user's own row. Each
        // button can be shown only when its quick button setting in the contact manager is on, and
        // email and chat also need their feature enabled in MXAPI.
        if ((param.getMode() == 100) && person.getPerson_id() != currentUserID) {
            if (MXUIEngine.getInstance().getContactManager().isQuickBtnMailEnable()
                    && MXAPI.getInstance(mContext).getFeatureOfMailEnable(mContext)) {
                holder.email.setVisibility(View.GONE);
                // Listeners are replaced on every bind and capture this row's person, so a
                // recycled row never acts on the person it showed before.
                holder.email.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        eMail(normalPeople, parent);
                    }
                });
            } else {
                holder.email.setVisibility(View.GONE);
            }
            if (MXUIEngine.getInstance().getContactManager().isQuickBtnSMSEnable()) {
                holder.sms.setVisibility(View.GONE);
                holder.sms.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        sms(normalPeople, parent);
                    }
                });
            } else {
                holder.sms.setVisibility(View.GONE);
            }
            if (MXUIEngine.getInstance().getContactManager().isQuickBtnCallEnable()) {
                holder.call.setVisibility(View.VISIBLE);
                holder.call.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        call(normalPeople, parent);
                    }
                });
            } else {
                holder.call.setVisibility(View.GONE);
            }
            if (MXUIEngine.getInstance().getContactManager().isQuickBtnChatEnable()
                    && MXAPI.getInstance(mContext).getFeatureOfIMEnable(mContext)) {
                holder.chat.setVisibility(View.VISIBLE);
                holder.chat.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The person is cached in MXAPI before chat is opened with a one element
                        // array holding the person id as text.
                        MXAPI.getInstance(mContext).saveCachePerson(mContext, normalPeople.getPerson_id(), normalPeople.getPerson_name(), normalPeople.getPinyin(), normalPeople.getAvatar_url(), normalPeople.getLogin_name());
                        MXAPI.getInstance(mContext).chat(new String[] { String.valueOf(normalPeople.getPerson_id()) });
                    }
                });
            } else {
                holder.chat.setVisibility(View.GONE);
            }
        } else {
            holder.email.setVisibility(View.GONE);
            holder.sms.setVisibility(View.GONE);
            holder.call.setVisibility(View.GONE);
            holder.chat.setVisibility(View.GONE);
        }
        
        // Enabled states are set after visibility, from the permission mask and the contact
        // fields. Example: a mask of 5 sets bits 4 and 1. Email is then enabled for a valid
        // address, call and SMS for a non-empty number, and chat stays disabled.
        holder.email.setEnabled(false);
        if ((person.getPermission() & 4) == 4) {
            if (!TextUtils.isEmpty(emailAddress) && Utils.checkEmail(emailAddress)) {
                holder.email.setEnabled(true);
            } else {
                holder.email.setEnabled(false);
            }
        } else {
            holder.email.setEnabled(false);
            holder.mail_address.setText("");
            holder.mail_address.setVisibility(View.GONE);
        }

        // permission bit 1: call / sms
        if ((person.getPermission() & 1) == 1) {
            // Only emptiness is checked here. call later splits the number on semicolons.
            if (TextUtils.isEmpty(remarkPhone)) {
                holder.sms.setEnabled(false);
                holder.call.setEnabled(false);
            } else {
                holder.sms.setEnabled(true);
                holder.call.setEnabled(true);
            }
        } else {
            holder.sms.setEnabled(false);
            holder.call.setEnabled(false);
            holder.cell_num.setText("");
            holder.cell_num.setVisibility(View.GONE);
        }

        if ((person.getPermission() & 2) == 2) {
            holder.chat.setEnabled(true);
        } else {
            holder.chat.setEnabled(false);
        }
        showOnlineStatus(holder.contacts_avatar_cover,holder.contacts_status_icon,person);
        return convertView;
    }

    /**
     * Stores the given list reference as is and asks the list to redraw.
     */
    public void setPersonList(List<ICustomContact> personList) {
        this.personList = personList;
        notifyDataSetChanged();
    }

    /**
     * Must be called before the first getView, which reads the mode and selection rules from param
     * on every row.
     */
    public void setParam(CustomContactParam param) {
        this.param = param;
    }

    /**
     * Splits the stored number on semicolons, and several numbers, for example "123;456", open a
     * CustomCallPopWindow listing them. A single number opens the same pop-up only when the dial
     * prefix string resource is non-empty and the number passes checkMobileNumber. Otherwise a
     * registered dial listener takes the call, or the system dialer opens with the trimmed number.
     * An empty number does nothing, and since split drops trailing empty pieces, "123;" counts as
     * one number.
     */
    private void call(CustomPerson person, View view) {
        final String remarkPhone = person.getMobile_number();
        if (!TextUtils.isEmpty(remarkPhone)) {
            String[] remarkPhones = remarkPhone.split(";");
            if (remarkPhones.length == 1) {
                if (mContext.getString(R.string.mx_config_dial_plus) != null &&
                        !"".equals(mContext.getString(R.string.mx_config_dial_plus)) && Utils.checkMobileNumber(remarkPhones[0])) {
                    CustomCallPopWindow customCallPopWindow = new CustomCallPopWindow(mContext, person.getPerson_name(), person.getAvatar_url(), remarkPhones);
                    if (!customCallPopWindow.isShowing()) {
                        // The pop-up is raised by the soft button bar height, and the cast
                        // requires the adapter's context to be an Activity.
                        customCallPopWindow.showAtLocation(view, Gravity.BOTTOM, 0, Utils.getSoftButtonsBarSizePort((Activity) mContext));
                    }
                } else {
                    ContactManager.ContactDialListener listener = MXUIEngine.getInstance().getContactManager().getDialListener();
                    if (listener != null) {
                        listener.onDial(mContext, person.getPerson_name(), person.getAvatar_url(), person.getMobile_number());
                    } else if (person.getMobile_number() != null && !"".equals(person.getMobile_number().trim())) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + person.getMobile_number().trim()));
                        mContext.startActivity(intent);
                    }
                }
            } else if (remarkPhones.length > 1) {
                CustomCallPopWindow customCallPopWindow = new CustomCallPopWindow(mContext, person.getPerson_name(), person.getAvatar_url(), remarkPhones);
                if (!customCallPopWindow.isShowing()) {
                    customCallPopWindow.showAtLocation(view, Gravity.BOTTOM, 0, Utils.getSoftButtonsBarSizePort((Activity) mContext));
                }
            }
        }
    }

    /**
     * Builds a mailto intent for the person's address, and when no app can handle it a toast asks
     * the user to install one and nothing starts. When both the MXAPI mail feature and the in-app
     * mail module are enabled, the same intent is pointed at MessageCompose so the mail is written
     * inside the app.
     */
    private void eMail(CustomPerson person, View view) {
        Uri uri = Uri.parse("mailto:"+person.getEmail());
        PackageManager pm = mContext.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra("com.android.browser.application_id", mContext.getPackageName());
        if (pm.resolveActivity(intent, 0) == null) {
            Utils.toast(mContext, mContext.getString(R.string.mx_toast_please_install_mail_app), Toast.LENGTH_SHORT);
            return;
        }
        if (MXAPI.getInstance(mContext).getFeatureOfMailEnable(mContext) && MXMail.isMailAppEnable(mContext)) {
            intent.setClass(mContext, MessageCompose.class);
        }
        mContext.startActivity(intent);
    }

    /**
     * Opens the SMS app addressed to the trimmed mobile number. A number string with semicolons is
     * passed whole, not split.
     */
    private void sms(CustomPerson person, View view) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + person.getMobile_number().trim()));
        mContext.startActivity(intent);
    }

    /**
     * Returns false as soon as an entry equals the person id in decimal, for example "7" for id 7.
     * Returns true when no entry matches, which includes an empty list.
     */
    private boolean allowSelected(CustomPerson person) {
        for(String email : param.getSelectedPersons()) {
            if(TextUtils.equals(email, String.valueOf(person.getPerson_id()))) {
                return false;
            }
        }
        return true;
    }

    public List<ICustomContact> getPersonList() {
        return personList;
    }
    
    /**
     * Takes effect on the next bind, since nothing here refreshes the list.
     */
    public void setSearch(boolean isSearch){
    	this.isSearch = isSearch;
    }

    /**
     * Indicators show only when the mx_contacts_online_status_display configuration flag is on,
     * the role code is not 1 and the adapter is not in search mode; otherwise cover and icon are
     * both hidden. A "mobile" or "web" status hides the cover and shows the matching icon. An
     * empty or "offline" status shows the cover and hides the icon.
     */
    private void showOnlineStatus(View contacts_avatar_cover, ImageView contactStatusView, CustomPerson person){
        if (ResourceUtil.getConfBoolean(mContext,
                "mx_contacts_online_status_display", false) && person.getRole_code() != 1 &&!isSearch) {
            if(!TextUtils.isEmpty(person.getOnline()) && !"offline".equals(person.getOnline())){
                if("mobile".equals(person.getOnline())){
                    contacts_avatar_cover.setVisibility(View.GONE);
                    contactStatusView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.contacts_online_mobile));
                    contactStatusView.setVisibility(View.VISIBLE);
                }else if("web".equals(person.getOnline())){
                    contacts_avatar_cover.setVisibility(View.GONE);
                    contactStatusView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.contacts_online_web));
                    contactStatusView.setVisibility(View.VISIBLE);
                }
            }else{
                contacts_avatar_cover.setVisibility(View.VISIBLE);
                contactStatusView.setVisibility(View.GONE);
            }
        }else{
            contacts_avatar_cover.setVisibility(View.GONE);
            contactStatusView.setVisibility(View.GONE);
        }
    }

    /**
     * Caches the row's child views so a recycled row needs no new lookups.
     */
    class ViewHolder {
        TextView name;

        ImageView avatar;

        ImageView email;

        ImageView sms;

        ImageView call;

        ImageView chat;

        ImageView selectIcon;

        TextView duty;

        TextView cell_num;

        TextView department;

        TextView mail_address;

        ImageView contacts_status_icon;

        View contacts_avatar_cover;

    }
}
