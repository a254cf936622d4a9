/*
 * Shows all backlog tasks as tabbed pages, with a local "All" category first and the server's
 * categories after it. onCreate wires the title bar and reads the current identity id. If there is
 * none it stops before making the request, wiring the buttons or adding the done button. The first
 * response fills tabs and tasks. The pager adapter is installed before TabLayout is linked so that
 * custom tab views can be attached. Page 0 shows the tasks from that response only while isFirst
 * is true. onResume refreshes the loaded pages when BackLogService.NEED_REFRESH is set.
 */
package com.welbefen.kit.internal.backlog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.backlog.bean.BackLogBean;
import com.welbefen.kit.internal.backlog.bean.BackLogCategory;
import com.welbefen.kit.internal.backlog.bean.BackLogTask;
import com.welbefen.kit.internal.backlog.service.BackLogService;
import com.welbefen.kit.internal.backlog.view.BackLogListView;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.core.service.WBViewCallBack;

import java.util.ArrayList;
import java.util.List;

public class AllBackLogActivity extends BaseActivity {

	private ImageButton	            leftBtn;
	private Button	                rightBtn;
	private ImageButton	            searchBtn;
	private TextView	            titleName;
	private TabLayout	            tabLayout;
	private ViewPager	            viewPager;
	private List<BackLogCategory>	tabs;
	/**
	 * Tasks from the first response, given to page 0 only while isFirst is true.
	 */
	private List<BackLogTask>	    tasks	           = new ArrayList<BackLogTask>();

	private ProgressBar	            loadingView;
	private ImageView	            nodataView;
	private int	                    personId;

	/**
	 * More tabs than this switches TabLayout to scrolling: 5 tabs scroll, 4 stay fixed.
	 */
	public static final int	        MOVABLE_COUNT	   = 4;

	private RelativeLayout	        parentLayout;
	/**
	 * Offset between the raw touch point and the done button's margins, so the button keeps the
	 * same point under the finger while it is dragged.
	 */
	private int	                    _xDelta;
	private int	                    _yDelta;

	/**
	 * Raw position at ACTION_DOWN, used on ACTION_UP to tell a tap from a drag.
	 */
	private int	                    startX;
	private int	                    startY;

	public static void start(Context context) {
		Intent intent = new Intent(context, AllBackLogActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_all_backlog_layout);
		leftBtn = (ImageButton) findViewById(R.id.title_left_button);
		titleName = (TextView) findViewById(R.id.title_name);
		rightBtn = (Button) findViewById(R.id.title_right_save_button);
		searchBtn = (ImageButton) findViewById(R.id.mx_search_btn);
		tabLayout = (TabLayout) findViewById(R.id.mx_backlog_tab_layout);
		viewPager = (ViewPager) findViewById(R.id.mx_backlog_view_pager);
		loadingView = (ProgressBar) findViewById(R.id.firstloading);
		nodataView = (ImageView) findViewById(R.id.nodata);
		parentLayout = (RelativeLayout) findViewById(R.id.mx_parent_layout);

		rightBtn.setText(R.string.mx_backlog_new_text);
		titleName.setText(R.string.mx_all_backlog_title);
		rightBtn.setVisibility(View.VISIBLE);

		RelativeLayout.LayoutParams searchBtnLayoutParams = (RelativeLayout.LayoutParams) searchBtn.getLayoutParams();
		searchBtnLayoutParams.rightMargin = dipToPx(this, 60);
		searchBtn.setLayoutParams(searchBtnLayoutParams);

		UserAccount user = MXCacheManager.getInstance().getCurrentUser();
		// Without an identity, none of the listeners below are set and the done button is never
		// added.
		if (user != null && user.getCurrentIdentity() != null) {
			personId = user.getCurrentIdentity().getId();
		} else {
			return;
		}
		// Builds tabs with "All" before the request so that the success callback appends server
		// categories after it.
		initTabs();
		requestAllBackLogList();

		leftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		rightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BackLogActivity.start(AllBackLogActivity.this, BackLogActivity.MODEL_CREATE);
			}
		});

		searchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BackLogSearchActivity.start(AllBackLogActivity.this);
			}
		});

		initDoneView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pages are tagged with their position in instantiateItem, so this finds the current page
		// and its neighbours only if the pager still holds them. Pages created later set
		// themselves up again anyway. Clearing isFirst when the current item is 0 or 1 stops page
		// 0 from showing the old preloaded tasks again.
		if (BackLogService.NEED_REFRESH) {
			int currentItem = viewPager.getCurrentItem();
			BackLogListView backLogListViewCurrent = (BackLogListView) viewPager.findViewWithTag(currentItem);
			if (backLogListViewCurrent != null) {
                backLogListViewCurrent.onRefresh();
            }
			BackLogListView backLogListViewPre = (BackLogListView) viewPager.findViewWithTag(currentItem - 1);
			if (backLogListViewPre != null) {
                backLogListViewPre.onRefresh();
            }
			BackLogListView backLogListViewNext = (BackLogListView) viewPager.findViewWithTag(currentItem + 1);
			if (backLogListViewNext != null) {
                backLogListViewNext.onRefresh();
            }
			if (currentItem == 0 || currentItem - 1 == 0) {
                isFirst = false;
            }
		}
	}

	/**
	 * Reset only in onResume. While it stays true, page 0 is filled from tasks instead of loading
	 * its own data.
	 */
	boolean	isFirst	= true;

	void refreshContentView() {
		if (tabs == null || tabs.isEmpty()) {
			tabLayout.setVisibility(View.GONE);
			viewPager.setVisibility(View.GONE);
			nodataView.setVisibility(View.VISIBLE);
		} else {
			tabLayout.setVisibility(View.VISIBLE);
			viewPager.setVisibility(View.VISIBLE);
			nodataView.setVisibility(View.GONE);
		}
	}

	private void requestAllBackLogList() {
		loadingView.setVisibility(View.VISIBLE);
		BackLogService service = new BackLogService();
		service.queryBackLogList(null, false, null, null, 1, 20, new WBViewCallBack(this) {

			@Override
			public void success(Object data) {
				super.success(data);
				if (data == null) {
					refreshContentView();
					loadingView.setVisibility(View.GONE);
					return;
				}
				BackLogBean backLogBean = (BackLogBean) data;
				// tabs is normally already set by onCreate. This guard makes sure "All" is still
				// first if it is not.
				if (tabs == null) {
					initTabs();
				}
				tabs.addAll(backLogBean.getCategories());

				// 首页（全部）首次优先展示这里返回的 task，之后仍走接口加载数据
				tasks.clear();
				tasks.addAll(backLogBean.getTasks());

				// The adapter must come first, because setupWithViewPager builds tabs from its
				// count and getTabAt in initTabLayout relies on those tabs existing.
				initViewPager();
				initTabLayout();
				refreshContentView();

				loadingView.setVisibility(View.GONE);
			}

			@Override
			public void failure(MXError error) {
				super.failure(error);
				loadingView.setVisibility(View.GONE);
			}
		});
	}

	void refreshRightBtn(boolean showBtn) {
		if (showBtn) {
			rightBtn.setVisibility(View.VISIBLE);
		} else {
			rightBtn.setVisibility(View.GONE);
		}
	}

	private void initTabs() {
		BackLogCategory allCate = new BackLogCategory();
		allCate.setName(getString(R.string.mx_all_backlog_cate_all));
		// Fixed id that the "All" page passes to BackLogListView.setup as its category id.
		allCate.setId(-9999L);

		tabs = new ArrayList<BackLogCategory>();
		tabs.add(allCate);
	}

	private void initTabLayout() {
		int tabMode = tabs.size() > MOVABLE_COUNT ? TabLayout.MODE_SCROLLABLE : TabLayout.MODE_FIXED;
		tabLayout.setTabMode(tabMode);
		tabLayout.setSelectedTabIndicatorColor(this.getResources().getColor(android.R.color.holo_blue_dark));
		tabLayout.setSelectedTabIndicatorHeight((int) getResources().getDimension(R.dimen.mx_indicatorHeight));
		tabLayout.setupWithViewPager(viewPager);
		// One tab exists for each adapter page, and the adapter count equals tabs.size(), so
		// getTabAt returns a tab for every index.
		for (int i = 0; i < tabs.size(); i++) {
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			TextView tv = (TextView) LayoutInflater.from(this)
			        .inflate(R.layout.mx_backlog_tab_layout, tabLayout, false);
			tv.setText(tabs.get(i).getName());
			tab.setCustomView(tv);
		}
	}

	private void initDoneView() {
		ImageView doneImg = new ImageView(this);
		doneImg.setImageResource(R.drawable.mx_backlog_done);
		// A 60dp square whose top-left is placed from the screen size, 90dp from the right edge
		// and 120dp from the bottom. The negative right and bottom margins stop RelativeLayout
		// from shrinking it near those edges.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dipToPx(this, 60), dipToPx(this, 60));
		WindowManager windowManager = getWindowManager();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		int screenWidth = displayMetrics.widthPixels;
		int screenHeight = displayMetrics.heightPixels;
		params.leftMargin = screenWidth - dipToPx(this, 90);
		params.topMargin = screenHeight - dipToPx(this, 120);
		params.bottomMargin = -250;
		params.rightMargin = -250;
		doneImg.setLayoutParams(params);
		doneImg.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				final int X = (int) event.getRawX();
				final int Y = (int) event.getRawY();
				// Down at x=500 with leftMargin 400 gives _xDelta 100, so moving to x=520 sets
				// leftMargin to 420. An up event less than 10px from the start on both axes counts
				// as a tap and opens the done screen.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
					startX = X;
					startY = Y;
					_xDelta = X - params.leftMargin;
					_yDelta = Y - params.topMargin;
					break;
				case MotionEvent.ACTION_MOVE:
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
					layoutParams.leftMargin = X - _xDelta;
					layoutParams.topMargin = Y - _yDelta;
					layoutParams.rightMargin = -250;
					layoutParams.bottomMargin = -250;
					view.setLayoutParams(layoutParams);
					break;
				case MotionEvent.ACTION_UP:

					if (Math.abs(startX - X) < 10 && Math.abs(startY - Y) < 10) {
						BackLogDoneActivity.start(AllBackLogActivity.this);
					}
					break;
				}
				parentLayout.invalidate();
				// Returning true consumes ACTION_DOWN, which the view needs in order to receive
				// the MOVE and UP events that follow.
				return true;
			}
		});

		parentLayout.addView(doneImg);
	}

	/**
	 * Adding 0.5 rounds to the nearest pixel: 60dp at density 2.0 gives 120.5, which becomes 120,
	 * and at density 1.5 gives 90.5, which becomes 90.
	 */
	private static int dipToPx(Context context, float dip) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dip * density + 0.5f);
	}

	private void initViewPager() {
		viewPager.setAdapter(new MyPagerAdapter());
	}

	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return tabs == null ? 0 : tabs.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its view, as returned by instantiateItem.
			return view.equals(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			BackLogListView backLogListView = new BackLogListView(AllBackLogActivity.this);
			BackLogCategory category = tabs.get(position);
			// Only page 0, and only while isFirst is true, reuses the preloaded tasks. Every other
			// page loads by category id.
			if (position == 0 && isFirst) {
				backLogListView.setup(tasks, category.getId(), personId, null);
			} else {
				backLogListView.setup(category.getId(), personId, null);
			}
			// The Integer tag matches the int positions that onResume passes to findViewWithTag,
			// because the boxed values compare equal with equals.
			backLogListView.setTag(Integer.valueOf(position));
			container.addView(backLogListView);
			return backLogListView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// A removed page is thrown away. If the user comes back to it, a new BackLogListView
			// is created and set up again.
			container.removeView((View) object);
		}
	}
}
