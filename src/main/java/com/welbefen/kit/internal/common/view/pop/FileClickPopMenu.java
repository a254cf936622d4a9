/*
 * Shows a file action menu with remote view, download and cloud-drive save buttons, whose
 * visibility comes from two integer state codes passed to the constructor. Remote view opens the
 * file's preview URL in the kit's web activity, save hands the file id to the cloud drive app, and
 * download delegates to a listener supplied through setOnDownloadClickListener. Every button and
 * any tap on the menu background dismisses the popup.
 */
package com.welbefen.kit.internal.common.view.pop;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.appcenter.internal.UrlAppLaunchHelper;

public class FileClickPopMenu extends PopupWindow {
    private View contentView = null;
    private TextView remote_view_btn = null;
    private TextView download_btn = null;
    private TextView mTvStorageSave;
    private Context mContext;
    /**
     * Optional; when unset, the download button only closes the popup.
     */
    private View.OnClickListener onDownloadClickListener;

    public FileClickPopMenu(Context context, final FilePO file, int storageState, int downloadState) {
        super(context);
        mContext = context;
        contentView = LayoutInflater.from(mContext).inflate(R.layout.mx_file_click_pop_menu_layout, null);

        remote_view_btn = (TextView) contentView.findViewById(R.id.remote_view_btn);
        download_btn = (TextView) contentView.findViewById(R.id.download_btn);
        mTvStorageSave = (TextView) contentView.findViewById(R.id.btn_storage_save);
        this.setContentView(contentView);
        this.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        this.setAnimationStyle(R.style.mx_popup_animation);
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setTouchable(true);
        this.setBackgroundDrawable(new BitmapDrawable());
        contentView.setClickable(true);
        // Taps on the menu area that no button consumes close the popup, and the menu key closes
        // it while it is showing.
        contentView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        contentView.setFocusableInTouchMode(true);
        contentView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_MENU) && (isShowing())) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });

        // storageState: 5 shows the cloud drive save button, 6 hides it
        if (storageState == 5) {
            mTvStorageSave.setVisibility(View.VISIBLE);
        } else if (storageState == 6) {
            mTvStorageSave.setVisibility(View.GONE);
        }

        // downloadState selects which of the view / download buttons are shown
        if (downloadState == 1) {
            remote_view_btn.setVisibility(View.VISIBLE);
            download_btn.setVisibility(View.VISIBLE);
        } else if (downloadState == 2) {
            remote_view_btn.setVisibility(View.VISIBLE);
            download_btn.setVisibility(View.GONE);
        } else if (downloadState == 3) {
            remote_view_btn.setVisibility(View.GONE);
            download_btn.setVisibility(View.VISIBLE);
        } else if (downloadState == 4) {
            remote_view_btn.setVisibility(View.GONE);
            download_btn.setVisibility(View.VISIBLE);
            download_btn.setText(R.string.mx_chat_file_look);
        } else if (downloadState == 7) {
            remote_view_btn.setVisibility(View.GONE);
            download_btn.setVisibility(View.GONE);
        }

        remote_view_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String url = file.getOwa_url();
                // A non-empty URL not starting with "http" is treated as server-relative and
                // prefixed with the configured server host. An empty or absolute URL is passed on
                // unchanged.
                if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
                    url = MXKit.getInstance().getKitConfiguration().getServerHost() + url;
                }
                MXWebActivity.loadUrl(mContext, url);
                dismiss();
            }
        });
        download_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onDownloadClickListener != null) {
                    onDownloadClickListener.onClick(v);
                }
                dismiss();
            }
        });

        mTvStorageSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes only the file id; the cloud drive app is launched through the URL app
                // helper.
                UrlAppLaunchHelper.getInstance().launchCloudDriveApp(mContext, file.getId());
                dismiss();
            }
        });

    }

    public void setOnDownloadClickListener(View.OnClickListener onDownloadClickListener) {
        this.onDownloadClickListener = onDownloadClickListener;
    }

}
