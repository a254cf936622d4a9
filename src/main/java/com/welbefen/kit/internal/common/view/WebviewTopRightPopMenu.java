/*
 * Builds a popup menu for the top right of a web view and routes item taps to callers. The
 * one-argument constructor binds the fixed buttons already in the inflated layout to Handler
 * message codes. The two-argument constructor instead fills dataList, either from a JSON array or,
 * when none is given, from default entries filtered by config flags. creatPopuView then rebuilds
 * btn_container with one inflated row per entry. Taps on built rows go to the Handler when json is
 * empty and otherwise to every WebManager pop listener, and each tap dismisses the popup.
 */
package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.webview.WebViewPopItemPO;
import com.welbefen.kit.internal.common.util.StyleUtil;
import com.welbefen.kit.internal.core.MXFeatureEngine;
import com.welbefen.kit.ui.web.WebManager;
import com.welbefen.kit.utils.ResourceUtil;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class WebviewTopRightPopMenu extends PopupWindow {

	/**
	 * Keys held in WebViewPopItemPO.key for the default items; setOnClick maps them to Handler
	 * message codes: SHARECHAT 0, SHARECIRCLE 1, COPYLINK 2, OPENBYBROWSER 3, FONTSIZE 4,
	 * COLLECTIONLINK 6. SOCIALSHARE has no code in this class.
	 */
	public static final String COLLECTIONLINK = "fav_link";
	public static final String SHARECHAT = "sharePeople";
	public static final String SHARECIRCLE = "shareWork";
	public static final String COPYLINK = "copy";
	public static final String FONTSIZE = "fontStyle";
	public static final String OPENBYBROWSER = "onSafari";
	public static final String SOCIALSHARE = "socialShare";

	private View contentView = null;

	private Context mContext;
	private LinearLayout btn_container;

	private LinearLayout btn_shareto_conversation;
	private LinearLayout btn_shareto_circle;
	private LinearLayout btn_collection;
	private LinearLayout btn_copy_link;
	private LinearLayout btn_open_browser;
	private LinearLayout btn_browser_font_size;

	/**
	 * Null until setHandler is called; every click path checks it and sends nothing when it is
	 * null, but the popup is still dismissed.
	 */
	private Handler handler = null;
	/**
	 * Entries shown as rows, index-aligned with the children of btn_container; it stays null when
	 * the one-argument constructor is used.
	 */
	private List<WebViewPopItemPO> dataList;
	private WebManager manager;
	/**
	 * JSON menu description from the two-argument constructor; a non-empty value also switches
	 * clicks from Handler messages to WebManager listeners.
	 */
	private String json;

	/**
	 * Uses the rows already in the inflated layout rather than dataList, so each fixed button is
	 * bound by id to its own message code (the same codes setOnClick uses) and then dismisses the
	 * popup.
	 */
	public WebviewTopRightPopMenu(Context context) {
		super(context);
		mContext = context;

		contentView = LayoutInflater.from(mContext).inflate(R.layout.mx_webview_top_right_menu, null);
		manager = MXUIEngine.getInstance().getWebManager();
		setContentView(contentView);

		this.setWidth(LayoutParams.WRAP_CONTENT);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);

		this.setOutsideTouchable(true);
		this.setTouchable(true);

		// A background drawable is set together with outside touchability so that a touch outside
		// the menu dismisses it.
		this.setBackgroundDrawable(new BitmapDrawable());

		btn_container = (LinearLayout) contentView.findViewById(R.id.btn_container);

		btn_shareto_conversation = (LinearLayout) contentView.findViewById(R.id.btn_shareto_conversation);
		btn_shareto_conversation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (handler != null) {
					handler.sendEmptyMessage(0);
				}
				WebviewTopRightPopMenu.this.dismiss();
			}
		});

		btn_shareto_circle = (LinearLayout) contentView.findViewById(R.id.btn_shareto_circle);
		btn_shareto_circle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (handler != null) {
					handler.sendEmptyMessage(1);
				}
				WebviewTopRightPopMenu.this.dismiss();
			}
		});

		btn_collection = (LinearLayout) contentView.findViewById(R.id.btn_collection);
		btn_collection.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (handler != null) {
					handler.sendEmptyMessage(6);
				}
				WebviewTopRightPopMenu.this.dismiss();
			}
		});

		btn_copy_link = (LinearLayout) contentView.findViewById(R.id.btn_copy_link);
		btn_copy_link.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (handler != null) {
					handler.sendEmptyMessage(2);
				}
				WebviewTopRightPopMenu.this.dismiss();
			}
		});

		btn_open_browser = (LinearLayout) contentView.findViewById(R.id.btn_open_browser);
		btn_open_browser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (handler != null) {
					handler.sendEmptyMessage(3);
				}
				WebviewTopRightPopMenu.this.dismiss();
			}
		});

		btn_browser_font_size = (LinearLayout) contentView.findViewById(R.id.btn_browser_font_size);
		btn_browser_font_size.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (handler != null) {
					handler.sendEmptyMessage(4);
				}
				WebviewTopRightPopMenu.this.dismiss();
			}
		});
	}

	/**
	 * A null json falls back to initDefaultData and any other value goes to handleJsData, so an
	 * empty string fails to parse and leaves no rows; creatPopuView then replaces the layout's
	 * rows with one row per entry.
	 */
	public WebviewTopRightPopMenu(Context context, String json) {
		this.mContext = context;
		this.json = json;

		contentView = LayoutInflater.from(mContext).inflate(R.layout.mx_webview_top_right_menu, null);
		manager = MXUIEngine.getInstance().getWebManager();
		setContentView(contentView);

		this.setWidth(LayoutParams.WRAP_CONTENT);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);

		this.setOutsideTouchable(true);

		this.setBackgroundDrawable(new BitmapDrawable());
		this.setTouchable(true);

		btn_container = (LinearLayout) contentView.findViewById(R.id.btn_container);

		if (json == null) {
			initDefaultData();
		} else {
			handleJsData();
		}
		creatPopuView();
	}

	@Override
	public View getContentView() {
		return contentView;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * The container takes the parsed colour, and each row's divider takes a variant with
	 * brightness scaled by 0.4. Every child must be a LinearLayout holding a mx_bg_menu_segment
	 * view.
	 */
	public void setBackgroundColor(String color) throws Exception {

		int itemBackgroundColor = StyleUtil.argbFromString(color);

		if (btn_container != null) {
			btn_container.setBackgroundColor(itemBackgroundColor);
		}

		int segmentColor = StyleUtil.argbFromStringWithBrightnessScale(color, 0.4, true);

		int count = btn_container.getChildCount();
		int sdkVersion = Build.VERSION.SDK_INT;
		for (int i = 0; i < count; i++) {
			LinearLayout child = (LinearLayout) btn_container.getChildAt(i);
			View bg_menu_segment = child.findViewById(R.id.mx_bg_menu_segment);

			// setBackground exists only from API 16, so older versions use setBackgroundDrawable.
			if (sdkVersion < 16) {
				bg_menu_segment.setBackgroundDrawable(new ColorDrawable(segmentColor));
			} else {
				bg_menu_segment.setBackground(new ColorDrawable(segmentColor));
			}

		}

	}

	/**
	 * Each array element must be an object with string fields key, icon and title. The first
	 * failing element ends parsing with a logged warning and keeps the items before it: with three
	 * elements where the second lacks title, dataList holds only the first.
	 */
	private void handleJsData() {
		if (dataList == null) {
			dataList = new ArrayList<>();
		}
		// Clearing makes a repeated call replace the entries rather than append to them.
		dataList.clear();
		try {
			JSONArray arr = new JSONArray(json);
			for (int i = 0; i < arr.length(); i++) {
				WebViewPopItemPO item = new WebViewPopItemPO();
				item.key = arr.getJSONObject(i).getString("key");
				item.icon = arr.getJSONObject(i).getString("icon");
				item.title = arr.getJSONObject(i).getString("title");
				dataList.add(item);
			}
		} catch (JSONException e) {
			MXLog.e("mx_app_warning", e);
		}
	}

	/**
	 * Adds the six built-in actions in a fixed order and skips any whose disable flag reads true.
	 * Share to circle also needs MXFeatureEngine to report circles enabled, so with all flags
	 * unset and circles off the list has five items.
	 */
	private void initDefaultData() {
		dataList = new ArrayList<>();

		if (!getConfig("mx_web_share_to_chat_disable")) {
			WebViewPopItemPO item = new WebViewPopItemPO();
			item.key = WebviewTopRightPopMenu.SHARECHAT;
			item.icon = "mx_icon_share_to_chat";
			item.title = mContext.getResources().getString(R.string.mx_readerapp_alert_share_to_conversation);
			dataList.add(item);
		}

		if (!getConfig("mx_web_share_to_sns_disable")) {
			WebViewPopItemPO item = new WebViewPopItemPO();
			item.key = WebviewTopRightPopMenu.SHARECIRCLE;
			item.icon = "mx_icon_share_to_sns";
			item.title = mContext.getResources().getString(R.string.mx_readerapp_alert_share_to_timeline);

			if (MXFeatureEngine.getInstance(mContext).isCircleEnable())
				dataList.add(item);
		}

		if (!getConfig("mx_web_collection_disable")) {
			WebViewPopItemPO item = new WebViewPopItemPO();
			item.key = WebviewTopRightPopMenu.COLLECTIONLINK;
			item.icon = "mx_icon_collection";
			item.title = mContext.getResources().getString(R.string.mx_readerapp_alert_collection);
			dataList.add(item);
		}

		if (!getConfig("mx_web_copy_link_disable")) {
			WebViewPopItemPO item = new WebViewPopItemPO();
			item.key = WebviewTopRightPopMenu.COPYLINK;
			item.icon = "mx_icon_copy_link";
			item.title = mContext.getResources().getString(R.string.mx_readerapp_alert_copy_link);
			dataList.add(item);
		}

		if (!getConfig("mx_web_open_browser_disable")) {
			WebViewPopItemPO item = new WebViewPopItemPO();
			item.key = WebviewTopRightPopMenu.OPENBYBROWSER;
			item.icon = "mx_icon_open_browser";
			item.title = mContext.getResources().getString(R.string.mx_readerapp_alert_open_browser);
			dataList.add(item);
		}

		if (!getConfig("mx_web_font_style_disable")) {
			WebViewPopItemPO item = new WebViewPopItemPO();
			item.key = WebviewTopRightPopMenu.FONTSIZE;
			item.icon = "mx_icon_font_style";
			item.title = mContext.getResources().getString(R.string.mx_readerapp_alert_browser_font_size);
			dataList.add(item);
		}
	}

	/**
	 * Returns true only when the config string equals exactly "true"; a missing value or anything
	 * else, such as "TRUE" or "1", gives false, so items stay enabled by default.
	 */
	private boolean getConfig(String key) {
		String str = ResourceUtil.getConfString(mContext, key);
		if (str == null) {
			return false;
		}
		if (str.equals("true")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Rows are inflated in dataList order, and every row but the last shows its divider: with
	 * three items, rows 0 and 1 show their segment and row 2 hides it. Listeners are attached
	 * afterwards because setOnClick walks the finished container.
	 */
	private void creatPopuView() {

		btn_container.removeAllViews();
		for (int i = 0; i < dataList.size(); i++) {
			LinearLayout each_btn = (LinearLayout) View.inflate(mContext, R.layout.mx_webview_top_right_menu_item, null);
			ImageView iv = (ImageView) each_btn.findViewById(R.id.mx_web_right_popu_item_icon);
			TextView tv = (TextView) each_btn.findViewById(R.id.mx_web_right_popu_item_text);
			View segment = each_btn.findViewById(R.id.mx_bg_menu_segment);
			if (i == dataList.size() - 1) {
				segment.setVisibility(View.GONE);
			} else {
				segment.setVisibility(View.VISIBLE);
			}
			tv.setText(dataList.get(i).title);
			// getIdentifier returns 0 when no drawable has the name in icon, so JSON icons must
			// name drawables in the app package.
			iv.setImageResource(getDrawableResource(dataList.get(i).icon));
			btn_container.addView(each_btn);
		}

		setOnClick();
	}

	private void setOnClick() {
		int count = btn_container.getChildCount();

		for (int i = 0; i < count; i++) {
			View each_btn = btn_container.getChildAt(i);
			each_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The row's index in btn_container serves as the dataList index, which holds
					// only while the rows match the list order set by creatPopuView.
					int position = btn_container.indexOfChild(v);
					String key = dataList.get(position).key;
					// With no json, the default keys are turned into the same message codes as the
					// fixed buttons, and unknown keys send nothing. With json, the raw key is
					// passed to every non-null registered listener.
					if (TextUtils.isEmpty(json)) {
						if (handler != null) {
							if (TextUtils.equals(key, SHARECHAT)) {
								handler.sendEmptyMessage(0);
							} else if (TextUtils.equals(key, SHARECIRCLE)) {
								handler.sendEmptyMessage(1);
							} else if (TextUtils.equals(key, COLLECTIONLINK)) {
								handler.sendEmptyMessage(6);
							} else if (TextUtils.equals(key, COPYLINK)) {
								handler.sendEmptyMessage(2);
							} else if (TextUtils.equals(key, OPENBYBROWSER)) {
								handler.sendEmptyMessage(3);
							} else if (TextUtils.equals(key, FONTSIZE)) {
								handler.sendEmptyMessage(4);
							}
						}
					} else {

						List<WebManager.WebViewPopListener> l = MXUIEngine.getInstance().getWebManager().getPopListenerList();
						if (l != null && !l.isEmpty()) {
							for (WebManager.WebViewPopListener listener : l) {
								if (listener != null) {
									listener.onPopItemClickListener(key);
								}
							}
						}
					}
					WebviewTopRightPopMenu.this.dismiss();
				}
			});
		}
	}

	/**
	 * The parameter is a resource name, not an id; the lookup is limited to drawables in the app
	 * package and yields 0 when nothing matches.
	 */
	public int getDrawableResource(String resId) {
		return mContext.getResources().getIdentifier(resId, "drawable", mContext.getPackageName());
	}

	/**
	 * Returns the field itself rather than a copy, so a caller's changes affect the click lookup;
	 * returns null for a popup built by the one-argument constructor.
	 */
	public List<WebViewPopItemPO> getMenuItems() {
		return dataList;
	}

	/**
	 * Sends name to each non-null WebManager pop listener, the same broadcast the JSON rows use,
	 * but without dismissing the popup.
	 */
	public void onPopItemClick(String name) {
		List<WebManager.WebViewPopListener> l = MXUIEngine.getInstance().getWebManager().getPopListenerList();
		if (l != null && !l.isEmpty()) {
			for (WebManager.WebViewPopListener listener : l) {
				if (listener != null) {
					listener.onPopItemClickListener(name);
				}
			}
		}
	}

}
