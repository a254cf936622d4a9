/*
 * Shows a single shared location on an embedded map and offers actions on it through a bottom
 * sheet. The map view and its lifecycle belong to a location adapter obtained from the chat
 * manager; the activity only forwards lifecycle callbacks and a marker position to it.
 * Coordinates, names and the message id arrive as intent extras and are kept in fields. These
 * fields feed three things: sharing to a chat, a POST request that saves the message as a
 * favorite, and deep links into two external navigation apps.
 */
package com.welbefen.kit.ui.chat;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.MXRequestCallBack;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.ui.RootActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 地图展示acticity
 */
public class LocationShowActivity extends RootActivity implements View.OnClickListener {
	/**
	 * Owns the map view; every lifecycle callback below is forwarded to it so the map can start,
	 * pause and free its resources along with the activity.
	 */
	private ChatManager.LocationMessageAdapter adapter;
	private View mapView;
	private double latitude;
	private double longitude;
	private String address = null;
	private TextView location;
	private LinearLayout map_container;
	private ImageView naviButton;
	private ImageButton titleMore;
	private ImageView backButton;
	private ChatManager chatManager;
	private boolean isfirstLoc = true;// 是否首次定位
	/**
	 * Replaced by each call to show(), so dismiss calls act on the sheet opened most recently.
	 */
	private Dialog dialog;
	private View inflate;
	private TextView sendToFriends;
	private TextView addTag;
	private TextView delete;
	private TextView favorite;
	private TextView gaodeMap;
	private TextView baiduMap;
	private String locationName;
	private String locationAddress;
	private String locationImage;
	private int messageId;
	private String REQUEST_POST = "POST";
	private String COLLECTION_URL = "/api/v1/messages/favorite/current";

	/**
	 * initView must run before handleLocationData, because the latter writes into the location
	 * text view and places a marker through the adapter that initView sets up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_preview);
		initView(savedInstanceState);
		handleLocationData();
	}

	@Override
	public void setScreenOrientation() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	private void initView(Bundle savedInstanceState) {
		location = (TextView) findViewById(R.id.location);
		map_container = (LinearLayout) findViewById(R.id.map_view);
		naviButton = (ImageView) findViewById(R.id.navi_button);
		titleMore = (ImageButton) findViewById(R.id.more_btn);
		backButton = (ImageView) findViewById(R.id.back_btn);
		titleMore.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
		titleMore.setOnClickListener(this);
		naviButton.setOnClickListener(this);

		chatManager = MXUIEngine.getInstance().getChatManager();
		adapter = chatManager.getLocationMapAdapterLisener().getAdapter();
		// The saved state is passed in here and written back in onSaveInstanceState, so the map
		// can restore itself after the activity is recreated.
		mapView = adapter.getMapView(this, savedInstanceState, null);
		map_container.addView(mapView);
	}

	private void handleLocationData() {
		Intent intent = getIntent();
		// Latitude comes from extra "v" and longitude from "v1"; when an extra is missing the
		// value is 0, and a marker is then placed at 0,0.
		latitude = intent.getDoubleExtra("v", 0);
		longitude = intent.getDoubleExtra("v1", 0);
		locationName = intent.getStringExtra("locationName");
		locationAddress = intent.getStringExtra("locationAddress");
		locationImage = intent.getStringExtra("locationImage");
		messageId = intent.getIntExtra("messageId", 0);

		location.setText(locationName);
		adapter.addMarker(latitude, longitude);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		adapter.onMapDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		adapter.onMapResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		adapter.onMapPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		adapter.onMapSaveInstance(outState);
	}

	/**
	 * One listener serves both the title bar buttons and the bottom-sheet entries; the sheet ids
	 * only become clickable after show() has set the dialog field.
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.back_btn)
			finish();
		else if (id == R.id.more_btn)
			show(true);
		else if (id == R.id.navi_button)
			show(false);
		else if (id == R.id.baidu_map)
			openBaiduMap(latitude, longitude, locationName);
		else if (id == R.id.gaode_map)
			openAmap(latitude, longitude, locationName);
		else if (id == R.id.send_to_friends) {
			MXAPI.getInstance(this).shareLocationToChat(this, locationName, locationAddress, locationImage, latitude,
					longitude);
			dialog.dismiss();
		} else if (id == R.id.add_tag) {
			dialog.dismiss();
			show(false);
		} else if (id == R.id.favorite) {
			collectMessage(messageId);
			dialog.dismiss();
		} else if (id == R.id.delete) {
		}
	}

	/**
	 * A true argument shows the share, tag and favorite entries and hides the map apps; false does
	 * the reverse. The delete entry is always hidden.
	 */
	public void show(boolean isLongSelect) {
		dialog = new Dialog(this, R.style.ActionSheetDialogStyle);
		inflate = LayoutInflater.from(this).inflate(R.layout.map_bottom_dialog, null);
		sendToFriends = (TextView) inflate.findViewById(R.id.send_to_friends);
		addTag = (TextView) inflate.findViewById(R.id.add_tag);
		delete = (TextView) inflate.findViewById(R.id.delete);
		favorite = (TextView) inflate.findViewById(R.id.favorite);
		gaodeMap = (TextView) inflate.findViewById(R.id.gaode_map);
		baiduMap = (TextView) inflate.findViewById(R.id.baidu_map);
		delete.setVisibility(View.GONE);

		if (isLongSelect) {
			sendToFriends.setVisibility(View.VISIBLE);
			addTag.setVisibility(View.VISIBLE);
			favorite.setVisibility(View.VISIBLE);
			gaodeMap.setVisibility(View.GONE);
			baiduMap.setVisibility(View.GONE);
		} else {
			sendToFriends.setVisibility(View.GONE);
			addTag.setVisibility(View.GONE);
			favorite.setVisibility(View.GONE);
			gaodeMap.setVisibility(View.VISIBLE);
			baiduMap.setVisibility(View.VISIBLE);
		}

		gaodeMap.setOnClickListener(this);
		baiduMap.setOnClickListener(this);
		sendToFriends.setOnClickListener(this);
		addTag.setOnClickListener(this);
		favorite.setOnClickListener(this);
		dialog.setContentView(inflate);
		// With bottom gravity, lp.y offsets the sheet upward from the screen's bottom edge by 20
		// pixels.
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.y = 20;
		dialogWindow.setAttributes(lp);
		dialog.show();
	}

	/**
	 * Sends the message id as a form field in a POST to the favorite endpoint, and shows a toast
	 * for either outcome of the request.
	 */
	private void collectMessage(int message) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("message_id", String.valueOf(message)));
		MXAPI.getInstance(this).invokeRequest(REQUEST_POST, COLLECTION_URL, nameValuePairs, null, null,
				new MXRequestCallBack(this) {

					@Override
					public void onSuccess(String arg0) {
						WBSysUtils.toast(context, LocationShowActivity.this.getString(R.string.mx_map_has_been_collected), Toast.LENGTH_SHORT);
					}

					@Override
					public void onFailure(MXError arg0) {
						WBSysUtils.toast(context, LocationShowActivity.this.getString(R.string.mx_map_collected_failed), Toast.LENGTH_SHORT);
					}

				});
	}

	/**
	 * Builds a driving-direction URI with only the destination set; for example, latitude 31.2 and
	 * longitude 121.5 produce "destination=31.2,121.5". It shows a toast instead when the app is
	 * not installed.
	 */
	private void openBaiduMap(double latitude, double longitude, String locationData) {
		if (isInstallByread("com.baidu.BaiduMap")) {
			Intent intent = new Intent();
			intent.setData(Uri.parse("baidumap://map/direction?region=" + "&" + "destination=" + latitude + "," + longitude
					+ "&origin=" + "&mode=driving"));
			startActivity(intent);
		} else {
			WBSysUtils.toast(this, getString(R.string.mx_map_app_not_exist), Toast.LENGTH_SHORT);
		}

	}

	/**
	 * Restricts the intent to the navigation app's package, with the resource "my location" text
	 * as the start name. Any exception from starting it becomes a "failed to open" toast rather
	 * than a crash.
	 */
	private void openAmap(double latitude, double longitude, String locationData) {
		if (isInstallByread("com.autonavi.minimap")) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("amapuri://route/plan/?sid=BGVIS1&slat=&slon=&sname=" + getString(R.string.mx_map_my_location)
								+ "&did=BGVIS2&dlat=" + latitude + "&dlon=" + longitude + "&dname=" + locationData
								+ "&dev=0&t=0"));
				intent.setPackage("com.autonavi.minimap");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} catch (Exception e) {
				WBSysUtils.toast(this, getString(R.string.mx_map_opended_faild), Toast.LENGTH_SHORT);
			}
		} else {
			WBSysUtils.toast(this, getString(R.string.mx_map_app_not_exist), Toast.LENGTH_SHORT);
		}

	}

	/**
	 * Flag 0 asks for no extra package details, because only whether the lookup succeeds matters.
	 */
	private boolean isInstallByread(String packageName) {
		// An app counts as installed when the package manager knows its package.
		try {
			getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

}
