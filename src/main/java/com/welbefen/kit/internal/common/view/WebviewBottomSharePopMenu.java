/*
 * Builds a full-width popup for a web page that shows pages of share and action items in a
 * swipeable pager of four-column grids, with dot indicators. The constructor first turns the
 * optional JSON string into pages of at most eight items, or a fixed default set when it is null,
 * and only then builds one grid per page. It places a blank page before and after the grids.
 * Tapping a built-in item sends a numbered message to the Handler passed to setHandler, so
 * setHandler must be called before any such tap. A custom item instead notifies the listeners kept
 * by the WebManager, and either way the popup closes.
 */
package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.common.bean.ShareAppInfo;
import com.welbefen.kit.internal.common.view.adapter.AppShareViewPagerAdapter;
import com.welbefen.kit.internal.common.view.adapter.SharePlatformAdapter;
import com.welbefen.kit.ui.web.WebManager;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Popup whose content view is inflated once in the constructor; the pager, its pages and the dot
 * row are all built from that one view.
 */
public class WebviewBottomSharePopMenu extends PopupWindow {
    private Context mContext = null;

    private View contentView = null;
    public static final String SHARECIRCLE = "shareWork";
    public static final String SHARECHAT = "sharePeople";
    public static final String COPYLINK = "copy";
    public static final String COLLECTIONLINK = "fav_link";
    public static final String OPENBYBROWSER = "onSafari";
    public static final String FONTSIZE = "fontStyle";
    /**
     * Pager that holds appPageViews; its page indices match indices into appPointViews one to one.
     */
    private WrapContentHeightViewPager viewPager;
    private LinearLayout share_app_panel_dot;
    /**
     * Page order is a blank view, then one grid per entry of pagedAppInfos in the same order, then
     * a blank view.
     */
    private List<View> appPageViews = new ArrayList<View>();
    /**
     * One dot per page in appPageViews, including the two blank pages, so a page index can be used
     * directly as a dot index.
     */
    private List<ImageView> appPointViews = new ArrayList<ImageView>();
    /**
     * Each inner list becomes one grid page; it is filled by prepareShareAppData before
     * prepareShareAppViews reads it.
     */
    private List<List<ShareAppInfo>> pagedAppInfos;
    /**
     * Receives the message codes for built-in item taps; it stays null until setHandler is called.
     */
    private Handler handler = null;
    private WebManager manager;

    /**
     * Column count of every grid page, so a full page of eight items shows as two rows of four.
     */
    private static final int columnNum = 4;
    private LinearLayout ll_share_container;

    @SuppressWarnings("deprecation")
    public WebviewBottomSharePopMenu(Context context, String dataJson) {
        this.mContext = context;
        this.contentView = LayoutInflater.from(context).inflate(R.layout.mx_webview_bottom_share_menu, null);
        this.manager = MXUIEngine.getInstance().getWebManager();
        this.viewPager = (WrapContentHeightViewPager) contentView.findViewById(R.id.app_share_panel_flipper);
        this.share_app_panel_dot = (LinearLayout) contentView.findViewById(R.id.share_app_panel_dot);
        // Must run before prepareShareAppViews, which loops over pagedAppInfos and would otherwise
        // have no list to read.
        prepareShareAppData(dataJson);
        this.prepareShareAppViews();
        this.setContentView(contentView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable plus outside-touchable with a background drawable lets a touch outside the
        // popup close it.
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setTouchable(true);
        this.setBackgroundDrawable(this.mContext.getResources().getDrawable(R.drawable.mx_webview_bottom_panel));
    }

    /**
     * Builds the page views, their click handling, the dot row and the pager adapter. It returns
     * before any page is selected, and the listener then keeps selection off the blank end pages.
     */
    private void prepareShareAppViews() {
        View firstPageDiv = new View(this.mContext);
        firstPageDiv.setBackgroundColor(Color.TRANSPARENT);
        this.appPageViews.add(firstPageDiv);
        for (int i = 0; i < pagedAppInfos.size(); i++) {
            NoScrollGridView gridView = new NoScrollGridView(mContext);
            // Final so the click listener below resolves positions against this page's own list,
            // not against a list that mixes all pages.
            final List<ShareAppInfo> shareAppInfoList = pagedAppInfos.get(i);
            SharePlatformAdapter adapter = new SharePlatformAdapter(this.mContext, shareAppInfoList);
            gridView.setAdapter(adapter);
            gridView.setNumColumns(WebviewBottomSharePopMenu.columnNum);
            gridView.setBackgroundColor(Color.TRANSPARENT);
            gridView.setHorizontalSpacing(1);
            gridView.setVerticalSpacing(1);
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gridView.setCacheColorHint(0);
            gridView.setPadding(0, 10, 0, 10);
            gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
            gridView.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT));
            gridView.setGravity(Gravity.CENTER);
            this.appPageViews.add(gridView);

            // Maps each built-in item type to a fixed Handler message code and then closes the
            // popup; the receiving Handler must use the same codes.
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position is relative to this grid's adapter, so
                    // shareAppInfoList.get(position) is the tapped item even on later pages.
                    switch (shareAppInfoList.get(position).getAppType()) {
                        case SHARETO_FRIENDS:
                            handler.sendEmptyMessage(0);
                            dismiss();
                            break;
                        case SHARETO_CIRCLE:
                            handler.sendEmptyMessage(1);
                            dismiss();
                            break;
                        case COPY_LINK:
                            handler.sendEmptyMessage(2);
                            dismiss();
                            break;
                        case OPEN_IN_BROWSER:
                            handler.sendEmptyMessage(3);
                            dismiss();
                            break;
                        case ADJUST_FONTSIZE:
                            handler.sendEmptyMessage(4);
                            dismiss();
                            break;
                        case COLLECTION_LINK:
                            handler.sendEmptyMessage(6);
                            dismiss();
                            break;
                        case SHARETO_WX:
                            handler.sendEmptyMessage(7);
                            dismiss();
                            break;
                        case SHARETO_WXCIRCLE:
                            handler.sendEmptyMessage(8);
                            dismiss();
                            break;
                        case SHARETO_WB:
                            handler.sendEmptyMessage(9);
                            dismiss();
                            break;
                        case SHARETO_QQ:
                            handler.sendEmptyMessage(10);
                            dismiss();
                            break;
                        case SHARETO_QQZONE:
                            handler.sendEmptyMessage(11);
                            dismiss();
                            break;
                        // Custom items from the JSON path are reported by their key to every
                        // non-null registered listener, not to the Handler.
                        case CUSTOM_TYPE:
                            List<WebManager.WebViewPopListener> popListenerList = manager.getPopListenerList();
                            if (popListenerList != null && !popListenerList.isEmpty()) {
                                for (WebManager.WebViewPopListener popListener : popListenerList) {
                                    if (popListener != null) {
                                        popListener.onPopItemClickListener(shareAppInfoList.get(position).getKey());
                                    }
                                }
                            }
                            dismiss();
                            break;
                        // Any other type leaves the popup open and sends nothing.
                        default:
                            break;
                    }
                }
            });
        }

        View lastPageDiv = new View(this.mContext);
        lastPageDiv.setBackgroundColor(Color.TRANSPARENT);
        this.appPageViews.add(lastPageDiv);
        // Replaces the list made at field declaration, so dots always match the pages just built
        // here.
        this.appPointViews = new ArrayList<ImageView>();
        // Creates one dot per page. With two content pages there are four pages, so dots 0 to 3
        // are made, and dots 0 and 3 are hidden.
        for (int i = 0; i < this.appPageViews.size(); i++) {
            ImageView iv = new ImageView(this.mContext);
            iv.setBackgroundResource(R.drawable.mx_d1);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            lp.leftMargin = 10;
            lp.rightMargin = 10;
            lp.width = 8;
            lp.height = 8;
            this.share_app_panel_dot.addView(iv, lp);
            if (i == 0 || i == this.appPageViews.size() - 1) {
                iv.setVisibility(View.GONE);
            }
            // Index 1 is the first content page, which the pager opens on, so its dot starts
            // highlighted.
            if (i == 1) {
                iv.setBackgroundResource(R.drawable.mx_d2);
            }
            this.appPointViews.add(iv);
        }
        // The child count includes the two hidden blank-page dots, so the dot row is hidden when
        // there are six or fewer content pages. For example, two content pages give four children.
        if (this.share_app_panel_dot.getChildCount() <= 8) {
            this.share_app_panel_dot.setVisibility(View.GONE);
        }
        this.viewPager.setAdapter(new AppShareViewPagerAdapter(this.appPageViews));
        // 默认显示第一个内容页（下标0为空白页）
        this.viewPager.setCurrentItem(1);
        this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            public void onPageSelected(int index) {
                drawAppPoint(index);
                // 滑到首尾空白页时退回相邻的内容页
                if (appPageViews == null || appPageViews.size() <= 2) {
                    return;
                }
                // The last page index equals appPointViews.size() - 1 because there is one dot per
                // page. With four pages, selecting index 3 moves back to index 2.
                if (index == appPointViews.size() - 1 || index == 0) {
                    if (index == 0) {
                        // 首部空白页，则跳转到第1个内容页
                        viewPager.setCurrentItem(index + 1);
                        // drawAppPoint never highlights dot 0, so the first content page's dot is
                        // set again here after bouncing off the leading blank page.
                        appPointViews.get(1).setBackgroundResource(R.drawable.mx_d2);
                    } else {
                        // 尾部空白页，则跳转到最后一个内容页
                        viewPager.setCurrentItem(index - 1);
                        appPointViews.get(index - 1).setBackgroundResource(R.drawable.mx_d2);
                    }
                }
            }

            public void onPageScrollStateChanged(int arg0) {
            }

        });
    }

    /**
     * Highlights only the dot at index and resets the rest, starting at 1 so the leading blank
     * page's dot is never changed; when index is 0 no dot is lit by this method.
     */
    private void drawAppPoint(int index) {
        for (int i = 1; i < appPointViews.size(); i++) {
            if (index == i) {
                appPointViews.get(i).setBackgroundResource(R.drawable.mx_d2);
            } else {
                appPointViews.get(i).setBackgroundResource(R.drawable.mx_d1);
            }
        }
    }

    /**
     * Fills pagedAppInfos. A null string gives a fixed eight-item first page and a three-item
     * second page. A JSON array string gives its items split into pages of eight.
     */
    private void prepareShareAppData(String shareData) {
        this.pagedAppInfos = new ArrayList<List<ShareAppInfo>>();
        if (null == shareData) {
            this.pagedAppInfos.clear();
            // 准备第一页数据项
            List<ShareAppInfo> firstPageInfos = new ArrayList<ShareAppInfo>();

            firstPageInfos.add(new ShareAppInfo(Constant.ShareAppInfo_Type.SHARETO_FRIENDS, "mx_shareto_friends", mContext
                            .getResources().getString(R.string.mx_shareto_friends)/* “分享到好友” */
            )
            );
            firstPageInfos.add(new ShareAppInfo(Constant.ShareAppInfo_Type.SHARETO_CIRCLE, "mx_shareto_circle", mContext
                    .getResources().getString(R.string.mx_shareto_circle)/* "分享到协作" */));
            firstPageInfos.add(new ShareAppInfo(Constant.ShareAppInfo_Type.SHARETO_WX, "umeng_socialize_wechat",
                    mContext.getResources().getString(R.string.mx_shareto_wx)));
            firstPageInfos.add(new ShareAppInfo(Constant.ShareAppInfo_Type.SHARETO_WXCIRCLE, "umeng_socialize_wxcircle",
                    mContext.getResources().getString(R.string.mx_shareto_wxcircle)));
            firstPageInfos.add(new ShareAppInfo(Constant.ShareAppInfo_Type.SHARETO_WB, "umeng_socialize_sina", mContext.getResources()
                    .getString(R.string.mx_shareto_wb)));
            firstPageInfos.add(new ShareAppInfo(Constant.ShareAppInfo_Type.SHARETO_QQ, "umeng_socialize_qq", mContext.getResources()
                    .getString(R.string.mx_shareto_qq)));
            firstPageInfos.add(new ShareAppInfo(Constant.ShareAppInfo_Type.SHARETO_QQZONE, "umeng_socialize_qzone", mContext.getResources()
                    .getString(R.string.mx_shareto_qqzone)));
            firstPageInfos.add(new ShareAppInfo(Constant.ShareAppInfo_Type.COPY_LINK, "umeng_socialize_copy", mContext.getResources()
                    .getString(R.string.mx_readerapp_alert_copy_link)/* "复制链接" */));

            // Exactly eight items, which is two full rows at four columns.
            this.pagedAppInfos.add(firstPageInfos);

            // 第二页内容
            List<ShareAppInfo> secondPageInfos = new ArrayList<ShareAppInfo>();
            secondPageInfos.add(new ShareAppInfo(Constant.ShareAppInfo_Type.COLLECTION_LINK, "umeng_socialize_fav", mContext.getResources()
                    .getString(R.string.mx_readerapp_alert_collection)/* "收藏" */));

            secondPageInfos.add(new ShareAppInfo(Constant.ShareAppInfo_Type.OPEN_IN_BROWSER, "umeng_socialize_copyurl", mContext.getResources()
                    .getString(R.string.mx_readerapp_alert_open_browser)/* "使用浏览器打开" */));
            secondPageInfos.add(new ShareAppInfo(Constant.ShareAppInfo_Type.ADJUST_FONTSIZE, "umeng_socialize_ynote", mContext.getResources()
                    .getString(R.string.mx_readerapp_alert_browser_font_size)/* "调整字体大小" */));
            // The second page has three items, so its grid shows a single, partly filled row.
            this.pagedAppInfos.add(secondPageInfos);

        } else {
            this.pagedAppInfos.clear();
            try {
                // Items are collected here first and only paged after the whole array is read. A
                // JSONException anywhere therefore leaves pagedAppInfos empty, and only the two
                // blank pages are shown.
                List<ShareAppInfo> result = new ArrayList<>();
                JSONArray list = new JSONArray(shareData);
                for (int index = 0; index < list.length(); index++) {
                    // Every element must have a "key", and any key other than "socialShare" also
                    // needs "icon" and "title". A missing field throws JSONException, which ends
                    // all parsing.
                    String key = list.getJSONObject(index).getString("key");
                    // One "socialShare" element expands into five platform items, so it counts as
                    // five toward the eight-per-page limit.
                    if (TextUtils.equals(key, "socialShare")) {
                        result.add(new ShareAppInfo(Constant.ShareAppInfo_Type.SHARETO_WX, "umeng_socialize_wechat", mContext.getResources()
                                .getString(R.string.mx_shareto_wx)));
                        result.add(new ShareAppInfo(Constant.ShareAppInfo_Type.SHARETO_WXCIRCLE, "umeng_socialize_wxcircle", mContext.getResources()
                                .getString(R.string.mx_shareto_wxcircle)));
                        result.add(new ShareAppInfo(Constant.ShareAppInfo_Type.SHARETO_WB, "umeng_socialize_sina", mContext.getResources()
                                .getString(R.string.mx_shareto_wb)));
                        result.add(new ShareAppInfo(Constant.ShareAppInfo_Type.SHARETO_QQ, "umeng_socialize_qq", mContext.getResources()
                                .getString(R.string.mx_shareto_qq)));
                        result.add(new ShareAppInfo(Constant.ShareAppInfo_Type.SHARETO_QQZONE, "umeng_socialize_qzone", mContext.getResources()
                                .getString(R.string.mx_shareto_qqzone)));
                    } else {
                        // Other keys become custom items whose taps go to the WebManager listeners
                        // with this key.
                        ShareAppInfo info = new ShareAppInfo();
                        info.setAppType(Constant.ShareAppInfo_Type.CUSTOM_TYPE);
                        info.setKey(key);
                        info.setAppicon(list.getJSONObject(index).getString("icon"));
                        info.setAppName(list.getJSONObject(index).getString("title"));
                        result.add(info);
                    }

                }
                // pageNum counts items in the current page and is reset to 0 whenever a page is
                // stored, which also starts a new list on the next item. For example, eleven items
                // give a page of eight and a page of three.
                List<ShareAppInfo> pageInfos = null;
                int pageNum = 0;
                for (int i = 0; i < result.size(); i++) {
                    if (pageNum == 0) {
                        pageInfos = new ArrayList<>();
                    }
                    if (pageNum < 8 && pageInfos != null) {
                        pageInfos.add(result.get(i));
                        pageNum++;
                    }
                    // A page is stored when it reaches eight items or when the last item has been
                    // added. An empty array never enters the loop and adds no page.
                    if (pageNum == 8 || (i == result.size() - 1 && !pageInfos.isEmpty())) {
                        this.pagedAppInfos.add(pageInfos);
                        pageNum = 0;
                    }
                }
            } catch (JSONException e) {
                // The error is only logged. The popup is still built, with no content pages.
                MXLog.e("mx_app_warning", e);
            }
        }
    }

    /**
     * The Handler gets codes 0 to 4 and 6 to 11 from built-in item taps, and it must be set before
     * the user can tap one.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
