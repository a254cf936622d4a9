/*
 * Renders contact-card chat messages and creates them from the address book. getPluginView parses
 * the JSON body and picks one of two layouts. A telephone card, used when businessCardType is
 * empty, offers to add the number to the phone's contacts or to dial it. A business card opens the
 * person's profile when tapped. createPluginMessage sends the picked address-book entries as name
 * and mobile JSON, which later render as telephone cards because they carry no card type. Saving a
 * contact goes through createAddOrSaveContact, which asks for the contacts write permission before
 * handing off to addContact or saveExistContact.
 */
package com.welbefen.kit.ui.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.AddressContact;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.AddressContactsCallback;
import com.welbefen.kit.internal.common.util.ImageUtil;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.core.service.LocalContactService;
import com.welbefen.kit.runtimepermission.PermissionListener;
import com.welbefen.kit.runtimepermission.PermissionRequest;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.List;

public class ContactCardPlugin extends MXChatPlugin {
    @Override
    public View getPluginView(final Context context, String body, final int messageId) {
        JSONObject json;
        // A body that fails to parse is logged and handled like an absent object, so the message
        // gets no view and null is returned.
        try {
            json = JSONObject.parseObject(body);
        } catch (Exception e) {
            MXLog.e("mxdebug", e);
            json = null;
        }
        if (json == null) {
            return null;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.mx_chat_plugin_card, null);
        TextView nameView = (TextView) view.findViewById(R.id.name);
        TextView phoneView = (TextView) view.findViewById(R.id.phone);
        TextView typeView = (TextView) view.findViewById(R.id.type);
        final ImageView avatarView = (ImageView) view.findViewById(R.id.avatar);
        String cardType = json.getString("businessCardType");
        // No card type means a plain telephone card; otherwise it is a business card of a user
        if (TextUtils.isEmpty(cardType)) {
            // Telephone cards are marked read as soon as they are rendered, whereas business cards
            // are marked read only when tapped.
            markReadMessage(context, messageId);
            final String name = json.getString("name");
            final String mobile = json.getString("mobile");
            nameView.setText(name);
            phoneView.setText(mobile);
            typeView.setText(context.getString(R.string.mx_chat_card_telephone));
            // 0 is View.VISIBLE; the business branch below hides the phone with 8, which is
            // View.GONE.
            phoneView.setVisibility(0);
            avatarView.setVisibility(0);
            avatarView.setImageResource(R.drawable.mx_default_icon_card_telephone);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MXDialog.Builder builder = new MXDialog.Builder(context);
                    // The item order fixes the which index: 0 is add to contacts and 1 is dial.
                    builder.setItems(new String[]{context.getString(R.string.mx_dialog_operation_item_add_to_contacts), context.getString(R.string.mx_dialog_operation_item_dial)}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            if (which == 0) {
                                dialogInterface.dismiss();
                                // An empty name or mobile ends the flow with a toast instead of
                                // opening the save menu.
                                if ("".equals(name) || "".equals(mobile)) {
                                    WBSysUtils.toast(context, context.getString(R.string.mx_toast_please_complete_contact_info), Toast.LENGTH_SHORT);
                                    return;
                                } else {
                                    ContactCardPlugin.this.createAddOrSaveContact(context, name, mobile);
                                    return;
                                }
                            } else {
                                // Dialling is skipped for a missing or empty number, but the menu
                                // is dismissed in both cases.
                                if (mobile != null && !"".equals(mobile)) {
                                    WBSysUtils.dialSystem(context, mobile);
                                }
                                dialogInterface.dismiss();
                            }
                        }
                    });
                    builder.show();
                }
            });
            return view;
        }
        // Business cards carry avatar and personID besides name and mobile; the mobile is set on
        // its view, but that view is hidden below.
        String avatarUrl = json.getString("avatar");
        String name = json.getString("name");
        String mobile = json.getString("mobile");
        final String personId = json.getString("personID");
        nameView.setText(name);
        phoneView.setText(mobile);
        typeView.setText(context.getString(R.string.mx_chat_card_business));
        avatarView.setVisibility(0);
        phoneView.setVisibility(8);
        // The avatar loads through the shared image loader with the kit's avatar display options,
        // after ImageUtil.inspectUrl processes the URL.
        ImageLoader.getInstance().displayImage(ImageUtil.inspectUrl(avatarUrl), avatarView, MXKit.getInstance().getAvatarDisplayImageOptions());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // personID must be a decimal integer string. For "1024" the message is marked read
                // and profile 1024 opens. For "abc" the message is still marked read, but parseInt
                // throws and the exception is swallowed, so nothing opens.
                if (!TextUtils.isEmpty(personId)) {
                    try {
                        ContactCardPlugin.this.markReadMessage(context, messageId);
                        WBSysUtils.viewPersonInfo(context, Integer.parseInt(personId));
                    } catch (Exception ignored) {
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void createPluginMessage(Context context, final MXChatPluginMessageSender sender) {
        // Opens the address-contact picker titled with the send-card string; only onResult does
        // any work, and the other callbacks are empty.
        MXAPI.getInstance(context).selectAddressContacts(context, context.getString(R.string.mx_title_send_business_card), new AddressContactsCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onLoading() {
            }

            @Override
            public void onResult(List<AddressContact> list) {
                // A null or empty selection sends nothing; otherwise each picked contact becomes
                // one message, and all of them go out in a single sendMultiMessage call.
                if (list != null && !list.isEmpty()) {
                    List<MXChatPluginMessge> messages = new ArrayList<>();
                    for (AddressContact contact : list) {
                        JSONObject json = new JSONObject();
                        // Only name and mobile are written, with no businessCardType, so
                        // getPluginView shows these as telephone cards.
                        json.put("name", contact.getName());
                        json.put("mobile", contact.getPhoneNumber());
                        messages.add(new MXChatPluginMessge(json.toJSONString(), ContactCardPlugin.this.getKey()));
                    }
                    sender.sendMultiMessage(messages);
                }
            }

            @Override
            public void onFail(MXError error) {
            }
        });
    }

    /**
     * context must be an Activity, since it is cast for PermissionRequest; any other Context
     * throws ClassCastException here.
     */
    private void createAddOrSaveContact(final Context context, final String name, final String mobile) {
        final PermissionRequest permissionRequest = new PermissionRequest((Activity) context);
        MXDialog.Builder builder = new MXDialog.Builder(context);
        // Index 0 checks for an existing entry and then calls addContact; any other index calls
        // saveExistContact.
        builder.setItems(new String[]{context.getString(R.string.mx_dialog_operation_item_save_contacts), context.getString(R.string.mx_dialog_operation_item_add_new_contacts)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, final int which) {
                // The menu closes first and then the WRITE_CONTACTS permission is requested; the
                // chosen action runs only from onGranted.
                dialogInterface.dismiss();
                permissionRequest.requestPermissions(new String[]{"android.permission.WRITE_CONTACTS"}, new PermissionListener() {
                    @Override
                    public void onGranted() {
                        if (which == 0) {
                            // A match on name and mobile shows a notice that cannot be cancelled,
                            // so the user must press OK, and no insert screen is opened.
                            if (LocalContactService.getInstance().checkContactExists(context, name, mobile)) {
                                MXDialog.Builder builder = new MXDialog.Builder(context);
                                builder.setMessage(context.getString(R.string.mx_dialog_operation_item_contacts_exists));
                                builder.setPositiveButton(R.string.mx_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                                Dialog dialog = builder.create();
                                dialog.setCancelable(false);
                                dialog.show();
                                return;
                            }
                            ContactCardPlugin.this.addContact(context, name, mobile);
                            return;
                        }
                        ContactCardPlugin.this.saveExistContact(context, name, mobile);
                    }

                    @Override
                    public void onShouldShowRationale(List<String> list) {
                        // When a rationale is due, a dialog lists the refused permissions; a plain
                        // denial does nothing.
                        PermissionRequest.showDialog(context, PermissionRequest.deniedPermissionToMsg(list));
                    }

                    @Override
                    public void onDenied(List<String> list) {
                    }
                });
            }
        });
        builder.show();
    }

    public void addContact(Context context, String name, String phone) {
        // Opens the system insert screen for a new contact, prefilled through the name and phone
        // extras.
        Intent intent = new Intent("android.intent.action.INSERT", ContactsContract.Contacts.CONTENT_URI);
        intent.putExtra("name", name);
        intent.putExtra("phone", phone);
        context.startActivity(intent);
    }

    public void saveExistContact(Context context, String name, String phone) {
        // INSERT_OR_EDIT lets the user pick an existing contact or create one. Each setType call
        // replaces the previous one, so the intent carries only the raw_contact item type, and
        // only the phone number and its type are passed along.
        Intent intent = new Intent("android.intent.action.INSERT_OR_EDIT");
        intent.setType("vnd.android.cursor.item/person");
        intent.setType("vnd.android.cursor.item/contact");
        intent.setType("vnd.android.cursor.item/raw_contact");
        intent.putExtra("phone", phone);
        intent.putExtra("phone_type", 3);
        context.startActivity(intent);
    }
}
