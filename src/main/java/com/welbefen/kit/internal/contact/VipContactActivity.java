/*
 * Shows the current identity's VIP contacts, sorted by pinyin, with a side letter index, a
 * debounced search box and long-press removal. loadData reads the local VIP list; until the first
 * server sync finishes (isInitLoaded) it also calls requestVipData, whose callback sets the flag
 * and calls loadData again. Later calls only re-sort and rebuild the index. vipData is the single
 * list shared by the adapter, the index maps and every handler, and it is only changed on the UI
 * thread. Typing posts messages to searchHandler, which filters on a background executor and swaps
 * results in on the UI thread.
 */
package com.welbefen.kit.internal.contact;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.PinyinComparator;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.contact.adapter.ContactVipAdapter;
import com.welbefen.kit.internal.core.service.ContactService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.ui.widget.MXDialog.Builder;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * VIP联系人界面
 */
@SuppressLint("UseSparseArrays")
public class VipContactActivity extends BaseActivity {

    /**
     * Static and single-threaded, so searches from every instance run one at a time in the order
     * they were submitted.
     */
    private static ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private UserAccount currentUserInfo;

    /**
     * Handed to the adapter in onCreate and only changed in place with clear and addAll, so the
     * adapter always reads this same list.
     */
    private List<ContactPeople> vipData = new ArrayList<ContactPeople>();

    private ListView listView = null;

    private EditText searchView = null;

    private ImageButton leftbutton = null;

    private ImageView removeIcon = null;

    private ProgressBar firstloading = null;

    private TextView nodata = null;

    private LinearLayout indexBar = null;

    private Handler searchHandler = null;

    /**
     * Time of the last non-blank text change, used to decide whether a pending search should be
     * dropped and rescheduled.
     */
    private long searchTimestamp = 0;

    private ContactService service = null;

    private ContactVipAdapter adapter = null;

    /**
     * False until the first server sync ends, whether it succeeds or fails. While false, loadData
     * asks the server again.
     */
    private boolean isInitLoaded = false;

    /**
     * Distinct first letters of vipData in list order, one per sidebar row. Rebuilt by
     * showIndexBar.
     */
    private List<String> indexData = new ArrayList<String>();

    /**
     * Pixel height of one sidebar row. It sets the row layout and font size and also maps a touch
     * Y back to a row, so all three stay in step.
     */
    private int indexHeight = 50;

    /**
     * Maps each letter to the position of the first contact with that letter in sorted vipData.
     * Filled by onLoad and read by the sidebar touch handler.
     */
    private Map<String, Integer> indexSelector = new HashMap<String, Integer>();

    private LinearLayout indexContainer = null;

    private TextView show_head_toast_text = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which initView calls next.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentUserInfo = MXCacheManager.getInstance().getCurrentUser();
        initView();
        service = new ContactService();
        // Needs listView, so it has to follow initView.
        adapter = new ContactVipAdapter(this, vipData);
        listView.setAdapter(adapter);
        addListClickListener();
    }

    private void addListClickListener() {
        listView.setLongClickable(true);
        listView.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // A position equal to the list size is a row after the last contact with no
                // ContactPeople behind it. The event is consumed without a dialog.
                if (position == vipData.size()) {
                    return true;
                }
                Builder builder = new MXDialog.Builder(VipContactActivity.this);
                final ContactPeople people = vipData.get(position);
                builder.setMessage(R.string.mx_ask_delete_vip);
                builder.setPositiveButton(R.string.mx_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The local record is removed and the list reloaded only in the server
                        // success callback; if the server call fails, the contact stays listed.
                        service.syncVipContactToServer(false, people.getPerson_id(), new WBViewCallBack(VipContactActivity.this) {
                            @Override
                            public void success(Object o) {
                                service.removeVipContactInfo(VipContactActivity.this, currentUserInfo.getCurrentIdentity().getId(), people.getPerson_id());
                                loadData();
                            }
                        });
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.mx_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                return true;
            }
        });

        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == vipData.size()) {
                    return;
                }
                ContactPeople people = vipData.get(position);
                loadPersonDetail(people.getPerson_id());
            }
        });
    }

    private void initView() {
        setContentView(R.layout.mx_vip_contacts);

        nodata = (TextView) findViewById(R.id.nodata);
        firstloading = (ProgressBar) findViewById(R.id.firstloading);

        listView = (ListView) findViewById(R.id.contact_list);

        indexBar = (LinearLayout) findViewById(R.id.index_bar);
        indexContainer = (LinearLayout) findViewById(R.id.index);
        show_head_toast_text = (TextView) findViewById(R.id.show_head_toast_text);
        searchView = (EditText) findViewById(R.id.searchName);

        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes Next and Done, so the keyboard action does nothing.
                // Other actions fall through to the default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                    return true;
                }
                return false;
            }
        });

        /**
         * 添加搜索关键字变化监听器
         */

        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A blank query cancels any pending delayed search and is sent at once, so
                // clearing the box reloads the full list immediately.
                if (s.toString().trim().length() == 0) {
                    removeIcon.setVisibility(View.GONE);
                    searchHandler.removeMessages(0);
                    Message searchMessage = searchHandler.obtainMessage(0, s.toString());
                    searchHandler.sendMessage(searchMessage);
                } else {
                    removeIcon.setVisibility(View.VISIBLE);
                    long time = System.currentTimeMillis();
                    // A change within 500 ms of the previous one drops the queued search before
                    // queuing a new one. For example, keys at 0, 300 and 600 ms leave a single
                    // search firing at 1100 ms.
                    if (time - searchTimestamp < 500) {
                        searchHandler.removeMessages(0);
                    }
                    searchTimestamp = time;
                    Message searchMessage = searchHandler.obtainMessage(0, s.toString());
                    searchHandler.sendMessageDelayed(searchMessage, 500);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        removeIcon = (ImageView) findViewById(R.id.remove_icon);
        removeIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                nodata.setVisibility(View.GONE);
                searchView.setText("");
            }
        });

        // Created on the UI thread in onCreate, so it binds to the main looper and handleMessage
        // runs there.
        searchHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                final String strSearch = (String) msg.obj;

                // A blank query reloads all data; a non-empty query shows the progress bar while
                // the local VIP list is filtered, then shows the matches and hides it.
                if (strSearch == null || strSearch.trim().length() == 0) {
                    loadData();
                } else {
                    // 关键字不为空，显示加载进度
                    mExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        firstloading.setVisibility(View.VISIBLE);
                                    }
                                });
                                // The filtered query runs on the executor thread. vipData is
                                // replaced only in the following runOnUiThread block, so the
                                // adapter never sees a half-updated list.
                                final List<ContactPeople> result = service.queryVipListWithCondition(VipContactActivity.this, currentUserInfo.getCurrentIdentity().getId(), strSearch);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        vipData.clear();
                                        vipData.addAll(result);
                                        prepareViewData();
                                        onLoad();
                                        firstloading.setVisibility(View.GONE);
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
        this.initSystemTitle();
    }

    private void initSystemTitle() {
        leftbutton = (ImageButton) findViewById(R.id.title_left_button);

        leftbutton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackKey();
            }
        });

        TextView titleView = (TextView) findViewById(R.id.title_name);

        titleView.setText(R.string.mx_vip_contact);
    }

    @Override
    protected void onResume() {
        // Runs before super.onResume, so every return to this screen re-reads the local VIP list.
        // The index bar is rebuilt 250 ms later on the main looper.
        loadData();
        super.onResume();
        Handler handler = new Handler(this.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showIndexBar();
            }
        }, 250);
    }

    /**
     * Both branches end in requestVipData before the first sync, and in onLoad after it. An empty
     * local list after the sync clears vipData so removed contacts disappear.
     */
    private void loadData() {
        // 加载联系人
        List<ContactPeople> vipList = service.loadVipList(this, currentUserInfo.getCurrentIdentity().getId());
        if (vipList != null && !vipList.isEmpty()) {
            vipData.clear();
            vipData.addAll(vipList);
            prepareViewData();
            if (!isInitLoaded) {
                // The current person ids go to the server sync so it works from what is already
                // stored.
                requestVipData(vipList);
            } else {
                onLoad();
            }
        } else {
            if (!isInitLoaded) {
                requestVipData(null);
            } else {
                vipData.clear();
                prepareViewData();
                onLoad();
            }
        }
    }

    private void onLoad() {
        // First match wins, so on the sorted list each letter maps to its first row. For example,
        // letters A, A, B give {A:0, B:2}.
        if (vipData == null || vipData.size() <= 0) {
            nodata.setVisibility(View.VISIBLE);
            indexBar.setVisibility(View.GONE);
        } else {
            nodata.setVisibility(View.GONE);
            indexSelector.clear();
            for (int i = 0; i < vipData.size(); i++) {
                String name = StringUtils.getFirstLetterForContact(vipData.get(i).getShort_pinyin());
                if (!indexSelector.keySet().contains(name)) {
                    indexSelector.put(name, Integer.valueOf(i));
                }
            }
            showIndexBar();
        }
    }

    private void requestVipData(List<ContactPeople> currentVipList) {
        // Offline, the current data is shown and isInitLoaded stays false, so the next loadData
        // tries the sync again.
        if (!WBSysUtils.isNetworkConnected(this)) {
            onLoad();
            return;
        }
        // For an empty list vipList stays empty but is still sent, letting the server side fill
        // the local store.
        firstloading.setVisibility(View.VISIBLE);
        List<String> vipList = new ArrayList<String>();
        if (currentVipList != null && !currentVipList.isEmpty()) {
            for (ContactPeople people : currentVipList) {
                vipList.add(String.valueOf(people.getPerson_id()));
            }
        }
        service.syncVipContactFromServer(currentUserInfo.getCurrentIdentity().getId(), vipList, new WBViewCallBack(this) {
            @Override
            public void success(Object o) {
                firstloading.setVisibility(View.GONE);
                // The flag is set before the reload, so this second loadData takes the local-only
                // branch instead of syncing again.
                isInitLoaded = true;
                loadData();
            }

            @Override
            public void failure(MXError e) {
                // The flag is also set on failure, so later loads do not retry the sync.
                isInitLoaded = true;
                super.failure(e);
                firstloading.setVisibility(View.GONE);
            }
        });
    }

    private void prepareViewData() {
        if (vipData != null && !vipData.isEmpty()) {
            // The sort happens before the adapter is notified so rows appear in pinyin order; an
            // empty list only needs the notify.
            Collections.sort(vipData, new PinyinComparator());
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 创建字母索引列表
     */
    private void showIndexBar() {
        indexData.clear();
        for (ContactPeople people : vipData) {
            String pinyin = StringUtils.getFirstLetterForContact(people.getShort_pinyin());
            if (!indexData.contains(pinyin)) {
                indexData.add(pinyin);
            }
        }
        // Hidden first so a stale bar is not shown; shown again only when there are letters to
        // draw.
        indexBar.setVisibility(View.INVISIBLE);
        if (indexData.size() != 0) {
            indexBar.setVisibility(View.VISIBLE);
            getIndexView();
        } else {
            // With no letters, it schedules itself again after one second and keeps doing so while
            // vipData stays empty.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showIndexBar();
                }
            }, 1000);
        }
    }

    private void loadPersonDetail(int person_id) {
        WBSysUtils.viewPersonInfo(this, person_id);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return handleBackKey();
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean handleBackKey() {
        // Back with a non-blank query clears the box, which through the text watcher reloads the
        // full list, instead of leaving the screen.
        if (searchView.getText().toString() != null && !"".equals(searchView.getText().toString().trim())) {
            searchView.setText("");
            return true;
        }
        finish();
        return true;
    }

    private void getIndexView() {
        indexBar.removeAllViews();

        // One params object shared by every row: wrap width, fixed indexHeight height. The font is
        // 3/4 of that, 37 px for the default 50.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, indexHeight);

        for (int i = 0; i < indexData.size(); i++) {
            TextView tv = new TextView(VipContactActivity.this);
            tv.setLayoutParams(params);
            tv.setPadding(0, 0, 0, 0);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, indexHeight * 3 / 4);
            tv.setText(indexData.get(i));
            indexBar.addView(tv);
        }

        /**
         * 右侧字母栏被触摸
         */
        indexBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Integer division of the touch Y by the row height gives the row. For example, y
                // = 130 gives row 2. A touch above the bar, such as y = -60, gives -1 and is
                // ignored.
                int positionY = (int) (event.getY() / indexHeight);
                if (positionY > -1 && positionY < indexData.size()) {
                    String key = indexData.get(positionY);
                    if (indexSelector.containsKey(key)) {
                        int position = indexSelector.get(key);
                        // Header rows come before the data rows, so their count is added to reach
                        // the right contact.
                        if (listView.getHeaderViewsCount() > 0) {
                            listView.setSelectionFromTop(position + listView.getHeaderViewsCount(), 0);
                        } else {
                            listView.setSelectionFromTop(position, 0);
                        }
                    } else if (key.equals("#")) {
                        listView.setSelectionFromTop(0, 0);
                    }
                    indexContainer.setVisibility(View.VISIBLE);
                    // Shows the touched letter in the centre overlay while the finger moves.
                    // ACTION_UP below hides it and clears the bar background.
                    show_head_toast_text.setText(indexData.get(positionY));
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        indexBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.mx_contact_sidebar));
                        break;
                    case MotionEvent.ACTION_UP:
                        indexBar.setBackgroundResource(0);
                        indexContainer.setVisibility(View.GONE);
                        break;
                }
                return true;
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a rotation or other configuration change, the sidebar is rebuilt after 250 ms so
        // the rows are laid out again for the new screen.
        Handler handler = new Handler(this.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showIndexBar();
            }
        }, 250);
    }

}
