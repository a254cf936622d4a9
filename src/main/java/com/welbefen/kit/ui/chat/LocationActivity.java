/*
 * Lets the user pick a place from a map and a list of nearby places. It then either returns the
 * choice to the calling screen as intent extras, or hands it to a selection listener when started
 * with the "start_location_from_js" extra. The map view and its data come from a map adapter
 * obtained through the chat manager; the activity forwards lifecycle calls to that adapter and
 * gets results back through an OnMapAdapterRefreshListener it registers. The chosen place lives in
 * the name, address, image and coordinate fields, which list taps overwrite and the send button
 * reads.
 */
package com.welbefen.kit.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXLocationData;
import com.welbefen.kit.internal.common.bean.LocationInfo;
import com.welbefen.kit.internal.common.view.XListView;
import com.welbefen.kit.internal.common.view.cal.IXListViewListener;
import com.welbefen.kit.internal.im.ConversationActivity;
import com.welbefen.kit.ui.RootActivity;
import com.welbefen.kit.ui.widget.MXVariableEditText;
import com.welbefen.kit.ui.widget.MXVariableTextView;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LocationActivity extends RootActivity implements View.OnClickListener, IXListViewListener {

    private View mapView;
    private FrameLayout map_Container;
    private TextView cancel;
    private TextView send;
    private RelativeLayout searchInput;
    private ProgressBar progressBar;
    private LocationListAdapter listAdapter;
    private InputListAdapter inputListAdapter;
    private XListView listView = null;
    public Boolean isRefreshList = true;// 是否属于刷新列表
    private Boolean isFirstLoc = true; // 是否首次定位
    private RelativeLayout title;
    private ImageView shadow;
    private ListView inputList;
    private LinearLayout locationMap;
    private LinearLayout searchButton;
    private MXVariableTextView searchCancel;
    private MXVariableEditText inputKeyWords;
    private InputMethodManager inputManager;
    private ChatManager.LocationMessageAdapter adapter;
    /**
     * Backing list shared by reference with listAdapter, so refreshes mutate it in place and then
     * notify the adapter.
     */
    private List<MXLocationData> datas = new ArrayList<MXLocationData>();
    private List<MXLocationData> inputListDatas = new ArrayList<MXLocationData>();
    /**
     * Page of nearby results last requested; starts at 1 and grows by one on each load-more.
     */
    private int pageNumber = 1;
    private ImageView removeButton;
    private ChatManager chatManager;
    private List<MXLocationData> newDatas = new ArrayList<MXLocationData>();
    private List<MXLocationData> adapterList = new ArrayList<MXLocationData>();
    private ProgressBar sendingBar;

    /**
     * The fields from here to longitude hold the place currently selected, defaulting to the first
     * result of each refresh.
     */
    private String locationName;
    private String locationAddress;
    private String imagebase64;
    private double latitude;
    private double longitude;
    /**
     * True when the extra "start_location_from_js" was set; switches the send button to an OK
     * label and the selection listener path.
     */
    private boolean openByJs;
    /**
     * Set when beforeAdapterRefreshed reports the wait ended without results; cancel reports a
     * positioning failure only in that case.
     */
    private boolean getLocationFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_map_location_activity);
        // initView must run first, since handleLocationData and HandleInputData use chatManager
        // and the views it looks up.
        initView();
        handleLocationData(savedInstanceState);
        HandleInputData();
        // adapter stays null when no map adapter listener is registered, so every call into it is
        // guarded.
        if (adapter != null) {
            adapter.onMapCreate();
        }
    }

    /**
     * Without a registered map adapter listener this returns before any map or list wiring.
     * Otherwise it adds the adapter's map view, passing the saved bundle so the map can restore
     * its state, and registers the refresh callbacks.
     */
    private void handleLocationData(Bundle bundle) {
        if (chatManager.getLocationMapAdapterLisener() == null) {
            return;
        }

        if (chatManager.getLocationMapAdapterLisener() != null) {
            adapter = chatManager.getLocationMapAdapterLisener().getAdapter();
        }
        mapView = adapter.getMapView(this, bundle, null);
        map_Container.addView(mapView);

        chatManager.setOnMapAdapterRefreshListener(new ChatManager.OnMapAdapterRefreshListener() {

            @Override
            public void onAdapterRefreshed(List<MXLocationData> datas, int pageNumber) {
                listView.setVisibility(View.VISIBLE);
                // Page 1 or lower replaces the list, and higher pages append; for example pages 1
                // and 2 of 20 items each leave 40 rows.
                if (pageNumber <= 1) {
                    LocationActivity.this.datas.clear();
                }
                listView.stopLoadMore();
                LocationActivity.this.datas.addAll(datas);
                if (pageNumber <= 1) {
                    // A new adapter is created only for a first page; its constructor ticks row 0,
                    // matching the default selection below.
                    listAdapter = new LocationListAdapter(LocationActivity.this, LocationActivity.this.datas);
                    listView.setAdapter(listAdapter);
                }
                listAdapter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
                // The first item becomes the default choice, and send becomes clickable only once
                // at least one result has arrived.
                if (LocationActivity.this.datas != null && LocationActivity.this.datas.size() != 0) {
                    locationName = LocationActivity.this.datas.get(0).getMXLocationName();
                    locationAddress = LocationActivity.this.datas.get(0).getMXLocationAddress();
                    if (TextUtils.isEmpty(locationAddress)) {
                        locationAddress = locationName;
                    }
                    imagebase64 = LocationActivity.this.datas.get(0).getMXLocationImage();
                    latitude = LocationActivity.this.datas.get(0).getMXLatitude();
                    longitude = LocationActivity.this.datas.get(0).getMXLongitide();
                    send.setClickable(true);
                }

                // Reinstalled on every refresh, so it always reads the current datas list.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view2, int position, long id) {
                        // A position equal to the data size lies past the last item and is
                        // ignored.
                        if (position == LocationActivity.this.datas.size()) {
                            return;
                        }
                        if (listAdapter == null)
                            return;
                        listAdapter.setShowMap(new HashMap<Integer, Boolean>());
                        HashMap<Integer, Boolean> map = new HashMap<Integer, Boolean>();
                        map.put(position, true);
                        // A single-entry map leaves exactly the tapped row ticked.
                        listAdapter.setShowMap(map);
                        listAdapter.notifyDataSetChanged();

                        locationName = LocationActivity.this.datas.get(position).getMXLocationName();
                        locationAddress = LocationActivity.this.datas.get(position).getMXLocationAddress();
                        if (TextUtils.isEmpty(locationAddress)) {
                            locationAddress = locationName;
                        }
                        imagebase64 = LocationActivity.this.datas.get(position).getMXLocationImage();
                        latitude = LocationActivity.this.datas.get(position).getMXLatitude();
                        longitude = LocationActivity.this.datas.get(position).getMXLongitide();

                        // The false flag marks a tap in the nearby list; search results pass true
                        // instead.
                        ChatManager.OnMapListItemClickListener clickListener = chatManager.getMapListItemClickListener();
                        if (clickListener != null) {
                            clickListener.onMapItemClick(LocationActivity.this.datas.get(position).getMXLatitude(),
                                    LocationActivity.this.datas.get(position).getMXLongitide(), false);
                        }
                    }
                });
            }

            @Override
            public void beforeAdapterRefreshed(boolean isWaiting) {
                if (isWaiting) {
                    getLocationFailed = false;
                    progressBar.setVisibility(View.VISIBLE);
                    send.setClickable(false);
                    listView.setVisibility(View.GONE);
                } else {
                    getLocationFailed = true;
                    progressBar.setVisibility(View.GONE);
                    send.setClickable(true);
                    listView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onInputAdapterRefreshed(List<MXLocationData> datas) {
                inputListDatas.clear();
                inputListDatas.addAll(datas);
                inputList.setVisibility(View.VISIBLE);
                inputListAdapter = new InputListAdapter(LocationActivity.this, inputListDatas);
                inputList.setAdapter(inputListAdapter);
                sendingBar.setVisibility(View.GONE);
                inputListAdapter.notifyDataSetChanged();
                inputList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view2, int position, long id) {
                        // Taps are ignored until the nearby list has loaded, since listAdapter is
                        // notified below.
                        if (listAdapter == null)
                            return;

                        // Closes the search UI and returns to the map before moving the map to the
                        // chosen result.
                        inputManager.hideSoftInputFromWindow(view2.getWindowToken(), 0);
                        inputList.setVisibility(View.GONE);
                        locationMap.setVisibility(View.VISIBLE);
                        inputKeyWords.setText("");
                        shadow.setVisibility(View.GONE);
                        searchInput.setVisibility(View.GONE);
                        searchButton.setVisibility(View.VISIBLE);
                        title.setVisibility(View.VISIBLE);
                        ChatManager.OnMapListItemClickListener clickListener = chatManager.getMapListItemClickListener();
                        if (clickListener != null) {
                            clickListener.onMapItemClick(inputListDatas.get(position).getMXLatitude(),
                                    inputListDatas.get(position).getMXLongitide(), true);
                            listAdapter.notifyDataSetChanged();

                        }
                    }
                });

            }
        });
    }

    private void initView() {
        listView = (XListView) findViewById(R.id.list);
        // Pull-to-refresh is off and load-more is on, so paging happens only through onLoadMore.
        listView.setPullRefreshEnable(false);
        listView.setHasMore(true);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);

        cancel = (TextView) findViewById(R.id.cancel);
        send = (TextView) findViewById(R.id.send);
        searchInput = (RelativeLayout) findViewById(R.id.input_keyword);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        title = (RelativeLayout) findViewById(R.id.title_bar);
        shadow = (ImageView) findViewById(R.id.shadow);
        locationMap = (LinearLayout) findViewById(R.id.location_map);
        searchButton = (LinearLayout) findViewById(R.id.search_btn);
        inputList = (ListView) findViewById(R.id.input_list);
        inputKeyWords = (MXVariableEditText) findViewById(R.id.search_input);
        searchCancel = (MXVariableTextView) findViewById(R.id.cancel_btn);
        removeButton = (ImageView) findViewById(R.id.remove_icon);
        sendingBar = (ProgressBar) findViewById(R.id.sending_bar);

        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        searchCancel.setOnClickListener(this);
        map_Container = (FrameLayout) findViewById(R.id.map);
        cancel.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        searchInput.setOnClickListener(this);
        send.setOnClickListener(this);
        // Send stays disabled until onAdapterRefreshed or a failed wait enables it.
        send.setClickable(false);
        removeButton.setOnClickListener(this);
        shadow.setOnClickListener(this);
        chatManager = MXUIEngine.getInstance().getChatManager();
        openByJs = getIntent().getBooleanExtra("start_location_from_js", false);
        if (openByJs) {
            send.setText(getString(R.string.mx_ok));
        }
    }

    /**
     * Wires the search box. Non-blank text shows the result list and spinner, hides the map and
     * asks the adapter to search. Blank text only hides the clear icon and spinner.
     */
    private void HandleInputData() {
        inputKeyWords.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {

                if (text.toString().trim().length() == 0) {
                    removeButton.setVisibility(View.GONE);
                    sendingBar.setVisibility(View.GONE);
                } else {
                    sendingBar.setVisibility(View.VISIBLE);
                    removeButton.setVisibility(View.VISIBLE);
                    shadow.setVisibility(View.GONE);
                    inputList.setVisibility(View.VISIBLE);
                    locationMap.setVisibility(View.GONE);
                    if (adapter != null) {
                        adapter.onInputDataChange(text.toString());
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }

    /**
     * Returns true when either the GPS or the network location provider is enabled.
     */
    public static final boolean isOPen(final Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // 检测gps是否打开
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // 检测network是否打开
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (gps || network) {
            return true;
        }
        return false;
    }

    /**
     * Opens the system location settings screen with request code 0.
     */
    public final void openGPS() {
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent, 0);
    }

    /**
     * The map lifecycle calls in this and the next three methods forward the activity's lifecycle
     * to the map adapter, which needs them to manage its map view.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.onMapDestroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.onMapResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adapter != null) {
            adapter.onMapPause();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (adapter != null) {
            adapter.onMapSaveInstance(outState);
        }

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.cancel) {
            // In JS mode, cancel tells the selection listener about a failure only if the last
            // wait ended without results.
            if (openByJs && getLocationFailed) {
                MXUIEngine.getInstance().getChatManager().getOnArbitrarilySelectLocationListener()
                        .onPositioningFailure();
            }
            finish();
        } else if (id == R.id.send) {
            // JS mode hands only the name and address to the listener and closes.
            if (openByJs) {
                LocationInfo locationInfo = new LocationInfo();
                locationInfo.setLocationAddress(locationAddress);
                locationInfo.setLocationName(locationName);
                MXLog.log("web_error", "[LocationActivity] select location info is {}", locationInfo.toString());
                MXUIEngine.getInstance().getChatManager().getOnArbitrarilySelectLocationListener()
                        .onSelectLocation(locationInfo);
                finish();
            } else {
                // Normal mode waits for the adapter's map screenshot. It then returns that image
                // as base64, with the title, address and coordinates, as RESULT_OK extras.
                final Intent intent = new Intent(LocationActivity.this, ConversationActivity.class);
                sendingBar.setVisibility(View.VISIBLE);
                adapter.getScreenShot(new ChatManager.LocationMessageScreenShotListener() {

                    @Override
                    public void onFinish(String imageBase64String) {
                        intent.putExtra("amap_location_image", imageBase64String);
                        intent.putExtra("amap_location_title", locationName);
                        intent.putExtra("amap_location_small_title", locationAddress);
                        intent.putExtra("amap_location_latitude", latitude);
                        intent.putExtra("amap_location_longitude", longitude);
                        LocationActivity.this.setResult(RESULT_OK, intent);
                        LocationActivity.this.finish();
                        sendingBar.setVisibility(View.GONE);
                    }
                });
            }
        } else if (id == R.id.search_btn) {
            showSearchLayout();
        } else if (id == R.id.cancel_btn) {
            hideSearchLayout(view);
        } else if (id == R.id.remove_icon) {
            inputKeyWords.setText("");
        } else if (id == R.id.shadow) {
            hideSearchLayout(view);
        }

    }

    /**
     * The shadow overlays the map while searching; tapping it closes the search layout.
     */
    private void showSearchLayout() {
        searchButton.setVisibility(View.GONE);
        searchInput.setVisibility(View.VISIBLE);
        shadow.setVisibility(View.VISIBLE);
        shadow.setClickable(true);
        inputKeyWords.requestFocus();
        inputManager.showSoftInput(inputKeyWords, InputMethodManager.SHOW_FORCED);
    }

    private void hideSearchLayout(View v) {
        searchButton.setVisibility(View.VISIBLE);
        map_Container.setVisibility(View.VISIBLE);
        mapView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);
        // Clearing the text triggers the watcher's blank branch, hiding the clear icon and
        // spinner.
        inputKeyWords.setText("");
        searchInput.setPressed(false);
        locationMap.setVisibility(View.VISIBLE);
        searchInput.setVisibility(View.GONE);
        shadow.setVisibility(View.GONE);
        inputList.setVisibility(View.GONE);
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    public void onLoadMore() {
        // The page number is raised before notifying. The results come back through
        // onAdapterRefreshed with a page above 1 and are appended.
        pageNumber++;
        ChatManager.OnMapListItemClickListener clickListener = chatManager.getMapListItemClickListener();
        if (clickListener != null) {
            clickListener.onPageNumerChangeListener(pageNumber);
        }
    }

    /**
     * Left empty because pull-to-refresh is disabled in initView.
     */
    @Override
    public void onRefresh() {
    }
}
