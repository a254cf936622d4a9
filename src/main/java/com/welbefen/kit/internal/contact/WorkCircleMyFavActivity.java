/*
 * Shows the current user's favourited work-circle messages in the shared detail layout. onCreate
 * reads the current identity id, initView binds the title, the back button and the empty and
 * progress views, then initScreen builds a ContactDetailFavMessageScreen around those views. It
 * initialises the screen with the id and the my-store query type and makes it the only child of
 * the content area. Results from activities started by that screen are passed to
 * WBSysUtils.messageChange together with the screen's messages, adapter and group id.
 */
package com.welbefen.kit.internal.contact;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.circle.MessageQueryType;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.WBSysUtils;

/**
 * 工作圈，收藏界面
 */

@SuppressLint("UseSparseArrays")
public class WorkCircleMyFavActivity extends BaseActivity {

    private ProgressBar firstloading;

    private LinearLayout nodata;

    private ContactDetailFavMessageScreen messageFlow = null;

    private LinearLayout root = null;

    private ImageButton titleLeftButton = null;

    private TextView titleName = null;

    /**
     * Stays -999 when no current user or identity is cached, and that value is then passed to the
     * message screen as is.
     */
    private int currentUserID = -999;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_contact_noswitch_detail);

        root = (LinearLayout) findViewById(R.id.contact_detail_content);

        UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
        if (currentUser != null && currentUser.getCurrentIdentity() != null) {
            currentUserID = currentUser.getCurrentIdentity().getId();
        }

        // initScreen uses titleName, firstloading and nodata, so initView must run first.
        initView();
        initScreen();
    }

    private void initView() {
        titleName = (TextView) findViewById(R.id.title_name);

        titleLeftButton = (ImageButton) findViewById(R.id.title_left_button);
        titleLeftButton.setVisibility(View.VISIBLE);
        titleLeftButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                WorkCircleMyFavActivity.this.finish();
            }
        });
        nodata = (LinearLayout) findViewById(R.id.nodata);
        firstloading = (ProgressBar) findViewById(R.id.firstloading);
    }

    private void initScreen() {
        titleName.setText(R.string.mx_work_circle_pop_my_favmessage);
        // Created once and reused, so a repeated initScreen call only re-inits the same screen.
        if (messageFlow == null) {
            messageFlow = new ContactDetailFavMessageScreen(WorkCircleMyFavActivity.this, firstloading, nodata);
        }
        messageFlow.init(currentUserID, MessageQueryType.MESSAGE_QUERY_TYPE_MY_STORE);
        // Clears the layout's placeholder content so the message screen fills the area alone.
        root.removeAllViews();
        root.addView(messageFlow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Guards against results arriving before the screen exists.
        if (messageFlow != null) {
            WBSysUtils.messageChange(WorkCircleMyFavActivity.this, messageFlow.getMessages(), messageFlow.getAdapter(), requestCode, resultCode, data, messageFlow.getGroupID());
        }
    }
}
