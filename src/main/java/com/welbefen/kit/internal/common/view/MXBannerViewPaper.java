/*
 * Shows a full-width carousel, half as tall as the screen is wide, of either a passed-in news list
 * or app-center images that are read from the cache first and then refreshed from a service, with
 * two built-in placeholder slides when no images exist. initView inflates the layout, builds the
 * main-thread handler and calls initData, which picks the data source and calls init. init draws
 * up to five indicator dots, installs an adapter with a huge page count so paging seems endless,
 * and starts the timer. The runnable and handler form a loop that advances one page every
 * intervalTime ms, or only reschedules while a finger is down. onPageSelected keeps the dots in
 * step, and attach and detach restart and stop the loop.
 */
package com.welbefen.kit.internal.common.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.OcuImageInfo;
import com.welbefen.kit.internal.common.bean.appstore.OcuImgItemInfo;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.ImageUtil;
import com.welbefen.kit.internal.common.util.WindowUtils;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.core.service.AppCenterService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.appcenter.MXAppCenterActivity;
import com.welbefen.kit.ui.appcenter.internal.UrlAppLaunchHelper;
import com.welbefen.kit.ui.news.common.NewsCarouSal;
import com.welbefen.kit.utils.ResourceUtil;

import java.util.List;

public class MXBannerViewPaper extends FrameLayout implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private LinearLayout indicatorLayout;
    private ViewPaperAdapter adapter;
    /**
     * The adapter reports this many pages so the pager behaves as endless; any page index maps
     * back to a real slide through position % showCount.
     */
    private int totalCount = Integer.MAX_VALUE;
    private int currentPosition = 0;
    /**
     * Milliseconds between automatic page turns; initView may replace the 3000 default with a
     * configured value.
     */
    private int intervalTime = 3000;
    private boolean isUserTouched = false;
    /**
     * Handler message codes: WHEEL turns one page and reschedules, while WHEEL_WAIT only
     * reschedules, so a touched banner keeps its timer without moving.
     */
    private int WHEEL = 100;
    private int WHEEL_WAIT = 101;
    private int indicatorWidth;
    private boolean isNewsBanner = false;
    /**
     * Remembers whether the timer is running, so setWheel never posts the runnable a second time.
     */
    private boolean isWheeling = false;
    private Handler handler = null;
    /**
     * Touch-down coordinates, which ACTION_MOVE compares against to decide whether the drag is
     * horizontal.
     */
    private float mPointX;
    private float mPointY;
    /**
     * Number of real slides, from 1 to 5, set by init and used as the modulus that maps page
     * indexes to slides and dots.
     */
    private int showCount;
    private List<NewsCarouSal> carouSalList;
    private Context mContext;
    private OcuImageInfo ocuImageInfo;
    private String ocuId;
    /**
     * True when there is no banner data; the adapter then shows two built-in placeholder slides
     * instead of loaded images.
     */
    private boolean isTemp;

    /**
     * Checks the touch flag when it fires rather than when it is posted, so a touch that starts
     * during the interval delays the next page turn.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (isUserTouched) {
                handler.sendEmptyMessage(WHEEL_WAIT);
            } else {
                handler.sendEmptyMessage(WHEEL);
            }
        }
    };

    public MXBannerViewPaper(Context context) {
        this(context, null);
    }

    public MXBannerViewPaper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The XML constructors pass no news list and no ocuId, so initData takes the app-center path
     * with a null ocuId.
     */
    public MXBannerViewPaper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
    }

    /**
     * News items are shown only when isNewsBanner is true and the list is non-empty; otherwise
     * this falls back to the app-center data path.
     */
    public MXBannerViewPaper(Context context, List<NewsCarouSal> carouSalList, boolean isNewsBanner) {
        super(context);
        mContext = context;
        this.isNewsBanner = isNewsBanner;
        this.carouSalList = carouSalList;
        initView();
    }

    public MXBannerViewPaper(MXAppCenterActivity context, String ocuId) {
        super(context);
        mContext = context;
        this.ocuId = ocuId;
        initView();
    }

    /**
     * removeAllViews lets a repeated call replace the inflated layout instead of stacking a second
     * copy.
     */
    private void initView() {
        removeAllViews();
        intervalTime = ResourceUtil.getConfInt(mContext, "mx_news_viewpager_interval_time", intervalTime);
        View view = View.inflate(mContext, R.layout.mx_banner_layout, null);
        viewPager = (ViewPager) view.findViewById(R.id.banner_view_paper);
        indicatorLayout = (LinearLayout) view.findViewById(R.id.banner_indicator_layout);
        DisplayMetrics localDisplayMetrics = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
        int i = localDisplayMetrics.widthPixels;

        // The height is half the width: a 1080 px wide screen gives a 1080 × 540 banner.
        addView(view, new ViewGroup.LayoutParams(i, i * 1 / 2));
        // Dots are 9 dp square, with a left margin of two thirds of that width, computed with
        // integer division: a 27 px dot gets an 18 px margin.
        indicatorWidth = WindowUtils.dip2px(mContext, 9);
        viewPager.setOnPageChangeListener(this);
        // The handler runs on the main looper, so setCurrentItem is called on the UI thread;
        // removing callbacks before each postDelayed keeps at most one runnable pending.
        handler = new Handler(mContext.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == WHEEL) {
                    MXBannerViewPaper.this.viewPager.setCurrentItem(currentPosition + 1, true);
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable, intervalTime);
                }
                if (msg.what == WHEEL_WAIT) {
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable, intervalTime);
                }
            }
        };
        // This must come after the handler is built, because init calls setWheel, which posts to
        // the handler.
        initData();
    }

    /**
     * On touch-down the banner takes the gesture from its parent; during a move it keeps the
     * gesture only while the horizontal distance beats the vertical one (dx 30, dy 10 keeps it; dx
     * 5, dy 20 releases it), so a vertically scrolling parent can still scroll.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPointX = ev.getX();
                mPointY = ev.getY();
                //拦截事件
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                //开始拖动
                if (Math.abs(ev.getX() - mPointX) > Math.abs(ev.getY() - mPointY)) {
                    //拦截事件
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                //释放事件
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        // The event still reaches the children normally; this method only changes the parent's
        // interception rights.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Runs at creation and again after each refresh; clearing the adapter first makes the pager
     * drop the old pages. Eight items give five dots and a showCount of 5.
     */
    private void init(int newsLength) {
        viewPager.setAdapter(null);
        if (newsLength > 5) {
            newsLength = 5;
        }
        showCount = newsLength;
        indicatorLayout.removeAllViews();
        for (int i = 0; i < newsLength; i++) {
            View sourceImage = new View(mContext);
            // The dot matching currentPosition starts out selected; all dots get the same size and
            // margin either way.
            if (currentPosition == i) {
                sourceImage.setPressed(true);
                sourceImage.setSelected(true);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(indicatorWidth, indicatorWidth);
                params.setMargins(indicatorWidth * 2 / 3, 0, 0, 0);
                sourceImage.setLayoutParams(params);
            } else {
                sourceImage.setPressed(false);
                sourceImage.setSelected(false);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(indicatorWidth, indicatorWidth);
                params.setMargins(indicatorWidth * 2 / 3, 0, 0, 0);
                sourceImage.setLayoutParams(params);
            }
            sourceImage.setBackgroundResource(R.drawable.mx_indicator_layout_page);
            indicatorLayout.addView(sourceImage);
        }
        adapter = new ViewPaperAdapter();
        viewPager.setAdapter(adapter);
        // Starting at newsLength × 100 leaves about a hundred rounds of pages to swipe backwards
        // through, and because it is a multiple of showCount it lands on the first slide (5 slides
        // start at page 500).
        viewPager.setCurrentItem(newsLength * 100);
        // While a finger is down the runnable only reschedules; returning false lets the pager
        // still handle the swipe.
        viewPager.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isUserTouched = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        isUserTouched = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        isUserTouched = false;
                        break;
                }
                return false;
            }
        });
        // A single slide never turns automatically, so the timer is not started.
        if (showCount == 1) {
            return;
        }
        setWheel(true);
    }

    /**
     * Calls with the current state do nothing; stopping removes every pending runnable and handler
     * message, including a queued WHEEL.
     */
    public void setWheel(boolean iswheel) {
        if (this.isWheeling == iswheel) {
            return;
        }
        this.isWheeling = iswheel;
        if (isWheeling) {
            handler.postDelayed(runnable, intervalTime);
        } else {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * The frame itself consumes no touches, leaving them to the pager and to parent views.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Each gesture also asks the parent not to intercept and marks the banner as touched;
     * returning the superclass result keeps the events flowing to the pager.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        getParent().requestDisallowInterceptTouchEvent(true);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isUserTouched = true;
                break;
            case MotionEvent.ACTION_MOVE:
                isUserTouched = true;
                break;
            case MotionEvent.ACTION_UP:
                isUserTouched = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                isUserTouched = false;
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Stores the page that the next automatic turn moves past, and highlights the dot at position
     * % showCount: page 503 with five slides selects the fourth dot.
     */
    @Override
    public void onPageSelected(int position) {
        currentPosition = position;
        int childCount = indicatorLayout.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View childAt = indicatorLayout.getChildAt(i);
            if (position % showCount == i) {
                childAt.setSelected(true);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(indicatorWidth, indicatorWidth);
                params.setMargins(indicatorWidth * 2 / 3, 0, 0, 0);
                childAt.setLayoutParams(params);
            } else {
                childAt.setSelected(false);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(indicatorWidth, indicatorWidth);
                params.setMargins(indicatorWidth * 2 / 3, 0, 0, 0);
                childAt.setLayoutParams(params);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Each page is inflated fresh and removed in destroyItem, so no views are reused between
     * pages.
     */
    class ViewPaperAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return totalCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View item;
            ImageView imageView;
            TextView textView;
            // Maps the endless page index to a slide: with three slides, page 301 shows slide 1.
            int indexCount = position % showCount;
            item = View.inflate(mContext, R.layout.mx_banner_item_layout, null);
            imageView = (ImageView) item.findViewById(R.id.banner_image);
            textView = (TextView) item.findViewById(R.id.banner_title);
            // Placeholder mode has two slides, from init(2): slide 0 gets the first default image
            // and title, and slide 1 gets the second.
            if (isTemp) {
                if (indexCount == 0) {
                    imageView.setBackgroundResource(R.drawable.mx_app_center_banner_default_1);
                    textView.setText(R.string.mx_app_center_banner_default_title_1);
                } else {
                    imageView.setBackgroundResource(R.drawable.mx_app_center_banner_default_2);
                    textView.setText(R.string.mx_app_center_banner_default_title_2);
                }
            } else {
                // News data wins when present; otherwise loaded app-center data is used, and with
                // neither the page stays empty.
                if (isNewsBanner && carouSalList != null && carouSalList.size() != 0) {
                    List<NewsCarouSal> item_list = carouSalList;
                    fillNewsBannerData(item_list, textView, imageView, item, indexCount);
                } else {
                    if (ocuImageInfo != null) {
                        List<OcuImgItemInfo> item_list = ocuImageInfo.getData();
                        fillAppCenterBannerData(item_list, textView, imageView, item, indexCount);
                    }
                }
            }
            container.addView(item);

            return item;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }
    }

    /**
     * An index past the list end leaves the page blank; the picture comes from the first five
     * items only, and since the index is below five the title and link come from the same item.
     */
    private void fillNewsBannerData(List<NewsCarouSal> list, TextView textView, ImageView imageView, View item, int currentPosition) {
        if (list == null) {
            return;
        }
        if (currentPosition >= list.size()) {
            return;
        }
        List<NewsCarouSal> newsCarouSal = list;
        if (newsCarouSal.size() > 5) {
            newsCarouSal = newsCarouSal.subList(0, 5);
        }
        String imageName = newsCarouSal.get(currentPosition).getPicUrl();
        imageName = !TextUtils.isEmpty(imageName) ? "" + imageName : imageName;
        imageName = ImageUtil.inspectUrl(imageName);
        Log.d("MXBannerViewPaper", "pic url is " + imageName);
        ImageLoader.getInstance().displayImage(imageName, imageView);
        textView.setText(list.get(currentPosition).getTitle());
        String url = "" + list.get(currentPosition).getUrl();
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startOcu(url);
            }
        });
    }

    /**
     * The index comes from position % showCount, and init took showCount from this list's size
     * capped at five, so it points inside the list that init was called with.
     */
    private void fillAppCenterBannerData(List<OcuImgItemInfo> list, TextView textView, ImageView imageView, View item, int currentPosition) {
        if (list == null) {
            return;
        }
        if (list.size() > 5) {
            list.subList(0, 5 - 1);
        }
        String imageName = list.get(currentPosition).getPic_url();
        imageName = ImageUtil.inspectUrl(imageName);
        ImageLoader.getInstance().displayImage(imageName, imageView);
        textView.setText(list.get(currentPosition).getTitle());
        final String url = list.get(currentPosition).getUrl();
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startOcu(url);
            }
        });
    }

    /**
     * A URL starting with "launchApp" is parsed into a NativeOperation and handed to the launch
     * helper; any other non-empty URL opens the web activity with the URL as an extra; an empty or
     * null URL does nothing.
     */
    private void startOcu(String url) {
        if (!TextUtils.isEmpty(url) && url.startsWith("launchApp")) {
            NativeOperation mNativeOperation = new NativeOperation();
            mNativeOperation.construct(url);
            UrlAppLaunchHelper.getInstance().launch(mContext, mNativeOperation, null);
        } else if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(mContext, MXWebActivity.class);
            intent.putExtra("MXKIT_WEB_LAUNCH_URL", url);
            mContext.startActivity(intent);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        Log.d("MXBannerViewPaper", "onDetachedFromWindow() called");
        // The touched flag and the cancelled timer stop the slides; both are reset when the view
        // is reattached, so the slides advance again.
        isUserTouched = true;
        setWheel(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isUserTouched = false;
        if (showCount > 1) {
            setWheel(true);
        }
    }

    /**
     * The app-center path renders cached data at once, or placeholders when the cache is empty,
     * and then always asks the service for fresh images.
     */
    private void initData() {
        if (isNewsBanner && carouSalList != null && carouSalList.size() != 0) {
            init(carouSalList.size());
        } else {
            UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
            // Cached banners are keyed by the current identity's id and ocuId; without a signed-in
            // identity ocuImageInfo keeps its current value.
            if (currentUser != null && currentUser.getCurrentIdentity() != null)
                ocuImageInfo = MXCacheManager.getInstance().
                        getAppCenterBannerInfo(currentUser.getCurrentIdentity().getId(), ocuId);
            if (ocuImageInfo == null
                    || ocuImageInfo.getData() == null
                    || ocuImageInfo.getData().isEmpty()) {
                isTemp = true;
                init(2);
            } else {
                isTemp = false;
                init(ocuImageInfo.getData().size());
            }
            requestOcuImages();
        }
    }

    /**
     * A null result and a failure leave the banner as it is; a result is applied only when nothing
     * was loaded before or its timestamp differs from the loaded one.
     */
    private void requestOcuImages() {
        AppCenterService appCenterService = new AppCenterService();
        appCenterService.getOcusImages(ocuId, new WBViewCallBack(mContext) {
            @Override
            public void success(Object result) {
                super.success(result);
                if (result != null) {
                    // TextUtils.equals treats two null timestamps as equal, so a result counts as
                    // new only when the text changes.
                    if (ocuImageInfo == null ||
                            !TextUtils.equals(((OcuImageInfo) result).getLast_timestamps(),
                                    ocuImageInfo.getLast_timestamps())) {
                        // An empty result clears the cached entry and switches to placeholders; a
                        // non-empty one replaces the data, caches it and rebuilds the pager.
                        if (((OcuImageInfo) result).getData() == null
                                || ((OcuImageInfo) result).getData().size() == 0) {
                            UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
                            if (currentUser != null && currentUser.getCurrentIdentity() != null)
                                MXCacheManager.getInstance().
                                        cacheAppCenterBannerInfo(currentUser.getCurrentIdentity().getId(), ocuId,
                                                null);
                            isTemp = true;
                            // Calling init again does not double the timer, because setWheel
                            // returns early while it is already running.
                            init(2);
                        } else {
                            MXBannerViewPaper.this.ocuImageInfo = (OcuImageInfo) result;
                            UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
                            if (currentUser != null && currentUser.getCurrentIdentity() != null)
                                MXCacheManager.getInstance().
                                        cacheAppCenterBannerInfo(currentUser.getCurrentIdentity().getId(), ocuId,
                                                MXBannerViewPaper.this.ocuImageInfo);
                            isTemp = false;
                            init(MXBannerViewPaper.this.ocuImageInfo.getData().size());
                        }
                    }
                }
            }

            @Override
            public void failure(MXError error) {
                super.failure(error);
            }
        });
    }
}
