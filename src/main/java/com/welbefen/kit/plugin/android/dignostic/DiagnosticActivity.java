/*
 * Builds a diagnostics screen whose buttons each check one part of the app's setup and show the
 * outcome in a text view or a toast: push registration tokens, map and analytics keys from
 * manifest meta-data, log upload, upload chunk size, and network diagnostics run by
 * DiagnosisManager. onCreate finds the views and attaches the listeners. onResume installs the
 * callback through which DiagnosisManager streams diagnosis messages back, so the result view
 * fills only once onResume has run. Tapping the title six times within about three seconds reveals
 * an export button, which copies local databases and per-account mail data into a db folder under
 * the log path. While no user is logged in, lifecycle calls are forwarded to the kit's
 * tab-activity listener.
 */
package com.welbefen.kit.plugin.android.dignostic;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.MXRequestCallBack;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.FileUtils;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.upload.HttpFileUploader;
import com.welbefen.kit.internal.upload.UploadFileWrapper;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.Preferences;
import com.welbefen.kit.mail.k9.mail.store.LockableDatabase;
import com.welbefen.kit.mail.k9.mail.store.StorageManager;
import com.welbefen.kit.permission.rom.RomUtils;
import com.welbefen.kit.ui.widget.MXButton;
import com.welbefen.kit.ui.widget.MXVariableEditText;
import com.welbefen.kit.ui.widget.MXVariableTextView;
import com.welbefen.kit.utils.ResourceUtil;
import com.welbefen.kit.utils.logutils.LogConfigurator;
import com.welbefen.kit.utils.logutils.LogUploader;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * 诊断页面
 * 
 */
public class DiagnosticActivity
        extends BaseActivity {
    public static final String TAG = "DiagnosticActivity";

    private MXButton uploadBtn;

    private MXButton miPushBtn;

    private MXVariableTextView mx_mi_push_result;

    private MXVariableTextView mx_push_result;

    private MXVariableTextView mx_map_result;

    private MXVariableTextView mx_umeng_result;

    private MXButton pushBtn;

    private MXButton mapBtn;

    private MXButton umengBtn;

    private MXKit.MXTabActivityStatusListener tabListener;

    /**
     * Full path of the zip built in uploadLog. It is kept in a field because the upload's
     * onComplete callback runs later and deletes the file at this path.
     */
    private String zipFileFullPath = "";

    /**
     * Preference key under which the push token is stored. testDeviceToken reads it back through
     * MXAPI.getValue and treats a missing or empty value as failure.
     */
    public static final String MX_PUSH_ASSISTENT_PREFERENCE_TOKEN = "MX_PUSH_ASSISTENT_PREFERENCE_TOKEN";

    private String fileName = "";

    private RelativeLayout mx_push_rl;

    private RelativeLayout mx_mi_push_rl;

    /**
     * Filled by addAppInfo from the current package info, as a side effect of writing the app info
     * file.
     */
    private String packageName;

    private String loginName;

    private Button tusDiagnosisBtn;

    private Button tunnelDiagnosisBtn;

    private TextView diagnosisResult;

    private RelativeLayout title_container;

    private MXButton exportButton;

    private MXButton mx_btn_chunk_size;

    private MXVariableEditText mx_tus_chunk_size;

    /**
     * Tap counter for the hidden export gesture, ranging from 0 to 5. It is static, so it is
     * shared across activity instances, and onResume resets it to zero each time the screen comes
     * back.
     */
    private static int CLICK_NUM;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_activity_diagnostic);
        uploadBtn = (MXButton) findViewById(R.id.mx_upload);
        uploadBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                uploadLog();
            }
        });
        miPushBtn = (MXButton) findViewById(R.id.mx_mi_push);
        miPushBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                testMIPush();
            }
        });

        mx_mi_push_result = (MXVariableTextView) findViewById(R.id.mx_mi_push_result);

        mx_push_result = (MXVariableTextView) findViewById(R.id.mx_push_result);
        mx_map_result = (MXVariableTextView) findViewById(R.id.mx_map_result);
        mx_umeng_result = (MXVariableTextView) findViewById(R.id.mx_umeng_result);

        tusDiagnosisBtn = (Button) findViewById(R.id.diagnosis_tus);
        tunnelDiagnosisBtn = (Button) findViewById(R.id.diagnosis_tunnel);
        diagnosisResult = (TextView) findViewById(R.id.diagnosis_result);
        // The tunnel diagnosis button is offered only when the kit configuration reports VPN as
        // enabled for this context.
        if (MXKit.getInstance().getKitConfiguration().isVpnEnable(this)) {
            tunnelDiagnosisBtn.setVisibility(View.VISIBLE);
        } else {
            tunnelDiagnosisBtn.setVisibility(View.GONE);
        }

        pushBtn = (MXButton) findViewById(R.id.mx_push);
        pushBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                testDeviceToken();
            }
        });

        // 地图测试
        mapBtn = (MXButton) findViewById(R.id.mx_map);
        mapBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The map test delegates to the chat manager's location adapter, which builds a
                // map view and reports back through TestMapResultCallBack. Both outcomes append
                // the manifest map key, so a key that is absent from meta-data shows up as
                // key:null.
                MXUIEngine.getInstance().getChatManager().getLocationMapAdapterLisener().getAdapter().getMapView(
                        DiagnosticActivity.this, savedInstanceState, new TestMapResultCallBack() {

                            @Override
                            public void success(String msg) {
                                mx_map_result.setTextColor(getResources().getColor(R.color.colorpicker_green));
                                mx_map_result.setText(msg + "key:" + getMapKey());
                            }

                            @Override
                            public void fail(String title, String msg) {
                                mx_map_result.setTextColor(getResources().getColor(R.color.colorpicker_red));
                                mx_map_result.setText(title + "key:" + getMapKey() + "," + msg);
                            }
                        });
            }
        });

        // umengAPPKEY测试
        umengBtn = (MXButton) findViewById(R.id.mx_umeng);
        umengBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only displays the analytics key read from meta-data; no request is made, so the
                // check is just whether the value is present and correct.
                mx_umeng_result.setText("key:" + getUmengKey());
            }
        });

        tabListener = MXKit.getInstance().getTabActivityStatusListener();
        // Forwarding to the tab listener happens only while no user is logged in. onActivityResult
        // and onDestroy apply the same test before forwarding.
        if (MXAPI.getInstance(DiagnosticActivity.this).currentUser() == null && tabListener != null) {
            tabListener.onCreate(DiagnosticActivity.this);
        }
        mx_push_rl = (RelativeLayout) findViewById(R.id.mx_push_rl);
        mx_mi_push_rl = (RelativeLayout) findViewById(R.id.mx_mi_push_rl);
        // The generic push row stays visible only when a tab listener exists.
        if (tabListener == null) {
            mx_push_rl.setVisibility(View.GONE);
        }
        try {
            // Class.forName throws when the helper class is not packaged, so an absent Xiaomi push
            // module reaches the catch block and hides its row. On a MIUI ROM with the module
            // present, the Xiaomi row replaces the generic push row.
            Class<?> xiaomiPushHelper = Class.forName("com.welbefen.kit.push.assist.xiaomi.XiaomiPushHelper");
            if (xiaomiPushHelper == null) {
                mx_mi_push_rl.setVisibility(View.GONE);
            } else {
                if (RomUtils.checkIsMiuiRom()) {
                    mx_push_rl.setVisibility(View.GONE);
                    mx_mi_push_rl.setVisibility(View.VISIBLE);
                } else {
                    mx_mi_push_rl.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            MXLog.d(TAG, e.toString());
            mx_mi_push_rl.setVisibility(View.GONE);
        }

        // 导出数据库
        title_container = (RelativeLayout) findViewById(R.id.title_container);
        exportButton = (MXButton) findViewById(R.id.export_database);
        mx_tus_chunk_size = (MXVariableEditText) findViewById(R.id.mx_tus_chunk_size);
        mx_btn_chunk_size = (MXButton) findViewById(R.id.mx_btn_chunk_size);
        initExportButtonEvent();
        initTusSetting();
        // Starting a diagnosis and then clearing the result works in this order. Messages are
        // appended through a Handler post to the main looper, which runs only after this click
        // handler returns, so no fresh message is wiped by the clear.
        tunnelDiagnosisBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DiagnosisManager.startTunnelDiagnosis();
                diagnosisResult.setText("");
            }
        });
        tusDiagnosisBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DiagnosisManager.startTusDiagnosis(DiagnosticActivity.this);
                diagnosisResult.setText("");
            }
        });
    }

    private void initTusSetting() {

        // Shows the current upload chunk size from the kit configuration; the button below writes
        // an edited value back.
        mx_tus_chunk_size.setText(String.valueOf(MXKit.getInstance().getKitConfiguration().getUploadChunkSize(this)));
        mx_btn_chunk_size.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Integer.valueOf rejects empty text, non-digits and values beyond the int
                    // range, for example "abc" or "3000000000", and the catch turns that into the
                    // failure toast. A value such as "512" is stored as is, with no range check
                    // here.
                    Integer chunk_size = Integer.valueOf(mx_tus_chunk_size.getText() + "");
                    MXKit.getInstance().getKitConfiguration().setUploadChunkSize(chunk_size);
                    WBSysUtils.toast(DiagnosticActivity.this, "修改成功", Toast.LENGTH_SHORT);
                } catch (Exception e) {
                    WBSysUtils.toast(DiagnosticActivity.this, "修改失败，请检查输入是否合法", Toast.LENGTH_SHORT);
                }
            }
        });

    }

    /**
     * Builds the zip name from the package and login name. For example, package com.example.app
     * with login user1 gives com.example.app_user1.zip inside the SD card folder. It then hands
     * the path and name to LogUploader together with the report URL read from config.
     */
    protected void uploadLog() {
        String fileName;
        // If there is no current user or no package info, the exception is logged and the method
        // returns before the button is disabled, so the button is never left locked.
        try {
            String userName = MXCacheManager.getInstance().getCurrentUser().getLogin_name();
            fileName = WBSysUtils.getCurrentPackageInfo(getBaseContext()).packageName + "_" + userName + ".zip";
            zipFileFullPath = MXKit.getInstance().getKitConfiguration().getSdCardFolder() + File.separator + fileName;
        } catch (Exception e) {
            MXLog.log("error", "[DiagnosticActivity][uploadLog]  upload fail error is {}", e);
            return;
        }

        // The button stays disabled until onFail or onComplete enables it again, which prevents a
        // second upload from starting while one is running.
        uploadBtn.setClickable(false);
        uploadBtn.setEnabled(false);
        LogUploader.getInstance().uploadLog(getBaseContext(), ResourceUtil.getConfString(this, "mx_log_report_url"), zipFileFullPath, fileName,
                new HttpFileUploader.UploadCallback() {

                    @Override
                    public void onSingleComplete(UploadFileWrapper wrapper, String path) {
                        MXLog.i(TAG, "[onSingleComplete]");
                    }

                    @Override
                    public void onReupload(UploadFileWrapper wrapper) {
                        MXLog.i(TAG, "[onReupload]");
                    }

                    @Override
                    public void onProgress(UploadFileWrapper wrapper) {
                        MXLog.i(TAG, "[onProgress]");
                    }

                    @Override
                    public void onFail(UploadFileWrapper wrapper, MXError error) {
                        MXLog.i(TAG, "[onFail]");
                        // Button state and toasts are changed through runOnUiThread, so these UI
                        // updates happen on the main thread whichever thread delivers the
                        // callback.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                uploadBtn.setEnabled(true);
                                uploadBtn.setClickable(true);
                                WBSysUtils.toast(DiagnosticActivity.this,
                                        getString(R.string.mx_log_file_upload_fail), Toast.LENGTH_SHORT);
                            }
                        });

                    }

                    @Override
                    public void onComplete(UploadFileWrapper wrapper) {
                        MXLog.i(TAG, "[fileInfo]");
                        // 上传成功后删除zip文件，并清空日志目录
                        try {
                            // A failure while deleting is only logged, so the button is still
                            // re-enabled and success is still reported below.
                            File file = new File(zipFileFullPath);
                            if (file.exists()) {
                                file.delete();
                            }
                            String filePath = LogConfigurator.getLogPath();
                            File file_dir = new File(filePath);
                            if (file_dir.exists()) {
                                FileUtils.deleteSubFileOrDirectory(file_dir, false);
                            }
                        } catch (Exception e) {
                            MXLog.e("mx_app_warning", e);
                        }

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                uploadBtn.setEnabled(true);
                                uploadBtn.setClickable(true);
                                WBSysUtils.toast(DiagnosticActivity.this, "上传成功！", Toast.LENGTH_SHORT);
                            }
                        });

                    }
                });

    }

    /**
     * Rewrites appinfo.txt in the log directory from scratch: an existing file is deleted and
     * recreated, so the append-mode writer starts on an empty file. It writes upload time, brand,
     * model, SDK level, OS release, the app's package, label, version name and code, and the
     * loginName field, one per line. An IOException from creating the file propagates to the
     * caller, while write errors are caught and logged.
     */
    private void addAppInfo(Context context)
            throws IOException, PackageManager.NameNotFoundException {

        String filePath = LogConfigurator.getLogPath() + File.separator + "appinfo.txt"; // 文件路径
        File file = new File(filePath);

        if (file.exists()) {
            file.delete();
        }
        file.createNewFile();

        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(file, true));
            bw.append("UPLOAD DATE: " + SystemDateUtils.getNowDateString());
            bw.newLine();
            bw.append("MOBILE BRAND: " + Build.BRAND);
            bw.newLine();
            bw.append("PRODUCT MODEL: " + Build.MODEL);
            bw.newLine();
            bw.append("SDK VERSION: " + Build.VERSION.SDK_INT);
            bw.newLine();
            bw.append("OS VERSION: " + Build.VERSION.RELEASE);
            bw.newLine();
            PackageInfo packageInfo = WBSysUtils.getCurrentPackageInfo(context);
            packageName = packageInfo.packageName;
            bw.append("APP PACKAGE NAME: " + packageName);
            bw.newLine();
            bw.append("APP  NAME: " + packageInfo.applicationInfo.loadLabel(getPackageManager()).toString());
            bw.newLine();
            bw.append("APP  VERSION NAME: " + packageInfo.versionName);
            bw.newLine();
            bw.append("APP  VERSION CODE: " + packageInfo.versionCode);
            bw.newLine();
            bw.append("LOGIN NAME: " + loginName);
            bw.flush();
            bw.close();
        } catch (IOException e) {
            MXLog.e("mx_app_warning", e);
        }

    }

    /**
     * 测试地图方法
     */
    public interface TestMapResultCallBack {

        // 成功的回调
        public void success(String msg);

        // 失败的回调
        public void fail(String title, String msg);
    }

    /**
     * Resets the tap counter and installs the receiver for DiagnosisManager messages. Both
     * callbacks post to the main looper and append the message to the result view. For example, an
     * empty view plus "A" shows "A", and a following "B" gives "A", a CRLF, then "B".
     */
    @Override
    protected void onResume() {

        super.onResume();
        CLICK_NUM = 0;
        // The receiver lives in a static field on DiagnosisManager, refers to this activity's
        // views and is replaced on every resume.
        DiagnosisManager.iDiagnosisMsgPass = new IDiagnosisMsgPass() {

            @Override
            public void tusMsg(final String msg) {
                new Handler(getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {

                        diagnosisResult.setVisibility(View.VISIBLE);
                        String result = diagnosisResult.getText().toString();
                        // An empty view gets the message alone, so the text never starts with a
                        // blank line.
                        if (TextUtils.isEmpty(result)) {
                            result = result + msg;
                        } else {
                            result = result + "\r\n" + msg;
                        }
                        diagnosisResult.setText(result);
                    }
                });

            }

            @Override
            public void tunnelMsg(final String msg) {
                new Handler(getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {

                        diagnosisResult.setVisibility(View.VISIBLE);
                        String result = diagnosisResult.getText().toString();
                        if (TextUtils.isEmpty(result)) {
                            result = result + msg;
                        } else {
                            result = result + "\r\n" + msg;
                        }
                        diagnosisResult.setText(result);
                    }
                });

            }
        };
    }

    /**
     * 导出数据
     */
    private void initExportButtonEvent() {
        // Only the first tap of a burst, when the counter is zero, schedules a reset to zero after
        // 3000 ms. Taps one to five raise the counter to 5, and a sixth tap inside that window
        // reveals the export button and attaches its handler. Any later tap attaches the handler
        // again.
        title_container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (CLICK_NUM == 0) {
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            CLICK_NUM = 0;
                        }
                    }, 3000);
                }
                if (CLICK_NUM < 5) {
                    CLICK_NUM++;
                } else {
                    exportButton.setVisibility(View.VISIBLE);
                    exportButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Each copy group has its own try block, so a missing conversation
                            // database does not stop the other copies. A preference-database
                            // failure also skips the local cache copy because both share a try
                            // block. The success toast is shown whichever copies failed.
                            File dbDir = new File(LogConfigurator.getLogPath() + File.separator + "db");
                            if (dbDir.exists()) {
                                dbDir.delete();
                            }
                            dbDir.mkdir();
                            try {
                                copyConversationDataBase(DiagnosticActivity.this, dbDir);
                            } catch (Exception e) {
                                MXLog.e("mx_app_warning", e);
                            }
                            try {
                                copyPreferenceDataBase(DiagnosticActivity.this, dbDir);
                                copyLocalCacheDataBase(DiagnosticActivity.this, dbDir);
                            } catch (Exception e) {
                                MXLog.e("mx_app_warning", e);
                            }
                            try {
                                copyLocalMailDataBase(DiagnosticActivity.this, dbDir);
                            } catch (Exception e) {
                                MXLog.e("mx_app_warning", e);
                            }
                            WBSysUtils.toast(DiagnosticActivity.this, "导出成功", 2 * 1000);
                        }
                    });
                }

            }
        });

    }

    /**
     * Streams the ciphered conversation database from the databases folder of the app ROM cache
     * into target in 1 KB chunks, stopping when read signals end of file. A missing source throws
     * FileNotFoundException to the caller.
     */
    private static void copyConversationDataBase(Context context, File target)
            throws IOException {
        String conversationDataBasePath = MXKit.getInstance().getKitConfiguration().getAppRomCache()
                + "/databases/CONVERSATION_CIPHERED.db";// 要复制的文件
        InputStream in = new FileInputStream(new File(conversationDataBasePath));
        OutputStream out = new FileOutputStream(new File(target, "CONVERSATION_CIPHERED.db"));
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        out.flush();
        out.close();
        in.close();
    }

    /**
     * Same byte copy as copyConversationDataBase, applied to the preference database.
     */
    private static void copyPreferenceDataBase(Context context, File target)
            throws IOException {
        String preferenceDataBasePath = MXKit.getInstance().getKitConfiguration().getAppRomCache()
                + "/databases/PREFERENCE_CIPHERED.db";// 要复制的文件
        InputStream in = new FileInputStream(new File(preferenceDataBasePath));
        OutputStream out = new FileOutputStream(new File(target, "PREFERENCE_CIPHERED.db"));
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        out.flush();
        out.close();
        in.close();
    }

    /**
     * Same byte copy again. The local variable keeps the preference name, but the path points at
     * LOCALCACHE_CIPHERED.db.
     */
    private static void copyLocalCacheDataBase(Context context, File target)
            throws IOException {
        String preferenceDataBasePath = MXKit.getInstance().getKitConfiguration().getAppRomCache()
                + "/databases/LOCALCACHE_CIPHERED.db";// 要复制的文件
        InputStream in = new FileInputStream(new File(preferenceDataBasePath));
        OutputStream out = new FileOutputStream(new File(target, "LOCALCACHE_CIPHERED.db"));
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        out.flush();
        out.close();
        in.close();
    }

    /**
     * For each mail account, looks up its database file and attachment directory through
     * StorageManager using the account UUID and the database's storage provider id. It copies them
     * into a folder named after the account's email: the database as MX_MAIL.db with a 10 KB
     * buffer, and the attachments into an attach subfolder. One try covers the whole loop, so an
     * exception on one account is logged and the remaining accounts are not exported.
     */
    private static void copyLocalMailDataBase(Context context, File target) {
        try {
            Preferences mPreferences = Preferences.getPreferences(context);
            Account[] prefAccounts = mPreferences.getAccounts();
            for (int i = 0; i < prefAccounts.length; i++) {
                LockableDatabase database = prefAccounts[i].getLocalStore().getDatabase();
                StorageManager storageManager = StorageManager.getInstance(MXMail.app);
                File oldDatabase = storageManager.getDatabase(prefAccounts[i].getUuid(), database
                        .getStorageProviderId());
                File oldAttachments = storageManager.getAttachmentDirectory(prefAccounts[i].getUuid(), database
                        .getStorageProviderId());

                // The folder path is the target's path string joined with the email, so each
                // account gets its own directory under db.
                File mail_db_dir = new File(target + File.separator + prefAccounts[i].getEmail());
                if (!mail_db_dir.exists()) {
                    mail_db_dir.mkdir();
                }
                File mail_db_attach_dir = new File(mail_db_dir + File.separator + "attach");
                if (!mail_db_attach_dir.exists()) {
                    mail_db_attach_dir.mkdir();
                }
                InputStream in = new FileInputStream(oldDatabase);
                OutputStream out = new FileOutputStream(new File(mail_db_dir, "MX_MAIL.db"));
                byte[] buffer = new byte[10240];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                out.flush();
                out.close();
                in.close();
                // Points at the same attach folder created above, which FileUtils.copyFileOrDir
                // then fills from the account's attachment directory.
                File targetAttach = new File(mail_db_dir + File.separator + "attach");
                FileUtils.copyFileOrDir(oldAttachments, targetAttach);
            }
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }
    }

    /**
     * 华为平台AppID
     */
    private int getAppId() {
        // Also stays 0 when the package lookup throws NameNotFoundException, which is only logged.
        int appId = 0;
        try {
            // This returns 0 when the meta-data key is absent, and testDeviceToken treats any
            // value of 0 or below as a failure. If the application has no meta-data at all,
            // metaData is null, and 0 is returned as well.
            Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                appId = metaData.getInt("com.huawei.hms.client.appid");
            }
        } catch (PackageManager.NameNotFoundException e) {
            MXLog.e("mx_app_warning", e);
        }
        return appId;
    }

    /**
     * 获取高德地图的APIKey
     */
    private String getMapKey() {
        // Returns "" when the package lookup fails or the app has no meta-data. It returns null
        // when meta-data exists without this key, because Bundle.getString returns null for absent
        // keys.
        String key = "";
        try {
            Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                key = metaData.getString("com.amap.api.v2.apikey");
            }
        } catch (PackageManager.NameNotFoundException e) {
            MXLog.e("mx_app_warning", e);
        }
        return key;
    }

    /**
     * 获取友盟的APPKEY
     */
    private String getUmengKey() {
        // Same lookup as getMapKey, with the same "" versus null outcomes, for the analytics key.
        String key = "";
        try {
            Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                key = metaData.getString("UMENG_APPKEY");
            }
        } catch (PackageManager.NameNotFoundException e) {
            MXLog.e("mx_app_warning", e);
        }
        return key;
    }

    private void testMIPush() {
        // Any non-null stored registration id counts as success, including an empty string. A null
        // id produces the failure text with "null" after RegId.
        String miPushToken = MXAPI.getInstance(DiagnosticActivity.this).getValue(
                DiagnosticActivity.this,
                "mi_push_id");
        if (miPushToken != null) {
            mx_mi_push_result.setText("成功! RegId:" + miPushToken);
            mx_mi_push_result.setTextColor(getResources().getColor(R.color.colorpicker_green));
        } else {
            mx_mi_push_result.setText("失败! RegId:" + miPushToken);
            mx_mi_push_result.setTextColor(getResources().getColor(R.color.colorpicker_red));
        }
    }

    /**
     * Checks the push setup in stages. An app id of 0 or less fails first, then a missing or empty
     * token fails. Only after both pass is the token either accepted locally, when no user is
     * logged in, or registered with the server. The button is made unclickable at the start; the
     * failure branches and both server callbacks make it clickable again.
     */
    private void testDeviceToken() {
        pushBtn.setClickable(false);
        int appId = getAppId();
        String token = MXAPI.getInstance(DiagnosticActivity.this).getValue(DiagnosticActivity.this,
                MX_PUSH_ASSISTENT_PREFERENCE_TOKEN);
        MXLog.i(TAG, "[testDeviceToken] appId is " + appId + " and token is " + token);
        if (appId <= 0) {
            mx_push_result.setText("失败！appId=" + appId);
            mx_push_result.setTextColor(getResources().getColor(R.color.colorpicker_red));
            pushBtn.setClickable(true);
        } else if (TextUtils.isEmpty(token)) {
            mx_push_result.setText("失败！token:" + token);
            mx_push_result.setTextColor(getResources().getColor(R.color.colorpicker_red));
            pushBtn.setClickable(true);
        } else {
            // In this branch the token is already known to be non-empty, so only the login state
            // decides the outcome. With no user, success is shown from the local values without
            // sending a request.
            if (MXAPI.getInstance(DiagnosticActivity.this).currentUser() == null && !TextUtils.isEmpty(token)) {
                mx_push_result.setText("成功! 设备推送token：" + token + ",appId：" + appId);
                mx_push_result.setTextColor(getResources().getColor(R.color.colorpicker_green));
            } else {
                // The registry POST sends the token, the app id as a string and android_type 2.
                // The path-value map and the file field list are passed empty.
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                TreeMap<String, String> pathValues = new TreeMap<String, String>();
                ArrayList<String> fileFieldNames = new ArrayList<String>();
                params.add(new BasicNameValuePair("device_token", token));
                params.add(new BasicNameValuePair("push_app_id", String.valueOf(appId)));
                params.add(new BasicNameValuePair("android_type", "2"));
                MXAPI.getInstance(DiagnosticActivity.this).invokeRequest("POST", "/api/v1/push/registry", params,
                        pathValues, fileFieldNames, new MXRequestCallBack(DiagnosticActivity.this) {

                            @Override
                            public void onSuccess(String result) {
                                pushBtn.setClickable(true);
                                MXLog.i(TAG, "testDeviceToken onSuccess result is " + result);
                                mx_push_result.setText(
                                        "成功! 设备推送token是：" + token);
                                mx_push_result.setTextColor(getResources().getColor(R.color.colorpicker_green));
                            }

                            @Override
                            public void onFailure(MXError error) {
                                pushBtn.setClickable(true);
                                MXLog.i(TAG, "testDeviceToken onFailure error is " + error.getMessage());
                                mx_push_result.setText("失败！" + error.getMessage());
                                mx_push_result.setTextColor(getResources().getColor(R.color.colorpicker_red));
                            }
                        });
            }
        }

    }

    /**
     * Forwards activity results to the tab listener under the same no-user condition that onCreate
     * uses.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (MXAPI.getInstance(DiagnosticActivity.this).currentUser() == null && tabListener != null) {
            tabListener.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Likewise forwards destruction only when no user is logged in and a tab listener exists.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (MXAPI.getInstance(DiagnosticActivity.this).currentUser() == null && tabListener != null) {
            tabListener.onDestroy(DiagnosticActivity.this);
        }
    }

}
