/*
 * Shows the current user's own work-circle messages in the shared detail layout. onCreate reads
 * the current identity id, initView binds the title, the back button and the progress and empty
 * views, and initScreen wraps them in a DetailMessageScreen. That screen is initialised with the
 * myself query type and becomes the only child of the content area. Results from activities it
 * launched are passed to WBSysUtils.messageChange with the screen's messages, adapter and group
 * id, so the shown messages can be updated.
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
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.DetailMessageScreen;

/**
 * 我的消息
 */

@SuppressLint("UseSparseArrays")
public class WorkCircleMyMessageActivity extends BaseActivity {

    private DetailMessageScreen messageFlow = null;

    private LinearLayout root = null;

    private ImageButton titleLeftButton = null;

    private TextView titleName = null;

    /**
     * Overwritten in onCreate; the initial value only matters if init were reached before that.
     */
    private int currentUserID = -999;

    private ProgressBar firstloading;

    private LinearLayout nodata;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mx_contact_noswitch_detail);

        root = (LinearLayout) findViewById(R.id.contact_detail_content);

        // Unlike the favourites and file screens, this read has no fallback, so a cached current
        // user with an identity is expected when this screen opens.
        currentUserID = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();

        initView();
        // Depends on the views that initView binds, so the order is fixed.
        initScreen();
    }

    private void initView() {
        titleName = (TextView) findViewById(R.id.title_name);

        titleLeftButton = (ImageButton) findViewById(R.id.title_left_button);
        titleLeftButton.setVisibility(View.VISIBLE);
        titleLeftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                WorkCircleMyMessageActivity.this.finish();
            }
        });
        nodata = (LinearLayout) findViewById(R.id.nodata);
        firstloading = (ProgressBar) findViewById(R.id.firstloading);
    }

    private void initScreen() {
        titleName.setText(R.string.mx_work_circle_pop_my_message);

        // Built only once and re-initialised on later calls.
        if (messageFlow == null) {
            messageFlow = new DetailMessageScreen(WorkCircleMyMessageActivity.this, firstloading, nodata);

        }
        messageFlow.init(currentUserID, MessageQueryType.MESSAGE_QUERY_TYPE_MYSELF);
        // Clears the content area so only the message screen is shown, filling it in both
        // directions.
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

        // Guards against results arriving before the message screen has been built.
        if (messageFlow != null) {
            WBSysUtils.messageChange(WorkCircleMyMessageActivity.this, messageFlow.getMessages(), messageFlow.getAdapter(), requestCode, resultCode, data,
                    messageFlow.getGroupID());
        }
    }
}
