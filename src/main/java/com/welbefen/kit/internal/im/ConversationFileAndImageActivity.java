/*
 * Shows the files and the images or videos exchanged in one conversation, in two tabs. onCreate
 * reads the conversation id, loads the Conversation record and wires the views, then DbReadTask
 * queries the messages on a background thread. It sorts image and video messages into the grid
 * list and everything else into the file list, and binds adapters once the query finishes.
 * CURRENT_TYPE is the shared tab state that drives both the tab colouring and which content pane
 * is visible. Item clicks open an image viewer, a video preview, a web document view or a
 * download, depending on message type, stored paths and the download-permission flag. Opened files
 * are marked as read through markReadMessage.
 */
package com.welbefen.kit.internal.im;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXConstants;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.assist.FileViewTool;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.MXUrlUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.XListView;
import com.welbefen.kit.internal.common.view.dialog.FileConversationClickDialog;
import com.welbefen.kit.internal.im.adapter.ConversationFileAdapter;
import com.welbefen.kit.internal.im.adapter.ConversationImageAdapter;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.runtimepermission.PermissionListener;
import com.welbefen.kit.runtimepermission.PermissionRequest;
import com.welbefen.kit.ui.chat.internal.MessageReadMarker;
import com.welbefen.kit.ui.widget.gallery.ConversationImageDetailActivity;
import com.welbefen.kit.utils.ThemeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConversationFileAndImageActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

    /**
     * Tab identifiers stored in CURRENT_TYPE and compared with TextUtils.equals.
     */
    private static final String FILE_TYPE = "conversation_file";
    private static final String IMAGE_TYPE = "conversation_image";

    private TextView fileText;
    private TextView imageText;
    private View conversation_file_bg;
    private View conversation_image_bg;
    private XListView conversationFileListview;
    private GridView conversation_imgae_gridview;
    private LinearLayout search_btn;
    private LinearLayout noFile;
    private LinearLayout noImage;
    private RelativeLayout conversation_file_btn_layout;
    private RelativeLayout conversation_image_btn_layout;
    private RelativeLayout conversation_file_content_layout;
    private RelativeLayout conversation_image_content_layout;

    /**
     * Starts on the file tab, so the first screen shows the file list and the search button.
     */
    private String CURRENT_TYPE = FILE_TYPE;
    private int conversationID;
    private int current_user_id;

    private ImageButton leftbutton;
    private List<ConversationMessage> fileList = new ArrayList<ConversationMessage>();
    private ConversationFileAdapter fileAdapter;
    private ConversationImageAdapter imageAdapter;
    private List<ConversationMessage> imageList = new ArrayList<ConversationMessage>();

    private ProgressDialog progress;

    private Conversation mConversation;

    private PermissionRequest permissionRequest;
    /**
     * Starting at -1 makes the first item click always pass the 500 ms debounce in onItemClick.
     */
    private long lastClickTimestamp = -1;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.mx_conversation_file_imgae);
        // The current identity id must be known before handleIntentData, since the conversation
        // lookup and the message query are keyed by it.
        current_user_id = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();

        handleIntentData();
        findById();
        setOnClick();
        setTabBg();
        setContent();
        new DbReadTask().execute();
    }

    private void handleIntentData() {
        // -999 is used when the intent carries no conversation id; the lookup then runs with that
        // value and mConversation may be null, which markReadMessage tolerates.
        conversationID = this.getIntent().getIntExtra("Conversation_id", -999);
        mConversation = DBStoreHelper.getInstance(this).queryConversationByID(conversationID, current_user_id);
    }

    private void findById() {
        leftbutton = (ImageButton) findViewById(R.id.title_left_button);
        leftbutton.setVisibility(View.VISIBLE);
        conversation_file_btn_layout = (RelativeLayout) findViewById(R.id.conversation_file_btn_layout);
        conversation_image_btn_layout = (RelativeLayout) findViewById(R.id.conversation_image_btn_layout);
        conversation_file_bg = findViewById(R.id.conversation_file_bg);
        conversation_image_bg = findViewById(R.id.conversation_image_bg);
        conversation_file_content_layout = (RelativeLayout) findViewById(R.id.conversation_file_content_layout);
        conversation_image_content_layout = (RelativeLayout) findViewById(R.id.conversation_image_content_layout);

        permissionRequest = new PermissionRequest(this);
        search_btn = (LinearLayout) findViewById(R.id.search_btn);
        noFile = (LinearLayout) findViewById(R.id.noFile);
        noImage = (LinearLayout) findViewById(R.id.noImage);
        conversationFileListview = (XListView) findViewById(R.id.conversation_file_listview);
        conversation_imgae_gridview = (GridView) findViewById(R.id.conversation_imgae_gridview);
        // Pull-to-refresh and load-more are switched off because the whole list is loaded once by
        // DbReadTask.
        conversationFileListview.setPullRefreshEnable(false);
        conversationFileListview.setPullLoadEnable(false);

        fileText = (TextView) findViewById(R.id.conversation_file_text);
        imageText = (TextView) findViewById(R.id.conversation_image_text);
    }

    private void setOnClick() {
        leftbutton.setOnClickListener(this);
        conversation_file_btn_layout.setOnClickListener(this);
        conversation_image_btn_layout.setOnClickListener(this);
        search_btn.setOnClickListener(this);
        conversation_imgae_gridview.setOnItemClickListener(this);
        conversationFileListview.setOnItemClickListener(this);
    }

    /**
     * 设置tab 的选中颜色
     */
    private void setTabBg() {
        // The selected tab uses the full theme colour, and the other tab uses the same colour at
        // 0.3 alpha for both text and underline.
        String themeColor = ThemeUtils.getThemeGroupColorString(this, "group-1");
        int disableColor = Color.parseColor(ThemeUtils.changeColorAlpha(themeColor, 0.3f));
        if (TextUtils.equals(CURRENT_TYPE, FILE_TYPE)) {
            fileText.setTextColor(Color.parseColor(themeColor));
            imageText.setTextColor(disableColor);
            conversation_file_bg.setBackgroundColor(Color.parseColor(themeColor));
            conversation_image_bg.setBackgroundColor(disableColor);
        } else if (TextUtils.equals(CURRENT_TYPE, IMAGE_TYPE)) {
            fileText.setTextColor(disableColor);
            imageText.setTextColor(Color.parseColor(themeColor));
            conversation_file_bg.setBackgroundColor(disableColor);
            conversation_image_bg.setBackgroundColor(Color.parseColor(themeColor));
        }
    }

    /**
     * 设置底部listview和grideview
     */
    private void setContent() {
        // The search button only shows on the file tab, since it opens a file search for this
        // conversation.
        if (TextUtils.equals(CURRENT_TYPE, FILE_TYPE)) {
            conversation_file_content_layout.setVisibility(View.VISIBLE);
            conversation_image_content_layout.setVisibility(View.GONE);
            search_btn.setVisibility(View.VISIBLE);
        } else if (TextUtils.equals(CURRENT_TYPE, IMAGE_TYPE)) {
            conversation_file_content_layout.setVisibility(View.GONE);
            conversation_image_content_layout.setVisibility(View.VISIBLE);
            search_btn.setVisibility(View.GONE);
        }

    }

    /**
     * 获取文件和图片列表
     */
    private void setFileAndImageList() {
        // Called from DbReadTask's background thread. Both lists are cleared first, so a second
        // run does not duplicate entries. Messages typed "image" or "video" go to the grid; any
        // other type, including null, goes to the file list. Only the image list is reversed: a
        // query result of [image A, file F, video V] gives imageList [V, A] and fileList [F].
        List<ConversationMessage> msgs = DBStoreHelper.getInstance(this).querryFileAndImageByID(current_user_id, conversationID);
        imageList.clear();
        fileList.clear();
        if (msgs.size() != 0) {
            for (ConversationMessage msg : msgs) {
                if (TextUtils.equals("image", msg.getMessage_type())||TextUtils.equals("video", msg.getMessage_type())) {
                    imageList.add(msg);
                } else {
                    fileList.add(msg);
                }
            }
            Collections.reverse(imageList);
        }
    }

    /**
     * 设置adapter
     */
    private void setData() {
        //文件列表
        if (fileList.size() == 0) {
            // An empty list shows its placeholder and hides the view. Otherwise a new adapter is
            // built over the shared list each time setData runs.
            noFile.setVisibility(View.VISIBLE);
            conversationFileListview.setVisibility(View.GONE);
        } else {
            noFile.setVisibility(View.GONE);
            conversationFileListview.setVisibility(View.VISIBLE);
            fileAdapter = new ConversationFileAdapter(ConversationFileAndImageActivity.this, fileList);
            conversationFileListview.setAdapter(fileAdapter);
        }

        //图片列表
        if (imageList.size() == 0) {
            noImage.setVisibility(View.VISIBLE);
            conversation_imgae_gridview.setVisibility(View.GONE);
        } else {
            noImage.setVisibility(View.GONE);
            conversation_imgae_gridview.setVisibility(View.VISIBLE);
            imageAdapter = new ConversationImageAdapter(ConversationFileAndImageActivity.this, imageList);
            conversation_imgae_gridview.setAdapter(imageAdapter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_left_button) {
            this.finish();
        } else if (v.getId() == R.id.conversation_file_btn_layout) {
            // Switching tabs only changes colours and visibility; the lists are not reloaded.
            CURRENT_TYPE = FILE_TYPE;
            setTabBg();
            setContent();
        } else if (v.getId() == R.id.conversation_image_btn_layout) {
            CURRENT_TYPE = IMAGE_TYPE;
            setTabBg();
            setContent();
        } else if (v.getId() == R.id.search_btn) {
            // The search screen receives the conversation id under the same extra key this screen
            // reads.
            Intent intent = new Intent(this, ConversationFileSearchActivity.class);
            intent.putExtra("Conversation_id", conversationID);
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks within 500 ms of the last accepted click are dropped, and the dropped click does
        // not reset the timer. For example, after an accepted click at 1000, a click at 1400 is
        // ignored (400 ≤ 500) and one at 1600 is accepted. Math.abs also rejects clicks when the
        // clock has moved back by up to 500 ms.
        long timeStamp = System.currentTimeMillis();
        if (Math.abs(timeStamp - lastClickTimestamp) <= 500) {
            return;
        }
        lastClickTimestamp = timeStamp;

        if (parent.getId() == R.id.conversation_imgae_gridview) {
            //跳转的大图contentMessage
            if (TextUtils.equals(imageList.get(position).getMessage_type(), "image")) {
                Intent intent = new Intent(this, ConversationImageDetailActivity.class);
                intent.putExtra(ConversationImageDetailActivity.TARGET_CONVERSATION_MESSAGE, imageList.get(position));
                intent.putExtra("activity_start_anim", MXConstants.MXActivityStartAnim.ACTIVITY_START_ALPHA);
                intent.putExtra("intent_key_to_image_details", true);
                startActivity(intent);
                //跳转到视频详情
            } else if (TextUtils.equals(imageList.get(position).getMessage_type(), "video")) {
                ConversationMessage contentMessage = imageList.get(position);
                Intent intent = new Intent(this, ConversationMessageRecordPreviewActivity.class);
                intent.putExtra("fileId", contentMessage.getFile_id());

                String thumbnail_url = contentMessage.getThumbnail_url();
                if (!TextUtils.isEmpty(thumbnail_url) && new File(thumbnail_url.replace("file://", "")).exists()) {
                    intent.putExtra("thumbnail_url", thumbnail_url);
                } else {
                    intent.putExtra("thumbnail_url", MXUrlUtils.inspectUrl(contentMessage.getAdaptUrl()));
                }

                String local_file_path = contentMessage.getLocalFileUrl();
                // The video source is chosen in order: existing local file, then existing preview
                // file, then a download. When none applies and there is no download URL, the click
                // returns without opening anything.
                if (!TextUtils.isEmpty(local_file_path) && new File(local_file_path.replace("file://", "")).exists()) {
                    //如果本地文件存在则不需要预览
                    intent.putExtra("previewFilePath", local_file_path);
                    intent.putExtra("is_preview", false);
                } else {
                    //预览文件路径存在，则采用此路径，否则预览下载路径
                    if (contentMessage.getPreview_url() != null && !"".equals(contentMessage.getPreview_url()) && new File(contentMessage.getPreview_url()).exists()) {
                        intent.putExtra("previewFilePath", contentMessage.getPreview_url());
                        intent.putExtra("is_preview", false);
                    } else {
                        if (contentMessage.getDownload_url() == null || "".equals(contentMessage.getDownload_url())) {
                            return;
                        }
                        String fileName_right = contentMessage.getName();
                        // The suffix runs from the last dot to the end of the message name,
                        // inclusive. For example, name "clip.mp4" with file id 42 gives "42.mp4",
                        // and a name without a dot gives "42".
                        String suffix = fileName_right.lastIndexOf(".") >= 0 ? fileName_right.substring(fileName_right.lastIndexOf("."), fileName_right.length()) : "";
                        String fileName = contentMessage.getFile_id() + suffix;
                        intent.putExtra("fileName", fileName);
                        intent.putExtra("is_preview", false);
                        intent.putExtra("message_id", contentMessage.getMessage_id());
                        intent.putExtra("conversation_id", conversationID);
                        intent.putExtra("video_donwload_url", contentMessage.getDownload_url());
                        // The message size is passed as a double under "video_length" for the
                        // preview screen.
                        intent.putExtra("video_length", Double.valueOf(contentMessage.getSize()).doubleValue());
                    }
                }
                this.startActivity(intent);
            }
        } else if (parent.getId() == R.id.conversation_file_listview) {
            ConversationMessage msg = fileList.get(position);
            // 判断文件下载权限
            boolean isAllowFileDownload = MXUIEngine.getInstance().getChatManager().isFileDownloadEnabled();
            //根据文件的Owaurl 显示对话框
            if (isAllowFileDownload && !TextUtils.isEmpty(msg.getOwa_url())) {
                int current_id = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
                FileConversationClickDialog dialog = new FileConversationClickDialog(this, msg, current_id,
                        6, 1);
                if(!dialog.isShowing()) {
                    dialog.show();
                }
            } else if (!TextUtils.isEmpty(msg.getOwa_url())) {
                // The stored web-view URL is appended to the configured server host, and the
                // message is marked read because the content is being viewed.
                MXWebActivity.loadUrl(this, MXKit.getInstance().getKitConfiguration().getServerHost() + msg.getOwa_url());
                markReadMessage(msg);
            } else   //download
            {
                if (isAllowFileDownload) {
                    FileViewTool tool = new FileViewTool(this);
                    if (msg.getDownload_url() == null) {
                        return;
                    }
                    if (msg.getDownload_url().startsWith("file://")) {
                        tool.show(msg.getDownload_url().replaceFirst("file://", ""), msg.getContent_type(), this);
                        markReadMessage(msg);
                        return;
                    }
                    WBSysUtils.downloadConversationFile(this, msg, true);
                } else {
                    // Downloads are disabled and no web-view URL exists, so the user only gets a
                    // toast.
                    WBSysUtils.toast(this, R.string.mx_error_file_download_forbidden, Toast.LENGTH_SHORT);
                }
            }
        }
    }

    /**
     * 开启加载页
     */
    private void startProgress() {
        // The dialog is created once and reused. It is not cancelable, so the user waits until
        // DbReadTask closes it.
        if (progress == null) {
            progress = new ProgressDialog(this);
            progress.setMessage("努力加载中...");
            progress.setCancelable(false);
        }
        progress.show();
    }

    /**
     * 关闭加载页
     */
    private void closeProgress() {
        // Called only from onPostExecute, after onPreExecute has already created the dialog
        // through startProgress.
        if (progress.isShowing()) {
            progress.cancel();
        }
    }

    /**
     * Does nothing when the conversation record was not found. Non-secret messages are marked read
     * normally. For secret messages, when the chat manager's isNotDelSecretMsgByLocal flag is set,
     * destroySyncAfterMarkRead is used with the file id as a string; otherwise they are also
     * marked read normally.
     */
    private void markReadMessage(ConversationMessage message) {
        if (mConversation == null) {
            return;
        }
        if (!message.isSecretChat()) {
            MessageReadMarker.getInstance().markRead(this, message, mConversation.isMultiUser(), message.isSecretChat(), mConversation.isOCUConversation());
        } else {
            if (MXUIEngine.getInstance().getChatManager().isNotDelSecretMsgByLocal()) {
                MessageReadMarker.getInstance().destroySyncAfterMarkRead(this, message, String.valueOf(message.getFile_id()), mConversation.isMultiUser(), message.isSecretChat(), mConversation.isOCUConversation());
            } else {
                MessageReadMarker.getInstance().markRead(this, message, mConversation.isMultiUser(), message.isSecretChat(), mConversation.isOCUConversation());
            }
        }
    }

    /**
     * onPreExecute shows the progress dialog on the UI thread, doInBackground fills both lists off
     * it, and onPostExecute closes the dialog and binds the adapters back on the UI thread.
     */
    class DbReadTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... params) {
            //读数据库获取文件列表和图片列表
            setFileAndImageList();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            closeProgress();
            //设置适配器
            setData();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //开启等待页
            startProgress();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Storage write permission is requested on every start. Granting needs no action, while a
        // denial and a rationale request both show the same dialog listing the denied permissions.
        permissionRequest.requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionListener() {
            @Override
            public void onGranted() {

            }

            @Override
            public void onDenied(List<String> deniedPermissions) {
                PermissionRequest.showDialog(ConversationFileAndImageActivity.this, PermissionRequest.deniedPermissionToMsg(deniedPermissions));
            }

            @Override
            public void onShouldShowRationale(List<String> deniedPermissions) {
                PermissionRequest.showDialog(ConversationFileAndImageActivity.this, PermissionRequest.deniedPermissionToMsg(deniedPermissions));
            }
        });
    }
}
