/*
 * Shows the files owned by the current user in the shared detail layout. onCreate reads the
 * current identity id, initView binds the title, the back button and the progress and empty views,
 * and initScreen builds a DetailFileListScreen around those views. That screen is initialised with
 * the id and the own-by-user file query and becomes the only child of the content area. When the
 * activity is restarted, the list is told its data changed so it redraws.
 */
package com.welbefen.kit.internal.contact;

import android.annotation.SuppressLint;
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
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.FileQueryType;
import com.welbefen.kit.internal.common.view.DetailFileListScreen;

/**
 * 工作圈，我的文件界面
 */

@SuppressLint("UseSparseArrays")
public class WorkCircleMyFileActivity extends BaseActivity {

    /**
     * Created once in initScreen and later refreshed in onRestart.
     */
    private DetailFileListScreen fileList = null;

    private LinearLayout root = null;

    private ImageButton titleLeftButton = null;

    private TextView titleName = null;

    /**
     * Default sent to the file list when no user or identity is cached.
     */
    private int currentUserID = -999;

    private ProgressBar firstloading;

    private LinearLayout nodata;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mx_contact_noswitch_detail);

        root = (LinearLayout) findViewById(R.id.contact_detail_content);

        // Like the favourites screen, this keeps the default id when no current user or identity
        // exists.
        if (MXCacheManager.getInstance().getCurrentUser() != null
                && MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity() != null) {
            currentUserID = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
        }

        // Must run before initScreen, which reads the views bound here.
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
                WorkCircleMyFileActivity.this.finish();
            }
        });
        nodata = (LinearLayout) findViewById(R.id.nodata);
        firstloading = (ProgressBar) findViewById(R.id.firstloading);
    }

    private void initScreen() {
        titleName.setText(R.string.mx_work_circle_my_file);

        // Reused if it already exists, so init runs again on the same instance.
        if (fileList == null) {
            fileList = new DetailFileListScreen(WorkCircleMyFileActivity.this, firstloading, nodata);

        }
        fileList.init(currentUserID, FileQueryType.FILE_OWN_BY_USERS);
        // Removes whatever the layout holds so the file list is the only child.
        root.removeAllViews();
        root.addView(fileList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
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
    protected void onRestart() {
        // onRestart runs when the activity returns from being stopped, for example after a file
        // screen opened from the list. The list then redraws from its current data.
        super.onRestart();
        if (fileList != null) {
            fileList.notifyDataSetChanged();
        }
    }

}
