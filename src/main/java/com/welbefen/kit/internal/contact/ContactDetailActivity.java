/*
 * Shows one person's card and lets the user chat with them or add or remove them as a contact.
 * onCreate checks for a signed-in identity and a person_id extra, wires the buttons and sets the
 * contact button's text from the local database. It then calls loadPerson, which fetches the
 * detail asynchronously, and showPerson fills the views once the detail arrives. The chat and
 * contact actions use only personId and currentUserID, so they work before the detail loads.
 * Adding or removing a contact syncs with the server first and only then changes local data; the
 * button text is always re-read from the database.
 */
package com.welbefen.kit.internal.contact;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.WBPersonExtension;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.ImageUtil;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.contact.service.ContactsDataHelper;
import com.welbefen.kit.internal.core.MXFeatureEngine;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.core.service.ContactService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.im.ConversationActivity;

/**
 * A colleague's card ("person_id"): avatar, name and title on top, the detail rows the server
 * shows for them, a "send message" button opening the one-to-one chat (a new draft when there is
 * none) and one adding them to, or removing them from, the user's own contacts.
 */
public class ContactDetailActivity extends BaseActivity {

    /**
     * Taken from the "person_id" extra; -1 means the extra is absent.
     */
    private int personId;

    /**
     * The current identity's id, used as the owner in every database query and server call here.
     */
    private int currentUserID;

    /**
     * Stays null until loadPerson succeeds; only code reached from showPerson reads it.
     */
    private WBPersonExtension person;

    private ProgressBar loading;

    private Button contactButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_contact_detail);
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        personId = getIntent().getIntExtra("person_id", -1);
        // Without a user, an identity or a person id nothing here can work, so the screen closes,
        // and the return stops any view from being set up.
        if (account == null || account.getCurrentIdentity() == null || personId == -1) {
            finish();
            return;
        }
        currentUserID = account.getCurrentIdentity().getId();
        ((TextView) findViewById(R.id.title_name)).setText(R.string.mx_contact_detail_title);
        ((ImageButton) findViewById(R.id.title_left_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        loading = (ProgressBar) findViewById(R.id.firstloading);

        Button chatButton = (Button) findViewById(R.id.contact_detail_chat);
        // The chat button is shown only on someone else's card and only when the IM feature is
        // enabled.
        boolean canChat = personId != currentUserID && MXFeatureEngine.getInstance(this).isIMEnable();
        chatButton.setVisibility(canChat ? View.VISIBLE : View.GONE);
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChat();
            }
        });
        contactButton = (Button) findViewById(R.id.contact_detail_contact);
        // A user cannot add themselves as a contact, so the button is hidden on their own card.
        contactButton.setVisibility(personId != currentUserID ? View.VISIBLE : View.GONE);
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleContact();
            }
        });
        // The button text comes from the local database and does not wait for the network detail.
        refreshContactButton();
        loadPerson();
    }

    private void loadPerson() {
        // The spinner is hidden again in both the success path and the failure path.
        loading.setVisibility(View.VISIBLE);
        new ContactService().loadPersonDetail(currentUserID, personId, new WBViewCallBack(this) {
            @Override
            public void success(Object result) {
                loading.setVisibility(View.GONE);
                // A null or unexpected result leaves the card empty and person null; showPerson is
                // never reached.
                if (!(result instanceof WBPersonExtension)) {
                    return;
                }
                person = (WBPersonExtension) result;
                showPerson();
            }

            @Override
            public void failure(MXError error) {
                loading.setVisibility(View.GONE);
                // The error is then passed to the base callback's own handling.
                super.failure(error);
            }
        });
    }

    private void showPerson() {
        ((TextView) findViewById(R.id.contact_detail_name)).setText(person.getName());
        // When the person has no job title, their department name is shown instead.
        String title = TextUtils.isEmpty(person.getTitle()) ? person.getDept_name() : person.getTitle();
        ((TextView) findViewById(R.id.contact_detail_job)).setText(title);
        ImageView avatar = (ImageView) findViewById(R.id.contact_detail_avatar);
        // With no avatar URL the layout's default image stays.
        if (!TextUtils.isEmpty(person.getAvatar_url())) {
            ImageLoader.getInstance().displayImage(ImageUtil.inspectUrl(person.getAvatar_url()), avatar,
                    MXKit.getInstance().getAvatarDisplayImageOptions());
        }
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ContactDetailActivity.this, LargeAvatarActivity.class);
                intent.putExtra("person_id", personId);
                // Both URLs are read from person when the avatar is clicked, not when the listener
                // is attached.
                intent.putExtra(LargeAvatarActivity.LARGE_AVATAR_URL, person.getLargeAvatar_url());
                intent.putExtra(LargeAvatarActivity.SMALL_AVATAR_URL, person.getAvatar_url());
                startActivity(intent);
            }
        });
        FrameLayout container = (FrameLayout) findViewById(R.id.contact_detail_container);
        // Clearing the container first makes a second showPerson call replace the detail rows
        // instead of stacking them.
        container.removeAllViews();
        container.addView(new ContactDetailAccountScreen(this, person, false, false));
    }

    /**
     * The one-to-one chat with this person: the stored one, or a draft sent on its first message.
     */
    private void openChat() {
        Intent intent = new Intent(this, ConversationActivity.class);
        // Looks up a stored one-to-one chat between this person and the current user.
        Conversation conversation = DBStoreHelper.getInstance(this).queryConversationByInterlocutor(personId,
                currentUserID, null, false);
        if (conversation != null) {
            WBSysUtils.handleUnreadMessage(this, conversation, intent);
        } else {
            // No stored chat exists, so a local draft is built: single-user, with this person as
            // the only interlocutor, created and owned by the current user.
            conversation = new Conversation();
            conversation.setMulti_user("false");
            conversation.setInterlocutor_user_ids(String.valueOf(personId));
            conversation.setCreator_id(currentUserID);
            conversation.setUpdate_at(String.valueOf(System.currentTimeMillis()));
            conversation.setDraft("true");
            conversation.setTop_at("");
            conversation.setCurrent_user_id(currentUserID);
            // The id comes from the object's hash code after the other fields are set, because the
            // draft has no stored id.
            conversation.setConversation_id(conversation.hashCode());
        }
        // The conversation travels as an intent extra, so Conversation must be Serializable or
        // Parcelable.
        intent.putExtra("conversation_object", conversation);
        startActivity(intent);
    }

    private boolean isContact() {
        // Queries the database on every call, so the result reflects the latest add or remove.
        return DBStoreHelper.getInstance(this).checkPersonalConact(currentUserID, personId);
    }

    private void refreshContactButton() {
        // A person already in the contacts shows the remove label; anyone else shows the add
        // label.
        contactButton.setText(isContact() ? R.string.mx_contact_detail_remove_contact : R.string.mx_dialog_operation_item_add_to_contacts);
    }

    private void toggleContact() {
        // This callback is used only on the add path, where it ends the contacts resync and
        // refreshes the button text.
        WBViewCallBack callBack = new WBViewCallBack(this, true, getString(R.string.mx_warning_dialog_title),
                getString(R.string.mx_warning_dialog_in_progress)) {
            @Override
            public void success(Object result) {
                refreshContactButton();
            }
        };
        if (isContact()) {
            // Removal: the server is told first, and the local row is deleted only after the
            // server reports success, so a failure leaves both the database and the label
            // unchanged.
            ContactsDataHelper.getInstance().syncPersonalContactToServer(false, personId, new WBViewCallBack(this) {
                @Override
                public void success(Object result) {
                    ContactsDataHelper.getInstance().deletePersonFromDB(ContactDetailActivity.this, currentUserID, personId);
                    refreshContactButton();
                }
            });
        } else {
            final WBViewCallBack stored = callBack;
            // Adding: after the server accepts, the user's contacts are synced back into the
            // database, and the button is refreshed only when that sync succeeds.
            ContactsDataHelper.getInstance().syncPersonalContactToServer(true, personId, new WBViewCallBack(this) {
                @Override
                public void success(Object result) {
                    // The added person comes back with the sync of the user's contacts and is stored.
                    ContactsDataHelper.getInstance().syncDBPersonDataFromServer(currentUserID, null, false, stored);
                }
            });
        }
    }
}
