/*
 * Collects a name for a new circle and returns it to the calling activity, optionally with
 * contacts picked right after. Pressing OK trims the typed name: an empty name gets a warning
 * dialog, and any other name is saved in the static sGroupName before a dialog asks whether to add
 * contacts. Confirming launches a multi-choice contact picker. Its RESULT_OK reply is forwarded
 * together with the name by onActivityResult. Cancelling returns the name alone.
 */
package com.welbefen.kit.internal.contact;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.ui.circle.MXCircleActivity;
import com.welbefen.kit.ui.contacts.ContactIntentAdapter;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.ui.widget.MXVariableEditText;

public class NewCircleActivity extends BaseActivity implements View.OnClickListener {

    private MXVariableEditText newGroupName;
    public static final int REQUEST_CODE_NEW_CIRCLE = 3;

    /**
     * Set in onClick only after the name passes the empty check, then read by the cancel button,
     * toChooseContact and onActivityResult; being static, it is shared by every instance of this
     * activity.
     */
    private static String sGroupName;
    /**
     * Flags for showConfirmDialog; only CHOOSE_CONTACT makes either dialog button do more than
     * dismiss.
     */
    private static final int CHOOSE_CONTACT = 1;
    private static final int ERROR_NAME = 2;

    /**
     * Passes the params under "mxkit_contact_params", but nothing in this class reads that extra
     * back.
     */
    public static void startActivityForResult(Activity activity, ContactsParams params, int requestCode) {
        Intent intent = new Intent(activity, NewCircleActivity.class);
        intent.putExtra("mxkit_contact_params", params);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens without contact params, always with MXCircleActivity.REQUEST_NEW_GROUP_CODE.
     */
    public static void startNewCircleActivityForsult(Activity activity) {
        activity.startActivityForResult(new Intent(activity, NewCircleActivity.class), MXCircleActivity.REQUEST_NEW_GROUP_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_new_circle);
        initView();
    }

    private void initView() {
        findViewById(R.id.title_left_button).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        newGroupName = (MXVariableEditText) findViewById(R.id.new_group_name);
    }

    @Override
    public void onClick(View v) {

        int viewId = v.getId();
        if (viewId == R.id.title_left_button) {
            finish();
        } else if (viewId == R.id.btn_ok) {
            // Trimming makes a blank-only entry such as "   " count as empty, so it gets the
            // invalid-name warning.
            String name = newGroupName.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                showConfirmDialog(getResources().getString(R.string.mx_warning_dialog_title),getString(R.string.mx_invalidate_circle_name), ERROR_NAME);
            } else {
                sGroupName = name;
                showConfirmDialog(getString(R.string.mx_new_circle_success), getString(R.string.mx_add_contacts_or_not),CHOOSE_CONTACT);
            }
        }
    }

    /**
     * For ERROR_NAME both buttons just close the dialog and leave the user on this screen to fix
     * the name.
     */
    private void showConfirmDialog(String title, String message, final int flag) {

        MXDialog.Builder builder = new MXDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.mx_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (flag == CHOOSE_CONTACT) {

                    toChooseContact();
                }
            }

        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // For CHOOSE_CONTACT, cancel means "create without contacts": the name goes back
                // with RESULT_OK and no "result_for_choice" extra.
                dialog.dismiss();
                if (flag == CHOOSE_CONTACT) {
                    Intent intent = new Intent();
                    intent.putExtra("group_name", sGroupName);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        builder.create().show();
    }

    private void toChooseContact() {

        // Allowing no selection lets the user confirm the picker without choosing anyone and still
        // create the circle.
        ContactsParams params = new ContactsParams.Builder().setMode(ContactsParams.CONTACT_MULTI_COHICE_MODE).setHeadTitle(getString(R.string.mx_contact_choice)).setAllowSelectNoPerson(true).build(NewCircleActivity.this);
        // The request code REQUEST_CODE_NEW_CIRCLE is what onActivityResult checks before
        // forwarding the picker's result.
        ContactIntentAdapter.getInstance().startContactActivityInCircleForResult(NewCircleActivity.this, params, sGroupName, REQUEST_CODE_NEW_CIRCLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or any other request code leaves this activity open, so the user can
        // press OK again.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_NEW_CIRCLE) {
            Intent intent = new Intent();
            intent.putExtra("result_for_choice", (ContactsResult) data.getSerializableExtra("result_for_choice"));
            intent.putExtra("group_name", sGroupName);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }
}
