/*
 * Shows how much storage the downloaded files take, split into four groups (conversation, mail,
 * circle and app), and lets the user delete one group at a time. onCreate binds the views and then
 * calls initAllDownloadFiles, which reads the download records, sorts each existing local file
 * into one list and adds its size to that group's byte total, and validateView prints the four
 * totals. Tapping a group opens a confirm sheet. Confirming shows a progress dialog and asks for
 * storage write permission, and once it is granted DeleteCacheFileTask deletes that group's files
 * in the background, zeroes its total and refreshes the view. Once any delete task has finished,
 * isCacheChange makes both back paths return RESULT_OK with an "isCacheChange" extra.
 */
package com.welbefen.kit.plugin.android.maintain;

import android.Manifest;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.util.FileStatus;
import com.welbefen.kit.internal.common.util.FileUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.MXProgressDialog;
import com.welbefen.kit.internal.common.view.dialog.CleanCacheBottomDialog;
import com.welbefen.kit.internal.core.downloader.DownloaderManager;
import com.welbefen.kit.internal.core.service.FileDBService;
import com.welbefen.kit.internal.core.service.WBFileService;
import com.welbefen.kit.runtimepermission.PermissionListener;
import com.welbefen.kit.runtimepermission.PermissionRequest;
import com.welbefen.kit.ui.RootActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadFileCacheActivity extends RootActivity implements View.OnClickListener {

    /**
     * Group identifiers. One value is passed from onClick through cleanCacheByItem and
     * startCacheFileDelete into the task parameter, and the task returns it so onPostExecute knows
     * which total to reset.
     */
    private static final int CLEAN_CACHE_ITEM_CONVERSATION = 0;
    private static final int CLEAN_CACHE_ITEM_MAIL = 1;
    private static final int CLEAN_CACHE_ITEM_CIRCLE = 2;
    private static final int CLEAN_CACHE_ITEM_APP = 3;

    private View btnLeftBack;
    private TextView tvName;

    private TextView tvFromConversation;
    private TextView tvFromMail;
    private TextView tvFromCircle;
    private TextView tvFromApp;
    private View llFromConversation;
    private View llFromMail;
    private View llFromCircle;
    private View llFromApp;

    /**
     * Byte totals built up in initAllDownloadFiles from File.length() of existing files. After a
     * group is deleted, its total is set back to 0.
     */
    private long mFileSizeFromConversation;
    private long mFileSizeFromMail;
    private long mFileSizeFromCircle;
    private long mFileSizeFromApp = 0;

    /**
     * Files found for each group. They are filled once, in onCreate, and the delete task copies
     * the chosen list before deleting its entries.
     */
    private List<File> listFromConversation = new ArrayList<>();
    private List<File> listFromMail = new ArrayList<>();
    private List<File> listFromCircle = new ArrayList<>();
    private List<File> listFromApp = new ArrayList<>();

    private ProgressBar progressBar;
    private WBFileService fileService;

    /**
     * Set in onPostExecute, even when the chosen list was empty. onClick and onKeyDown read it to
     * decide whether to report a result.
     */
    private boolean isCacheChange = false;
    /**
     * Created on the first confirm and then shown again on later ones. validateView resets it
     * after each delete.
     */
    private MXProgressDialog progressDialog;
    private PermissionRequest permissionRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_file_cache);

        // Must exist before any confirm click, because startCacheFileDelete uses it.
        permissionRequest = new PermissionRequest(this);
        fileService = new WBFileService();
        // initView must run first, because initAllDownloadFiles ends in validateView, which writes
        // to the progress bar and text views that initView looks up.
        initView();
        initAllDownloadFiles();
    }

    private void initView() {
        btnLeftBack = findViewById(R.id.title_left_button);
        tvName = (TextView) findViewById(R.id.title_name);
        tvFromConversation = (TextView) findViewById(R.id.tv_form_conversation);
        tvFromMail = (TextView) findViewById(R.id.tv_form_mail);
        tvFromCircle = (TextView) findViewById(R.id.tv_form_circle);
        tvFromApp = (TextView) findViewById(R.id.tv_form_app);

        llFromConversation = findViewById(R.id.ll_form_conversation);
        llFromMail = findViewById(R.id.ll_form_mail);
        llFromCircle = findViewById(R.id.ll_form_circle);
        llFromApp = findViewById(R.id.ll_form_app);

        progressBar = (ProgressBar) this.findViewById(R.id.mx_loading);
        // The spinner stays visible until validateView hides it once the scan finishes.
        progressBar.setVisibility(View.VISIBLE);

        tvName.setText(getString(R.string.mx_downloadfile_clean_cache));
        btnLeftBack.setOnClickListener(this);

        llFromConversation.setOnClickListener(this);
        llFromMail.setOnClickListener(this);
        llFromCircle.setOnClickListener(this);
        llFromApp.setOnClickListener(this);
    }

    /**
     * Runs on the main thread during onCreate and checks the file system for every record before
     * the screen shows its totals.
     */
    private void initAllDownloadFiles() {
        List<FilePO> listOfFilePO = FileDBService.getInstance(this).getDownloadedFile();
        if (null != listOfFilePO && !listOfFilePO.isEmpty()) {
            for (int i = 0; i < listOfFilePO.size(); i++) {
                FilePO po = listOfFilePO.get(i);
                // The status is looked up for every record, but only the mail case skips it. Every
                // other group counts a file only when it is DOWNLOADED.
                FileStatus status = DownloaderManager.getInstance(this).getFileStauts(po);

                String original_type = po.getOriginal_type();
                // A null or non-numeric original_type makes parseInt throw, so ifrom stays 0 and
                // the record goes to the default branch. For example, "abc" gives 0, which leads
                // to the creator lookup.
                int ifrom = 0;
                try {
                    ifrom = Integer.parseInt(original_type);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Mapping from the parsed type: 1 and 2 go to conversation, 3 and 5 to app, 4 to
                // circle and 6 to mail. Any other number, 0 included, is decided by whether the
                // creator is a known person.
                switch (ifrom) {
                    case 1:
                    case 2:
                        //文件来自于聊天
                        if (FileStatus.DOWNLOADED == status) {
                            // A file is counted only if its local path still exists, so records
                            // whose files are gone add nothing to the totals.
                            File fileDown = new File(po.getLocal_file_path());
                            if (fileDown.exists()) {
                                mFileSizeFromConversation += fileDown.length();
                                listFromConversation.add(fileDown);
                            }
                        }
                        break;
                    case 3:
                        //文件来自于APP
                        if (FileStatus.DOWNLOADED == status) {
                            File file = new File(po.getLocal_file_path());
                            if (file.exists()) {
                                mFileSizeFromApp += file.length();
                                listFromApp.add(file);
                            }
                        }
                        break;
                    case 4:
                        //文件来自于云圈
                        if (FileStatus.DOWNLOADED == status) {
                            File file = new File(po.getLocal_file_path());
                            if (file.exists()) {
                                mFileSizeFromCircle += file.length();
                                listFromCircle.add(file);
                            }
                        }
                        break;
                    case 5:
                        //文件来自于APP
                        if (FileStatus.DOWNLOADED == status) {
                            File file = new File(po.getLocal_file_path());
                            if (file.exists()) {
                                mFileSizeFromApp += file.length();
                                listFromApp.add(file);
                            }
                        }
                        break;
                    case 6: {
                        //文件来自于邮箱
                        File fileDown = new File(po.getLocal_file_path());
                        if (fileDown.exists()) {
                            mFileSizeFromMail += fileDown.length();
                            listFromMail.add(fileDown);
                        }
                        break;
                    }
                    default:
                        //此时文件发送人ID是否存在于person表中，如果存在，文件来自于聊天；如果不存在引用即是其他
                        if (null != MXPersonCacheHolder.getInstance().getCachePersonByID(this, po.getCreator_id())) {
                            //文件来自于聊天
                            if (FileStatus.DOWNLOADED == status) {
                                File file = new File(po.getLocal_file_path());
                                if (file.exists()) {
                                    mFileSizeFromConversation += file.length();
                                    listFromConversation.add(file);
                                }
                            }
                        } else {
                            //文件来自于APP
                            if (FileStatus.DOWNLOADED == status) {
                                File file = new File(po.getLocal_file_path());
                                if (file.exists()) {
                                    mFileSizeFromApp += file.length();
                                    listFromApp.add(file);
                                }
                            }
                        }
                        break;
                }
            }
            // validateView runs in both branches, so the spinner is hidden and four zero totals
            // appear even when there are no records.
            validateView();
        } else {
            validateView();
        }
    }

    /**
     * Called after the first scan and after every delete task. It rewrites all four labels from
     * the current totals, and if the progress dialog is showing, it first calls
     * progressBarShow(false) and then dismisses the dialog 800 ms later.
     */
    private void validateView() {
        progressBar.setVisibility(View.GONE);

        tvFromConversation.setText(fileSizeForShow(mFileSizeFromConversation));
        tvFromMail.setText(fileSizeForShow(mFileSizeFromMail));
        tvFromCircle.setText(fileSizeForShow(mFileSizeFromCircle));
        tvFromApp.setText(fileSizeForShow(mFileSizeFromApp));

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.progressBarShow(false, "", "");
            // validateView runs only on the main thread, from onCreate and onPostExecute, so this
            // Handler posts the delayed close back to the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    // progressBarShow(true) is called again after the dismiss, so the reused
                    // dialog has its progress bar back the next time onConfirmClick shows it.
                    progressDialog.progressBarShow(true, "", "");
                }
            }, 800);
        }
    }

    private String fileSizeForShow(long fileSize) {
        // onClick decides whether a group is empty from this text, so the way byteConvert formats
        // zero controls whether cleaning is offered.
        return FileUtils.byteConvert(fileSize);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_button) {
            // Leaving via the title button sets the result only after a delete has finished.
            // Otherwise finish() returns the default result.
            if (isCacheChange) {
                Intent intent = new Intent();
                intent.putExtra("isCacheChange", true);
                setResult(RESULT_OK, intent);
            }
            finish();
        } else if (id == R.id.ll_form_conversation) {
            // The check reads the label rather than the long total. A group counts as empty only
            // when its label starts with "0.0", and then the user gets a toast instead of the
            // confirm sheet.
            if (tvFromConversation.getText().toString().startsWith("0.0")) {
                WBSysUtils.toast(this, getString(R.string.mx_no_need_for_clean_cache), Toast.LENGTH_SHORT);
            } else {
                cleanCacheByItem(CLEAN_CACHE_ITEM_CONVERSATION);
            }
        } else if (id == R.id.ll_form_mail) {
            if (tvFromMail.getText().toString().startsWith("0.0")) {
                WBSysUtils.toast(this, getString(R.string.mx_no_need_for_clean_cache), Toast.LENGTH_SHORT);
            } else {
                cleanCacheByItem(CLEAN_CACHE_ITEM_MAIL);
            }
        } else if (id == R.id.ll_form_circle) {
            if (tvFromCircle.getText().toString().startsWith("0.0")) {
                WBSysUtils.toast(this, getString(R.string.mx_no_need_for_clean_cache), Toast.LENGTH_SHORT);
            } else {
                cleanCacheByItem(CLEAN_CACHE_ITEM_CIRCLE);
            }
        } else if (id == R.id.ll_form_app) {
            if (tvFromApp.getText().toString().startsWith("0.0")) {
                WBSysUtils.toast(this, getString(R.string.mx_no_need_for_clean_cache), Toast.LENGTH_SHORT);
            } else {
                cleanCacheByItem(CLEAN_CACHE_ITEM_APP);
            }
        }

    }

    /**
     * Each call builds a new confirm sheet. The listener fills its label from the flag and, on
     * confirm, closes the sheet, shows the shared progress dialog and starts the permission step
     * for the same flag.
     */
    private void cleanCacheByItem(final int flag) {
        final CleanCacheBottomDialog cleanBottomDialog = new CleanCacheBottomDialog(this, true, true);
        cleanBottomDialog.setOnClickListener(new CleanCacheBottomDialog.OnClickListener() {
            @Override
            public void setName(TextView content) {
                switch (flag) {
                    case CLEAN_CACHE_ITEM_CONVERSATION:
                        content.setText(getString(R.string.mx_cache_form_conversaiton));
                        break;
                    case CLEAN_CACHE_ITEM_MAIL:
                        content.setText(getString(R.string.mx_cache_form_mail));
                        break;
                    case CLEAN_CACHE_ITEM_CIRCLE:
                        content.setText(getString(R.string.mx_cache_form_circle));
                        break;
                    case CLEAN_CACHE_ITEM_APP:
                        content.setText(getString(R.string.mx_cache_form_app));
                        break;

                    default:
                        break;
                }

            }

            @Override
            public void onConfirmClick() {
                if (cleanBottomDialog != null && cleanBottomDialog.isShowing()) {
                    cleanBottomDialog.dismiss();
                }

                // The progress dialog is created once and reused for later cleanings. It cannot be
                // cancelled, so it stays until validateView or a permission refusal dismisses it.
                if (progressDialog == null) {
                    progressDialog = new MXProgressDialog(DownloadFileCacheActivity.this, R.style.MXCustomDialog);
                    progressDialog.setCancelable(false, false);
                }

                // The guard keeps show() from being called on a dialog that is still open, for
                // example during the 800 ms close delay after an earlier delete.
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
                // The progress dialog is already showing before permission is requested; a
                // denied request dismisses it in the permission listener.
                startCacheFileDelete(flag);
            }

            @Override
            public void onCancelClick() {
                cleanBottomDialog.dismiss();
            }
        });
        if (!cleanBottomDialog.isShowing())
            cleanBottomDialog.show();
    }

    /**
     * Storage write permission is requested before every delete. Only onGranted starts work. Both
     * refusal callbacks close the progress dialog, and the rationale callback also shows a dialog
     * built from the denied permissions.
     */
    private void startCacheFileDelete(final int flag) {
        permissionRequest.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionListener() {
            @Override
            public void onGranted() {
                // A new task is created on each grant, because an AsyncTask instance can be
                // executed only once.
                new DeleteCacheFileTask().execute(flag);
            }

            @Override
            public void onDenied(List<String> deniedPermissions) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onShouldShowRationale(List<String> deniedPermissions) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                PermissionRequest.showDialog(DownloadFileCacheActivity.this, PermissionRequest.deniedPermissionToMsg(deniedPermissions));
            }
        });
    }

    /**
     * A non-static inner class, so it reads the activity's lists and writes its totals and
     * isCacheChange directly. onPostExecute runs on the main thread.
     */
    class DeleteCacheFileTask extends AsyncTask<Integer, Void, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... param) {
            // The chosen group is copied into a local list, and the loop deletes from that copy.
            List<File> list = new ArrayList<File>();
            switch (param[0]) {
                case CLEAN_CACHE_ITEM_CONVERSATION:
                    list.addAll(listFromConversation);
                    break;

                case CLEAN_CACHE_ITEM_MAIL:
                    list.addAll(listFromMail);
                    break;

                case CLEAN_CACHE_ITEM_CIRCLE:
                    list.addAll(listFromCircle);
                    break;

                case CLEAN_CACHE_ITEM_APP:
                    list.addAll(listFromApp);
                    break;

                default:
                    break;
            }

            // An empty list returns at once but still goes through onPostExecute, so isCacheChange
            // is set and the view is refreshed.
            if (list.isEmpty()) {
                return param[0];
            }

            try {
                // The two-second pause comes before any deletion. Because the loop is inside the
                // same try, an interrupt during the pause skips every delete, yet the flag is
                // still returned and onPostExecute continues as usual.
                Thread.sleep(2000);
                for (int i = 0; i < list.size(); i++) {
                    // Null entries are skipped. Each existing entry is passed to
                    // FileUtils.deleteFileOrDirectory.
                    if (null != list.get(i)) {
                        FileUtils.deleteFileOrDirectory(list.get(i));
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return param[0];
        }

        @Override
        protected void onPostExecute(Integer type) {
            super.onPostExecute(type);
            // Only the total for the returned group is zeroed. validateView then shows the new
            // sizes and starts the delayed close of the progress dialog.
            isCacheChange = true;
            switch (type) {
                case CLEAN_CACHE_ITEM_CONVERSATION:
                    mFileSizeFromConversation = 0;
                    break;

                case CLEAN_CACHE_ITEM_MAIL:
                    mFileSizeFromMail = 0;
                    break;

                case CLEAN_CACHE_ITEM_CIRCLE:
                    mFileSizeFromCircle = 0;
                    break;

                case CLEAN_CACHE_ITEM_APP:
                    mFileSizeFromApp = 0;
                    break;

                default:
                    break;
            }
            validateView();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (!isCacheChange) {
                    return super.onKeyDown(keyCode, event);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("isCacheChange", true);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;

            default:
                return super.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

}
