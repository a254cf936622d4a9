/*
 * An Android screen that lets the user choose files from one of two tabs: a list of downloaded
 * files or a browser of the local file system. Both tabs report picks through listeners that keep
 * four parallel lists and a running size total. A confirm action, or the first pick in
 * single-select mode, packs those lists into a FilePickerParcelObject. The parcel is returned as
 * the activity result or, for document sharing without a conversation, handed to
 * ConversationSelecterActivity. onCreate must read the intent, bind views and build the listeners
 * before it constructs the two screens, because each step uses state the previous one sets.
 */
package com.welbefen.kit.internal.filepicker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.DownloadFileScreen;
import com.welbefen.kit.internal.common.view.LocalFilePickScreen;
import com.welbefen.kit.internal.common.view.TabSwitcher;
import com.welbefen.kit.internal.im.ConversationSelecterActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

public class FilePickerActivity extends BaseActivity {
    private RelativeLayout mLlEmptyView;
    private TabSwitcher tabSwitcher;
    private TextView mHeaderTitle;
    private DownloadFileScreen downloadFileScreen;
    private LocalFilePickScreen localFilePickScreen;
    private Button file_selected_size_btn;
    private LinearLayout contentLayout;
    private DownloadFileScreen.OnSelectItemListener onSelectItemListenerDown;
    private LocalFilePickScreen.OnItemSelectListener onItemSelectListenerLocal;
    private String startPath;
    private TextView file_selected_size;
    /**
     * Running byte total of the current selection. It grows on each recorded add and shrinks on
     * each remove, and is shown through WBSysUtils.getFileSize in the bottom bar.
     */
    private double sumSelectedSize;
    private ImageButton mBackBtn;
    private RelativeLayout bottomSelectedLayout;
    /**
     * Selection cap compared against the size of allSelectedFileName before any add. It defaults
     * to Integer.MAX_VALUE when the "INTENT_KEY_FILE_MAX_SIZE" extra is absent, so among the
     * starters here only the Cordova one sets a real limit.
     */
    private int mMaxCount;
    /**
     * Lower-case extensions without the dot, matched against getFileExtension output. For example,
     * "Clip.MP4" becomes "mp4" and is flagged as a video in the result parcel.
     */
    private final String[] mVideoExtensions = new String[]{"avi", "mp4", "3gp", "mov"};
    private final String[] mImagesExtensions = new String[]{"jpeg", "jpg", "png", "gif", "bmp", "wbmp"};

    private final boolean DEBUG = false;
    private final String TAG = FilePickerActivity.class.getSimpleName();
    /**
     * Four lists kept in step: every recorded add appends to all of them, so index i in each list
     * describes the same file and lines up with the image and video flag arrays. Local files store
     * their absolute path in the type and URL lists too. Removal goes by value, so each list drops
     * its first equal element.
     */
    private List<String> allSelectedFilePath = new ArrayList<String>();
    private List<String> allSelectedFileName = new ArrayList<String>();
    private List<String> allSelectedFileOrignType = new ArrayList<String>();
    private List<String> allSelectedFileDownloadUrl = new ArrayList<String>();
    /**
     * When true, many files may be picked and confirmed from the bottom bar. When false, every add
     * immediately ends the picker. handleIntentData forces it to false for the document-view flow.
     */
    private boolean mOptMultiFileItem = true;
    /**
     * Set from the "from_docview" extra. It sends single-select results through handleShareDocFile
     * and limits local picks to doc or ppt files.
     */
    private boolean isFromDowView = false;
    private boolean fromMailSelect;
    /**
     * Read from the "mail_size" extra, default 0, and passed with fromMailSelect into both screen
     * constructors.
     */
    private int totalSize;

    /**
     * Mail entry point: marks the request with "select_from_mail" and passes the mail's size along
     * with the multi-select choice.
     */
    public static void startFilePickActivityFromMailForResult(Activity activity, boolean multiFileItem, int requestCode, int mailSize) {
        Intent intent = new Intent(activity, FilePickerActivity.class);
        intent.putExtra("MultiFileItem", multiFileItem);
        intent.putExtra("mail_size", mailSize);
        intent.putExtra("select_from_mail", true);
        activity.startActivityForResult(intent, requestCode);
    }
    public static void startFilePickActivityForResult(Activity activity, boolean multiFileItem, int requestCode) {
        Intent intent = new Intent(activity, FilePickerActivity.class);
        intent.putExtra("MultiFileItem", multiFileItem);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Cordova entry point: sets only the maximum count, so multi-select stays at its default of
     * true. The result goes back to the plugin through the CordovaInterface.
     */
    public static void cordovaStartFilePickActivityForResult(CordovaPlugin plugin, Activity activity, CordovaInterface cordovaInterface, int maxCount, int requestCode) {
        Intent intent = new Intent(activity, FilePickerActivity.class);
        intent.putExtra("INTENT_KEY_FILE_MAX_SIZE", maxCount);
        cordovaInterface.startActivityForResult(plugin, intent, requestCode);
    }

    /**
     * Document-view entry point. This forces single-select, and a null conversation id later sends
     * the picked file to ConversationSelecterActivity instead of returning a result.
     */
    public static void docViewStartFilePickActivityForResult(Activity activity, boolean fromDocView, String conversationId, int requestCode) {
        Intent intent = new Intent(activity, FilePickerActivity.class);
        intent.putExtra("from_docview", fromDocView);
        intent.putExtra("conversation_id", conversationId);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Tracks which tab is showing. It starts true because onCreate attaches the download screen
     * first, and onBack reads it to decide between finishing and climbing directories.
     */
    private boolean isDownloadPart = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mx_activity_file_picker);

        // Must run first: findViewById reads mOptMultiFileItem, and the screens below need
        // startPath, totalSize and fromMailSelect.
        handleIntentData();

        findViewById();

        // Builds the two listener objects. It has to precede the screen constructors, which
        // receive these fields and would otherwise get null.
        setOnClick();

        // Only the download screen is attached at start. The local screen is built here but added
        // to contentLayout only when tab 1 is chosen.
        downloadFileScreen = new DownloadFileScreen(this, onSelectItemListenerDown, mOptMultiFileItem, isFromDowView, totalSize, fromMailSelect);
        contentLayout.addView(downloadFileScreen, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        localFilePickScreen = new LocalFilePickScreen(this, startPath, onItemSelectListenerLocal, mOptMultiFileItem, totalSize, fromMailSelect);
        // Shows the empty view when the local list has zero entries. switchTab also calls this
        // listener by hand when the local tab is re-entered.
        localFilePickScreen.setOnRefreshListener(new LocalFilePickScreen.OnRefreshListener() {
            @Override
            public void onRefreshList(int size) {
                mLlEmptyView.setVisibility(size == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void setOnClick() {
        tabSwitcher.setOnItemClickLisener(new TabSwitcher.OnItemClickLisener() {
            @Override
            public void onItemClickLisener(View view, int position) {
                switchTab(position);
            }
        });

        onSelectItemListenerDown = new DownloadFileScreen.OnSelectItemListener() {

            @Override
            public void onItemAddListener(FilePO filePO) {
                // The cap check uses the name list's size. When handleSelectedFile reports
                // failure, a toast about a deleted download file appears and none of the lists
                // change.
                if(allSelectedFileName.size() < mMaxCount ){
                    boolean success = downloadFileScreen.handleSelectedFile(FilePickerActivity.this, filePO);
                    if(success){
                        allSelectedFilePath.add(filePO.getLocal_file_path());
                        allSelectedFileName.add(filePO.getName());
                        allSelectedFileOrignType.add(filePO.getOriginal_type());
                        allSelectedFileDownloadUrl.add(filePO.getDownload_url());
                        sumSelectedSize += filePO.getSize();
                        file_selected_size_btn.setText(String.format(getResources().getString(R.string.mx_common_ok_number), allSelectedFileName.size()));
                        file_selected_size.setText(String.format(getResources().getString(R.string.mx_conversation_file_pick_select_size), WBSysUtils.getFileSize(sumSelectedSize)));                     }else{
                        WBSysUtils.toast(FilePickerActivity.this,getString(R.string.mx_toast_download_file_delete),Toast.LENGTH_SHORT);
                    }
                }else{
                    WBSysUtils.toast(FilePickerActivity.this, String.format(getString(R.string.mx_work_circle_attachments_max_alert), mMaxCount),Toast.LENGTH_SHORT);
                }
                // Runs even when the add was refused. complete then toasts that nothing is
                // selected and keeps the screen open if the lists are still empty.
                if(!mOptMultiFileItem){
                    if(isFromDowView){
                        handleShareDocFile();
                    }else{
                        complete();
                    }
                }
            }

            @Override
            public void onItemReduceListener(FilePO filePO) {
                // Reverses an add: it subtracts the size and removes each recorded value, then
                // refreshes both bottom-bar labels.
                sumSelectedSize -= filePO.getSize();
                allSelectedFilePath.remove(filePO.getLocal_file_path());
                allSelectedFileName.remove(filePO.getName());
                allSelectedFileOrignType.remove(filePO.getOriginal_type());
                allSelectedFileDownloadUrl.remove(filePO.getDownload_url());
                file_selected_size_btn.setText(String.format(getResources().getString(R.string.mx_common_ok_number), allSelectedFileName.size()));
                file_selected_size.setText(String.format(getResources().getString(R.string.mx_conversation_file_pick_select_size), WBSysUtils.getFileSize(sumSelectedSize)));
            }
        };

        onItemSelectListenerLocal = new LocalFilePickScreen.OnItemSelectListener() {
            @Override
            public void onItemAddListener(File file) {
                // In multi-select every accepted file is recorded. In single-select from the
                // document view, a file is recorded only if its extension passes the doc/ppt
                // check. Otherwise any file is recorded.
                if(allSelectedFileName.size() < mMaxCount) {
                    localFilePickScreen.handleSelectedFile(file);
                    if (mOptMultiFileItem) {
                        allSelectedFilePath.add(file.getAbsolutePath());
                        allSelectedFileName.add(file.getName());
                        allSelectedFileOrignType.add(file.getAbsolutePath());
                        allSelectedFileDownloadUrl.add(file.getAbsolutePath());
                        sumSelectedSize += file.length();
                        file_selected_size_btn.setText(String.format(getResources().getString(R.string.mx_common_ok_number), allSelectedFileName.size()));
                        file_selected_size.setText(String.format(getResources().getString(R.string.mx_conversation_file_pick_select_size), WBSysUtils.getFileSize(sumSelectedSize)));
                    } else {
                        if (isFromDowView) {
                            // only doc and ppt files can be shared from the document view
                            if (file.getName().lastIndexOf(".") != -1) {
                                // This substring keeps the dot, unlike getFileExtension, and the
                                // test is case-sensitive. ".docx" and ".pptx" pass, while ".pdf"
                                // or ".DOC" are not recorded.
                                String fileExtension = file.getName().substring(file.getName().lastIndexOf("."));
                                if (fileExtension.contains("doc") || fileExtension.contains("ppt")) {
                                    allSelectedFilePath.add(file.getAbsolutePath());
                                    allSelectedFileName.add(file.getName());
                                    allSelectedFileOrignType.add(file.getAbsolutePath());
                                    allSelectedFileDownloadUrl.add(file.getAbsolutePath());
                                    sumSelectedSize += file.length();
                                    file_selected_size_btn.setText(String.format(getResources().getString(R.string.mx_common_ok_number), allSelectedFileName.size()));
                                    file_selected_size.setText(String.format(getResources().getString(R.string.mx_conversation_file_pick_select_size), WBSysUtils.getFileSize(sumSelectedSize)));
                                }
                            }
                        } else {
                            allSelectedFilePath.add(file.getAbsolutePath());
                            allSelectedFileName.add(file.getName());
                            allSelectedFileOrignType.add(file.getAbsolutePath());
                            allSelectedFileDownloadUrl.add(file.getAbsolutePath());
                            sumSelectedSize += file.length();
                            file_selected_size_btn.setText(String.format(getResources().getString(R.string.mx_common_ok_number), allSelectedFileName.size()));
                            file_selected_size.setText(String.format(getResources().getString(R.string.mx_conversation_file_pick_select_size), WBSysUtils.getFileSize(sumSelectedSize)));
                        }
                    }
                }else{
                    WBSysUtils.toast(FilePickerActivity.this, String.format(getString(R.string.mx_work_circle_attachments_max_alert), mMaxCount),Toast.LENGTH_SHORT);
                }

                if (!mOptMultiFileItem) {
                    if(isFromDowView){
                        // Repeats the extension test so an unsupported file gets a toast and
                        // returns before handleShareDocFile. Only a file that passed the check
                        // above reaches sharing.
                        if (file.getName().lastIndexOf(".") == -1) {
                            WBSysUtils.toast(FilePickerActivity.this, getString(R.string.mx_share_notsupport), Toast.LENGTH_SHORT );
                            return;
                        }

                        String fileExtension = file.getName().substring(file.getName().lastIndexOf("."));
                        if (!fileExtension.contains("doc") && !fileExtension.contains("ppt")) {
                            WBSysUtils.toast(FilePickerActivity.this, getString(R.string.mx_share_notsupport), Toast.LENGTH_SHORT);
                            return;
                        }

                        handleShareDocFile();
                    }else{
                        complete();
                    }
                }
            }

            @Override
            public void onItemReduceListener(File file) {
                // Undoes a local add by absolute path and name, subtracting the file's current
                // length from the total.
                allSelectedFilePath.remove(file.getAbsolutePath());
                allSelectedFileName.remove(file.getName());
                allSelectedFileOrignType.remove(file.getAbsolutePath());
                allSelectedFileDownloadUrl.remove(file.getAbsolutePath());
                sumSelectedSize -= file.length();
                file_selected_size.setText(String.format(getResources().getString(R.string.mx_conversation_file_pick_select_size), WBSysUtils.getFileSize(sumSelectedSize)));
                file_selected_size_btn.setText(String.format(getResources().getString(R.string.mx_common_ok_number), allSelectedFileName.size()));

            }
        };


        // Confirm button in the bottom bar, which is visible only in multi-select mode.
        file_selected_size_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                complete();
            }
        });

        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    /**
     * Builds the same parcel as complete. Without a "conversation_id" extra it starts
     * ConversationSelecterActivity with the parcel and the from_docview flag, then finishes
     * without setting a result. With an id it returns RESULT_OK to the caller instead.
     */
    private void handleShareDocFile() {
        String conversationId = getIntent().getStringExtra("conversation_id");
        Intent data = null;
        if (conversationId == null) {
            data = new Intent(this, ConversationSelecterActivity.class);
            if (allSelectedFileName != null && !allSelectedFileName.isEmpty()) {
                // Flag arrays parallel to the name list. Video is tested first, so each file gets
                // at most one true flag, and an unknown or missing extension leaves both false.
                boolean[] images = new boolean[allSelectedFileName.size()];
                boolean[] videos = new boolean[allSelectedFileName.size()];

                for (int i = 0; i < allSelectedFileName.size(); i++) {
                    String fileName = allSelectedFileName.get(i);
                    String fileExtension = getFileExtension(fileName);
                    if (Arrays.asList(mVideoExtensions).contains(fileExtension)) {
                        videos[i] = true;
                    } else if (Arrays.asList(mImagesExtensions).contains(fileExtension)) {
                        images[i] = true;
                    }
                }
                FilePickerParcelObject parcelObject = new FilePickerParcelObject(allSelectedFilePath, allSelectedFileName, allSelectedFileOrignType, allSelectedFileDownloadUrl, images, videos, allSelectedFileName.size(), null, 0);
                data.putExtra(FilePickerParcelObject.class.getCanonicalName(), parcelObject);

            }
            data.putExtra("from_docview", true);
            startActivity(data);
            finish();
        } else {
            data = new Intent();
            if (allSelectedFileName != null && !allSelectedFileName.isEmpty()) {
                boolean[] images = new boolean[allSelectedFileName.size()];
                boolean[] videos = new boolean[allSelectedFileName.size()];

                for (int i = 0; i < allSelectedFileName.size(); i++) {
                    String fileName = allSelectedFileName.get(i);
                    String fileExtension = getFileExtension(fileName);
                    if (Arrays.asList(mVideoExtensions).contains(fileExtension)) {
                        videos[i] = true;
                    } else if (Arrays.asList(mImagesExtensions).contains(fileExtension)) {
                        images[i] = true;
                    }
                }
                FilePickerParcelObject parcelObject = new FilePickerParcelObject(allSelectedFilePath, allSelectedFileName, allSelectedFileOrignType, allSelectedFileDownloadUrl, images, videos, allSelectedFileName.size(), null, 0);
                data.putExtra(FilePickerParcelObject.class.getCanonicalName(), parcelObject);
            }
            setResult(Activity.RESULT_OK, data);
            finish();
        }


    }

    /**
     * Position 0 shows the download screen and position 1 the local browser; other positions
     * change nothing. All views are removed before adding, since Android throws if a view that
     * already has a parent is added again.
     */
    private void switchTab(int selectId) {
        switch (selectId) {
            case 0:
                // The empty view reflects only the local list, so it is hidden on the download
                // tab.
                mLlEmptyView.setVisibility(View.GONE);
                contentLayout.removeAllViews();
                contentLayout.addView(downloadFileScreen, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                isDownloadPart = true;
                break;
            case 1:
                contentLayout.removeAllViews();
                contentLayout.addView(localFilePickScreen, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                // Replays the refresh with the current list size so the empty view matches the
                // local list after switching back.
                if(localFilePickScreen.getOnRefreshListener() != null)
                    localFilePickScreen.getOnRefreshListener().onRefreshList(localFilePickScreen.getFileListsSize());
                isDownloadPart = false;
                break;
            default:
                break;
        }
    }

    private void findViewById() {
        mLlEmptyView = (RelativeLayout) findViewById(R.id.rl_file_picker_list_item);
        mHeaderTitle = (TextView) findViewById(R.id.title_name);
        tabSwitcher = (TabSwitcher) findViewById(R.id.file_pick_switcher);
        contentLayout = (LinearLayout) findViewById(R.id.mx_file_pick_content);
        file_selected_size = (TextView) findViewById(R.id.file_selected_size);
        file_selected_size_btn = (Button) findViewById(R.id.file_selected_size_btn);
        mBackBtn = (ImageButton) findViewById(R.id.title_left_button);
        bottomSelectedLayout= (RelativeLayout) findViewById(R.id.mx_file_pick_bottom_selected);

        mHeaderTitle.setText(getString(R.string.mx_choose_file));
        // The bottom bar with count and size appears only in multi-select, because single-select
        // finishes on the first add.
        if(mOptMultiFileItem)
            bottomSelectedLayout.setVisibility(View.VISIBLE);
        else
            bottomSelectedLayout.setVisibility(View.GONE);

        // Initial labels show a count of 0 and a size of 0, since no selection exists yet.
        file_selected_size_btn.setText(String.format(getResources().getString(R.string.mx_common_ok_number), allSelectedFileName.size()));
        file_selected_size.setText(String.format(getResources().getString(R.string.mx_conversation_file_pick_select_size), WBSysUtils.getFileSize(sumSelectedSize)));
    }

    private void handleIntentData() {
        mOptMultiFileItem = getIntent().getBooleanExtra("MultiFileItem", true);
        mMaxCount = getIntent().getIntExtra("INTENT_KEY_FILE_MAX_SIZE", Integer.MAX_VALUE);
        // A "StartDirectory" value is kept only when it names an existing directory. Otherwise
        // startPath becomes null and the fallback below applies.
        if (getIntent().hasExtra("StartDirectory")) {
            startPath = getIntent().getStringExtra("StartDirectory");
            if (startPath != null && startPath.length() > 0) {
                File directory = new File(startPath);
                if (!directory.exists() || !directory.isDirectory()) {
                    startPath = null;
                }
            }
        }

        // Fallback order: "/" when external storage is not mounted; otherwise the storage root's
        // "/Download" folder if it exists, else the storage root itself.
        if (TextUtils.isEmpty(startPath)) {
            startPath = "/";
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                startPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                File dir = new File(startPath + "/Download");
                if (dir.exists()) {
                    startPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download";
                } else {
                    startPath = Environment.getExternalStorageDirectory().getAbsolutePath();

                }
            }

        }

        isFromDowView = getIntent().getBooleanExtra("from_docview", false);

        // The document-view flow overrides any "MultiFileItem" value and always selects a single
        // file.
        if (isFromDowView) {
            mOptMultiFileItem = false;
        }

        totalSize = getIntent().getIntExtra("mail_size", 0);
        fromMailSelect = getIntent().getBooleanExtra("select_from_mail",false);
    }

    private void complete() {
        // Nothing to return: it toasts and leaves the picker open, so single-select after a
        // refused add does not end the activity.
        if (allSelectedFilePath.isEmpty() || allSelectedFileName.isEmpty() ) {
            WBSysUtils.toast(FilePickerActivity.this, getString(R.string.mx_conversation_file_pick_empty), Toast.LENGTH_SHORT);
            return;
        }

        Intent data = new Intent();
        if (allSelectedFileName != null && !allSelectedFileName.isEmpty()) {
            boolean[] images = new boolean[allSelectedFileName.size()];
            boolean[] videos = new boolean[allSelectedFileName.size()];

            for (int i = 0; i < allSelectedFileName.size(); i++) {
                String fileName = allSelectedFileName.get(i);
                String fileExtension = getFileExtension(fileName);
                if (Arrays.asList(mVideoExtensions).contains(fileExtension)) {
                    videos[i] = true;
                } else if (Arrays.asList(mImagesExtensions).contains(fileExtension)) {
                    images[i] = true;
                }
            }
            FilePickerParcelObject parcelObject = new FilePickerParcelObject(allSelectedFilePath, allSelectedFileName, allSelectedFileOrignType, allSelectedFileDownloadUrl, images, videos, allSelectedFileName.size(), null, 0);
            data.putExtra(FilePickerParcelObject.class.getCanonicalName(), parcelObject);
        }
        // The result always carries RESULT_OK here, since the guard above returns when the
        // selection is empty.
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @SuppressLint("DefaultLocale")
    private String getFileExtension(String fileName) {
        // Returns the text after the last dot, lower-cased with the default locale. For example,
        // "a.tar.GZ" gives "gz", and a name without a dot gives "", which matches neither
        // extension list.
        int dotPosition = fileName.lastIndexOf(".");
        if (dotPosition == -1) {
            return "";
        }
        return fileName.substring(dotPosition + 1, fileName.length()).toLowerCase(Locale.getDefault());
    }

    @Override
    public void onBackPressed() {
        onBack();
    }

    /**
     * On the download tab, back finishes. On the local tab it climbs with goParentDir until the
     * current path equals startPath, "/" or the external storage root, then finishes. For example,
     * from startPath/x one press returns to startPath, and the next press finishes.
     */
    private void onBack() {
       if(isDownloadPart){
           finish();
       }else{
           if (TextUtils.equals(startPath, localFilePickScreen.getCurrentPath())
                   || TextUtils.equals("/", localFilePickScreen.getCurrentPath())
                   || TextUtils.equals(Environment.getExternalStorageDirectory().getAbsolutePath(),localFilePickScreen.getCurrentPath())) {
               finish();
           } else {
               localFilePickScreen.goParentDir();
           }
       }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        tabSwitcher.setLineWidth();
        tabSwitcher.doAnimation();
        tabSwitcher.invalidate();
    }
}
