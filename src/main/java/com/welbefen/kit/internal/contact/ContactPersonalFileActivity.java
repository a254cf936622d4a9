/*
 * Lists the files owned by one contact and opens a pop-up menu when a file is tapped. onCreate
 * reads the person ID from the intent, then initView builds a DetailFileListScreen with the
 * user-owned query and passes in the loading and empty views. Tapping a file goes through
 * onFileOpenTypeChange. That callback builds a FileClickPopMenu whose download action calls back
 * into the list's downloadOrOpenFile with the progress bar it was given. onRestart asks the list
 * to redraw when the activity comes back to the front.
 */
package com.welbefen.kit.internal.contact;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.circle.adapter.FileClickListener;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.util.FileQueryType;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.DetailFileListScreen;
import com.welbefen.kit.internal.common.view.pop.FileClickPopMenu;

public class ContactPersonalFileActivity extends BaseActivity {

    private LinearLayout     root;
    private ImageButton      titleLeftButton;
    private TextView         titleName;
    /** 个人ID */
    private int              personID = -999;

    private ProgressBar      firstloading;
    private LinearLayout     nodata;
    /**
     * Kept as a field because the menu callbacks and onRestart use it after initView returns.
     */
    private DetailFileListScreen fileList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_personal_root_circle_file);
        // Order matters: initView passes personID into fileList.init.
        initIntentData();
        initView();
    }

    private void initIntentData() {

        // -999 when the caller sent no "person_id" extra.
        personID = getIntent().getIntExtra("person_id", -999);
    }

    private void initView() {

        titleName = (TextView) findViewById(R.id.title_name);
        titleLeftButton = (ImageButton) findViewById(R.id.title_left_button);
        titleLeftButton.setVisibility(View.VISIBLE);
        titleLeftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }
        });

        titleName.setText(R.string.mx_personal_files);

        nodata = (LinearLayout) findViewById(R.id.nodata);
        firstloading = (ProgressBar) findViewById(R.id.firstloading);
        root = (LinearLayout) findViewById(R.id.root);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                                                         LinearLayout.LayoutParams.FILL_PARENT);
        fileList = new DetailFileListScreen(ContactPersonalFileActivity.this, firstloading, nodata);
        fileList.setOnFileClickListener(new FileClickListener() {

            @Override
            public void onFileOpenTypeChange(final ProgressBar progress_bar, final FilePO file) {

                // The two branches differ only in the third FileClickPopMenu argument, chosen by
                // whether the save-to-cloud-disk option is to be displayed.
                if (WBSysUtils.isDisplaySaveToCloudDiskOption(ContactPersonalFileActivity.this)) {
                    FileClickPopMenu fileClickPopMenu = new FileClickPopMenu(ContactPersonalFileActivity.this, file,
                                                                             5, 1);
                    // The download click reuses the progress bar and file this callback was
                    // handed, so progress shows on that bar.
                    fileClickPopMenu.setOnDownloadClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            fileList.downloadOrOpenFile(progress_bar, file);
                        }
                    });
                    if (!fileClickPopMenu.isShowing()) {
                        // With Gravity.BOTTOM the y offset lifts the menu up from the bottom edge
                        // by the soft button bar size returned for portrait.
                        fileClickPopMenu.showAtLocation(fileList, Gravity.BOTTOM, 0,
                                                        WBSysUtils.getSoftButtonsBarSizePort(ContactPersonalFileActivity.this));
                    }

                } else {
                    FileClickPopMenu fileClickPopMenu = new FileClickPopMenu(ContactPersonalFileActivity.this, file,
                                                                             6, 1);
                    fileClickPopMenu.setOnDownloadClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            fileList.downloadOrOpenFile(progress_bar, file);
                        }
                    });
                    if (!fileClickPopMenu.isShowing()) {
                        fileClickPopMenu.showAtLocation(fileList, Gravity.BOTTOM, 0,
                                                        WBSysUtils.getSoftButtonsBarSizePort(ContactPersonalFileActivity.this));
                    }

                }

            }
        });

        // The click listener is attached before init starts the query for this person's files.
        fileList.init(personID, FileQueryType.FILE_OWN_BY_USERS);
        root.addView(fileList, params);
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Redraws the rows when the user returns from another activity, so changes made elsewhere
        // show up.
        if (fileList != null) fileList.notifyDataSetChanged();
    }

}
