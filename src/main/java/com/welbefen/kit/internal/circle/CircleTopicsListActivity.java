/*
 * Shows a list of circle topics with paging and a debounced search box. initTopics loads the first
 * page with sinceId -1. Scrolling to rest at the bottom calls continueLoad for the page after the
 * last topic's id. Typing posts a message to searchHandler, which either reloads the list or runs
 * a search. Every path fills the shared topics list, and prepareData copies it into adapterData
 * for the adapter. The static searchRefCount counts searches in flight and blocks paging while it
 * is nonzero, and searchSeq with searchClearSeq lets replies from outdated or cleared searches be
 * dropped.
 */
package com.welbefen.kit.internal.circle;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.core.concurrent.ThreadPoolManager;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.circle.adapter.MessageTopicAdapter;
import com.welbefen.kit.internal.common.bean.circle.TopicAttachmentPO;
import com.welbefen.kit.internal.core.service.WBMessageService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 话题列表
 */
public class CircleTopicsListActivity extends BaseActivity {
    /**
     * Static, so it is shared by every instance of this activity. It counts searches that have
     * started, have not replied yet and were not cancelled by clearing the box. Paging runs only
     * while it is 0, and clearing the box or tapping the remove icon sets it back to 0.
     */
    static private int searchRefCount = 0;
    private ImageButton leftButton;
    private TextView titeName;

    private WBMessageService service;

    private ListView list;
    private ProgressBar firstloading;
    private ImageView nodata; // 没有数据显示画面
    /**
     * The list handed to the adapter. Only prepareData changes it, by copying from topics, so the
     * adapter sees new topics only after prepareData has run.
     */
    private List<TopicAttachmentPO> adapterData = new ArrayList<TopicAttachmentPO>();
    /**
     * Working list filled by the first page, by appended pages or by search results. The id of its
     * last element is the sinceId for the next page.
     */
    private List<TopicAttachmentPO> topics = new ArrayList<TopicAttachmentPO>();

    private MessageTopicAdapter adapter;
    private Handler searchHandler = null;
    private ImageView remove_icon; // 删除按钮
    private EditText searchName; // 搜索
    /**
     * Time of the last non-empty text change, used to decide whether the still-pending search
     * should be cancelled.
     */
    private long searchTimestamp = 0;
    private int searchSeq = 0; // id of the latest search sent
    /**
     * A reply whose seq is at most this value is discarded. For example, if three searches were
     * sent (searchSeq 3) and the box is then cleared, this becomes 3, so replies for seq 1 to 3
     * are ignored and the next search gets seq 4.
     */
    private int searchClearSeq = 0; // id of the last search sent before the box was cleared

    /**
     * Becomes true only after a non-empty first page or next page. Search results, empty pages and
     * failures set it to false, and the scroll listener also clears it before sending a request.
     */
    private boolean isNeedContinueLoad = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard hidden when the screen opens, and keeps the layout from resizing when
        // the keyboard appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        setContentView(R.layout.mx_message_topic_list);
        service = new WBMessageService();
        // UI
        leftButton = (ImageButton) findViewById(R.id.title_left_button);
        this.titeName = (TextView) findViewById(R.id.title_name);

        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                CircleTopicsListActivity.this.finish();
            }
        });

        list = (ListView) findViewById(R.id.list);
        firstloading = (ProgressBar) findViewById(R.id.firstloading);

        nodata = (ImageView) findViewById(R.id.nodata);
        // 搜索
        searchName = (EditText) findViewById(R.id.searchName);
        remove_icon = (ImageView) findViewById(R.id.remove_icon);
        searchName.setHint(R.string.mx_hint_search_topic);
        // The cursor stays hidden until the box is tapped.
        searchName.setCursorVisible(false);
        searchName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchName.setCursorVisible(true);
            }
        });

        // The adapter is bound to this adapterData instance, so that list is only ever cleared and
        // refilled, never reassigned.
        adapter = new MessageTopicAdapter(this, adapterData, 0);
        list.setAdapter(adapter);

        titeName.setText(R.string.mx_work_circle_message_topics);

        // 隐藏软键盘
        list.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (searchName != null) {
                    InputMethodManager m = (InputMethodManager) CircleTopicsListActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard on any touch of the list. Returning false leaves the
                    // touch to the list, so scrolling and clicks still work.
                    m.hideSoftInputFromWindow(searchName.getWindowToken(), 0);
                }
                return false;
            }
        });

        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 滚动停在列表底部时加载更多
                if (scrollState == SCROLL_STATE_IDLE && list.getLastVisiblePosition() == (list.getCount() - 1)) {
                    if (isNeedContinueLoad) {
                        if (CircleTopicsListActivity.searchRefCount == 0) {
                            continueLoad();
                            // Cleared right after the request so that later idle events at the
                            // bottom don't ask for the same page again. The callback sets it again
                            // when a non-empty page arrives.
                            isNeedContinueLoad = false;
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        searchName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only text counts as empty.
                if (s.toString().trim().length() == 0) {
                    remove_icon.setVisibility(View.GONE);
                    searchRefCount = 0;
                    // Marks every search sent so far as outdated, so both late replies and
                    // searches still queued on the pool are ignored.
                    searchClearSeq = searchSeq;
                    searchHandler.removeMessages(0);
                    Message msg = searchHandler.obtainMessage(0, s.toString());
                    // Sent without delay. The handler sees a blank condition and reloads the first
                    // page through initTopics.
                    searchHandler.sendMessage(msg);
                } else {
                    remove_icon.setVisibility(View.VISIBLE);

                    long nowTimestamp = System.currentTimeMillis();
                    // Debounce. For example, "a" typed at t=0 and "ab" at t=300 ms: the pending
                    // "a" is cancelled, and "ab" runs at t=800. If 500 ms or more have passed, the
                    // earlier search has usually already fired.
                    if ((nowTimestamp - searchTimestamp) < 500L) {
                        searchHandler.removeMessages(0);
                    }

                    searchTimestamp = nowTimestamp;

                    Message msg = searchHandler.obtainMessage(0, s.toString());
                    searchHandler.sendMessageDelayed(msg, 500L);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        remove_icon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                nodata.setVisibility(View.GONE);
                // setText("") triggers the watcher's empty branch, which reloads the unfiltered
                // list.
                searchName.setText("");
                searchRefCount = 0;
            }
        });

        // A no-argument Handler binds to the looper of the creating thread, here the main thread,
        // and all messages use what 0. It is assigned in onCreate before the user can type, which
        // the watcher needs because it calls searchHandler.
        searchHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                final String condition = (String) msg.obj;
                if (condition == null || condition.trim().length() == 0) {
                    initTopics();
                } else {
                    // The seq is taken on the main thread when the delayed message fires, so seq
                    // order follows the order in which searches actually start.
                    final int seq = ++searchSeq;
                    ThreadPoolManager.getGlobalSingleThreadPool().submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The pool task only posts back to the UI thread, so the counters,
                                // topics and views are all changed on that thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The box was cleared between queuing this search and
                                        // running it, so the search is skipped and nothing is
                                        // counted.
                                        if (seq <= searchClearSeq) {
                                            return;
                                        }
                                        // Counted before the request. Each success or failure that
                                        // passes the stale check decrements it, and the spinner
                                        // hides when the count reaches 0.
                                        searchRefCount++;
                                        firstloading.setVisibility(View.VISIBLE);
                                        // Cleared before each search. Replies from older searches
                                        // are ignored, so only the latest search fills the list.
                                        topics.clear();
                                        service.searchMessageTopic(condition, new WBViewCallBack(CircleTopicsListActivity.this) {
                                            @Override
                                            public void success(Object obj) {
                                                if (seq <= searchClearSeq) {
                                                    return;
                                                }
                                                searchRefCount--;
                                                if (searchRefCount == 0) {
                                                    firstloading.setVisibility(View.GONE);
                                                }
                                                // Older searches that are not cleared still
                                                // decrement the counter but don't touch the list, so
                                                // only the newest search fills it.
                                                if (seq != searchSeq) {
                                                    return;
                                                }
                                                if (obj != null) {
                                                    List<TopicAttachmentPO> returnMessages = (List<TopicAttachmentPO>) obj;
                                                    if (returnMessages != null && !returnMessages.isEmpty()) {
                                                        topics.addAll(returnMessages);
                                                    }
                                                }
                                                // Search results are never paged.
                                                isNeedContinueLoad = false;
                                                prepareData();
                                            }

                                            @Override
                                            public void failure(MXError error) {
                                                super.failure(error);
                                                // A stale failure skips the decrement, because
                                                // clearing already reset the counter to 0.
                                                if (seq <= searchClearSeq) {
                                                    return;
                                                }
                                                searchRefCount--;
                                                if (searchRefCount == 0) {
                                                    firstloading.setVisibility(View.GONE);
                                                }
                                            }
                                        });
                                    }
                                });
                            } catch (Exception e) {
                                MXLog.e("mx_app_warning", e);
                            }
                        }
                    });

                }
            }
        };
        initTopics();
    }

    /**
     * Copies topics into the adapter's own list. When the result is empty, the empty image shows.
     */
    private void prepareData() {
        adapterData.clear();
        adapterData.addAll(topics);

        if (adapterData.isEmpty()) {
            nodata.setVisibility(View.VISIBLE);
        } else {
            nodata.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();

    }

    /**
     * Loads the first page with sinceId -1. A non-empty reply replaces topics and enables paging.
     * An empty or null reply leaves topics as they were and disables paging, and prepareData runs
     * in both cases. A failure only hides the spinner and stops paging.
     */
    public void initTopics() {
        firstloading.setVisibility(View.VISIBLE);
        nodata.setVisibility(View.GONE);
        service.getTopicsList(-1, new WBViewCallBack(CircleTopicsListActivity.this) {
            @Override
            public void success(Object obj) {
                firstloading.setVisibility(View.GONE);
                if (obj != null) {
                    List<TopicAttachmentPO> returnMessages = (List<TopicAttachmentPO>) obj;
                    if (returnMessages != null && !returnMessages.isEmpty()) {
                        topics.clear();
                        topics.addAll(returnMessages);
                        isNeedContinueLoad = true;
                    } else {
                        isNeedContinueLoad = false;
                    }
                } else {
                    isNeedContinueLoad = false;
                }
                prepareData();
            }

            @Override
            public void failure(MXError error) {
                isNeedContinueLoad = false;
                firstloading.setVisibility(View.GONE);
                super.failure(error);
            }
        });
    }

    synchronized private void continueLoad() {
        // The id of the last topic, or -1 when the list is empty or its last entry is null. -1 is
        // the same value initTopics sends for the first page.
        int sinceId = -1;
        if (!topics.isEmpty()) {
            TopicAttachmentPO topic = topics.get(topics.size() - 1);
            if (topic != null) {
                sinceId = topic.getId();
            }
        }
        // No page request is sent while a search is in flight.
        if (searchRefCount > 0) {
            return;
        }

        firstloading.setVisibility(View.VISIBLE);
        service.getTopicsList(sinceId, new WBViewCallBack(CircleTopicsListActivity.this) {

            @Override
            public void success(Object obj) {
                firstloading.setVisibility(View.GONE);
                // If a search started while this request was pending, the page is dropped and
                // paging stops.
                if (obj != null && searchRefCount == 0) {
                    List<TopicAttachmentPO> pageTopics = (List<TopicAttachmentPO>) obj;
                    if (!pageTopics.isEmpty()) {
                        topics.addAll(pageTopics);
                        prepareData();
                        isNeedContinueLoad = true;
                    } else {
                        isNeedContinueLoad = false;
                    }
                } else {
                    isNeedContinueLoad = false;
                }
            }

            @Override
            public void failure(MXError error) {
                isNeedContinueLoad = false;
                super.failure(error);
                firstloading.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back closes the screen directly, without passing through the base class.
            case KeyEvent.KEYCODE_BACK:
                CircleTopicsListActivity.this.finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
