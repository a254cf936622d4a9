/*
 * Lists the user's registered devices and lets the user open each one, rename it through the
 * detail screen, or delete it. onCreate binds the adapter to the shared result list and calls
 * requestDevice, whose success fills that list and toggles the empty-state text, the tip and the
 * edit button. Delete is reached from the adapter's delete button or a long press; it asks for
 * confirmation, calls the service and, after a staged progress display, removes the entry. Tapping
 * a row opens MXDeviceDetailActivity for a result, and a changed device returned from it replaces
 * the row at its position.
 */
package com.welbefen.kit.internal.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.adapter.DeviceManagerAdapter;
import com.welbefen.kit.internal.common.bean.DeviceManager;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.MXProgressDialog;
import com.welbefen.kit.internal.core.service.DeviceManagerService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;

import java.util.ArrayList;
import java.util.List;

public class MXDeviceManagerActivity extends BaseActivity {

    protected TextView titleName = null;
    private ImageButton leftbutton = null;

    private ListView listView;
    /**
     * 普通模式是编辑 ，编辑模式是完成
     */
    private Button rightButton;

    private DeviceManagerAdapter adapter;

    /**
     * Request code matched in onActivityResult to recognise replies from the detail screen.
     */
    private final int DEVICE_DETAIL_INTENT = 991;

    /**
     * The adapter holds this same list, so it is only cleared, filled or changed in place and
     * never reassigned. After each change, notifyDataSetChanged must run for the rows to update.
     */
    private List<DeviceManager> result = new ArrayList<DeviceManager>();

    private MXProgressDialog progressDialog;

    /**
     * All delayed delete steps go through this handler so that onDestroy can drop them in one
     * call.
     */
    private final Handler deleteHandler = new Handler();

    private TextView tvNoData;

    private ProgressBar firstloading;

    /**
     * Edit-mode flag toggled by the title button and passed to the adapter on each toggle.
     */
    private boolean isEditing = false;

    private TextView tvHintTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mx_device_manager_layout);

        tvNoData = (TextView) findViewById(R.id.tv_nodata);

        tvHintTip = (TextView) findViewById(R.id.mx_device_manager_tip);

        leftbutton = (ImageButton) findViewById(R.id.title_left_button);
        leftbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        rightButton = (Button) findViewById(R.id.title_right_button);

        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(getString(R.string.mx_common_edit));
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshView();
            }
        });
        titleName = (TextView) findViewById(R.id.title_name);
        titleName.setText(R.string.mx_sys_setting_divice_manager);

        listView = (ListView) findViewById(R.id.mx_device_manager_list_view);
        firstloading = (ProgressBar) findViewById(R.id.firstloading);

        adapter = new DeviceManagerAdapter(this, result);
        adapter.setOnDeleteClickListener(new DeviceManagerAdapter.OnDeleteClickListener() {
            @Override
            public void onDeleteClick(int position) {
                showDeleteDialog(position);
            }

        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions index straight into result, because the adapter was built from
                // that list.
                final DeviceManager deviceManager = result.get(position);
                if (deviceManager != null) {
                    MXDeviceDetailActivity.startDeviceDetailActivity(MXDeviceManagerActivity.this,
                            DEVICE_DETAIL_INTENT, position, deviceManager);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                showDeleteDialog(position);
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });

        requestDevice();
    }

    private void showDeleteDialog(final int position) {
        DeviceManager deviceManager = result.get(position);

        // Only the positive button deletes; the cancel button gets no listener and just closes the
        // dialog.
        WBSysUtils.showSystemDialog(this,
                getString(R.string.mx_warning_dialog_title),
                getString(R.string.mx_sys_setting_divice_manager_delete_tip),
                getString(R.string.mx_delete), getString(R.string.mx_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteDevice(position);
                    }
                }, null, true);
    }

    private void refreshView() {
        // Each call flips the mode, so the button reads "complete" while editing and "edit"
        // otherwise.
        isEditing = !isEditing;
        adapter.setEditing(isEditing);
        if (isEditing) {
            rightButton.setText(getString(R.string.complete));
        } else {
            rightButton.setText(getString(R.string.mx_common_edit));
        }
        adapter.notifyDataSetChanged();
    }

    private void deleteDevice(final int position) {
        // Captured here for the delayed removal in the success callback.
        final DeviceManager deviceManager = result.get(position);

        // A single dialog is created lazily and reused across deletes.
        if (progressDialog == null) {
            progressDialog = new MXProgressDialog(this, R.style.MXCustomDialog);
            progressDialog.setCancelable(false, false);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
            progressDialog.progressBarShow(true, getString(R.string.mx_deleting),
                    getString(R.string.mx_completed));
        }

        DeviceManagerService deviceMS = new DeviceManagerService();
        deviceMS.deleteDevice(deviceManager.getId(),
                new WBViewCallBack(MXDeviceManagerActivity.this) {

                    @Override
                    public void success(Object result) {

                        super.success(result);
                        // The list is updated only if the dialog is still up. The sequence is 1000
                        // ms showing progress, then the completed state for 800 ms, then removal,
                        // so the row disappears about 1.8 s after the reply.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            Handler handler = deleteHandler;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.progressBarShow(false, getString(R.string.mx_deleting),
                                            getString(R.string.mx_completed));
                                    Handler handler = deleteHandler;
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // List.remove(Object) matches by equals, so it removes
                                            // the captured entry even if positions shifted in the
                                            // meantime.
                                            MXDeviceManagerActivity.this.result.remove(deviceManager);
                                            adapter.notifyDataSetChanged();
                                            // An emptied list switches to the no-data text and
                                            // hides the tip and the edit button, mirroring
                                            // requestDevice.
                                            if (MXDeviceManagerActivity.this.result == null
                                                    || MXDeviceManagerActivity.this.result.isEmpty()) {
                                                tvNoData.setVisibility(View.VISIBLE);
                                                tvHintTip.setVisibility(View.GONE);
                                                rightButton.setVisibility(View.GONE);
                                            } else {
                                                tvNoData.setVisibility(View.GONE);
                                                tvHintTip.setVisibility(View.VISIBLE);
                                                rightButton.setVisibility(View.VISIBLE);
                                            }
                                            progressDialog.dismiss();
                                        }
                                    }, 800);
                                }
                            }, 1000);
                        }
                    }

                    @Override
                    public void failure(MXError error) {

                        // On failure the dialog closes at once and the list is left as it was.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        super.failure(error);
                    }
                });
    }

    private void requestDevice() {

        // The first-load spinner stays until either callback hides it.
        firstloading.setVisibility(View.VISIBLE);
        DeviceManagerService deviceMS = new DeviceManagerService();
        deviceMS.requestDevice(new WBViewCallBack(MXDeviceManagerActivity.this) {

            @Override
            public void success(Object result) {
                super.success(result);

                firstloading.setVisibility(View.GONE);

                // The success payload is cast to a device list; a null or empty list shows the
                // no-data state.
                List<DeviceManager> list = (List<DeviceManager>) result;

                if (list == null || list.isEmpty()) {
                    tvNoData.setVisibility(View.VISIBLE);
                    tvHintTip.setVisibility(View.GONE);
                    rightButton.setVisibility(View.GONE);
                } else {
                    tvNoData.setVisibility(View.GONE);
                    tvHintTip.setVisibility(View.VISIBLE);
                    rightButton.setVisibility(View.VISIBLE);

                    // Cleared and refilled rather than replaced, so the adapter keeps seeing the
                    // same list object.
                    MXDeviceManagerActivity.this.result.clear();
                    MXDeviceManagerActivity.this.result.addAll(list);
                    adapter.notifyDataSetChanged();
                }

            }

            @Override
            public void failure(MXError error) {

                super.failure(error);
                firstloading.setVisibility(View.GONE);
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Pending delete steps are dropped first, so none of them touches views or the dialog
        // after the activity is gone.
        deleteHandler.removeCallbacksAndMessages(null);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Anything other than RESULT_OK is ignored; the detail screen sets a result only when the
        // device changed.
        if (resultCode != RESULT_OK)
            return;

        if (requestCode == DEVICE_DETAIL_INTENT) {
            if (data == null)
                return;

            boolean isDeviceMesageChange = data.getBooleanExtra(
                    MXDeviceDetailActivity.MX_DEVICE_MESSAGE_IS_CHANGE, false);

            if (isDeviceMesageChange) {
                int position = data.getIntExtra(MXDeviceDetailActivity.MX_DEVICE_MESSAGE_POSITION, 0);
                DeviceManager deviceManager = (DeviceManager) data
                        .getSerializableExtra(MXDeviceDetailActivity.MX_DEVICE_MESSAGE);

                // The detail screen worked on a deserialized copy, so the returned object replaces
                // the row at the position that was passed in. Position 0 is assumed if the extra
                // is missing.
                result.set(position, deviceManager);

                adapter.notifyDataSetChanged();
            }
        }
    }

}
