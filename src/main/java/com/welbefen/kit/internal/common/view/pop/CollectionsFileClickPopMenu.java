/*
 * Shows the same file-action popup as the attachment menu, but for a saved collection item, with
 * the view and download actions behind runtime permissions. The constructor needs an Activity for
 * PermissionRequest, sets up dismissal, picks the download label by checking whether the file is
 * known and present locally, then applies storageMode and downloadMode. Online view asks for
 * READ_PHONE_STATE and finds a preview URL either directly or through SafetyDepositBoxService.
 * Download asks for WRITE_EXTERNAL_STORAGE and either opens a local file or builds a FilePO to
 * download.
 */
package com.welbefen.kit.internal.common.view.pop;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.assist.FileViewTool;
import com.welbefen.kit.internal.common.bean.CollectionObject;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.service.FileDBService;
import com.welbefen.kit.internal.core.service.SafetyDepositBoxService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.runtimepermission.PermissionListener;
import com.welbefen.kit.runtimepermission.PermissionRequest;
import com.welbefen.kit.ui.appcenter.internal.UrlAppLaunchHelper;

import java.io.File;
import java.util.List;

public class CollectionsFileClickPopMenu extends PopupWindow {

    private Context mContext;
    private View contentView = null;
    private TextView remote_view_btn = null;
    private TextView download_btn = null;
    private TextView mTvStorageSave;
    /**
     * One request helper bound to the host Activity, used by both permission-gated buttons.
     */
    private PermissionRequest permissionRequest;

    public CollectionsFileClickPopMenu(final Context context, final CollectionObject co, int type, int storageMode, int downloadMode) {
        super(context);
        this.mContext = context;
        contentView = LayoutInflater.from(mContext).inflate(R.layout.mx_file_click_pop_menu_layout, null);
        remote_view_btn = (TextView) contentView.findViewById(R.id.remote_view_btn);
        download_btn = (TextView) contentView.findViewById(R.id.download_btn);
        mTvStorageSave = (TextView) contentView.findViewById(R.id.btn_storage_save);
        // The cast requires the context to be an Activity; any other Context throws
        // ClassCastException here.
        permissionRequest = new PermissionRequest((Activity) context);
        //设置PopupWindow显示的内容

        setContentView(contentView);
        //设置PopWindow的宽、高
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        //设置PopWindow的进入和退出动画
        setAnimationStyle(R.style.mx_popup_animation);
        //设置PopWindow可获得焦点
        setFocusable(true);
        //设置PopWindow可触摸
        setOutsideTouchable(true);
        setTouchable(true);
        //设置PopWindow以外部分背景色
        setBackgroundDrawable(new BitmapDrawable());
        //设置view的触摸监听
        contentView.setClickable(true);
        // Taps on the popup area outside the buttons dismiss it.
        contentView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // 设置按钮监听
        contentView.setFocusableInTouchMode(true);
        contentView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // 点击菜单按钮，只会消失，不再重新启动
                if ((keyCode == KeyEvent.KEYCODE_MENU) && isShowing()) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });
        FileDBService fileDBService = FileDBService.getInstance(mContext);
        if ((fileDBService.isExistTheFile(co.getDownload_url()) && isExistLocalFile(co.getFile_name())) || co.getDownload_url().startsWith("file://")) {
            download_btn.setText(R.string.mx_chat_file_look);
        }

        // 5 shows the save button, 6 hides it, and other values keep the layout default.
        if (storageMode == 5) {
            mTvStorageSave.setVisibility(View.VISIBLE);
        } else if (storageMode == 6) {
            mTvStorageSave.setVisibility(View.GONE);
        }

        // Same mapping as the attachment menu: 1 both, 2 online only, 3 download only, 4 download
        // only with the view label overriding the check above, 7 neither.
        if (downloadMode == 1) {
            remote_view_btn.setVisibility(View.VISIBLE);
            download_btn.setVisibility(View.VISIBLE);
        } else if (downloadMode == 2) {
            remote_view_btn.setVisibility(View.VISIBLE);
            download_btn.setVisibility(View.GONE);
        } else if (downloadMode == 3) {
            remote_view_btn.setVisibility(View.GONE);
            download_btn.setVisibility(View.VISIBLE);
        } else if (downloadMode == 4) {
            remote_view_btn.setVisibility(View.GONE);
            download_btn.setVisibility(View.VISIBLE);
            download_btn.setText(R.string.mx_chat_file_look);
        } else if (downloadMode == 7) {
            remote_view_btn.setVisibility(View.GONE);
            download_btn.setVisibility(View.GONE);
        }

        remote_view_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dismiss below does not wait for these callbacks; they use the captured
                // context rather than the popup's views.
                permissionRequest.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, new PermissionListener() {
                    @Override
                    public void onGranted() {
                        // Safe-deposit items with a nonzero message id always get the server host
                        // prepended to owa_url, with no http check; those with message id 0 first
                        // fetch a preview URL from SafetyDepositBoxService.
                        if(co.isSafe_deposit_box()){
                            if(co.getMessage_id() != 0){
                                String owa_url = MXKit.getInstance().getKitConfiguration().getServerHost() + co.getOwa_url();
                                MXWebActivity.loadUrl(mContext, owa_url);
                            }else {
                                SafetyDepositBoxService safetyDepositBoxService = new SafetyDepositBoxService();
                                safetyDepositBoxService.previewStrongBoxData(co.getFile_id(), co.getFile_name(), new WBViewCallBack(mContext) {
                                    @Override
                                    public void success(Object result) {
                                        // A null result opens nothing; otherwise a relative String
                                        // is prefixed with the host, so "/p/x" becomes host +
                                        // "/p/x".
                                        if (result == null) {
                                            return;
                                        }
                                        String owa_url = (String) result;
                                        if (!TextUtils.isEmpty(owa_url) && !owa_url.startsWith("http")) {
                                            owa_url = MXKit.getInstance().getKitConfiguration().getServerHost() + owa_url;
                                        }
                                        MXWebActivity.loadUrl(mContext, owa_url);
                                    }

                                    @Override
                                    public void failure(MXError error) {
                                        // Every preview failure shows the same
                                        // file-download-forbidden toast, whatever the error.
                                        WBSysUtils.toast(context, R.string.mx_error_file_download_forbidden, Toast.LENGTH_SHORT);
                                    }
                                });
                            }
                        }else{
                            // For ordinary items a relative owa_url is prefixed with the server
                            // host, "http" URLs are kept, and an empty or null value is passed on
                            // unchanged.
                            String owa_url = co.getOwa_url();
                            if (!TextUtils.isEmpty(co.getOwa_url())) {
                                if (!co.getOwa_url().startsWith("http")) {
                                    owa_url = MXKit.getInstance().getKitConfiguration().getServerHost() + co.getOwa_url();
                                }
                            }
                            MXWebActivity.loadUrl(mContext, owa_url);
                        }
                    }

                    @Override
                    public void onDenied(List<String> deniedPermissions) {

                    }

                    @Override
                    public void onShouldShowRationale(List<String> rationalePermissions) {
                        // Builds the explanation from the permissions that need a rationale and
                        // shows it in a dialog.
                        PermissionRequest.showDialog(context, PermissionRequest.deniedPermissionToMsg(rationalePermissions));
                    }
                });
                dismiss();
            }
        });
        mTvStorageSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UrlAppLaunchHelper.getInstance().launchCloudDriveApp(context, co.getFile_id());
                dismiss();
            }
        });

        download_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                permissionRequest.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionListener() {
                    @Override
                    public void onGranted() {
                        FileViewTool fileViewTool = new FileViewTool(context);
                        if (co.getDownload_url().startsWith("file://")) {
                            fileViewTool.show(co.getDownload_url().replaceFirst("file://", ""), co.getContent_type(), context);
                        } else {
                            // Other URLs are copied into a FilePO so that the general file
                            // download path can handle the collection item.
                            FilePO file = new FilePO();
                            file.setName(co.getFile_name());
                            // created_at must be a decimal number string, or Long.parseLong throws
                            // NumberFormatException before any download starts; the number is then
                            // converted by dateLongToiso8601.
                            file.setCreated_at(SystemDateUtils.dateLongToiso8601(Long.parseLong(co.getCreated_at())));
                            file.setDownload_url(co.getDownload_url());
                            file.setThumbnail_url(co.getThumbnail_url());
                            file.setSize(co.getFile_size());
                            file.setContent_type(co.getContent_type());
                            file.setCreator_id(co.getSender_id());

                            WBSysUtils.downloadFile(mContext, file, true);
                        }
                    }

                    @Override
                    public void onDenied(List<String> deniedPermissions) {

                    }

                    @Override
                    public void onShouldShowRationale(List<String> rationalePermissions) {
                        PermissionRequest.showDialog(context, PermissionRequest.deniedPermissionToMsg(rationalePermissions));
                    }
                });
                dismiss();
            }
        });

    }

    /**
     * The path is the download root string followed directly by the file name, with no separator
     * added: root "/d/" and name "a.pdf" give "/d/a.pdf". Returns whether that path exists.
     */
    private boolean isExistLocalFile(String fileName) {
        File imgDir = new File(MXKit.getInstance().getKitConfiguration().getDownloadFileRoot() + fileName);
        if (!imgDir.exists()) {
            return false;
        }
        return true;
    }
}
