/*
 * Binds a mixed contact list of people, departments and fixed menu options to list rows, choosing
 * one of four row layouts by entry type and filling it from that entry. Person rows show a name,
 * an avatar, one secondary detail picked by personInfo, a letter index header and quick action
 * icons for mail, SMS, call and chat; the icons' look follows the person's permission bits, and
 * their clicks go to eMail, sms, call or a chat screen. In the choice modes, checkboxes mirror the
 * shared selection map from ContactsDataHelper, and department checkbox taps report to the
 * listener set through setListener or setSingleListener. setParams has to be called before any
 * person row in multi-choice mode, any person row when online status is on, or any selectable
 * department row is bound, because those paths read params.
 */
package com.welbefen.kit.internal.contact.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Browser;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.contact.ContactDepartment;
import com.welbefen.kit.internal.common.bean.contact.ContactOption;
import com.welbefen.kit.internal.common.bean.contact.ContactOptionDeptGroup;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.common.bean.contact.IContact.ContactType;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.cipher.MXCacheEngine;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.preference.cipher.MXSharePreferenceEngine;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.dialog.ContactCallBottomDialog;
import com.welbefen.kit.internal.common.view.pop.ContactEmailPopMenu;
import com.welbefen.kit.internal.common.view.pop.ContactSMSPopMenu;
import com.welbefen.kit.internal.contact.service.ContactsDataHelper;
import com.welbefen.kit.internal.contact.view.MultiChoiceContactView;
import com.welbefen.kit.internal.contact.view.SingleChoiceContactView;
import com.welbefen.kit.internal.core.MXFeatureEngine;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.im.ConversationActivity;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.activity.MessageCompose;
import com.welbefen.kit.ui.contacts.ContactManager;
import com.welbefen.kit.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The single holder field is shared by getView, showBar and fillIndexBar, so the two helpers
 * always work on whichever row getView is binding at that moment.
 */
public class ContactsAdapter extends BaseAdapter {
    private Context mContext;
    private List<IContact> contactList;
    /**
     * Holder of the row being bound; showBar and fillIndexBar read it instead of taking it as an
     * argument, so they only make sense when called from getView after it has been assigned.
     */
    private ViewHolder holder;
    /**
     * Compared against ContactsParams.CONTACT_MULTI_COHICE_MODE, CONTACT_SINGLE_CHOICE_MODE and
     * CONTACT_NORMAL_MODE to decide whether rows show checkboxes or quick action icons.
     */
    private int mode;
    /**
     * Picks the secondary line on person rows: phone number, email address or department name; any
     * other value leaves those three views as the layout or the recycled row left them.
     */
    private int personInfo;
    private MultiChoiceContactView.OnSelectedItemListener listener;
    private SingleChoiceContactView.OnSelectedItemListener singleSelectedListener;
    private ContactsParams params;
    /**
     * These four constants are only passed to setIconState, where they select which
     * enabled/disabled drawable pair an action icon gets.
     */
    private final int CONTACT_TYPE_EMAIL = 1;
    private final int CONTACT_TYPE_SMS = 2;
    private final int CONTACT_TYPE_CHAT = 3;
    private final int CONTACT_TYPE_CALL = 4;
    /**
     * String IDs of people chosen before this screen opened; allowSelected compares them with
     * String.valueOf(person_id), and matching rows get the disabled checkbox drawable.
     */
    private List<String> hadSelectdPersonID;
    private List<String> hadSelectedDeptId;
    /**
     * Tallest measured person cell seen so far, starting at 0; it only ever grows, and shorter
     * person cells are stretched to it after layout.
     */
    private int cellUniformHeight = 0;
    private final ImageLoader imageLoader;
    /**
     * Read once at construction; used to hide the quick actions on the user's own row and to
     * disable selecting oneself.
     */
    private int currentUserID;
    private boolean departSelectable;
    /**
     * Quick action icons are only offered when this equals ContactsParams.DEFLAUT_START_DEPT_ID in
     * normal mode.
     */
    private int startDeptId;


    /**
     * Keeps the given list and ID list references as they are, so changes the caller makes to them
     * show up on the next bind. The constructor reads the current identity from MXCacheManager, so
     * a logged-in user must already be cached when the adapter is created.
     */
    public ContactsAdapter(List<IContact> list, Context c, int mode, int personInfo, boolean departSelectable ,int startDeptId , List<String> hadSelectedPeopleId , List<String> hadSelectedDeptId) {
        this.mContext = c;
        contactList = list;
        this.mode = mode;
        this.personInfo = personInfo;
        this.departSelectable = departSelectable ;
        this.startDeptId = startDeptId;
        this.hadSelectdPersonID = hadSelectedPeopleId;
        this.hadSelectedDeptId = hadSelectedDeptId;

        imageLoader = ImageLoader.getInstance();
        currentUserID = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
    }

    /**
     * Maps each ContactType to a distinct number 0 to 9. Because ListView only recycles a view
     * into a position of the same view type, getView can reuse the tagged holder without checking
     * which layout it came from. An unmatched type falls back to 0, the person type.
     */
    @Override
    public int getItemViewType(int position) {
        ContactType type = contactList.get(position).getContactType();
        switch (type) {
            case PEOPLE:
                return 0;
            case DEPARTMENT:
                return 1;
            case OPTION_COMPANY:
                return 2;
            case OPTION_RECENT:
                return 3;
            case OPTION_MULTICHAT:
                return 4;
            case OPTION_SERVICE:
                return 5;
            case OPTION_VIP:
                return 6;
            case OPTION_CUSTOM:
                return 7;
            case OPTION_MINE_DEPT:
                return 8;
            case OPTION_DEPT_GROUP:
                return 9;
        }

        return 0;
    }

    @Override
    public int getCount() {
        // A null list is reported as zero rows; getItem and getView index contactList without such
        // a guard.
        return contactList == null ? 0 : contactList.size();
    }

    @Override
    public Object getItem(int position) {
        return contactList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs are not tied to a contact and change whenever the
        // list order changes.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must stay equal to the number of distinct values getItemViewType returns, which are 0
        // through 9.
        return 10;
    }


    /**
     * Works in two phases: first get a holder, either from the recycled view's tag or by inflating
     * the layout for this entry's type, then fill it according to the type. An OutOfMemoryError
     * triggers a GC request and any other exception is printed; in both cases whatever view exists
     * at that point is returned, possibly only partly filled.
     */
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        View view = convertView;
        try {
            final IContact contact = contactList.get(position);
            // A recycled view was made for the same view type, so its tag is a holder built from
            // the matching layout.
            if(convertView != null){

                holder = (ViewHolder) convertView.getTag();
            }else {
                holder = new ViewHolder();
                // Each layout case fills only the holder fields that its layout contains and
                // leaves the rest null, so the binding switch below touches only the fields of its
                // own type.
                switch (contact.getContactType()) {
                    case PEOPLE:
                        view = LayoutInflater.from(mContext).inflate(R.layout.mx_cmcontact_person_item, null);
                        holder.ll_contact_cell = (LinearLayout) view.findViewById(R.id.ll_contact_cell);
                        holder.avatar = (ImageView) view.findViewById(R.id.avatar);
                        holder.selectIcon = (ImageView) view.findViewById(R.id.selectIcon);
                        holder.email = (ImageView) view.findViewById(R.id.email_icon);
                        holder.sms = (ImageView) view.findViewById(R.id.sms_icon);
                        holder.call = (ImageView) view.findViewById(R.id.call_icon);
                        holder.chat = (ImageView) view.findViewById(R.id.chat_icon);
                        holder.cell_num = (TextView) view.findViewById(R.id.cell_num);
                        holder.name = (TextView) view.findViewById(R.id.name);
                        holder.index = (TextView) view.findViewById(R.id.index_label);
                        holder.dept = (TextView) view.findViewById(R.id.department);
                        holder.mail_address = (TextView) view.findViewById(R.id.mail_address);
                        holder.mx_contacts_avatar_cover = view.findViewById(R.id.mx_contacts_avatar_cover);
                        holder.indexLabelParent = (LinearLayout) view.findViewById(R.id.mx_index_label_parent);
                        holder.indexLabelTip = (TextView) view.findViewById(R.id.index_label_tip);
                        holder.middleDivider = view.findViewById(R.id.list_divider);
                        view.setTag(holder);
                        break;
                    case DEPARTMENT:
                        view = LayoutInflater.from(mContext).inflate(R.layout.mx_cmcontact_dept_item, null);
                        holder.name = (TextView) view.findViewById(R.id.name);
                        holder.avatar = (ImageView) view.findViewById(R.id.avatar);
                        holder.arrowRight = (ImageView) view.findViewById(R.id.arrow_right);
                        holder.selectIcon = (ImageView) view.findViewById(R.id.selectIcon);
                        holder.selectIcon.setTag(R.drawable.mx_icon_checkbox_normal);

                        holder.selectIconSingle = (ImageView) view.findViewById(R.id.selectIconSingle);
                        holder.selectIconSingle.setTag(R.drawable.mx_radio_button_unchecked);
                        holder.middleDivider = view.findViewById(R.id.dept_list_divider);
                        view.setTag(holder);
                        break;
                    case OPTION_COMPANY:
                    case OPTION_RECENT:
                    case OPTION_MULTICHAT:
                    case OPTION_SERVICE:
                    case OPTION_VIP:
                    case OPTION_CUSTOM:
                    case OPTION_MINE_DEPT:
                        // All seven option types share one layout and differ only in the text and
                        // icon set during binding.
                        view = LayoutInflater.from(mContext).inflate(R.layout.mx_cmcontact_option_item, null);
                        holder.name = (TextView) view.findViewById(R.id.option_name);
                        holder.avatar = (ImageView) view.findViewById(R.id.option_icon);
                        holder.middleDivider = view.findViewById(R.id.option_list_divider);
                        view.setTag(holder);
                        break;
                    case OPTION_DEPT_GROUP:
                        view = LayoutInflater.from(mContext).inflate(R.layout.mx_cmcontact_option_group, null);
                        holder.name = (TextView) view.findViewById(R.id.option_name);
                        holder.avatar = (ImageView) view.findViewById(R.id.option_icon);
                        holder.topDivider = (TextView) view.findViewById(R.id.mx_contact_option_group_top_divider);
                        holder.bottomDivider = (TextView) view.findViewById(R.id.mx_contact_option_group_bottom_divider);
                        view.setTag(holder);
                        break;
                    default:
                        return view;
                }
            }

            switch (contact.getContactType()) {
                case PEOPLE:
                    final ContactPeople people = (ContactPeople) contact;
                    // The job title is appended only when this config flag is on and the title is
                    // non-empty, giving for example "Ann | Engineer".
                    if (ResourceUtil.getConfBoolean(mContext, "mx_contact_person_name_show_title", false)) {
                        if (TextUtils.isEmpty(people.getTitle())) {
                            holder.name.setText(people.getPerson_name());
                        } else {
                            holder.name.setText(people.getPerson_name() + " | " + people.getTitle());
                        }
                    } else {
                        holder.name.setText(people.getPerson_name());
                    }

                    imageLoader.displayImage(people.getAvatar_url(), holder.avatar, MXKit.getInstance().getAvatarDisplayImageOptions());
                    String call_phones = people.getCall_phones();
                    String email = people.getEmail();
                    String email_ext = people.getEmail_exts();

                    // The hidden-phone setting is applied before the personInfo branches; the
                    // phone branch checks it again so it never makes the number visible in that
                    // case.
                    if (MXKit.getInstance().getKitConfiguration().isHiddenPhoneState()) {
                        holder.cell_num.setVisibility(View.GONE);
                    }

                    // The mobile number is preferred; if it is null or blank after trimming, the
                    // first entry of the semicolon-separated call_phones is used instead, so
                    // "010-1;010-2" shows "010-1". A call_phones of ";010-2" yields an empty first
                    // entry, and the number line is then hidden. The shown text comes from
                    // WBSysUtils.getEncryptCellPhone, not the raw number.
                    if (personInfo == ContactsParams.CONTACT_PERSON_PHONE && !MXKit.getInstance().getKitConfiguration().isHiddenPhoneState()) {
                        holder.cell_num.setVisibility(View.VISIBLE);
                        holder.dept.setVisibility(View.GONE);
                        holder.mail_address.setVisibility(View.GONE);
                        String cell_num = people.getMobile_number();
                        if (cell_num == null || "".equals(cell_num.trim())) {
                            if (call_phones == null || "".equals(call_phones)) {
                                cell_num = "";
                            } else {
                                String[] phones = call_phones.split(";");
                                if (phones.length > 0) {
                                    cell_num = phones[0];
                                } else {
                                    cell_num = "";
                                }
                            }

                        }
                        if (!TextUtils.isEmpty(cell_num)) {
                            holder.cell_num.setText(WBSysUtils.getEncryptCellPhone(cell_num));
                        } else {
                            holder.cell_num.setVisibility(View.GONE);
                        }

                    } else if (personInfo == ContactsParams.CONTACT_PERSON_MALL) {
                        holder.cell_num.setVisibility(View.GONE);
                        holder.dept.setVisibility(View.GONE);
                        holder.mail_address.setVisibility(View.VISIBLE);
                        if (TextUtils.isEmpty(people.getEmail())) {
                            holder.mail_address.setVisibility(View.GONE);
                        } else {
                            holder.mail_address.setText(people.getEmail());
                        }

                    } else if (personInfo == ContactsParams.CONTACT_PERSON_DEPART) {
                        holder.cell_num.setVisibility(View.GONE);
                        holder.dept.setVisibility(View.VISIBLE);
                        holder.mail_address.setVisibility(View.GONE);
                        holder.dept.setText(people.getDept_name());
                    }
                    // The checkbox state comes from the key format of the shared selection map.
                    // With params.getAtMost() equal to 0 the key is "user" plus the person ID,
                    // otherwise it also carries the department, so person 12 in department 5 is
                    // looked up as "user12-5" and is checked separately under each department.
                    if (mode == ContactsParams.CONTACT_MULTI_COHICE_MODE) {
                        holder.selectIcon.setVisibility(View.VISIBLE);
                        final Map selectMap = ContactsDataHelper
                                .getInstance().getSelectedContactsMap();
                        if (params.getAtMost() == 0) {
                            if (selectMap.keySet().contains(
                                    "user"
                                            + String.valueOf(people.getPerson_id()))) {
                                holder.selectIcon.setBackgroundResource(
                                        R.drawable.mx_icon_checkbox_selected);
                            } else {
                                holder.selectIcon.setBackgroundResource(
                                        R.drawable.mx_icon_checkbox_normal);
                            }
                        } else {
                            if (selectMap.keySet().contains(
                                    "user"
                                            + String.valueOf(people.getPerson_id()) + "-" + people.getDept_id())) {
                                holder.selectIcon.setBackgroundResource(
                                        R.drawable.mx_icon_checkbox_selected);
                            } else {
                                holder.selectIcon.setBackgroundResource(
                                        R.drawable.mx_icon_checkbox_normal);
                            }

                        }

                        // Permission bit 2 is required when IM permission is judged and bit 4 when
                        // mail permission is judged; failing either hides the checkbox, and when
                        // both checks are on both bits are needed.
                        if (params.isJudgeImPermission()) {
                            if ((people.getPermission() & 2) != 2) {
                                holder.selectIcon.setVisibility(View.GONE);
                            }
                        }
                        if (params.isJudgeMailPermission()) {
                            if ((people.getPermission() & 4) != 4) {
                                holder.selectIcon.setVisibility(View.GONE);
                            }
                        }

                        // Runs after the checked/unchecked drawable is chosen so that the disabled
                        // drawable wins for people picked before this screen opened.
                        if (hadSelectdPersonID != null && !hadSelectdPersonID.isEmpty()) {
                            if (!allowSelected(people)) {
                                holder.selectIcon.setBackgroundResource(
                                        R.drawable.mx_icon_checkbox_disable);
                            }

                        }

                        // Likewise overrides the checkbox with the disabled drawable for the
                        // user's own row when selecting oneself is not allowed.
                        if (!params.isAllowSelectSelf() && people.getPerson_id() == currentUserID) {
                            holder.selectIcon.setBackgroundResource(
                                    R.drawable.mx_icon_checkbox_disable);
                        }

                    } else {
                        holder.selectIcon.setVisibility(View.GONE);
                    }
                    // Quick actions are only offered in normal mode at the default start
                    // department. Each click listener is set again on every bind and captures the
                    // final people reference, so a recycled row never keeps a previous person's
                    // handler. The user's own row skips this block and is hidden further down.
                    if (mode == ContactsParams.CONTACT_NORMAL_MODE && startDeptId == ContactsParams.DEFLAUT_START_DEPT_ID) {
                        final int current_user_id = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
                        if (people.getPerson_id() != current_user_id) {
                            // The mail icon needs both the ContactManager quick button flag and
                            // the mail feature; the other icons check their own quick button flag,
                            // and chat also needs the IM feature.
                            if (MXUIEngine.getInstance().getContactManager().isQuickBtnMailEnable() && MXFeatureEngine.getInstance(mContext).isMailEnable()) {
                                holder.email.setVisibility(View.VISIBLE);
                                holder.email.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        eMail(people, parent);
                                    }
                                });
                            } else {
                                holder.email.setVisibility(View.GONE);
                            }
                            if (MXUIEngine.getInstance().getContactManager().isQuickBtnSMSEnable()) {
                                holder.sms.setVisibility(View.VISIBLE);
                                holder.sms.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        sms(people, parent);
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
                                        call(people, parent);
                                    }
                                });
                            } else {
                                holder.call.setVisibility(View.GONE);
                            }
                            // Chat looks up an existing one-to-one conversation between this
                            // person and the current user. If one exists it is passed on and
                            // WBSysUtils.handleUnreadMessage is applied to the intent; otherwise a
                            // draft conversation is built locally and the person's profile is
                            // cached first.
                            if (MXUIEngine.getInstance().getContactManager().isQuickBtnChatEnable() && MXFeatureEngine.getInstance(mContext).isIMEnable()) {
                                holder.chat.setVisibility(View.VISIBLE);
                                holder.chat.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(mContext, ConversationActivity.class);
                                        Conversation conversation = DBStoreHelper.getInstance(mContext).queryConversationByInterlocutor(people.getPerson_id(), current_user_id, null, false);
                                        if (conversation != null) {
                                            intent.putExtra("conversation_object", conversation);
                                            WBSysUtils.handleUnreadMessage(mContext, conversation, intent);
                                        } else {
                                            MXCacheEngine.getInstance(mContext).saveCachePerson(people);
                                            conversation = new Conversation();
                                            conversation.setMulti_user("false");
                                            conversation.setInterlocutor_user_ids(String.valueOf(people.getPerson_id()));
                                            conversation.setCreator_id(current_user_id);
                                            conversation.setUpdate_at(String.valueOf(System.currentTimeMillis()));
                                            conversation.setDraft("true");
                                            conversation.setTop_at("");
                                            conversation.setCurrent_user_id(current_user_id);
                                            // The conversation ID is taken from the new object's
                                            // hashCode() after all other fields are set, since no
                                            // stored conversation exists to supply one.
                                            conversation.setConversation_id(conversation.hashCode());
                                            intent.putExtra("conversation_object", conversation);
                                        }
                                        // Added on both paths, for found and newly built
                                        // conversations alike.
                                        intent.putExtra("conversation_back", true);
                                        mContext.startActivity(intent);
                                    }
                                });
                            } else {
                                holder.chat.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        // In choice modes and in non-default start departments all four quick
                        // action icons are hidden.
                        holder.email.setVisibility(View.GONE);
                        holder.sms.setVisibility(View.GONE);
                        holder.call.setVisibility(View.GONE);
                        holder.chat.setVisibility(View.GONE);
                    }


                    setIconState(holder.email, false, CONTACT_TYPE_EMAIL);
                    if ((people.getPermission() & 4) == 4) {
                        if (TextUtils.isEmpty(email_ext)) {
                            if (!TextUtils.isEmpty(email) && StringUtils.checkEmail(email)) {
                                setIconState(holder.email, true, CONTACT_TYPE_EMAIL);
                            }
                        } else {
                            String[] splits = email_ext.split(";");
                            if (splits.length > 0) {
                                for (int i = 0; i < splits.length; i++) {
                                    if (StringUtils.checkEmail(splits[i])) {
                                        setIconState(holder.email, true, CONTACT_TYPE_EMAIL);
                                        break;
                                    }
                                }
                            }

                        }
                    } else {
                        // Without bit 4 the mail address line is cleared and hidden, overriding
                        // email mode above.
                        setIconState(holder.email, false, CONTACT_TYPE_EMAIL);
                        holder.mail_address.setText("");
                        holder.mail_address.setVisibility(View.GONE);
                    }


                    // Bit 1 gates SMS and call together, and both also need a non-empty
                    // call_phones; the mobile number field plays no part here. Without bit 1 the
                    // phone line is cleared and hidden even when personInfo asked for it.
                    if ((people.getPermission() & 1) == 1) {
                        if (TextUtils.isEmpty(call_phones)) {
                            setIconState(holder.sms, false, CONTACT_TYPE_SMS);
                            setIconState(holder.call, false, CONTACT_TYPE_CALL);
                        } else {
                            setIconState(holder.sms, true, CONTACT_TYPE_SMS);
                            setIconState(holder.call, true, CONTACT_TYPE_CALL);
                        }
                    } else {
                        setIconState(holder.sms, false, CONTACT_TYPE_SMS);
                        setIconState(holder.call, false, CONTACT_TYPE_CALL);
                        holder.cell_num.setText("");
                        holder.cell_num.setVisibility(View.GONE);
                    }
                    // Chat depends only on bit 2, not on any contact detail.
                    if ((people.getPermission() & 2) == 2) {
                        setIconState(holder.chat, true, CONTACT_TYPE_CHAT);
                    } else {
                        setIconState(holder.chat, false, CONTACT_TYPE_CHAT);
                    }

                    // fillIndexBar runs before showBar; both write to the shared holder, and
                    // fillIndexBar also decides whether the divider above this row shows.
                    fillIndexBar(people, position);

                    showBar(position);

                    // The cover view and the name's end drawable show online state; see
                    // showOnlineStatus.
                    showOnlineStatus(holder.mx_contacts_avatar_cover, holder.name, people);

                    // Applied last so the user's own row never shows action icons, whatever the
                    // branches above set.
                    if (this.currentUserID == people.getPerson_id()) {
                        holder.email.setVisibility(View.GONE);
                        holder.sms.setVisibility(View.GONE);
                        holder.call.setVisibility(View.GONE);
                        holder.chat.setVisibility(View.GONE);
                    }

                    break;
                case DEPARTMENT:

                    // Department and option rows hide the divider only on the first row of the
                    // list.
                    if (position == 0)
                        holder.middleDivider.setVisibility(View.GONE);
                    else
                        holder.middleDivider.setVisibility(View.VISIBLE);

                    final ContactDepartment dept = (ContactDepartment) contact;
                    holder.name.setText(dept.getShort_name());
                    holder.avatar.setImageResource(R.drawable.mx_icon_department);
                    // In multi-choice mode with selectable departments the checkbox replaces the
                    // arrow and reflects the "department" plus ID key in the shared map. A tap
                    // toggles it: a present key switches the drawable back and calls reduceItem, a
                    // missing key switches it to selected and calls addItem, so listener must be
                    // set through setListener before any tap.
                    if (mode == ContactsParams.CONTACT_MULTI_COHICE_MODE && departSelectable) {
                        holder.selectIcon.setVisibility(View.VISIBLE);
                        holder.arrowRight.setVisibility(View.GONE);
                        final Map selected = ContactsDataHelper
                                .getInstance().getSelectedContactsMap();
                        if (selected.keySet().contains(
                                "department"
                                        + String.valueOf(dept.getDept_id()))) {
                            holder.selectIcon.setBackgroundResource(R.drawable.mx_icon_checkbox_selected);
                        } else {
                            holder.selectIcon.setBackgroundResource(R.drawable.mx_icon_checkbox_normal);
                        }

                        if (hadSelectedDeptId != null && !hadSelectedDeptId.isEmpty()) {
                            if (!allowSelected(dept)) {
                                holder.selectIcon.setBackgroundResource(
                                        R.drawable.mx_icon_checkbox_disable);
                            }
                        }

                        holder.selectIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Taps on departments chosen before this screen opened are
                                // ignored, matching the disabled drawable shown for them.
                                if (hadSelectedDeptId != null && !hadSelectedDeptId.isEmpty()) {
                                    if (!allowSelected(dept)) {
                                        return;
                                    }
                                }

                                // Concatenating the ID gives the same key text as String.valueOf
                                // does when binding.
                                if(selected.keySet().contains(
                                        "department"
                                                + dept.getDept_id())) {
                                    v.setBackgroundResource(R.drawable.mx_icon_checkbox_normal);
                                    listener.reduceItem(dept);
                                }else{
                                    v.setBackgroundResource(R.drawable.mx_icon_checkbox_selected);
                                    listener.addItem(dept);
                                    // The child-department tip appears only when params asks for
                                    // selecting child departments, the per-user preference still
                                    // allows the tip, the process-wide
                                    // ContactsParams.selectDeptContainChildTip is still true, and
                                    // the screen is not selecting departments only. The dialog's
                                    // two buttons each clear one of those flags.
                                    UserAccount account = MXCacheManager.getInstance().getCurrentUser();
                                    if(account != null) {
                                        if (params.isSelectDeptContainChild()) {
                                            if (MXSharePreferenceEngine.getContactSelectDeptContainChildTip(mContext, account.getLogin_name()) && ContactsParams.selectDeptContainChildTip) {
                                               if(!params.isOnlySelectDeptments()){ showSelectDeptContainChildDialog(); }
                                            }
                                        }
                                    }
                                }

                            }
                        });
                    }else if(mode == ContactsParams.CONTACT_SINGLE_CHOICE_MODE && departSelectable){
                        holder.selectIcon.setVisibility(View.VISIBLE);
                        holder.arrowRight.setVisibility(View.GONE);
                        final Map selected = ContactsDataHelper
                                .getInstance().getSelectedContactsMap();
                        if (selected.keySet().contains(
                                "department"
                                        + String.valueOf(dept.getDept_id()))) {
                            holder.selectIcon.setBackgroundResource(R.drawable.mx_icon_checkbox_selected);
                        } else {
                            holder.selectIcon.setBackgroundResource(R.drawable.mx_icon_checkbox_normal);
                        }

                        if (hadSelectedDeptId != null && !hadSelectedDeptId.isEmpty()) {
                            if (!allowSelected(dept)) {
                                holder.selectIcon.setBackgroundResource(
                                        R.drawable.mx_icon_checkbox_disable);
                            }
                        }

                        holder.selectIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (hadSelectedDeptId != null && !hadSelectedDeptId.isEmpty()) {
                                    if (!allowSelected(dept)) {
                                        return;
                                    }
                                }

                                if(selected.keySet().contains(
                                        "department"
                                                + dept.getDept_id())) {
                                    v.setBackgroundResource(R.drawable.mx_icon_checkbox_normal);
                                    singleSelectedListener.reduceItem(dept);
                                }else{
                                    // When only departments can be chosen, a new department is
                                    // added only while the selection map is empty; otherwise a
                                    // toast is shown and nothing changes.
                                    if(params.isOnlySelectDeptments()){
                                        if(selected!=null&&!selected.isEmpty()){
                                            WBSysUtils.toast(mContext,mContext.getString(R.string.mx_contact_single_select_toast),Toast.LENGTH_SHORT);
                                            return;
                                        }
                                    }
                                    v.setBackgroundResource(R.drawable.mx_icon_checkbox_selected);
                                    singleSelectedListener.addItem(dept);
                                    UserAccount account = MXCacheManager.getInstance().getCurrentUser();
                                    if(account != null) {
                                        if (params.isSelectDeptContainChild()) {
                                            if (MXSharePreferenceEngine.getContactSelectDeptContainChildTip(mContext, account.getLogin_name()) && ContactsParams.selectDeptContainChildTip) {
                                                if(!params.isOnlySelectDeptments()){ showSelectDeptContainChildDialog(); }
                                            }
                                        }
                                    }
                                }

                            }
                        });
                    } else {
                        // Outside the choice modes, or when departments are not selectable,
                        // neither the checkbox nor the arrow is shown.
                        holder.selectIcon.setVisibility(View.GONE);

                        holder.arrowRight.setVisibility(View.GONE);

                    }
                    break;
                case OPTION_COMPANY:
                    // Each fixed option row shows its name and a fixed bundled icon; only the
                    // custom option below loads an image.
                    if (position == 0)
                        holder.middleDivider.setVisibility(View.GONE);
                    else
                        holder.middleDivider.setVisibility(View.VISIBLE);
                    ContactOption company = (ContactOption) contact;
                    holder.name.setText(company.getName());
                    holder.avatar.setImageResource(R.drawable.mx_icon_colleague_directory);
                    break;
                case OPTION_RECENT:
                    if (position == 0)
                        holder.middleDivider.setVisibility(View.GONE);
                    else
                        holder.middleDivider.setVisibility(View.VISIBLE);
                    ContactOption recent = (ContactOption) contact;
                    holder.name.setText(recent.getName());
                    holder.avatar.setImageResource(R.drawable.mx_contact_recent_icon);
                    break;
                case OPTION_MULTICHAT:
                    if (position == 0)
                        holder.middleDivider.setVisibility(View.GONE);
                    else
                        holder.middleDivider.setVisibility(View.VISIBLE);
                    ContactOption multichat = (ContactOption) contact;
                    holder.name.setText(multichat.getName());
                    holder.avatar.setImageResource(R.drawable.mx_icon_group_chat);
                    break;
                case OPTION_SERVICE:
                    if (position == 0)
                        holder.middleDivider.setVisibility(View.GONE);
                    else
                        holder.middleDivider.setVisibility(View.VISIBLE);
                    ContactOption service = (ContactOption) contact;
                    holder.name.setText(service.getName());
                    holder.avatar.setImageResource(R.drawable.mx_icon_contact_public_accounts);
                    break;
                case OPTION_VIP:
                    if (position == 0)
                        holder.middleDivider.setVisibility(View.GONE);
                    else
                        holder.middleDivider.setVisibility(View.VISIBLE);
                    ContactOption vip = (ContactOption) contact;
                    holder.name.setText(vip.getName());
                    holder.avatar.setImageResource(R.drawable.mx_icon_vip_contact);
                    break;
                case OPTION_CUSTOM:
                    if (position == 0)
                        holder.middleDivider.setVisibility(View.GONE);
                    else
                        holder.middleDivider.setVisibility(View.VISIBLE);
                    ContactOption custom = (ContactOption) contact;

                    holder.name.setText(custom.getName());

                    // A custom option loads its avatar URL through the image loader when it is
                    // non-empty, otherwise it shows the default avatar.
                    if (custom.getAvatarUrl() != null && !"".equals(custom.getAvatarUrl())) {
                        imageLoader.displayImage(custom.getAvatarUrl(), holder.avatar, MXKit.getInstance().getAvatarDisplayImageOptions());
                    } else {
                        holder.avatar.setImageResource(R.drawable.mx_default_icon_avatar);
                    }

                    break;
                case OPTION_MINE_DEPT:
                    if (position == 0)
                        holder.middleDivider.setVisibility(View.GONE);
                    else
                        holder.middleDivider.setVisibility(View.VISIBLE);
                    ContactOption mineDept = (ContactOption) contact;

                    holder.name.setText(mineDept.getName());
                    holder.avatar.setImageResource(R.drawable.mx_icon_mine_dept_directory);
                    break;
                case OPTION_DEPT_GROUP:
                    ContactOptionDeptGroup deptGroup = (ContactOptionDeptGroup) contact;
                    holder.name.setText(deptGroup.getName());
                    // Here avatarUrl is treated as the name of a drawable resource in the app
                    // package, and getIdentifier returns 0 when no drawable has that name.
                    if (!TextUtils.isEmpty(deptGroup.getAvatarUrl())) {
                        int resId = mContext.getResources().getIdentifier(deptGroup.getAvatarUrl(), "drawable", mContext.getPackageName());
                        holder.avatar.setImageResource(resId);
                    } else {
                        holder.avatar.setImageResource(R.drawable.mx_default_icon_avatar);
                    }

                    // isFirst and isLast turn the top and bottom divider on only at the edges of a
                    // group.
                    if (deptGroup.isFirst()) {
                        holder.topDivider.setVisibility(View.VISIBLE);
                    } else {
                        holder.topDivider.setVisibility(View.GONE);
                    }

                    if (deptGroup.isLast()) {
                        holder.bottomDivider.setVisibility(View.VISIBLE);
                    } else {
                        holder.bottomDivider.setVisibility(View.GONE);
                    }
                    break;
            }

            // Person rows are equalized in height after layout. The check is posted so it runs
            // after the cell has been measured: a cell no taller than cellUniformHeight is forced
            // to that height, while a taller one only raises the recorded value. With an initial
            // value of 0, a first cell measuring 120 sets it to 120, and a later cell measuring
            // 100 is stretched to 120.
            if (contact.getContactType() == ContactType.PEOPLE) {
                if (holder.ll_contact_cell != null) {
                    // keep this row's holder; the shared field points at the last bound row by the time this runs
                    final ViewHolder rowHolder = holder;
                    holder.ll_contact_cell.post(new Runnable() {

                        @Override
                        public void run() {
                            if (rowHolder.ll_contact_cell == null) {
                                return;
                            }

                            int latestHeight = rowHolder.ll_contact_cell.getMeasuredHeight();

                            if (latestHeight <= cellUniformHeight) {
                                rowHolder.ll_contact_cell.getLayoutParams().height = cellUniformHeight;
                                rowHolder.ll_contact_cell.requestLayout();
                            } else {
                                cellUniformHeight = latestHeight;
                            }

                        }

                    });

                }
            }
            return view;
        } catch (OutOfMemoryError e) {
            // On running out of memory a garbage collection is requested and the view built so far
            // is returned instead of failing the whole list.
            Runtime.getRuntime().gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Shows the "common person" label above a person row whose previous entry is an option, which
     * marks where the option entries end and the people begin. For [recent option, Ann, Bob] only
     * Ann gets the label; the first row never does.
     */
    private void showBar(final int position) {
        if (position - 1 >= 0) {
            final IContact preContact = contactList.get(position - 1);
            final IContact contact = contactList.get(position);
            if (contact instanceof ContactPeople && preContact instanceof ContactOption) {
                holder.indexLabelTip.setVisibility(View.VISIBLE);
                holder.indexLabelTip.setText(R.string.mx_person_detail_common_person);
                holder.indexLabelParent.setVisibility(View.VISIBLE);
            } else {
                holder.indexLabelTip.setVisibility(View.GONE);
                holder.indexLabelParent.setVisibility(View.GONE);
            }
        } else {
            holder.indexLabelTip.setVisibility(View.GONE);
            holder.indexLabelParent.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a letter header when this person's first pinyin letter differs from the previous
     * person's, and hides the middle divider then, since the header already separates the rows.
     * For Adam, Alan and Bob the header shows "A" above Adam, is hidden with a divider for Alan,
     * and shows "B" above Bob. A person with no short pinyin gets no header, and its divider is
     * hidden only on the first row.
     */
    private void fillIndexBar(ContactPeople people, int position) {
        final String thisLetter = StringUtils.getFirstLetterForContact(people.getShort_pinyin());
        if (people.getShort_pinyin() == null || "".equals(people.getShort_pinyin())) {
            holder.index.setVisibility(View.GONE);
            holder.middleDivider.setVisibility(position == 0 ? View.GONE
                    : View.VISIBLE);
        } else {
            final String preLetter;
            if (position - 1 >= 0) {
                final IContact preContact = contactList.get(position - 1);
                if (preContact instanceof ContactPeople) {
                    final ContactPeople pre = (ContactPeople) preContact;
                    // A previous ContactPeople whose type is not PEOPLE yields null, which always
                    // shows the header.
                    if (pre.getContactType() != ContactType.PEOPLE) {
                        preLetter = null;
                    } else {
                        preLetter = StringUtils.getFirstLetterForContact(pre
                                .getShort_pinyin());
                    }
                } else
                    preLetter = " ";
            } else {
                preLetter = " ";
            }
            if (preLetter == null
                    || !preLetter.equals(thisLetter)) {
                holder.index.setVisibility(View.VISIBLE);
                holder.index.setText(thisLetter);
                holder.middleDivider.setVisibility(View.GONE);
            } else {
                holder.index.setVisibility(View.GONE);
                holder.middleDivider.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The type picks one of four drawable pairs and isEnable picks within it; the same flag sets
     * the view's enabled state, and a disabled view does not fire its click listener. A type
     * outside the four constants leaves the resource at 0.
     */
    private void setIconState(ImageView icon, boolean isEnable, int type) {

        int imageRes = 0;
        switch (type) {
            case CONTACT_TYPE_EMAIL:
                imageRes = isEnable ? R.drawable.mx_btn_send_email_enable
                        : R.drawable.mx_btn_send_email_disable;
                break;
            case CONTACT_TYPE_SMS:
                imageRes = isEnable ? R.drawable.mx_btn_send_sms_enable
                        : R.drawable.mx_btn_send_sms_disable;
                break;
            case CONTACT_TYPE_CHAT:
                imageRes = isEnable ? R.drawable.mx_btn_send_message_enable
                        : R.drawable.mx_btn_send_message_disable;
                break;
            case CONTACT_TYPE_CALL:
                imageRes = isEnable ? R.drawable.mx_btn_call_enable
                        : R.drawable.mx_btn_call_disable;
                break;
        }
        icon.setImageResource(imageRes);
        icon.setEnabled(isEnable);
    }

    /**
     * Linear scan over the earlier-selected IDs; returns false as soon as one string equals the
     * person ID as text, so "012" would not match ID 12.
     */
    private boolean allowSelected(ContactPeople people) {
        boolean result = true;
        for (String id : hadSelectdPersonID) {
            if (TextUtils.equals(id, String.valueOf(people.getPerson_id()))) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Same scan for departments, over the earlier-selected department IDs.
     */
    private boolean allowSelected(ContactDepartment dept) {
        boolean result = true;
        for (String id : hadSelectedDeptId) {
            if (TextUtils.equals(id, String.valueOf(dept.getDept_id()))) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * One holder class serves all four layouts; only the fields of the layout it was inflated from
     * are non-null.
     */
    private class ViewHolder {
        LinearLayout ll_contact_cell;
        ImageView avatar;
        ImageView selectIcon;
        ImageView email;
        ImageView sms;
        ImageView call;
        ImageView chat;
        TextView cell_num;
        TextView name;
        TextView index;
        TextView dept;
        TextView mail_address;
        ImageView arrowRight;
        View mx_contacts_avatar_cover;
        LinearLayout indexLabelParent;
        TextView indexLabelTip;
        View middleDivider;
        TextView topDivider, bottomDivider;
        ImageView selectIconSingle;
    }

    /**
     * Numbers come from the semicolon-separated call_phones, and an empty value does nothing.
     * Since split drops trailing empty parts, "138;" counts as one number. A single number opens
     * the bottom call dialog when the dial-plus string is non-empty and the number passes the
     * mobile check; otherwise it goes to the dial listener registered on ContactManager, or to the
     * system dialer when none is registered. Two or more numbers always open the dialog with all
     * of them.
     */
    private void call(ContactPeople people, View parent) {
        String phones = people.getCall_phones();
        if (phones == null || "".equals(phones)) {
            return;
        }
        String[] nums = phones.split(";");
        if (nums.length == 1) {
            String code = mContext.getString(R.string.mx_config_dial_plus);
            //如果code有值而且号码为手机号码则使用自定义的dialog弹出框
            if (code != null && !"".equals(code) && StringUtils.checkMobileNumber(nums[0])) {
                ContactCallBottomDialog dialog = new ContactCallBottomDialog(
                        mContext, people.getPerson_name(), people.getAvatar_url(),
                        nums);
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            } else {
                ContactManager.ContactDialListener dialListener = MXUIEngine.getInstance().getContactManager().getDialListener();
                if (dialListener != null) {
                    dialListener.onDial(mContext, people.getPerson_name(), people.getAvatar_url(), nums[0]);
                } else {
                    WBSysUtils.dialSystem(mContext, nums[0]);
                }
            }

        } else if (nums.length > 1) {
            ContactCallBottomDialog dialog = new ContactCallBottomDialog(
                    mContext, people.getPerson_name(), people.getAvatar_url(),
                    nums);
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }

    }

    /**
     * Collects valid addresses: with no extra list the main email must be non-empty and valid,
     * otherwise each valid extra entry is kept and the main email is ignored. One address opens a
     * mailto SENDTO intent; several open a pop menu at the bottom of parent, lifted by the soft
     * buttons bar height, which casts mContext to Activity, so that path needs an Activity
     * context.
     */
    private void eMail(ContactPeople people, View parent) {
        String email = people.getEmail();
        String ext_emails = people.getEmail_exts();
        List<String> eMails = new ArrayList<>();

        if (ext_emails == null || "".equals(ext_emails)) {
            if (email == null || "".equals(email) || !StringUtils.checkEmail(email)) {
                return;
            }
            eMails.add(email);
        } else {
            String[] emails = ext_emails.split(";");
            if (emails.length > 0) {
                for (int i = 0; i < emails.length; i++) {
                    if (StringUtils.checkEmail(emails[i])) {
                        eMails.add(emails[i]);
                    }
                }
            }
        }
        if (!eMails.isEmpty()) {
            if (eMails.size() == 1) {
                Uri uri = Uri.parse("mailto:" + eMails.get(0));
                PackageManager packageManager = mContext.getPackageManager();
                Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                // Browser.EXTRA_APPLICATION_ID carries this app's package name with the mailto
                // intent.
                it.putExtra(Browser.EXTRA_APPLICATION_ID, mContext.getPackageName());

                // The resolve check runs on the mailto intent before any switch to the built-in
                // compose screen, so the install toast appears whenever no activity can handle
                // mailto.
                if (packageManager.resolveActivity(it, 0) == null) {
                    WBSysUtils.toast(mContext,
                            mContext.getString(R.string.mx_toast_please_install_mail_app), Toast.LENGTH_SHORT);
                } else {
                    //如果开启了内置邮件功能,则使用内置的写邮件页面
                    if (MXFeatureEngine.getInstance(mContext).isMailEnable() && MXMail.isMailAppEnable(mContext)) {
                        it.setClass(mContext, MessageCompose.class);
                    }
                    mContext.startActivity(it);
                }
            } else {
                ContactEmailPopMenu popMenu = new ContactEmailPopMenu(mContext, eMails);
                if (!popMenu.isShowing()) {
                    popMenu.showAtLocation(parent, Gravity.BOTTOM, 0, WBSysUtils.getSoftButtonsBarSizePort((Activity) mContext));
                }
            }
        }

    }

    /**
     * Uses the same call_phones list as call: one number opens an smsto SENDTO intent with the
     * number trimmed, and several open a pop menu anchored at the bottom of parent, again casting
     * mContext to Activity.
     */
    private void sms(ContactPeople people, View parent) {
        String phones = people.getCall_phones();
        if (phones == null || "".equals(phones)) {
            return;
        }
        String[] nums = phones.split(";");
        if (nums.length == 1) {
            Intent intent = new Intent(Intent.ACTION_SENDTO,
                    Uri.parse("smsto:" + nums[0].trim()));
            mContext.startActivity(intent);
        } else if (nums.length > 1) {
            ContactSMSPopMenu popMenu = new ContactSMSPopMenu(mContext, nums);
            if (!popMenu.isShowing()) {
                popMenu.showAtLocation(parent, Gravity.BOTTOM, 0, WBSysUtils.getSoftButtonsBarSizePort((Activity) mContext));
            }
        }
    }

    /**
     * Only swaps the reference; nothing here refreshes the list, so the caller has to notify the
     * adapter of the change.
     */
    public void setContactList(List<IContact> m) {
        contactList = m;
    }

    public void setListener(MultiChoiceContactView.OnSelectedItemListener listener) {
        this.listener = listener;
    }

    public void setSingleListener(SingleChoiceContactView.OnSelectedItemListener listener){
        this.singleSelectedListener = listener;
    }

    /**
     * Read during binding for the selection key format, permission checks, self-selection, the
     * department tip and online status, so it has to be set before rows that use it are bound.
     */
    public void setParams(ContactsParams params) {
        this.params = params;
    }

    /**
     * When the config flag is on, people with role_code 1, or any person while
     * params.isNeedSearch() is true, show neither cover nor status icon. Otherwise an empty or
     * "offline" status shows the cover, and "mobile" or "web" hide it and put the matching icon at
     * the end of the name. Any other status leaves whatever a recycled row had. The relative
     * drawable call needs API 17, hence the target annotation.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showOnlineStatus(View avatarView, TextView view, ContactPeople people) {
        //是否开启人员在线状态控制,默认不开启false
        boolean showOnlineStatus = ResourceUtil.getConfBoolean(mContext, "mx_contacts_online_status_display", false);
        if (showOnlineStatus) {
            if (people.getRole_code() == 1 || params.isNeedSearch()) {
                avatarView.setVisibility(View.GONE);
                view.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                String online = people.getOnline();
                if (TextUtils.isEmpty(online) || "offline".equals(online)) {
                    //离线显示遮罩
                    avatarView.setVisibility(View.VISIBLE);
                    view.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                } else if ("mobile".equals(online)) {
                    avatarView.setVisibility(View.GONE);
                    view.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.mx_contacts_online_mobile, 0);
                } else if ("web".equals(online)) {
                    avatarView.setVisibility(View.GONE);
                    view.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.mx_contacts_online_web, 0);
                }
            }
        }else {
            avatarView.setVisibility(View.GONE);
            view.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * The OK button clears the process-wide ContactsParams.selectDeptContainChildTip, which stops
     * the tip until that static is set again. The second button writes false to the current user's
     * stored preference, and it does nothing when no user is cached.
     */
    private void showSelectDeptContainChildDialog() {
        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ContactsParams.selectDeptContainChildTip = false;
            }
        };

        DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UserAccount account = MXCacheManager.getInstance().getCurrentUser();
                if (account != null) {
                    MXSharePreferenceEngine.setContactSelectDeptContainChildTip(mContext, account.getLogin_name(), false);
                }
            }
        };

        WBSysUtils.createSystemDialog(mContext, mContext.getString(R.string.mx_contact_select_dept_contain_child_title), mContext.getString(R.string.mx_contact_select_dept_contain_child_tip), mContext.getString(R.string.mx_ok), mContext.getString(R.string.mx_label_not_alert), ok, cancel, false).show();
    }
}
