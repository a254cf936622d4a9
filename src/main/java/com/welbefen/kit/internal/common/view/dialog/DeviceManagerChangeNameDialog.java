/*
 * Edits a device name in a dialog. The current name is prefilled into a text field. OK hands the
 * field's text to the registered OnClickListener, while Cancel only closes the dialog.
 * setOnClickListener must be called before the user can tap OK.
 */
package com.welbefen.kit.internal.common.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.welbefen.kit.R;

public class DeviceManagerChangeNameDialog extends Dialog {

    private String deviceName;

    public DeviceManagerChangeNameDialog(@NonNull Context context, String deviceName) {
        super(context);
        this.deviceName = deviceName;
        // Back presses and taps outside the dialog close it without calling the listener.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT; // 宽度
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度
            getWindow().setAttributes(lp);
        }
    }

    private OnClickListener onClickListener;
    private EditText etDeviceName;

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public interface OnClickListener {
        void onConfirmClick(String newDeviceName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_dialog_device_manager_change_name);
        etDeviceName = (EditText) findViewById(R.id.et_device_name);
        // Only a non-empty name is prefilled. The cursor is then placed after its last character,
        // e.g. for "Phone" the selection index is 5.
        if (!TextUtils.isEmpty(deviceName)) {
            etDeviceName.setText(deviceName);
            etDeviceName.setSelection(deviceName.length());
        }

        findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK passes the text exactly as typed, untrimmed and possibly empty, and does not
                // dismiss. The dialog stays open unless the listener closes it.
                onClickListener.onConfirmClick(etDeviceName.getText().toString());
            }
        });
        findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }


}
