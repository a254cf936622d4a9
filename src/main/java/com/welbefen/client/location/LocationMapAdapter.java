/*
 * Backs a chat location picker with an AMap 2D map. It shows the device position, reverse-geocodes
 * the map centre, lists nearby POIs page by page, and answers typed text with input tips.
 * getMapView builds the map, and initMap registers this adapter as location source and camera
 * listener. The map then calls activate, and the first fix zooms in, pins a centre marker and
 * moves the camera there. After each refreshing camera move, mlist holds a geocoded centre entry
 * at index 0 followed by the latest POI page, and it is pushed as MXLocationData to ChatManager's
 * listener.
 */
package com.welbefen.client.location;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.welbefen.client.R;
import com.welbefen.client.util.ImageUtil;
import com.welbefen.client.util.ResourceUtil;
import com.welbefen.client.util.Utils;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.api.bean.MXLocationData;
import com.welbefen.kit.plugin.android.dignostic.DiagnosticActivity;
import com.welbefen.kit.ui.chat.ChatManager;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.List;

public class LocationMapAdapter implements LocationSource, AMapLocationListener, PoiSearch.OnPoiSearchListener, AMap.OnCameraChangeListener, Inputtips.InputtipsListener, ChatManager.LocationMessageAdapter {

    /**
     * Map-side listener handed over in activate and cleared in deactivate; a fix is forwarded to
     * it to draw the location layer.
     */
    private OnLocationChangedListener      mListener               = null;
    private AMapLocationClient             mLocationClient         = null;
    private AMapLocationClientOption       mLocationOption         = null;
    /**
     * Combined list: the geocoded centre entry at index 0, followed by the items of the most
     * recent POI page.
     */
    private List<PoiItem>                  mlist                   = new ArrayList<PoiItem>();
    private PoiItem                        poiItem;
    private double                         latitude;
    private double                         longitude;
    /**
     * The POI page last appended to mlist, kept so it can be removed before the next page is
     * added.
     */
    private List<PoiItem>                  poiItemList             = new ArrayList<PoiItem>();
    private List<Tip>                      inputPoiItemList        = new ArrayList<Tip>();
    private MapView                        mapView;
    private String                         locationTitle           = null;
    private String                         smallTitle              = null;
    private String                         address                 = null;
    private Context                        context;
    private AMap                           aMap                    = null;
    /**
     * Reused output list; getLocationDats clears and refills this same object on every call.
     */
    private List<MXLocationData>           MXLocationDatas         = new ArrayList<MXLocationData>();
    /**
     * Filled by onGetInputtips and returned by onInputDataChange; the same object is reused across
     * searches.
     */
    private List<MXLocationData>           inputResult             = new ArrayList<MXLocationData>();
    /**
     * Set false by a list item click, so the camera move it causes skips one refresh;
     * onCameraChangeFinish then sets it back to true.
     */
    private Boolean                        isRefreshList           = true;
    /**
     * True until the first location result, success or error, has been handled; later fixes are
     * ignored.
     */
    private Boolean                        isFirstLoc              = true;
    private Marker                         marker                  = null;
    /**
     * Page of the POI search in progress; page 1 marks index 0 of mlist as the centre entry.
     */
    private int                            newPageNumber           = 1;
    private ChatManager                    chatManager;
    private double                         mapPreviewLat;
    private double                         mapPreviewLon;
    /**
     * Set by addMarker; when true, camera listeners return at once and the first fix centres on
     * mapPreviewLat/mapPreviewLon instead.
     */
    private boolean                        mapPreview              = false;
    private DiagnosticActivity.TestMapResultCallBack testMapResultCallBack;

    public LocationMapAdapter(Context context){
        this.context=context;
        chatManager = MXUIEngine.getInstance().getChatManager();
    }
    /**
     * isFirstLoc is set to true first, so the condition always holds and every call rebuilds the
     * map settings and resets first-fix handling.
     */
    private void initMap(MapView mapView){
        isFirstLoc = true;
        if (aMap == null || isFirstLoc) {
            aMap = mapView.getMap();

            UiSettings Settings = aMap.getUiSettings();
            Settings.setScaleControlsEnabled(true);
            Settings.setZoomControlsEnabled(false);
            Settings.setMyLocationButtonEnabled(true);

            MyLocationStyle myLocationStyle = new MyLocationStyle();
            myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_icon));
            // Alpha 80 of 255 gives a translucent accuracy circle.
            myLocationStyle.strokeColor(Color.argb(80, 100, 149, 237));
            myLocationStyle.radiusFillColor(Color.argb(80, 100, 149, 237));
            myLocationStyle.strokeWidth(1.0f);
            aMap.setMyLocationStyle(myLocationStyle);

            aMap.setLocationSource(this);// 设置定位监听
            aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false

            aMap.setOnCameraChangeListener(this);
        }
    }
    @Override
    public void activate(final OnLocationChangedListener listener) {
        mListener = listener;
        if (mLocationClient == null) {
            mLocationClient = new AMapLocationClient(context);
            mLocationOption = new AMapLocationClientOption();
            mLocationClient.setLocationListener(this);
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            mLocationClient.setLocationOption(mLocationOption);
            mLocationClient.startLocation();
        }
    }

    @Override
    public void deactivate() {
        mListener = null;
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }
        mLocationClient = null;
    }

    @Override
    public void onLocationChanged(final AMapLocation amapLocation) {
        // Only the first fix empties mlist; onCameraChangeFinish resets it for each new centre.
        if (isFirstLoc) {
            // Only the first result empties mlist; onCameraChangeFinish clears it for each new
            // centre.
            mlist.clear();
        }
        if (amapLocation != null) {
            if (amapLocation.getErrorCode() == 0) {
                if (isFirstLoc) {
                    // If deactivate has already cleared mListener, even a successful fix is
                    // reported as a failure, through the diagnostic callback or a toast.
                    if (mListener != null) {
                        mListener.onLocationChanged(amapLocation);
                    } else {
                        String errMsg = "定位失败," + amapLocation.getErrorCode() + ": " + amapLocation.getErrorInfo();
                        MXLog.e("LocationMapAdapetr", errMsg);
                        if (testMapResultCallBack != null) {
                            testMapResultCallBack.fail(context.getResources().getString(R.string.diagosis_server_check_fail), errMsg);
                        } else {
                            Utils.toast(context, "" + context.getResources().getString(R.string.located_faild), Toast.LENGTH_SHORT);
                        }
                    }
                    // Zoom level 18 is applied before the camera moves to the fix, or to the
                    // preview point when mapPreview is set.
                    aMap.moveCamera(CameraUpdateFactory.zoomTo(18));
                    if (!mapPreview) {
                        addScreenMarker();
                        aMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude())));
                    } else {
                        aMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(mapPreviewLat, mapPreviewLon)));
                    }
                    isFirstLoc = false;
                }
            } else {
                if (isFirstLoc) {
                    String errMsg = "定位失败," + amapLocation.getErrorCode() + ": " + amapLocation.getErrorInfo();
                    MXLog.e("LocationMapAdapetr", errMsg);
                    if (testMapResultCallBack != null) {
                        testMapResultCallBack.fail(context.getResources().getString(R.string.diagosis_server_check_fail), errMsg);
                    } else {
                        Utils.toast(context, "" + context.getResources().getString(R.string.located_faild), Toast.LENGTH_SHORT);
                    }
                    // An error also ends first-fix handling, so later successful fixes do not move
                    // the camera.
                    isFirstLoc = false;
                }
            }
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if (mapPreview) {
            return;
        }

        ChatManager.OnMapAdapterRefreshListener listener = chatManager.getOnMapAdapterRefreshListener();
        if (listener != null) {
            listener.beforeAdapterRefreshed(isRefreshList);
        }
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        if (mapPreview) {
            return;
        }

        // A refresh restarts at page 1 around the new centre; the centre is saved in
        // latitude/longitude, where later page requests read it.
        if (isRefreshList) {
            newPageNumber = 1;
            mlist.clear();
            // Empty placeholder for the centre entry; the geocode callback fills in its name and
            // position.
            poiItem = new PoiItem(null, null, null, null);
            latitude = cameraPosition.target.latitude;
            longitude = cameraPosition.target.longitude;

            GeocodeSearch geocoderSearch = new GeocodeSearch(context);
            geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {

                @Override
                public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                    if (result == null) {
                        if (testMapResultCallBack != null) {
                            testMapResultCallBack.fail(context.getResources().getString(R.string.diagosis_server_check_fail), "");
                        } else {
                            Utils.toast(context, "" + context.getResources().getString(R.string.located_faild), Toast.LENGTH_SHORT);
                        }
                        return;
                    }

                    if (testMapResultCallBack != null) {
                        testMapResultCallBack.success(context.getResources().getString(R.string.diagosis_server_check_success));
                    }
                    address = result.getRegeocodeAddress().getFormatAddress();
                    poiItem.setAdName(address);
                    poiItem.setEnter(new LatLonPoint(latitude, longitude));
                    // The identity check stops the same centre item from being inserted twice.
                    // Inserting at 0 keeps it ahead of POIs that may already have been appended.
                    // Nothing is delivered from here; the entry reaches the UI the next time
                    // onPoiSearched converts mlist.
                    if (mlist.isEmpty() || mlist.get(0) != poiItem) {
                        mlist.add(0, poiItem);
                    }

                    // The title comes from index 0, which holds the centre item.
                    locationTitle = mlist.get(0).getAdName();
                }

                @Override
                public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
                }
            });
            // Reverse-geocodes the centre with a 200 radius using AMAP coordinates, while the
            // nearby POI search runs in parallel.
            geocoderSearch.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(latitude, longitude), 200, GeocodeSearch.AMAP));
            searchWayArround(new LatLonPoint(latitude, longitude), newPageNumber);
        } else {
            // The move came from a list item click, so this refresh is skipped and the flag is
            // restored for the next move.
            isRefreshList = true;
        }
    }

    @Override
    public void onGetInputtips(List<Tip> tipList, int code) {
        // Rebuilds inputResult from scratch; tips without a point cannot be placed on the map and
        // are dropped.
        inputResult.clear();
        inputPoiItemList.clear();
        if (tipList != null) {
            inputPoiItemList.addAll(tipList);
        }
        for (int i = 0; i < inputPoiItemList.size(); i++) {
            Tip tip = inputPoiItemList.get(i);
            if (tip != null && tip.getPoint() != null) {
                String name = tip.getName();
                String address = tip.getAddress();
                double latitude = tip.getPoint().getLatitude();
                double longitude = tip.getPoint().getLongitude();
                MXLocationData data = new MXLocationData();
                data.setMXLocationName(name);
                data.setMXLocationAddress(address);
                data.setMXLatitude(latitude);
                data.setMXLongitide(longitude);
                inputResult.add(data);
            }
        }

        ChatManager.OnMapAdapterRefreshListener listener = chatManager.getOnMapAdapterRefreshListener();
        if (listener != null) {
            listener.onInputAdapterRefreshed(inputResult);
        }
    }

    @Override
    public void onPoiSearched(PoiResult result, int code) {
        if (result == null || result.getPois() == null) {
            return;
        }
        // Replaces the previous page instead of accumulating pages. For example, page 1 gives
        // [centre, p1..p20]; page 2 removes p1..p20 and appends q1..q20, giving [centre, q1..q20].
        if (poiItemList != null) {
            mlist.removeAll(poiItemList);
        }
        poiItemList = result.getPois();
        mlist.addAll(poiItemList);

        List<MXLocationData> results = getLocationDats(mlist);
        ChatManager.OnMapAdapterRefreshListener listener = chatManager.getOnMapAdapterRefreshListener();

        if (listener != null) {
            listener.onAdapterRefreshed(results, newPageNumber);
        }
    }

    /**
     * On page 1, index 0 is treated as the centre entry: it uses the entrance point and geocoded
     * name, has no address, and is skipped if the point is missing. Every other item uses its
     * title, snippet and LatLonPoint, and is skipped when that point is null. On later pages,
     * index 0 is handled like any other POI.
     */
    private List<MXLocationData> getLocationDats(List<PoiItem> list) {
        if (MXLocationDatas != null) {
            MXLocationDatas.clear();
        }
        for (int i = 0; i < list.size(); i++) {
            MXLocationData data = new MXLocationData();
            if (i == 0 && newPageNumber <= 1) {
                if (list.get(0).getEnter() == null) {
                    continue;
                }
                data.setMXLatitude(list.get(0).getEnter().getLatitude());
                data.setMXLongitide(list.get(0).getEnter().getLongitude());
                data.setMXLocationName(list.get(0).getAdName());
                data.setMXLocationAddress(null);
            } else {
                data.setMXLocationName(list.get(i).getTitle());
                data.setMXLocationAddress(list.get(i).getSnippet());
                if (list.get(i).getLatLonPoint() == null) {
                    continue;
                }
                data.setMXLatitude(list.get(i).getLatLonPoint().getLatitude());
                data.setMXLongitide(list.get(i).getLatLonPoint().getLongitude());
            }
            MXLocationDatas.add(data);
        }

        return MXLocationDatas;
    }

    private void searchWayArround(LatLonPoint point, int newPageNumber) {
        // Empty keyword, type and city search all POIs within the bound, 20 per page.
        PoiSearch.Query query = new PoiSearch.Query("", "", "");
        query.setPageSize(20);
        query.setPageNum(newPageNumber);
        PoiSearch poiSearch = new PoiSearch(context, query);
        // The radius is 10000 * 960 = 9,600,000.
        poiSearch.setBound(new PoiSearch.SearchBound(point, 10000 * 960));
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.searchPOIAsyn();
    }

    public void inputSearch(String newText) {
        InputtipsQuery inputquery = new InputtipsQuery(newText, "");
        // Restricts tips to the given city, which is passed as an empty string.
        inputquery.setCityLimit(true);
        Inputtips inputTips = new Inputtips(context, inputquery);
        inputTips.setInputtipsListener(this);
        inputTips.requestInputtipsAsyn();
    }

    @Override
    public View getMapView(Context context, Bundle savedInstanceState, DiagnosticActivity.TestMapResultCallBack resultCallBack) {
        mapView = new MapView(context);
        mapView.onCreate(savedInstanceState);
        // A null callback leaves any earlier diagnostic callback in place; while one is set,
        // failures go to it instead of to toasts.
        if (resultCallBack != null) {
            testMapResultCallBack = resultCallBack;
        }
        initMap(mapView);
        return mapView;
    }

    @Override
    public List<MXLocationData> onInputDataChange(String newText) {
        if (newText != null && newText.length() != 0) {
            inputSearch(newText);
        }
        return inputResult;
    }

    @Override
    public void onMapCreate() {

    }

    /**
     * The lifecycle forwards below require getMapView to have run first, since they use mapView
     * and aMap directly.
     */
    @Override
    public void onMapPause() {
        mapView.onPause();
    }

    @Override
    public void onMapDestroy() {
        aMap.clear();
        mapView.onDestroy();
        // The client is stopped and destroyed but the field is not cleared, so a later activate
        // would not create a new one.
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }
    }

    @Override
    public void onMapResume() {
        mapView.onResume();
        // Re-registered on each resume, replacing any earlier click listener held by ChatManager.
        chatManager.setMapListItemClickListener(new ChatManager.OnMapListItemClickListener() {

            @Override
            public void onMapItemClick(double latitude, double longitude, boolean refreshList) {
                aMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(latitude, longitude)));
                isRefreshList = refreshList;
            }

            @Override
            public void onPageNumerChangeListener(int pageNumber) {
                // Pages are fetched around the centre saved by the last refreshing camera move.
                searchWayArround(new LatLonPoint(latitude, longitude), pageNumber);
                newPageNumber = pageNumber;
            }
        });
    }

    @Override
    public void onMapSaveInstance(Bundle outState) {
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void getScreenShot(ChatManager.LocationMessageScreenShotListener listener) {
        amapScreenShoot(aMap, listener);
    }

    @Override
    public void addMarker(double latitude, double longitude) {
        // Enters preview mode, which stops list refreshes from camera moves, and pins a marker at
        // the given coordinates.
        mapPreview = true;

        if (marker != null) {
            marker.remove();
        }

        MarkerOptions markerOptions = new MarkerOptions();
        marker = aMap.addMarker(markerOptions);
        marker.setPosition(new LatLng(latitude, longitude));
        marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_red_pin));
        marker.setDraggable(true);

        this.mapPreviewLat = latitude;
        this.mapPreviewLon = longitude;
    }

    /**
     * Scales the map screenshot by a configured factor and passes it to the listener as Base64
     * text, with a default quality of 15. If the map returns no bitmap, the listener is not
     * called.
     */
    public void amapScreenShoot(AMap aMap, final ChatManager.LocationMessageScreenShotListener listener) {
        aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {

            @Override
            public void onMapScreenShot(Bitmap bitmap) {
                if(bitmap==null){
                    return;
                }
                Matrix matrix = new Matrix();
                float scale = ResourceUtil.getConfFloat(context, "map_location_screen_short_scale");

                matrix.setScale(scale, scale);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                String encodeResult = ImageUtil.bitMap2StrByBase64(bitmap, ResourceUtil.getConfInt(context, "map_location_screen_short_quality", 15));
                listener.onFinish(encodeResult);
            }
        });
    }

    /**
     * Pins the marker at the view's centre pixel. If the view has not been laid out yet, both
     * sizes are 0 and the marker sits at the top-left corner.
     */
    private void addScreenMarker() {
        int width = mapView.getWidth();
        int height = mapView.getHeight();

        if (marker != null) {
            marker.remove();
        }

        MarkerOptions markerOptions = new MarkerOptions();
        marker = aMap.addMarker(markerOptions);
        marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_red_pin));
        marker.setPositionByPixels(width / 2, height / 2);
        marker.setDraggable(true);
        ChatManager.OnMapAdapterRefreshListener listener = chatManager.getOnMapAdapterRefreshListener();
        if (listener != null) {
            listener.beforeAdapterRefreshed(isRefreshList);
        }
    }

    @Override
    public void onPoiItemSearched(PoiItem item, int code) {

    }
}
