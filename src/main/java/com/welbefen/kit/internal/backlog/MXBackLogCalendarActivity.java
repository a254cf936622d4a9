package com.welbefen.kit.internal.backlog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.backlog.bean.BackLogTask;
import com.welbefen.kit.internal.backlog.service.BackLogService;
import com.welbefen.kit.internal.backlog.view.BackLogListView;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.view.calendar.bean.Calendar;
import com.welbefen.kit.internal.common.view.wheel.Common;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MXBackLogCalendarActivity extends BaseActivity {

	public static final String SELECT_CALENDAR_INTENT_PARAM_KEY = "select_calendar";
	public static final String PERSON_ID_INTENT_PARAM_KEY = "person_id";
	public static final  String ASSISTANT_INTENT_PARAM_KEY = "todo_assistant";
	public static void start(Context activity,Calendar calendar) {
		Intent intent = new Intent(activity, MXBackLogCalendarActivity.class);
		intent.putExtra(SELECT_CALENDAR_INTENT_PARAM_KEY, calendar);
		activity.startActivity(intent);
	}

	/**
	 * This overload puts no calendar extra, so handleIntent falls back to today's date.
	 */
	public static void start(Context activity,int personId,int todo_assistant ) {
		Intent intent = new Intent(activity, MXBackLogCalendarActivity.class);
		intent.putExtra(PERSON_ID_INTENT_PARAM_KEY, personId);
		intent.putExtra(ASSISTANT_INTENT_PARAM_KEY, todo_assistant);
		activity.startActivity(intent);
	}

	private Calendar selectedCalendar;

	private ImageButton leftBtn;
	private TextView titleName;
	private Button rightBtn;
	private ViewPager viewPager;
	private TextView dateTitle;

	private String selectedTimeStr;



	/**
	 * Stays 0, the first day of the range, when the selected date's string is not found in
	 * calendarList.
	 */
	private int  initItem=0;
	private int personId, todo_assistant=0;
	private List<BackLogTask> backLogBeanList = new ArrayList<BackLogTask>();
	/**
	 * Each entry is one day formatted by Common.dateToCustomStr, and its index is the pager
	 * position for that day.
	 */
	public List<String> calendarList = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_backlog_calendar_layout);

		leftBtn = (ImageButton) findViewById(R.id.title_left_button);
		titleName = (TextView) findViewById(R.id.title_name);
		rightBtn = (Button) findViewById(R.id.title_right_save_button);
		viewPager = (ViewPager) findViewById(R.id.mx_backlog_view_pager);
		dateTitle = (TextView) findViewById(R.id.calendar_date_title);
		titleName.setText(R.string.mx_backlog_calendar_title);
		rightBtn.setText(R.string.mx_backlog_new_text);
		// Without a current identity, onCreate returns after inflating the layout, so no adapter
		// and no click or page listeners are attached.
		UserAccount account = MXCacheManager.getInstance().getCurrentUser();
		if (account != null && account.getCurrentIdentity() != null) {
			personId = account.getCurrentIdentity().getId();
		}else{
			return;
		}

		handleIntent();
		// the "new" button is only offered for these assistant modes
		if(todo_assistant==2||todo_assistant==6||todo_assistant==-1){
			rightBtn.setVisibility(View.VISIBLE);
		}else{
			rightBtn.setVisibility(View.GONE);
		}
        // This must follow handleIntent, because it reads selectedCalendar, and precede
        // createCalendarList, which compares each day against selectedTimeStr.
        setSelectedTimeStr();
		createCalendarList();

		 // selectedCalendar holds a 1-based month, as set in handleIntent, so it is printed
		 // unchanged here.
		 dateTitle.setText("< " + selectedCalendar.getYear() + getResources().getString(R.string.mx_calendar_year) + selectedCalendar.getMonth()
				+ getResources().getString(R.string.mx_calendar_month) + selectedCalendar.getDay()+getResources().getString(R.string.mx_calendar_day)+" >");


		viewPager.setAdapter(new MyPagerAdapter());
		viewPager.setCurrentItem(initItem);

		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {


			BackLogActivity.start(MXBackLogCalendarActivity.this, selectedCalendar, BackLogActivity.MODEL_CREATE, personId,todo_assistant);
			}
		});

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Turns the page's day string back into a date. java.util.Calendar months are
				// 0-based, so MONTH 0 is shown and stored as 1.
				Date date = Common.dateTimeFromCustomStr(calendarList.get(position));
				java.util.Calendar c = java.util.Calendar.getInstance();
				c.setTime(date);
				dateTitle.setText("< " + c.get(java.util.Calendar.YEAR) + getResources().getString(R.string.mx_calendar_year)
						+ (c.get(java.util.Calendar.MONTH) + 1) + getResources().getString(R.string.mx_calendar_month) + c.get(java.util.Calendar.DAY_OF_MONTH)
						+ getResources().getString(R.string.mx_calendar_day) + " >");
				// Updating selectedCalendar in place keeps the date that the "new" button passes
				// to BackLogActivity in step with the visible page.
				selectedCalendar.setYear(c.get(java.util.Calendar.YEAR));
				selectedCalendar.setMonth(c.get(java.util.Calendar.MONTH) + 1);
				selectedCalendar.setDay(c.get(java.util.Calendar.DAY_OF_MONTH));

				// The flag is true only when the page's day is the same day as today.
				if (Common.isInSameDay(c, java.util.Calendar.getInstance())) {
					selectedCalendar.setCurrentDay(true);
				} else {
					selectedCalendar.setCurrentDay(false);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	void setSelectedTimeStr() {
		java.util.Calendar curDatetime = java.util.Calendar.getInstance();
		// The stored month is 1-based and set() expects 0-based, so month 3 becomes 2 here; the
		// time of day stays the current time.
		curDatetime.set(selectedCalendar.getYear(), selectedCalendar.getMonth() - 1, selectedCalendar.getDay());
		selectedTimeStr = Common.dateToCustomStr(curDatetime.getTime());
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (BackLogService.NEED_REFRESH) {
			// Pages carry their position as a tag from instantiateItem. The current page and both
			// neighbours are refreshed because the pager can keep adjacent pages built. Pages that
			// are not attached give null and are skipped.
			int index = viewPager.getCurrentItem();
			BackLogListView view = (BackLogListView) viewPager.findViewWithTag(index);
			if (view != null) {
				view.onRefresh();
			}
			view = (BackLogListView) viewPager.findViewWithTag(index - 1);
			if (view != null) {
				view.onRefresh();
			}
			view = (BackLogListView) viewPager.findViewWithTag(index + 1);
			if (view != null) {
				view.onRefresh();
			}
		}
	}
	private void handleIntent() {
		// This is null when the activity is started by the person-id overload, which puts no
		// calendar extra.
		selectedCalendar = (Calendar) getIntent().getSerializableExtra(SELECT_CALENDAR_INTENT_PARAM_KEY);
		if (selectedCalendar == null) {
			selectedCalendar = new Calendar();
			java.util.Calendar c = java.util.Calendar.getInstance();
			int year = c.get(java.util.Calendar.YEAR);
			int month = c.get(java.util.Calendar.MONTH) + 1;
			int day = c.get(java.util.Calendar.DAY_OF_MONTH);
			selectedCalendar.setYear(year);
			selectedCalendar.setMonth(month);
			selectedCalendar.setDay(day);
			selectedCalendar.setCurrentDay(true);
		}


		int p = getIntent().getIntExtra(PERSON_ID_INTENT_PARAM_KEY, -1);
		if (p != -1) {
			personId = p;
		}

		todo_assistant=getIntent().getIntExtra(ASSISTANT_INTENT_PARAM_KEY,-1);
	}

   void createCalendarList(){
	   java.util.Calendar start=java.util.Calendar.getInstance();
	   java.util.Calendar end=java.util.Calendar.getInstance();
	   // The range runs from this date last year to this date next year, inclusive, which is 731
	   // or 732 days depending on whether a leap day falls inside it.
	   start.add(java.util.Calendar.YEAR,-1);
	   end.add(java.util.Calendar.YEAR,1);
	   calendarList.clear();
	   // end is read just after start, so its time of day is not earlier, and the last day is
	   // still included by the !after test.
	   while(!start.after(end)){
		   String time=Common.dateToCustomStr(start.getTime());
		   calendarList.add(time);
		   // When the selected date falls outside the range, no string matches and initItem keeps
		   // its earlier value.
		   if(TextUtils.equals(time,selectedTimeStr)){
			  this.initItem=calendarList.indexOf(time);
		   }
		   start.add(java.util.Calendar.DAY_OF_YEAR,1);
	   }
   }

	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return calendarList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so comparing the view with
			// the key identifies the page.
			return view.equals(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A new list view is created each time a page is instantiated; destroyItem removes it,
			// so only pages the pager keeps stay attached.
			BackLogListView backLogListView = new BackLogListView(MXBackLogCalendarActivity.this);
			String dateTimeStr = calendarList.get(position);
			backLogListView.setup(-1L,personId, dateTimeStr);
			// onResume finds this page by this position tag when it refreshes.
			backLogListView.setTag(position);
			backLogListView.setTodo_assistant(todo_assistant);
			container.addView(backLogListView);
			return backLogListView;

		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
