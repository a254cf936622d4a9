/*
 * Shows how much space downloaded files and other cached data use and lets the user delete them.
 * Sizes are summed by a background AsyncTask shortly after creation into two long fields,
 * mDownLoadFileSize and mCacheFileSize, which validateView turns into labels and button states on
 * the main thread. Cleaning everything runs DeleteDownLoadFileTask and then, from its
 * onPostExecute, DeleteCacheFileTask, each behind a WRITE_EXTERNAL_STORAGE request, while a shared
 * progress dialog stays up until validateView closes it. The other-cache row runs only the second
 * task. Returning from DownloadFileCacheActivity with isCacheChange set recomputes the sizes.
 */
package com.welbefen.kit.plugin.android.maintain;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.util.FileUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.MXProgressDialog;
import com.welbefen.kit.internal.common.view.dialog.CleanCacheBottomDialog;
import com.welbefen.kit.internal.core.service.FileDBService;
import com.welbefen.kit.internal.im.util.ConversationCacheUtil;
import com.welbefen.kit.runtimepermission.PermissionListener;
import com.welbefen.kit.runtimepermission.PermissionRequest;
import com.welbefen.kit.ui.RootActivity;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.util.List;

/**
 * Handles the title back button, both rows and the clean-all button through one onClick that
 * dispatches on view id.
 */
public class CleanCacheActivity extends RootActivity implements View.OnClickListener{

    private TextView tvAllFileSize;
    private TextView tvDownloadFileSize;
    private TextView tvCacheFileSize;
    private TextView tvDownloadFile;
    private TextView tvOtherCacheFile;
    private Button btnCleanAllCache;
    /**
     * Folders resolved in initRootFile. This one and mailDownloadRootFile are emptied by
     * DeleteDownLoadFileTask, while cacheRootFile is walked for its size and emptied by
     * DeleteCacheFileTask.
     */
    private File downloadRootFile;

    private File mailDownloadRootFile;
    private File cacheRootFile;
    private MXProgressDialog progressDialog;
    private PermissionRequest permissionRequest;

    /**
     * Byte totals shared between threads. The size task resets and increases them in the
     * background, the delete tasks zero them on the main thread, and validateView reads them to
     * build every label.
     */
    private long mDownLoadFileSize = 0l;
    private long mCacheFileSize = 0l;
    /**
     * Request code for DownloadFileCacheActivity, matched again in onActivityResult.
     */
    private final int REQUEST_CLEAN_DOWNLOAD_CACHE = 301;
    private File audioCacheFile;
    private View llDownloadCache;
    private View llOtherCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_clean_cache_layout);
        handleTitleLayout();
        initRootFile();
        initView();
        // Size counting starts 500 ms later on the main looper, so the screen is drawn before the
        // background walk begins posting updates.
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                prepareFileData();
            }
        }, 500);
    }

    /**
     * Creates each folder when it is missing, so the later size walk and the deletions work on
     * directories that exist.
     */
    private void initRootFile(){
        downloadRootFile = new File(MXKit.getInstance().getKitConfiguration().getDownloadFileRoot());
        if (!downloadRootFile.exists()) {
            downloadRootFile.mkdirs();
        }

        cacheRootFile = new File(MXKit.getInstance().getKitConfiguration().getCacheRoot());
        if (!cacheRootFile.exists()) {
            cacheRootFile.mkdirs();
        }

        mailDownloadRootFile = new File(MXKit.getInstance().getKitConfiguration().getMailDownloadRoot());
        if (!mailDownloadRootFile.exists()) {
            mailDownloadRootFile.mkdirs();
        }

        audioCacheFile = new File(ConversationCacheUtil.getConversationVoiceTemp());
        if (!audioCacheFile.exists()) {
            audioCacheFile.mkdirs();
        }
    }

    /**
     * A new task is built on each call because an AsyncTask instance can be executed only once,
     * and onActivityResult calls this again.
     */
    private void prepareFileData() {
        CalculateFileSizeTask repareDataTask = new CalculateFileSizeTask();
        repareDataTask.execute();
    }

    private void handleTitleLayout(){
        ((TextView)findViewById(R.id.title_name)).setText(R.string.mx_setting_clean_cache);
        ImageButton leftButton = (ImageButton)findViewById(R.id.title_left_button);
        leftButton.setOnClickListener(this);
    }

    private void initView(){
        tvAllFileSize = (TextView)findViewById(R.id.allfile_size);
        tvDownloadFileSize =(TextView)findViewById(R.id.downloadfile_size);
        tvCacheFileSize = (TextView)findViewById(R.id.cachefile_size);
        tvDownloadFile = (TextView)findViewById(R.id.tv_download_file);
        tvOtherCacheFile = (TextView)findViewById(R.id.tv_othercache_file);
        btnCleanAllCache = (Button)findViewById(R.id.btn_clean_all_cache);
        llDownloadCache = findViewById(R.id.ll_download_cache);
        llOtherCache = findViewById(R.id.ll_other_cache);
        // The other-cache row stays disabled until validateView runs for the first time, so it
        // cannot be tapped before any size is shown.
        llOtherCache.setEnabled(false);
        btnCleanAllCache.setOnClickListener(this);
        llDownloadCache.setOnClickListener(this);
        llOtherCache.setOnClickListener(this);
        permissionRequest = new PermissionRequest(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.title_left_button) {
            finish();
        } else if(id == R.id.ll_download_cache) {
            Intent intent = new Intent(this, DownloadFileCacheActivity.class);
            startActivityForResult(intent, REQUEST_CLEAN_DOWNLOAD_CACHE);
        }else if(id == R.id.btn_clean_all_cache) {
            final CleanCacheBottomDialog cleanBottomDialog = new CleanCacheBottomDialog(this, true, true);
            cleanBottomDialog.setOnClickListener(new CleanCacheBottomDialog.OnClickListener() {
                @Override
                public void setName(TextView tv) {
                    tv.setText(getString(R.string.mx_all_cache));
                }
                @Override
                public void onConfirmClick() {
                    if(cleanBottomDialog != null && cleanBottomDialog.isShowing()){
                        cleanBottomDialog.dismiss();
                    }
                    // One progress dialog is created lazily and shared by both delete flows. It
                    // cannot be cancelled, so it stays up until validateView or a permission
                    // refusal closes it.
                    if(progressDialog == null) {
                        progressDialog = new MXProgressDialog(CleanCacheActivity.this, R.style.MXCustomDialog);
                        progressDialog.setCancelable(false, false);
                    }

                    if(!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                    startDownloadFileDelete();
                }

                @Override
                public void onCancelClick() {
                    cleanBottomDialog.dismiss();
                }
            });
            if(!cleanBottomDialog.isShowing()){
                cleanBottomDialog.show();
            }
        }else if(id == R.id.ll_other_cache) {
            // The cache is treated as empty when its label begins with "0.0", so this test depends
            // on the text that fileSizeForShow produced in the last validateView.
            if(tvCacheFileSize.getText().toString().startsWith("0.0")){
                WBSysUtils.toast(this, getString(R.string.mx_no_need_for_clean_cache),Toast.LENGTH_SHORT);
                return;
            }

            // Same confirm-then-progress flow as the clean-all button, but only the cache deletion
            // runs, so download sizes are left as they are.
            final CleanCacheBottomDialog cleanBottomDialog = new CleanCacheBottomDialog(this, true, true);
            cleanBottomDialog.setOnClickListener(new CleanCacheBottomDialog.OnClickListener() {
                @Override
                public void setName(TextView tv) {
                    tv.setText(getString(R.string.mx_othercachefile_clean_cache));
                }
                @Override
                public void onConfirmClick() {
                    if(cleanBottomDialog != null && cleanBottomDialog.isShowing()){
                        cleanBottomDialog.dismiss();
                    }
                    if(progressDialog == null) {
                        progressDialog = new MXProgressDialog(CleanCacheActivity.this, R.style.MXCustomDialog);
                        progressDialog.setCancelable(false, false);
                    }

                    if(!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                    startCacheFileDelete();
                }

                @Override
                public void onCancelClick() {
                    cleanBottomDialog.dismiss();
                }
            });
            if(!cleanBottomDialog.isShowing()){
                cleanBottomDialog.show();
            }
        }
    }

    /**
     * Computes both totals off the main thread. It refreshes the screen through posted
     * validateView calls while it runs and once more in onPostExecute.
     */
    class CalculateFileSizeTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Both totals are zeroed first so a recount triggered from onActivityResult starts
            // fresh instead of adding to the old values.
            mDownLoadFileSize = 0;
            mCacheFileSize = 0;
            getDownLoadFileFloderSize();
            getCacheFileFloderSize(cacheRootFile);
            // Audio size is added on top of the cache-folder walk, so the cache label covers both
            // sources.
            mCacheFileSize +=FileUtils.getAudioFileSize(CleanCacheActivity.this);
            // Posts an extra refresh to the main looper once the totals are final, in addition to
            // the one onPostExecute makes.
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    validateView();
                }
            });
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            super.onProgressUpdate(progress);
            validateView();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            validateView();
        }
    }

    class DeleteDownLoadFileTask extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Waits 2000 ms before deleting. If the sleep is interrupted, the exception skips both
         * deletions, and only a log entry is written.
         */
        @Override
        protected Void doInBackground(String... sd) {
            try{
                Thread.sleep(2000);
                // sd[0] is the download root and sd[1] the mail download root, in the order
                // startDownloadFileDelete passes them.
                FileUtils.deleteFloderFile(new File(sd[0]));
                FileUtils.deleteFloderFile(new File(sd[1]));
            } catch (InterruptedException e) {
                MXLog.e("mx_app_warning", e);
            }
            return null;
        }

        /**
         * Runs on the main thread after the background step. It zeroes the download total and
         * chains the cache deletion, which asks for the storage permission again before the second
         * task runs.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mDownLoadFileSize = 0;
            startCacheFileDelete();
        }
    }

    class DeleteCacheFileTask extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Only sd[0], the cache root, is deleted by path; audio files are removed through
         * FileUtils.deleteAudioFiles with this activity as context.
         */
        @Override
        protected Void doInBackground(String... sd) {
            try{
                Thread.sleep(2000);
                FileUtils.deleteFloderFile(new File(sd[0]));
                FileUtils.deleteAudioFiles(CleanCacheActivity.this);
            } catch (InterruptedException e) {
                MXLog.e("mx_app_warning", e);
            }
            return null;
        }

        /**
         * Last step of either delete flow: zeroing the cache total and calling validateView
         * updates the labels and closes the progress dialog.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mCacheFileSize = 0;
            validateView();
        }
    }

    /**
     * Formats all three labels from the byte totals, enables the other-cache row, and turns the
     * clean-all button on or off by whether the combined label begins with "0.0". For example,
     * totals of 0 and 0 format a sum of 0, so the button is disabled with the no-cache text.
     */
    private void validateView(){
        tvAllFileSize.setText(fileSizeForShow(mDownLoadFileSize+mCacheFileSize));
        tvDownloadFileSize.setText(fileSizeForShow(mDownLoadFileSize));
        tvCacheFileSize.setText(fileSizeForShow(mCacheFileSize));
        llOtherCache.setEnabled(true);
        if(tvAllFileSize.getText().toString().startsWith("0.0")) {
            btnCleanAllCache.setEnabled(false);
            btnCleanAllCache.setText(getString(R.string.mx_cache_no_cache));
        } else {
            btnCleanAllCache.setEnabled(true);
            btnCleanAllCache.setText(getString(R.string.mx_one_key_to_clean_all_cache));
        }
        // When a delete flow left the progress dialog showing, this passes false to
        // progressBarShow, then dismisses the dialog after 800 ms and passes true again. The reset
        // matters because the same dialog instance is shown again by the next delete.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.progressBarShow(false,"","");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    progressDialog.progressBarShow(true,"","");
                }
            },800);
        }
    }

    private synchronized double getDownLoadFileSize() {
        return FileUtils.getFloderSize(downloadRootFile)+ FileUtils.getFloderSize(mailDownloadRootFile);
    }

    private synchronized double getCacheFileSize() {
        return FileUtils.getFloderSize(cacheRootFile)+FileUtils.getAudioFileSize(this);
    }

    private String fileSizeForShow(long size){
        return FileUtils.byteConvert(size);
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE before deleting downloads; the delete task starts only in
     * onGranted.
     */
    private void startDownloadFileDelete() {
        permissionRequest.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new PermissionListener() {
            @Override
            public void onGranted() {
                DeleteDownLoadFileTask deleteFileTask = new DeleteDownLoadFileTask();
                deleteFileTask.execute(downloadRootFile.getAbsolutePath(), mailDownloadRootFile.getAbsolutePath());
            }

            // Without permission nothing is deleted, so the dialog is closed here because
            // validateView will not run to close it.
            @Override
            public void onDenied(List<String> deniedPermissions) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // Closes the progress dialog before showing the permission explanation, so the two
            // dialogs do not stack.
            @Override
            public void onShouldShowRationale(List<String> deniedPermissions) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                PermissionRequest.showDialog(CleanCacheActivity.this, PermissionRequest.deniedPermissionToMsg(deniedPermissions));
            }
        });
    }

    private void updateButtonStatus() {
        long downloadFileSize = mDownLoadFileSize ;
        String downloadFileSizeLabel = fileSizeForShow(downloadFileSize);

        long cacheFileSize = mCacheFileSize ;
        String cacheFileSizeLabel = fileSizeForShow(cacheFileSize);

    }

    /**
     * Sums the lengths of files recorded as downloaded in FileDBService, not the contents of the
     * download folders, and skips null records. With no records it returns before posting any
     * refresh.
     */
    private void getDownLoadFileFloderSize(){
        FileDBService fileDBService = FileDBService.getInstance(this);
        List<FilePO> filePOs = fileDBService.getDownloadedFile();
        if (filePOs == null || filePOs.isEmpty()) {
            return;
        }

        for (int i = 0; i < filePOs.size(); i++) {
            FilePO filePO = filePOs.get(i);
            if (filePO == null) {
                continue;
            }
            File file = new File(filePO.getLocal_file_path());
            // File.length returns 0 for a path that no longer exists, so a removed file adds
            // nothing to the total.
            mDownLoadFileSize += file.length();
        }
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                validateView();
            }
        });
    }

    /**
     * Walks the folder recursively and adds each regular file's length both to the returned size
     * and to mCacheFileSize. A subfolder's files are added to the field inside the recursive call,
     * so each byte is counted once. For example, a.txt of 100 bytes and sub/b.txt of 50 bytes give
     * 150 in both the return value and the field.
     */
    public double getCacheFileFloderSize(File f) {
        double size = 0;
        // listFiles returns null when f is not a directory or cannot be read; both null and an
        // empty listing return 0.
        File flist[] = f.listFiles();
        if (flist != null && flist.length > 0) {
            for (int i = 0; i < flist.length; i++) {
                if (flist[i].isDirectory()) {
                    size = size + getCacheFileFloderSize(flist[i]);
                } else {
                    size = size + flist[i].length();
                    mCacheFileSize += flist[i].length();

                }
                // Posts a refresh after every entry, so the labels grow on screen while the walk
                // is still running.
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        validateView();
                    }
                });
            }
        }
        return size;
    }

    /**
     * Used at the end of the clean-all chain and on its own from the other-cache row. It passes
     * the audio folder path as a second argument, but the task deletes audio through FileUtils.
     */
    private void startCacheFileDelete() {
        permissionRequest.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionListener() {
            @Override
            public void onGranted() {
                DeleteCacheFileTask deleteFileTask = new DeleteCacheFileTask();
                deleteFileTask.execute(cacheRootFile.getAbsolutePath(), audioCacheFile.getAbsolutePath());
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
                PermissionRequest.showDialog(CleanCacheActivity.this, PermissionRequest.deniedPermissionToMsg(deniedPermissions));
            }
        });
    }

    /**
     * Ignores every result except RESULT_OK; other request codes fall through the switch
     * untouched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode){
            case REQUEST_CLEAN_DOWNLOAD_CACHE:
                // Sizes are recounted only when the download screen reports a change. The 500 ms
                // delay matches the first count in onCreate.
                if(data!=null&&data.getBooleanExtra("isCacheChange",false)){
                    new Handler(getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            prepareFileData();
                        }
                    }, 500);
                }
                break;
        }
    }
}
