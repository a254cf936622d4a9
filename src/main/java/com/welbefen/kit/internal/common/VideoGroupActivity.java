/*
 * Groups the device's MediaStore videos by bucket and shows each group with a count, a thumbnail
 * and its newest add date, then passes the pick result back to its caller. initLayout reads the
 * selection limits from the intent, wires the grid and starts MyThread. MyThread builds the group
 * list off the main thread with getVideoGroups and posts it to the main-thread handler, which
 * refills data and refreshes the adapter. Tapping a group opens VideoActivity with request code 5
 * and the same limit extras. onActivityResult passes an OK result through and closes this screen
 * as well.
 */
package com.welbefen.kit.internal.common;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.health.BaseActivity;
import com.welbefen.kit.internal.common.adapter.VideoGroupAdapter;
import com.welbefen.kit.internal.common.bean.VideoGroupItem;
import com.welbefen.kit.ui.widget.skin.MXThemeTitleBarButton;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 视频分组页面
 */
public class VideoGroupActivity extends BaseActivity {
    /**
     * Request code that onActivityResult handles the same way as 5.
     */
    public static final int MY_SELECT_PIC = 21;
    private GridView mGvVideo;

    private Handler mHandler = null;// 主线程Handler
    /**
     * Passed to the adapter and refilled in place by MyThread's posted runnable before
     * notifyDataSetChanged; the item click reads it by grid position.
     */
    private List<VideoGroupItem> data = new ArrayList<VideoGroupItem>();// 用于确定文件夹顺序
    /**
     * Keyed by bucket id. The first row seen for a bucket supplies the item's id, name, date and
     * thumbnail, and under DATE_ADDED DESC order that row is the bucket's newest video.
     */
    private Map<String, VideoGroupItem> dataMap = new HashMap<String, VideoGroupItem>();// 存放Folder
    /**
     * Uses the same keys as dataMap and counts only rows whose file length is non-zero.
     */
    private Map<String, Integer> dataCountMap = new HashMap<String, Integer>();// 存放Folder中视频数量
    private VideoGroupAdapter adapter;
    private MyThread mThread;
    private ContentResolver cr = null;
    private int attachmentsSize;
    private int imageMaxSize;
    private boolean isMaxSizeEnable;
    private boolean isMultiSelectVideo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mx_sd_card_media_folder);
        initLayout();
    }

    private void initLayout() {
        // Same keys and defaults as VideoActivity, forwarded unchanged when a group is opened.
        attachmentsSize = getIntent().getIntExtra(VideoActivity.INTENT_KEY_CURRENT_ATTACHMENTS_SIZE, 0);
        isMaxSizeEnable = getIntent().getBooleanExtra(VideoActivity.IS_MAX_SIZE_ENABLE, true);
        imageMaxSize = getIntent().getIntExtra(VideoActivity.INTENT_KEY_IMAGE_MAX_SIZE, 9);
        isMultiSelectVideo = getIntent().getBooleanExtra("is_multi_select", true);

        cr = this.getContentResolver();
        ImageButton ib_back = (ImageButton) findViewById(R.id.title_left_button);
        TextView tv_title = (TextView) findViewById(R.id.title_name);
        MXThemeTitleBarButton tv_cancel = (MXThemeTitleBarButton) findViewById(R.id.title_right_cancel_button);
        // The back arrow is hidden, and the right-hand cancel button closes the screen instead.
        ib_back.setVisibility(View.GONE);
        tv_title.setVisibility(View.VISIBLE);
        tv_cancel.setVisibility(View.VISIBLE);
        tv_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_title.setText(R.string.mx_video_title);

        // 绑定布局
        mGvVideo = (GridView) findViewById(R.id.media_gv);
        adapter = new VideoGroupAdapter(VideoGroupActivity.this, data);
        mGvVideo.setAdapter(adapter);

        mGvVideo.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes data directly, so this depends on the adapter showing data
                // in the same order.
                VideoGroupItem item = data.get(position);
                Intent intent = new Intent(VideoGroupActivity.this, VideoActivity.class);
                intent.putExtra("select_video_item_id", item.getGroupID());
                intent.putExtra("is_multi_select", isMultiSelectVideo);
                intent.putExtra(VideoActivity.INTENT_KEY_CURRENT_ATTACHMENTS_SIZE, attachmentsSize);
                intent.putExtra(VideoActivity.IS_MAX_SIZE_ENABLE, isMaxSizeEnable);
                intent.putExtra(VideoActivity.INTENT_KEY_IMAGE_MAX_SIZE, imageMaxSize);
                // onActivityResult matches request code 5 to pass the selection on.
                startActivityForResult(intent, 5);
            }
        });
        // Created on the main thread before the thread starts, so MyThread finds it set and its
        // posts run on the UI thread.
        mHandler = new Handler();
        mThread = new MyThread(this);
        mThread.start();
    }

    private List<VideoGroupItem> getVideoGroups() {
        String[] projection = {MediaStore.Video.Media.DATE_ADDED,
                        MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                        MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID};
        // An empty selection matches every video row, and the newest additions come first.
        Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                        "", null, MediaStore.Video.Media.DATE_ADDED + " DESC");
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String key = cursor.getString(cursor
                                .getColumnIndex(MediaStore.Video.Media.BUCKET_ID));
                File file = new File(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)));
                // File.length returns 0 for a missing file too, so rows whose file is empty or
                // missing on disk are skipped and not counted.
                if (file.length() == 0) {
                    continue;
                }
                if (dataMap.containsKey(key)) {// 如果key存在
                    // Later rows for a bucket only raise its count. For example, three non-empty
                    // videos in one bucket give a count of 3 and keep the first, newest row's name
                    // and thumbnail.
                    int value = dataCountMap.get(key);
                    dataCountMap.put(key, value + 1);
                } else {// 不存在
                    VideoGroupItem videoGroupItem = new VideoGroupItem();
                    videoGroupItem.setID(cursor.getInt(cursor
                                    .getColumnIndex(MediaStore.Video.Media._ID)));
                    videoGroupItem.setGroupID(key);
                    videoGroupItem
                                    .setName(cursor.getString(cursor
                                                    .getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)));
                    videoGroupItem.setLatestDateAdded(cursor.getInt(cursor
                                    .getColumnIndex(MediaStore.Video.Media.DATE_ADDED)));
                    videoGroupItem.setGroupThumbnailPath(cursor.getString(cursor
                                    .getColumnIndex(MediaStore.Video.Media.DATA)));
                    dataMap.put(key, videoGroupItem);
                    dataCountMap.put(key, 1);
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        List<VideoGroupItem> list = new ArrayList<VideoGroupItem>();
        for (Map.Entry<String, VideoGroupItem> item : dataMap.entrySet()) {
            VideoGroupItem videoGroupItem = item.getValue();
            // Groups with a missing or empty name, or a name starting with "drawable-", are hidden,
            // though they still count in the maps.
            if (videoGroupItem.getName() != null && !"".equals(videoGroupItem.getName())
                            && !videoGroupItem.getName().startsWith("drawable-")) {
                // The count is copied into the item only for groups that are shown.
                videoGroupItem.setGroupPictureCount(dataCountMap.get(videoGroupItem.getGroupID()));
                list.add(videoGroupItem);
            }
        }
        // Sorts newest first. For dates 200 and 150, compare returns 150 - 200 = -50, so the group
        // dated 200 comes first.
        Collections.sort(list, new Comparator<VideoGroupItem>() {
            @Override
            public int compare(VideoGroupItem obj1, VideoGroupItem obj2) {
                return obj2.getLatestDateAdded() - obj1.getLatestDateAdded();
            }
        });
        return list;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 99 keeps this screen open and sets no result.
        if (resultCode == 99) {
            return;
        }
        // A cancel from VideoActivity, including its back key, closes this screen too, so the
        // caller also receives a cancel.
        if (resultCode == RESULT_CANCELED) {
            finish();
            return;
        }
        // The child's Intent, with its path arrays or single path, becomes this screen's result
        // unchanged.
        if (resultCode == RESULT_OK && requestCode == 5) {
            setResult(RESULT_OK, data);
            finish();
        } else if (resultCode == RESULT_OK && requestCode == 21) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.clearBitMap();
        }
        if (mHandler != null) {
            // Once the field is null, a MyThread that reads it afterwards posts nothing.
            mHandler = null;
        }
    }

    /**
     * Holds the activity only through a weak reference, like the VideoActivity thread.
     */
    static class MyThread extends Thread {
        private WeakReference<VideoGroupActivity> weakReference;

        public MyThread(VideoGroupActivity videoGroupActivity) {
            weakReference = new WeakReference<VideoGroupActivity>(videoGroupActivity);
        }

        @Override
        public void run() {
            // The looper is prepared here and quit before loop, so loop returns at once and the
            // thread ends.
            Looper.prepare();// 初始化Looper
            // 在本线程查询视频分组，再通过主线程Handler刷新列表
            final VideoGroupActivity activity = weakReference.get();
            final List<VideoGroupItem> groups = activity != null ? activity.getVideoGroups() : null;
            // The handler is null when the activity was collected or its onDestroy already ran,
            // and in that case nothing is posted.
            Handler handler = activity != null ? activity.mHandler : null;
            if (groups != null && handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.data.clear();
                        activity.data.addAll(groups);
                        activity.adapter.notifyDataSetChanged();
                    }
                });
            }
            Looper.myLooper().quit();
            Looper.loop();
        }
    }
}
