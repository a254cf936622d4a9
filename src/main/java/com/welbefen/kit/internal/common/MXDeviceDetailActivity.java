/*
 * Shows one device's name, OS version and last login time, and lets the user rename it. The device
 * arrives as a serialized extra from startDeviceDetailActivity together with its list position. A
 * rename goes through DeviceManagerService, and a successful reply overwrites the device's fields
 * and marks the screen as changed. When the user leaves by the title back button or the hardware
 * back key, a changed device is returned with RESULT_OK along with the change flag and the
 * original position, so the caller can replace its list entry. An unchanged screen finishes with
 * no result.
 */
package com.welbefen.kit.internal.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.DeviceManager;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.dialog.DeviceManagerChangeNameDialog;
import com.welbefen.kit.internal.core.service.DeviceManagerService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;

public class MXDeviceDetailActivity extends BaseActivity {

    private TextView titleName = null;
    private ImageButton leftbutton = null;

    private TextView tvDeviceName = null;
    private TextView tvDeviceType = null;
    private TextView tvDeviceLastLoginTime = null;

    private DeviceManager deviceManager;

    /**
     * Extra keys shared with the list screen's onActivityResult; the starter uses the same literal
     * strings for the device and the position.
     */
    public static final String MX_DEVICE_MESSAGE = "mx_device_message";
    public static final String MX_DEVICE_MESSAGE_IS_CHANGE = "mx_device_message_is_change";
    public static final String MX_DEVICE_MESSAGE_POSITION = "mx_device_message_position";

    /**
     * Set only after a successful rename and never reset, so a later failed rename still returns
     * the earlier change.
     */
    private boolean isDeviceMessageChange = false; // 判断设备信息是否已修改
    /**
     * Index of this device in the caller's list, echoed back unchanged so the caller knows which
     * row to replace; defaults to 0 when the extra is absent.
     */
    private int position;
    private ProgressBar firstloading;

    public static void startDeviceDetailActivity(Activity activity, int requestCode, int position, DeviceManager deviceManager) {
        Intent intent = new Intent(activity, MXDeviceDetailActivity.class);
        intent.putExtra("mx_device_message", deviceManager);
        intent.putExtra("mx_device_message_position", position);

        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mx_activity_device_detail);

        // initView must come first, because getIntentData writes into the text views that initView
        // looks up.
        initView();
        getIntentData();
    }

    private void initView() {
        leftbutton = (ImageButton) findViewById(R.id.title_left_button);
        leftbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same result as the hardware back path in onKeyDown; keep both in step when
                // changing what is returned.
                if (isDeviceMessageChange) {
                    Intent intent = new Intent();
                    intent.putExtra(MX_DEVICE_MESSAGE_IS_CHANGE, isDeviceMessageChange);
                    intent.putExtra(MX_DEVICE_MESSAGE, deviceManager);
                    intent.putExtra(MX_DEVICE_MESSAGE_POSITION, position);
                    setResult(RESULT_OK, intent);
                    finish();
                } else
                    finish();
            }
        });
        firstloading = (ProgressBar) findViewById(R.id.firstloading);

        titleName = (TextView) findViewById(R.id.title_name);
        titleName.setText(R.string.mx_sys_setting_divice_manager);

        findViewById(R.id.ll_device_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current label is the baseline for deciding whether the confirmed name is a
                // real change.
                final String nameBefore = tvDeviceName.getText().toString();

                final DeviceManagerChangeNameDialog dialog = new DeviceManagerChangeNameDialog(MXDeviceDetailActivity.this,
                        nameBefore);
                dialog.setOnClickListener(new DeviceManagerChangeNameDialog.OnClickListener() {
                    @Override
                    public void onConfirmClick(String deviceName) {

                        // An empty name only shows a hint and leaves the dialog open; a name equal
                        // to the current one closes the dialog without sending any request.
                        if (TextUtils.isEmpty(deviceName)) {
                            WBSysUtils.toast(MXDeviceDetailActivity.this, getString(R.string.mx_change_device_name_hint), Toast.LENGTH_SHORT);
                        } else {
                            if (!nameBefore.equals(deviceName))
                                changeDeviceName(deviceName);
                            if (dialog != null)
                                dialog.dismiss();
                        }
                    }
                });
                if (!dialog.isShowing())
                    dialog.show();
            }
        });

        tvDeviceName = (TextView) findViewById(R.id.tv_device_name);
        tvDeviceType = (TextView) findViewById(R.id.tv_device_type);
        tvDeviceLastLoginTime = (TextView) findViewById(R.id.tv_device_last_login_time);
    }

    private void changeDeviceName(String device_name) {
        // Skips the request when no device was loaded or its id is below 1, so ids of 0 or less
        // never reach the service.
        if (deviceManager == null || deviceManager.getId() < 1)
            return;

        // The spinner stays visible until either the success or the failure callback hides it.
        firstloading.setVisibility(View.VISIBLE);

        DeviceManagerService deviceMS = new DeviceManagerService();
        deviceMS.updateDeviceName(
                deviceManager.getId(),
                device_name,
                new WBViewCallBack(MXDeviceDetailActivity.this) {

                    @Override
                    public void success(Object result) {
                        super.success(result);

                        // Marked as changed even when the reply body is empty; in that case the
                        // screen keeps showing the old name.
                        isDeviceMessageChange = true;

                        if (!TextUtils.isEmpty(result.toString())) {
                            // The reply is parsed as a JSON object holding the device's fields.
                            // Each field below overwrites the local copy, and that copy is what is
                            // later returned to the caller.
                            JSONObject obj = JSONObject.parseObject(result.toString());

                            deviceManager.setId(obj.getInteger("id"));
                            deviceManager.setDevice_name(obj.getString("device_name"));
                            deviceManager.setDevice_os_version(obj.getString("device_os_version"));
                            deviceManager.setDevice_uuid(obj.getString("device_uuid"));
                            deviceManager.setLast_login_at(obj.getString("last_login_at"));

                            tvDeviceName.setText(deviceManager.getDevice_name());
                        }
                        firstloading.setVisibility(View.GONE);

                    }

                    @Override
                    public void failure(MXError error) {

                        // Hides the spinner before the base callback handles the error.
                        firstloading.setVisibility(View.GONE);

                        super.failure(error);

                    }
                });
    }

    private void getIntentData() {
        if (getIntent() == null)
            return;

        Intent intent = getIntent();
        position = intent.getIntExtra(MX_DEVICE_MESSAGE_POSITION, 0);
        deviceManager = (DeviceManager) intent.getSerializableExtra(MX_DEVICE_MESSAGE);

        // Without a device, the labels keep whatever the layout set.
        if (deviceManager == null)
            return;

        // Each field is shown only when non-empty, so a blank value leaves its label as the layout
        // set it.
        if (!TextUtils.isEmpty(deviceManager.getDevice_name()))
            tvDeviceName.setText(deviceManager.getDevice_name());

        if (!TextUtils.isEmpty(deviceManager.getDevice_os_version()))
            tvDeviceType.setText(deviceManager.getDevice_os_version());

        if (!TextUtils.isEmpty(deviceManager.getLast_login_at())) {
            // The stored login time is converted by SystemDateUtils using the pattern string from
            // resources.
            String time = SystemDateUtils.iso8601ToCustomerDate(deviceManager.getLast_login_at(), getString(R.string.mx_device_manager_date_format));
            tvDeviceLastLoginTime.setText(time);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A changed device is returned and the screen finished here; otherwise the default
            // back handling runs and no result is set.
            if (isDeviceMessageChange) {

                Intent intent = new Intent();
                intent.putExtra(MX_DEVICE_MESSAGE_IS_CHANGE, isDeviceMessageChange);
                intent.putExtra(MX_DEVICE_MESSAGE, deviceManager);
                intent.putExtra(MX_DEVICE_MESSAGE_POSITION, position);
                setResult(RESULT_OK, intent);
                finish();
                return false;
            }
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

}
