/*
 * Shows the current user's saved collection items in a paged list and opens each item according to
 * its message type. CollectionService loads pages into orgData, and refreshCurrentPageData copies
 * orgData into adapterData, the list the adapter renders. Tapping an item opens a file, image,
 * video, link, location, interactive message or text target; a long press deletes the item after
 * confirmation. Voice items play through AudioMediaManager. While audio plays, the proximity
 * sensor moves playback between the music stream and the earpiece, and a wake lock turns the
 * screen off while the phone is held close.
 */
package com.welbefen.kit.internal.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXConstants;
import com.welbefen.kit.MXDataPlugin;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.api.internal.NativeOperationInvoker;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.adapter.CollectionAdapter;
import com.welbefen.kit.internal.common.assist.FileViewTool;
import com.welbefen.kit.internal.common.bean.CollectionObject;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.ImageUrl;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.manager.AudioMediaManager;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.dialog.FileCollectionBottomDialog;
import com.welbefen.kit.internal.core.downloader.DownloadTask;
import com.welbefen.kit.internal.core.downloader.DownloadTaskListener;
import com.welbefen.kit.internal.core.downloader.DownloaderManager;
import com.welbefen.kit.internal.core.service.CollectionService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.im.ConversationMessageRecordPreviewActivity;
import com.welbefen.kit.internal.im.util.ConversationCacheUtil;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.appcenter.internal.UrlAppLaunchHelper;
import com.welbefen.kit.ui.chat.LocationShowActivity;
import com.welbefen.kit.ui.widget.MXDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements SensorEventListener so it can receive the proximity readings that onResume registers
 * and onPause unregisters.
 */
public class MXCollectionActivity extends BaseActivity implements
		SensorEventListener {
	private final String TAG = MXCollectionActivity.class.getSimpleName();
	/**
	 * A page shorter than this is taken as the last one, and paging stops.
	 */
	public static final int PAGE_SIZE = 20;
	/**
	 * The list the adapter renders. refreshCurrentPageData is the only code that rewrites it,
	 * always from orgData.
	 */
	protected List<CollectionObject> adapterData = new ArrayList<CollectionObject>();
	/**
	 * Every item loaded so far, in server order. List positions from clicks and the handler index
	 * into it, and deletions remove from it.
	 */
	protected List<CollectionObject> orgData = new ArrayList<CollectionObject>();
	
	protected ListView listView = null;
	protected TextView titleName = null;
	private ImageButton leftbutton = null;
	protected LinearLayout search_btn = null;
	
	protected ImageView nodata = null;
	protected ProgressBar firstloading = null;
	
	private CollectionService service = null;
	
	protected CollectionAdapter adapter = null;
	
	/**
	 * Gate for scroll-triggered paging. It is closed as soon as a load starts and reopens only
	 * when a full page arrives.
	 */
	protected boolean isNeedContinueLoad = true;

	private UserAccount currentUserInfo;
	private DownloaderManager dlManager = null;

	private SensorManager mSensorManager;
	/**
	 * Its maximum range is compared with readings in onSensorChanged to tell "far" from "near".
	 */
	private Sensor mProximiny;// 根据近距离传感器判断
	private PowerManager powerManager; // 获取电源管理器对象
	/**
	 * Created in onCreate and set to null after each release; acquireScreenLocked creates it again
	 * when needed.
	 */
	private PowerManager.WakeLock wakeLock;

	private FileCollectionBottomDialog popMenu = null;

	private View black_place_holder = null;

	private static final int REQUEST_COLLECTIONS_SEARCH_KEY = 9981;

	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before setContentView, which initView calls.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The identity id of this user is passed to the file bottom dialog.
		currentUserInfo = MXCacheManager.getInstance().getCurrentUser();
 
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mProximiny = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(
				PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
				"MXCollectionActivity");
		
		// 1.先初始化视图
		initView();

		dlManager = DownloaderManager.getInstance(this);
		// 2.实例化service
		service = new CollectionService();
		
		// The adapter wraps the same adapterData instance that refreshCurrentPageData clears and
		// refills, so notifyDataSetChanged is enough to show updates.
		adapter = new CollectionAdapter(this, adapterData);
		// Voice taps inside the adapter come back as messages with what 1, handled by
		// CollectionMessageHandler.
		adapter.setHandler(new CollectionMessageHandler());
		listView.setAdapter(adapter);
		
		// 4.开始检索远端数据
		requestCollectionsData();
		
		addListClickListener();
	}
	

	/**
	 * 为listview配置点击事件监听
	 */
	@SuppressWarnings("unused")
	protected void addListClickListener() {
		listView.setLongClickable(true);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A position equal to orgData.size() is a row past the loaded items, for example
				// position 20 with 20 items. The press is consumed without action.
				if(position == orgData.size()){
					return true;
				}
				CollectionObject co = orgData.get(position);
				if(co!=null){
					showDeleteDialog(co);
				}else{
					return false;
				}
				return true;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, long id) {
				// Same guard as the long press: a tap on the row after the last item does nothing.
				if(position == orgData.size()){
					return;
				}
				final CollectionObject co = orgData.get(position);
				String message_type = co.getMessage_type();
				final int messageId = co.getMessage_id();
				if ("file".equals(message_type)) {// file
			
					// A file with no download URL cannot be opened, so the tap is ignored.
					if (co.getDownload_url() == null || "".equals(co.getDownload_url())) {
						return;
					}
					// When downloads are allowed, the file is previewed or downloaded in the app.
					// When they are not, only the online preview URL can be used.
					boolean isDownloadFileEnabled = MXUIEngine.getInstance().getChatManager().isFileDownloadEnabled();
					//查看原文 或 外部打开(如果文件可以查看原文则优先查看原文)
					if(isDownloadFileEnabled){
						if (!TextUtils.isEmpty(co.getOwa_url())){// 有原文地址	
							// With a preview URL available, a bottom dialog offers the choices for
							// this item instead of opening it directly.
							popMenu = new FileCollectionBottomDialog(
									MXCollectionActivity.this, co, currentUserInfo
											.getCurrentIdentity().getId(), 6,
											1);			
							
							if (!popMenu.isShowing()) {
								popMenu.show();
							}
						}else{
							FileViewTool fvt = new FileViewTool(MXCollectionActivity.this);
							if (co.getDownload_url().startsWith("file://")) {
								fvt.show(co.getDownload_url().replaceFirst("file://", ""), co.getContent_type(),
										MXCollectionActivity.this);
							} else {
								FilePO file = new FilePO();
								file.setName(co.getFile_name());
								// created_at must be a numeric string; Long.parseLong throws for
								// anything else.
								file.setCreated_at(SystemDateUtils.dateLongToiso8601(Long.parseLong(co.getCreated_at())));
								file.setDownload_url(co.getDownload_url());
								file.setThumbnail_url(co.getThumbnail_url());
								file.setSize(co.getFile_size());
								file.setContent_type(co.getContent_type());
								file.setCreator_id(co.getSender_id());
								WBSysUtils.downloadFile(MXCollectionActivity.this, file, true);
							}		
						}
					}else{					
						if (!TextUtils.isEmpty(co.getOwa_url())) {
							// 点击的为文件且存在原文地址，直接OWA打开
							String url = MXKit.getInstance().getKitConfiguration().getServerHost() + co.getOwa_url();
							MXWebActivity.loadUrl(MXCollectionActivity.this, url);
						} else {
							// No download permission and no preview URL: the user only gets a
							// toast.
							WBSysUtils.toast(MXCollectionActivity.this, R.string.mx_error_file_download_forbidden, Toast.LENGTH_SHORT);
						}
					}
				} else if ("image".equals(message_type)) {
					showImageDetail(co);
					
				} else if ("video".equals(message_type)) {
					showVideo(co);

				} else if ("voice_file".equals(message_type)) {
					// Voice playback is delegated to the adapter by list position.
					adapter.playVoiceMessage(position);
				} else if ("link".equals(message_type)
						|| "thread".equals(message_type)) {
					// Items with a positive message id go through the share-link path. Other items
					// fall back to opening their plain URL.
					if (co.getMessage_id() > 0) {
						ShareLink shareContent = new ShareLink();
						shareContent.setTitle(co.getTitle());
						shareContent.setThumbnail(co.getThumbnail_url());
						shareContent.setUrl(co.getUrl());
						shareContent.setAppUrl(co.getApp_url());
						
						MXDataPlugin.MXShareLinkListener linkListener = MXDataPlugin.getInstance()
                                .getMXShareLinkListener();
                        // A registered share-link listener gets the first chance. If it returns
                        // true, the built-in handling below is skipped.
                        boolean handle = false;
                        if (linkListener != null) {
                            handle = linkListener.onLinkClicked(MXCollectionActivity.this, shareContent);
                        }
                        if (!handle) {
							NativeOperation operation = new NativeOperation();
							// Order of attempts: the app URL through UrlAppLaunchHelper, then
							// through NativeOperationInvoker, then the web URL in MXWebActivity.
							if (shareContent.getAppUrl() != null && !"".equals(shareContent.getAppUrl())) {
								// 有app地址，先尝试使用app地址进行转发
								operation.construct(shareContent.getAppUrl());
								// The empty branches mean the launch succeeded and nothing more is
								// needed.
								if (UrlAppLaunchHelper.getInstance().launch(MXCollectionActivity.this, operation, null)) {// 返回true表名成功跳转到app地址中
								} else if (NativeOperationInvoker.getInstance().handleNativeInvoke(MXCollectionActivity.this, operation, null)) {
								} else {
									if (shareContent.getUrl() != null && !"".equals(shareContent.getUrl())) {
										// 使用app地址跳转失败并且有url地址，直接打开url地址
										Intent intent = new Intent(MXCollectionActivity.this,
												MXWebActivity.class);
										intent.putExtra("MXKIT_WEB_LAUNCH_URL",
												shareContent.getUrl());
										// The share object and the operation's extra URL
										// parameters travel with the web launch so the page can be
										// shared again.
										intent.putExtra("MXKIT_WEB_SHARE_GRAPH", shareContent);
										intent.putExtra("MXKIT_WEB_LAUNCH_EXT_PARAMS",
												operation.getExtParamForUrl());
										MXCollectionActivity.this.startActivity(intent);
									}
								}
							} else { // 只有url地址，直接打开url地址
								if (shareContent.getUrl() != null && !"".equals(shareContent.getUrl())) {
									Intent intent = new Intent(MXCollectionActivity.this, MXWebActivity.class);
									intent.putExtra("MXKIT_WEB_LAUNCH_URL",
											shareContent.getUrl());
									intent.putExtra("MXKIT_WEB_SHARE_GRAPH", shareContent);
									intent.putExtra("MXKIT_WEB_LAUNCH_EXT_PARAMS",
											operation.getExtParamForUrl());
									MXCollectionActivity.this.startActivity(intent);
								}
							}
						}

					} else if (co.getUrl() != null && !"".equals(co.getUrl())) {
						Intent intent = new Intent(MXCollectionActivity.this, MXWebActivity.class);
						intent.putExtra("MXKIT_WEB_LAUNCH_URL", co.getUrl());
						MXCollectionActivity.this.startActivity(intent);
					}
				} else if ("plugin_message"
						.equals(message_type)) {
					// The title holds JSON that may be entity-encoded. Html.fromHtml decodes it
					// before parsing.
					JSONObject json = JSONObject.parseObject(String
							.valueOf(Html.fromHtml(co.getTitle())));
					if (json != null && "mx_location".equals(json.getString("key"))) {
						if (json != null) {
							JSONObject jsondata = JSONObject.parseObject(json
									.getString("data"));
							// If the "data" object is missing, the location screen still opens,
							// with coordinates 0 and null texts.
							double latitude = 0;
							double longitude = 0;
							String locationName = null;
							String locationAddress = null;
							String locationImage = null;
							if (jsondata != null) {
								longitude = jsondata.getDouble("MXLongitude");
								latitude = jsondata.getDouble("MXLatitude");
								locationName = jsondata
										.getString("MXLocationName");
								locationAddress = jsondata
										.getString("MXLocationAddress");
								locationImage = jsondata
										.getString("MXLocationImage");
							}
							Intent locationShowActivity = new Intent(
									MXCollectionActivity.this,
									LocationShowActivity.class);
							// LocationShowActivity reads latitude under "v" and longitude under
							// "v1".
							locationShowActivity.putExtra("v", latitude);
							locationShowActivity.putExtra("v1", longitude);
							locationShowActivity.putExtra("locationName",
									locationName);
							locationShowActivity.putExtra("locationAddress",
									locationAddress);
							locationShowActivity.putExtra("locationImage",
									locationImage);
							locationShowActivity.putExtra("messageId",
									messageId);
							startActivity(locationShowActivity);
						}
					}
				} else if ("interact_message".equals(message_type)) { // 云互动消息
					// Only the client URL is tried. If it is empty or the invoker does not handle
					// it, the tap has no effect.
					String clientUrl = co.getApp_url();
					String serverUrl = co.getUrl();
					NativeOperation operation = new NativeOperation();
					// Marks the operation as a conversation-topic message and attaches its
					// conversation id before it is constructed from the URL.
					operation.getExtParamMap().put("isConversationTopicMessage", Boolean.TRUE.toString());
					operation.getExtParamMap().put("conversation_id", String.valueOf(co.getConversation_id()));
					// 有前端地址，先尝试使用应用始终进行转向
					if (clientUrl != null && !"".equals(clientUrl)) {
						operation.construct(clientUrl);
						if (NativeOperationInvoker.getInstance().handleNativeInvoke(MXCollectionActivity.this, operation, null)) {// 返回true表名成功跳转到app地址中
							return;
						}
					}
		
				}else if ("text_message".equals(message_type)) {
					final String text = co.getTitle();
					if(!TextUtils.isEmpty(text)){
						if(StringUtils.matchPageUrl(text)){
							MXWebActivity.loadUrl(getApplicationContext(), text);
						}else if(StringUtils.checkEmail(text)){
							WBSysUtils.handleSpecialTextClick(view.getContext(), Uri.parse("mailto:" + text));
						}else if(StringUtils.checkMobileNumber(text)){
							WBSysUtils.handleSpecialTextClick(view.getContext(), Uri.parse("tel:" + text));
						}	
					}	
				}
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loads the next page only when scrolling has stopped, the last adapter row is
				// visible and the gate is open.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& (listView.getLastVisiblePosition() == listView
								.getCount() - 1) && isNeedContinueLoad) {					
					continueLoadData();
					// Closing the gate right away stops repeated idle events from starting
					// parallel requests. continueLoadData's callback reopens it.
					isNeedContinueLoad = false;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});

	}

	protected void showDeleteDialog(final CollectionObject co){
		
		MXDialog.Builder customBuilder = new MXDialog.Builder(
				MXCollectionActivity.this);
		customBuilder.setMessage(R.string.mx_collections_ask_delete);
		customBuilder.setPositiveButton(R.string.mx_ok,
		new DialogInterface.OnClickListener() {	
			@Override
			public void onClick(
			DialogInterface dialog, int which) {
				// The item leaves orgData only after the server confirms. The dialog is dismissed
				// immediately either way.
				service.deleteCollectiion(co.getId(), new WBViewCallBack(
						MXCollectionActivity.this){
					@Override
					public void success(Object result) {
						orgData.remove(co);
						refreshCurrentPageData();
					}
				});
				dialog.dismiss();

			}
		});
		customBuilder.setNegativeButton(R.string.mx_cancel,
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(
			DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});	
		customBuilder.create().show();
	}

	protected void showImageDetail(CollectionObject co){
		
		Intent intent = new Intent(MXCollectionActivity.this, ImageDetailsActivity.class);
		List<ImageUrl> urls = new ArrayList<ImageUrl>();
		ImageUrl iu = new ImageUrl();
		// The normal-size URL is the thumbnail URL plus a size path, for example ".../t" becomes
		// ".../t/1280x1280".
		String normalUrl = co.getThumbnail_url() + "/1280x1280";
		String thumbnailUrl = co.getThumbnail_url();
		String orignalUrl = co.getDownload_url();
		
		iu.setThumbnailUrl(thumbnailUrl);
		if (normalUrl != null && !"".equals(normalUrl)) {
			iu.setNormalUrl(normalUrl);
			// The original falls back to the normal-size URL when there is no download URL.
			if (orignalUrl != null && !"".equals(orignalUrl)) {
				iu.setOrignalUrl(orignalUrl);
			} else {
				iu.setOrignalUrl(normalUrl);
			}
		}else{
			iu.setNormalUrl(thumbnailUrl);
			iu.setOrignalUrl(thumbnailUrl);
		}
		
		urls.add(iu);
		// A one-item gallery opened at index 0.
		intent.putExtra("image_position", 0);
		intent.putExtra("image_urls", (ArrayList<ImageUrl>)urls);
		intent.putExtra("activity_start_anim", MXConstants.MXActivityStartAnim.ACTIVITY_START_ALPHA);
		startActivity(intent);
	}

	protected void showVideo(CollectionObject co){
		// Without a download URL there is nothing to preview.
		if (co.getDownload_url() == null || "".equals(co.getDownload_url())) {
			return;
		}
		
		Intent intent = new Intent(MXCollectionActivity.this, ConversationMessageRecordPreviewActivity.class);
		String fileName = co.getFile_name();
		String fileSuffix = getFileSuffix(fileName);
		intent.putExtra("fileName", co.getFile_id() + fileSuffix);
		intent.putExtra("fileName", co.getFile_id() + ".mp4");
		intent.putExtra("is_preview", false);
		intent.putExtra("message_id", co.getMessage_id());
		intent.putExtra("video_donwload_url",co.getDownload_url());
		// The file size is passed as a double, for example 2048 becomes 2048.0.
		intent.putExtra("video_length", Double.parseDouble(co.getFile_size()+""));
		startActivity(intent);
	}

	private void initView() {
		// The layout must be set before any findViewById call below.
		this.setContentView(R.layout.mx_collections_list);
		
		black_place_holder = this.findViewById(R.id.black_place_holder);
		
		// 初始化视图
		nodata = (ImageView) findViewById(R.id.nodata);
		firstloading = (ProgressBar)findViewById(R.id.firstloading);
		listView = (ListView) findViewById(R.id.list);

		search_btn = (LinearLayout)findViewById(R.id.search_btn);
		search_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MXCollectionActivity.this , MXCollectionSearchActivity.class);
				// The search screen reports the ids it deleted, which onActivityResult removes
				// from this list.
				startActivityForResult(intent, REQUEST_COLLECTIONS_SEARCH_KEY);
			}
		});


		// 初始化导航条
		initSystemTitle();
	}
	

	/**
	 * 初始化系统标题栏并设置返回键.
	 */
	private void initSystemTitle() {
		leftbutton = (ImageButton) findViewById(R.id.title_left_button);
		leftbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleName = (TextView) findViewById(R.id.title_name);
		titleName.setText(R.string.mx_work_circle_pop_my_favmessage);
	}
	

	protected void requestCollectionsData(){

		// The spinner covers the first load; both callbacks hide it.
		firstloading.setVisibility(View.VISIBLE);

		// -1 as the "before" id asks for the newest page. continueLoadData uses the same value
		// when nothing is loaded yet.
		service.getCollectionList(null, -1, new WBViewCallBack(this){
			@Override
			public void success(Object result) {
				firstloading.setVisibility(View.GONE);
				if(result != null){
					List<CollectionObject> coList = (List<CollectionObject>)result;
					// A non-empty first page replaces orgData. An empty or null result shows the
					// empty-state image instead.
					if(!coList.isEmpty()){
						orgData.clear();
						orgData.addAll((List<CollectionObject>)result);
						refreshCurrentPageData();
						// A short first page, for example 12 items against 20, means there is
						// nothing more to page.
						if(coList.size() < PAGE_SIZE){
							isNeedContinueLoad = false;
						}
					}else{
						nodata.setVisibility(View.VISIBLE);
					}
				}else{
					nodata.setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void failure(MXError error) {
				super.failure(error);
				firstloading.setVisibility(View.GONE);
				nodata.setVisibility(View.VISIBLE);
			}

		});
	}
	
	/**
	 * The id of the last loaded item is the cursor for the next page: if the last id is 87, items
	 * before 87 are requested.
	 */
	protected synchronized void continueLoadData(){
		
		int beforeId = -1;
		if(!orgData.isEmpty()){
			CollectionObject co = orgData.get(orgData.size()-1);
			beforeId = co.getId();
		}
		
		firstloading.setVisibility(View.VISIBLE);
		service.getCollectionList(null, beforeId, new WBViewCallBack(this) {
			@Override
			public void success(Object result) {
				firstloading.setVisibility(View.GONE);
				if (result != null) {
					List<CollectionObject> coList = (List<CollectionObject>) result;

					if (!coList.isEmpty()) {
						// Appended after the existing items, so list positions already shown stay
						// valid.
						orgData.addAll((List<CollectionObject>) result);
						refreshCurrentPageData();
						// Only a full page of 20 reopens the gate for the next scroll.
						if (coList.size() < PAGE_SIZE) {
							isNeedContinueLoad = false;
						} else {
							isNeedContinueLoad = true;
						}
					} else {
						isNeedContinueLoad = false;
					}
				} else {
					isNeedContinueLoad = false;
				}
			}

			@Override
			public void failure(MXError error) {
				// A failed page closes the gate, so scrolling does not retry.
				isNeedContinueLoad = false;
				super.failure(error);
				firstloading.setVisibility(View.GONE);
			}
		});
	}
	

	/**
	 * If another user holds the audio, nothing happens. A second tap while playing stops playback.
	 * Otherwise the cached file is played, or downloaded first if it is not there yet.
	 */
	private void playVoiceMessage(final CollectionObject co) {

		// If checkOccupyAudio reports the audio as taken, the tap is ignored.
		if (AudioMediaManager.getInstance().checkOccupyAudio(this)) {
			return;
		}
		// 说明正在播放录音
		if (AudioMediaManager.getInstance().isPlaying() == true) {
			AudioMediaManager.getInstance().stopAudio();
			this.adapter.setPlaying(false);
			refreshCurrentPageData();
		} else {
			// The cache name is the file id plus the suffix of the original name, the same name
			// startDownloadVoiceFile writes.
			final File destFile = new File(
					ConversationCacheUtil.getConversationVoiceTemp()
							+ File.separator + co.getFile_id() + getFileSuffix(co.getFile_name()));
			if (destFile.exists()) {
				// On completion, audio focus is released, the playing flag is cleared and the list
				// is redrawn so the voice item's state resets.
				AudioMediaManager.getInstance().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// 语音播放完成后 关闭AudioFocus
						AudioMediaManager.getInstance().stopBackgroundAudioFocus(MXCollectionActivity.this, false);
						MXCollectionActivity.this.adapter.setPlaying(false);
						refreshCurrentPageData();
						MXCollectionActivity.this.adapter.onPlayingCompletion();
					}
				});
				AudioMediaManager.getInstance().setAudioFile(destFile);
				this.adapter.setPlaying(true);
				// Focus is taken before playback starts from position 0 on the music stream, which
				// is the speaker path.
				AudioMediaManager.getInstance().stopBackgroundAudioFocus(MXCollectionActivity.this, true);
				AudioMediaManager.getInstance().playAudio(AudioManager.STREAM_MUSIC, 0);
			} else {
				// The download listener calls playVoiceMessage again once the file exists, so the
				// second pass plays it.
				startDownloadVoiceFile(co);
			}
			refreshCurrentPageData();
		}
	}

	
	/**
	 * Returns the text from the last dot on: "a.b.amr" gives ".amr" and "voice" gives "". fileName
	 * must not be null.
	 */
	private String getFileSuffix(String fileName) {
		int dot = fileName.lastIndexOf(".");
		return dot < 0 ? "" : fileName.substring(dot, fileName.length());
	}

	/**
	 * The file is saved under the file id plus the suffix of the original name, for example id 42
	 * with "a.amr" gives "42.amr"; a name without a dot gives just "42". The replay in
	 * playVoiceMessage looks for the same name on the second pass.
	 */
	private void startDownloadVoiceFile(final CollectionObject co) {
		String fileName = co.getFile_name();
		// A name without a dot has an empty suffix.
		final String fileSuffix = getFileSuffix(fileName);
		// Saves into the voice cache directory. Only finishDownload acts; cancel and error leave
		// playback unstarted.
		dlManager.startDownload(
				co.getDownload_url(),
				co.getFile_id() + fileSuffix,
				ConversationCacheUtil.getConversationVoiceTemp()
						+ File.separator, true, new DownloadTaskListener() {
					@Override
					public void cancelDownload(DownloadTask task) {
					}

					@Override
					public void errorDownload(DownloadTask task, MXError error) {
					}

					@Override
					public void finishDownload(DownloadTask task) {
						// Sets the audio file, then re-enters playVoiceMessage, which now finds
						// the cached file and plays it.
						AudioMediaManager.getInstance().setAudioFile(
								new File(ConversationCacheUtil
										.getConversationVoiceTemp()
										+ File.separator
										+ co.getFile_id() + fileSuffix));
						playVoiceMessage(co);
					}

					@Override
					public void preDownload(DownloadTask task) {

					}

					@Override
					public void updateProcess(DownloadTask task) {

					}
				});

	}

	/**
	 * Posted to the UI thread so callbacks can call it. It copies all of orgData, so adapterData
	 * always mirrors it, and it toggles the empty-state image.
	 */
	private void refreshCurrentPageData() {
		// 重新刷新数据到个页面数据列表
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapterData.clear();
				adapterData.addAll(orgData);
				if (adapterData.isEmpty()) {
					nodata.setVisibility(View.VISIBLE);
				} else {
					nodata.setVisibility(View.GONE);
				}
				adapter.notifyDataSetChanged();
			}
		});
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A search closed without a result Intent changes nothing.
		if (data==null) {
			return ;
		}
		if(requestCode == REQUEST_COLLECTIONS_SEARCH_KEY){
			// Each removed id is wrapped in a new object that has only its id set. orgData.remove
			// drops an entry only if CollectionObject equality compares ids.
			List<Integer> removedIds = (List<Integer>)data.getSerializableExtra("collections_search_removed_result");
			if(removedIds!=null&&!removedIds.isEmpty()){
				for(int index=0;index<removedIds.size();index++){
					int id = removedIds.get(index);
					CollectionObject currentCollectionObj = new CollectionObject();
					currentCollectionObj.setId(id);
					orgData.remove(currentCollectionObj);
				}
				refreshCurrentPageData();
			}
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// For proximity sensors, values[0] is the distance reading in centimetres.
		float value = event.values[0];
		Log.i("zxf","value: "+value);
		Log.i("zxf","proximny: "+mProximiny.getMaximumRange());
		// While audio plays, a near reading moves playback to the voice-call stream from its
		// current position, turns on earpiece mode and blanks the screen. A far reading switches
		// back to the music stream and releases the lock.
		if (AudioMediaManager.getInstance().isPlaying()) {
			// Only a reading of 0 counts as near. With a maximum range of 5, a reading of 0 is
			// near and a reading of 5 is far.
			if (value == 0
					&& value != mProximiny.getMaximumRange()) {

				AudioMediaManager.getInstance().setBackgroundPlayFlag(true);
				AudioMediaManager.getInstance().stopBackgroundAudioFocus(MXCollectionActivity.this, true);
				AudioMediaManager.getInstance().playAudio(AudioManager.STREAM_VOICE_CALL, AudioMediaManager
						.getInstance().getCurrentAudioPosition());
				AudioMediaManager.getInstance().setPlayVoiceMode(MXCollectionActivity.this, true);
				acquireScreenLocked();

			} else {
				AudioMediaManager.getInstance().setBackgroundPlayFlag(false);
				AudioMediaManager.getInstance().stopBackgroundAudioFocus(MXCollectionActivity.this, true);
				AudioMediaManager.getInstance().playAudio(AudioManager.STREAM_MUSIC, AudioMediaManager
						.getInstance().getCurrentAudioPosition());
				AudioMediaManager.getInstance().setPlayVoiceMode(MXCollectionActivity.this, false);
				releaseScreenLocked();
			}

		} else {
			// When nothing is playing, only a reading at maximum range resets the voice mode and
			// frees the wake lock.
			if (value == mProximiny.getMaximumRange()) {
				AudioMediaManager.getInstance().setPlayVoiceMode(MXCollectionActivity.this, false);
				releaseScreenLocked();
			}
		}
	}

	private void acquireScreenLocked() {
		// The lock is set to null after each release, so it is created again here before
		// acquiring.
		if (wakeLock == null) {
			// 获取WakeLock对象，PROXIMITY_SCREEN_OFF_WAKE_LOCK在靠近传感器时灭屏
			wakeLock = powerManager.newWakeLock(
					PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
					"MXCollectionActivity");
		}
		wakeLock.acquire();
	}

	private void releaseScreenLocked() {
		if (wakeLock != null) {
			// Without reference counting, one release drops the lock however many times it was
			// acquired.
			wakeLock.setReferenceCounted(false); // 不计数
			wakeLock.release();
			wakeLock = null;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	protected void onPause() {
		// Stops sensor readings and any playback while the screen is not in the foreground;
		// onResume registers the listener again.
		mSensorManager.unregisterListener(this);
		// 音频停止播放
		AudioMediaManager.getInstance().stopAudio();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mSensorManager.registerListener(this, mProximiny,
				SensorManager.SENSOR_DELAY_NORMAL);
		super.onResume();
	}


	/**
	 * Created in onCreate on the main thread, so its messages are handled on the UI thread.
	 */
	class CollectionMessageHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			if (message.what == 1) {
				// message.obj must be the position as a decimal String, for example "3" for the
				// fourth item in orgData.
				int position = Integer.parseInt((String) message.obj);
				CollectionObject co = orgData.get(position);
				playVoiceMessage(co);
			}
		}
	}

}
