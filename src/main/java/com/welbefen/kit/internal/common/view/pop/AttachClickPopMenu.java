/*
 * Shows a full-width popup of file actions for one message attachment: view online, download or
 * view, and save to cloud storage. The constructor inflates the layout, sets up dismissal, picks
 * the download label from FileDBService, then applies storageMode and downloadMode to show or hide
 * buttons before wiring their clicks. Every button dismisses the popup after starting its action.
 */
package com.welbefen.kit.internal.common.view.pop;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.circle.WBNormalMessageAttachmentPO;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.service.FileDBService;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.appcenter.internal.UrlAppLaunchHelper;

public class AttachClickPopMenu extends PopupWindow {


    private Context mContext;
    private View contentView = null;
    private TextView remote_view_btn = null;
    private TextView download_btn = null;
    private TextView mTvStorageSave;

    public AttachClickPopMenu(final Context context, final WBNormalMessageAttachmentPO attachment, int storageMode, int downloadMode) {
        super(context);
        this.mContext = context;
        contentView = LayoutInflater.from(mContext).inflate(R.layout.mx_file_click_pop_menu_layout, null);
        remote_view_btn = (TextView) contentView.findViewById(R.id.remote_view_btn);
        download_btn = (TextView) contentView.findViewById(R.id.download_btn);
        mTvStorageSave = (TextView) contentView.findViewById(R.id.btn_storage_save);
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
        FileDBService fileDBService = FileDBService.getInstance(mContext);
        // A file already recorded by FileDBService gets the mx_chat_file_look label; downloadMode
        // 4 below sets the same label whatever this check found.
        if (fileDBService.isExistTheFile(attachment.getDownload_url())) {
            download_btn.setText(R.string.mx_chat_file_look);
        }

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

        // storageMode 5 shows the save button and 6 hides it; any other value keeps the layout's
        // own visibility.
        if(storageMode == 5){
            mTvStorageSave.setVisibility(View.VISIBLE);
        }else if(storageMode == 6){
            mTvStorageSave.setVisibility(View.GONE);
        }

        // downloadMode picks which of the two buttons show: 1 both, 2 online view only, 3 download
        // only, 4 download only and relabelled, 7 neither; other values keep the layout's
        // visibility.
        if (downloadMode == 1){
            remote_view_btn.setVisibility(View.VISIBLE);
            download_btn.setVisibility(View.VISIBLE);
        }else if (downloadMode == 2){
            remote_view_btn.setVisibility(View.VISIBLE);
            download_btn.setVisibility(View.GONE);
        }else if (downloadMode == 3){
            remote_view_btn.setVisibility(View.GONE);
            download_btn.setVisibility(View.VISIBLE);
        }else if (downloadMode == 4){
            remote_view_btn.setVisibility(View.GONE);
            download_btn.setVisibility(View.VISIBLE);
            download_btn.setText(R.string.mx_chat_file_look);
        }else if (downloadMode == 7){
            remote_view_btn.setVisibility(View.GONE);
            download_btn.setVisibility(View.GONE);
        }

        remote_view_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String owa_url = attachment.getOwa_url();
                // A relative owa_url gets the server host prepended, so "/owa/a.docx" becomes host
                // + "/owa/a.docx"; anything starting with "http", including "https", is kept, and
                // an empty or null value is passed on unchanged.
                if (!TextUtils.isEmpty(owa_url)) {
                    if (!owa_url.startsWith("http")) {
                        owa_url = MXKit.getInstance().getKitConfiguration().getServerHost() + owa_url;
                    }
                }
                MXWebActivity.loadUrl(mContext, owa_url);
                dismiss();
            }
        });
        mTvStorageSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UrlAppLaunchHelper.getInstance().launchCloudDriveApp(mContext, attachment.getId());
                dismiss();
            }
        });

        download_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The download goes through WBSysUtils with the attachment itself, and the popup
                // closes right after it starts.
                WBSysUtils.downloadAttachment(mContext, attachment, true);
                dismiss();
            }
        });

    }

}
