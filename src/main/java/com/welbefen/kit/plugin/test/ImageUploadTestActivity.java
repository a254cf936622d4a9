/*
 * Manual test screen that uploads every entry of the folder "image_upload_test" under the kit's
 * download root as an image-message attachment and shows a log of completions. A text field sets
 * the upload segment size in units of 1024 by writing the static UploadFileWrapper.segmentLength.
 * Each file is submitted to a cached thread pool. Each worker starts the upload and then waits on
 * the message object until onComplete or onFail notifies it. Log lines reach the screen through
 * the static OutputPrint, which posts them to the main thread, and getOutputPrint lets other code
 * write to the same log.
 */
package com.welbefen.kit.plugin.test;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.upload.HttpFileUploader;
import com.welbefen.kit.internal.upload.UploadFileWrapper;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageUploadTestActivity extends Activity {
    private EditText segmentLength;
    private Button segmentLengthChange, upload, clear_log;// 修改分片大小按钮，上传按钮，清除日志按钮
    private LinearLayout parent_layout;// log文本和scrollview的父布局
    private ScrollView scroll_view;// scrollview布局，可以滚动控件
    private TextView log_layout;//动态的打印log
    /**
     * Static, so every onCreate replaces the pool shared by all instances of this screen.
     */
    private static ExecutorService mSenderExecutor;// 线程池
    /**
     * Static, so code outside this activity can reach it through getOutputPrint. It stays null
     * until onCreate runs.
     */
    private static OutputPrint print;
    private final Object mLock = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_upload_image);
        segmentLength = (EditText) findViewById(R.id.segmentLength);
        segmentLengthChange = (Button) findViewById(R.id.change_segmentLength);
        upload = (Button) findViewById(R.id.upload_btn);
        log_layout = (TextView) findViewById(R.id.log_layout);
        clear_log = (Button) findViewById(R.id.clear_log);
        scroll_view = (ScrollView) findViewById(R.id.scroll_view);
        parent_layout = (LinearLayout) findViewById(R.id.parent_layout);
        synchronized (mLock) {
            mSenderExecutor = Executors.newCachedThreadPool();// 创建一个缓冲线程池，它根据实际需要创建适合数量的线程
        }
        segmentLengthChange.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String lengthStr = segmentLength.getText().toString().trim();
                if (!TextUtils.isEmpty(lengthStr)) {
                    // Text that is not a number makes parseInt throw. Zero and negative numbers
                    // are ignored.
                    int lengthInt = Integer.parseInt(lengthStr);
                    if (lengthInt > 0) {
                        // Example: entering 64 stores 65536. The field is static, so the value
                        // applies to every later upload that reads it.
                        UploadFileWrapper.segmentLength = lengthInt * 1024;
                        WBSysUtils.toast(ImageUploadTestActivity.this, "图片上传分片大小设置而成功", Toast.LENGTH_SHORT);
                    }
                }
            }
        });
        upload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                log_layout.setText("执行日志：");
                // The folder name is joined to the root with no separator, so the root must
                // already end with one.
                File file = new File(MXKit.getInstance().getKitConfiguration().getDownloadFileRoot() + "image_upload_test");
                if (!file.exists()) {
                    WBSysUtils.toast(ImageUploadTestActivity.this, file.getAbsolutePath() + "   目标文件夹不存在", Toast.LENGTH_SHORT);
                    return;
                }
                String path[] = file.list();
                // Every entry in the folder is passed to upload one by one, and each gets its own
                // worker.
                for (int i = 0; i < path.length; i++) {
                    String imageName = path[i];
                    File f = new File(file + File.separator + imageName);
                    String newFileName = f.getName();
                    ImageUploadTestActivity.this.upload(f.getAbsolutePath(), newFileName);
                }
            }
        });
        clear_log.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log_layout.setText("执行日志：");
            }
        });
        print = new OutputPrint() {
            @Override
            public void print(final String log) {
                // 在主线程中做
                Handler mHandler = new Handler(ImageUploadTestActivity.this.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Log lines containing "[WARN]" also trigger a toast.
                        if (log.contains("[WARN]")) {
                            WBSysUtils.toast(ImageUploadTestActivity.this, "出现超时", Toast.LENGTH_SHORT);
                        }
                        String logStr = ImageUploadTestActivity.this.log_layout.getText().toString() + "\r\n" + log;
                        log_layout.setText(logStr);
                        // Scrolling to the parent layout's height keeps the newest line in view.
                        scroll_view.scrollTo(0, parent_layout.getHeight());
                    }
                });
            }
        };
    }

    /**
     * 上传图片
     *
     * @param path            图片的完整路径
     * @param uploadAttachmentName 图片名称
     */
    private void upload(String path, String uploadAttachmentName) {
        final UserAccount user = MXCacheManager.getInstance().getCurrentUser();
        // Returns quietly when no user or identity is cached, so that file is skipped with no log
        // line.
        if (user == null || user.getCurrentIdentity() == null) {// 登陆过期
            return;
        }
        final ConversationMessage cm = new ConversationMessage();
        cm.setMessage_type("image");
        cm.setConversation_id(0);
        // Exactly one file is attached, and it is renamed when a non-empty name is given.
        final List<UploadFile> list = new ArrayList<UploadFile>();
        File f = new File(path);
        UploadFile uf = new UploadFile(f.getName(), f);
        if (uploadAttachmentName != null && !"".equals(uploadAttachmentName)) {
            uf.setFileName(uploadAttachmentName);
        }
        list.add(uf);
        cm.setUploadFiles(list);
        cm.convertUploadFilesJson();
        cm.setCurrent_user_id(user.getCurrentIdentity().getId());
        cm.setSender_id(user.getCurrentIdentity().getId());
        cm.setCreated_at(String.valueOf(System.currentTimeMillis()));
        cm.setMessageSendState(1);
        cm.setMessage_id(cm.hashCode());
        cm.setThumbnail_url("file://" + path);
        cm.setOpen_preview_url("file://" + path);
        cm.setOriginal_image(false);
        // Each upload runs on a pool thread, because the worker blocks in lockThread until the
        // upload finishes.
        mSenderExecutor.submit(new Runnable() {
            @Override
            public void run() {
                new ConversationService().uploadAttachments(ImageUploadTestActivity.this, cm, new HttpFileUploader.UploadCallback() {

                    @Override
                    public void onSingleComplete(UploadFileWrapper uploadFileWrapper, String sessionId) {
                    }

                    @Override
                    public void onReupload(UploadFileWrapper uploadFileWrapper) {

                    }

                    @Override
                    public void onProgress(UploadFileWrapper uploadFileWrapper) {
                        String fileName = uploadFileWrapper.getUploadFile().getFileName();// 当前文件
                        int progress = uploadFileWrapper.getProgress();
                        MXLog.e("apptunnel", "=======" + fileName + "======sessionId=======" + uploadFileWrapper.getSessionId() + "======progress=====" + progress + "======");
                    }

                    @Override
                    public void onComplete(UploadFileWrapper uploadFileWrapper) {
                        // Wakes the worker that is waiting on cm, so its pool thread is freed.
                        unlockThread(cm);
                        String fileName = uploadFileWrapper.getUploadFile().getFileName();
                        MXLog.e("apptunnel", "=============" + fileName + "======complete=====");
                        print.print("===time==" + SystemDateUtils.dateLongToiso8601(System.currentTimeMillis()) + "=============" + fileName + "======complete=====");
                    }

                    @Override
                    public void onFail(UploadFileWrapper uploadFileWrapper, MXError error) {
                        // Failure also wakes the waiting worker, but it writes no log line.
                        unlockThread(cm);
                    }
                });
                // Blocks this worker on cm until onComplete or onFail calls notifyAll on the same
                // object.
                lockThread(cm);
            }
        });
    }

    /**
     * 锁住线程
     */
    private void lockThread(final Object msg) {
        // wait must be called while holding cm's monitor; otherwise it throws
        // IllegalMonitorStateException.
        synchronized (msg) {
            try {
                msg.wait();
            } catch (InterruptedException e) {
                MXLog.e("mx_app_warning", e);
            }
        }
    }

    /**
     * 解除锁住的线程
     */
    private void unlockThread(final Object msg) {
        synchronized (msg) {
            // notifyAll also needs the monitor, and it wakes every thread waiting on this message
            // object.
            msg.notifyAll();
        }

    }

    /**
     * 用户打印上传的信息
     */
    public interface OutputPrint {
        public void print(String log);
    }

    /**
     * Returns the printer set in the latest onCreate, or null if no instance has been created yet.
     */
    public static OutputPrint getOutputPrint() {
        return print;
    }

}
