/*
 * Header card showing today's date and the local weather. bindData fills month, day and weekday
 * from the device calendar, then issues a GET for weather. A successful response is parsed into
 * WeatherData and shown as the city plus a condition with the maximum temperature. initView runs
 * in the constructor and looks up the text views that bindData and bindWeatherData write to.
 */
package com.welbefen.kit.ui.appcenter;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.callback.MXRequestCallBack;
import com.welbefen.kit.internal.common.util.WindowUtils;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;
import com.welbefen.kit.ui.appcenter.bean.WeatherData;

import java.util.Calendar;

public class MXAppCenterDateHeaderView extends ConstraintLayout {

    private TextView tvMonth;
    private TextView tvDay;
    private TextView tvWeek;
    private TextView tvLocation;
    private TextView tvWeather;
    private ViewGroup llLocationContainer;

    public MXAppCenterDateHeaderView(Context context) {
        this(context, null);
    }

    public MXAppCenterDateHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXAppCenterDateHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Sets full width, 14dp padding on every side and a white background, then inflates the layout
     * into this view.
     */
    private void initView() {
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int padding = WindowUtils.dip2px(getContext(), 14);
        setPadding(padding, padding, padding, padding);
        setBackgroundResource(R.color.mx_white);

        LayoutInflater.from(getContext()).inflate(R.layout.mx_app_center_header_view_by_rolling, this);
        tvMonth = (TextView) findViewById(R.id.tv_month);
        tvDay = (TextView) findViewById(R.id.tv_day);
        tvWeek = (TextView) findViewById(R.id.tv_week);
        tvWeather = (TextView) findViewById(R.id.tv_weather);
        llLocationContainer = (ViewGroup) findViewById(R.id.ll_location_container);
        tvLocation = (TextView) findViewById(R.id.tv_location);
    }

    /**
     * Date fields are set at once. Weather fields change only when the request succeeds.
     */
    public void bindData() {
        String[] dates = getDate();
        tvMonth.setText(dates[0]);
        tvDay.setText(dates[1]);
        tvWeek.setText(dates[2]);
        requestWeather();
    }


    /**
     * Returns month, day and weekday, with month and day padded to two digits, so 7 March gives 03
     * and 07. Calendar.MONTH is zero-based, hence the +1, and DAY_OF_WEEK starts at 1 for Sunday,
     * hence the -1 index into the names.
     */
    private String[] getDate() {        //美化日期
        Calendar calendar = Calendar.getInstance();
        String day = String.valueOf(calendar.get(Calendar.DATE));

        String month = String.valueOf((calendar.get(Calendar.MONTH) + 1));
        String week = "/ " + new String[]{"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"}[calendar
                .get(Calendar.DAY_OF_WEEK) - 1];
        String[] result = new String[3];
        String tempMonth, tempDay;
        tempMonth = month.length() == 1 ? "0" + month : month;
        tempDay = day.length() == 1 ? "0" + day : day;
        result[0] = tempMonth;
        result[1] = tempDay;
        result[2] = week;
        return result;
    }

    private void bindWeatherData(WeatherData weatherData) {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        // The city container is hidden when the city is empty.
        if (!TextUtils.isEmpty(weatherData.getCity())) {
            llLocationContainer.setVisibility(VISIBLE);
            tvLocation.setText(weatherData.getCity());
        } else {
            llLocationContainer.setVisibility(GONE);
        }

        WeatherData.WeatherCondition weatherCondition = weatherData.getWeatherCondition();
        if (weatherCondition == null) {
            return;
        }
        // The day condition is used from hour 7 through 17 and the night condition otherwise, so
        // at 18:30 the night text is shown.
        String condition = hour > 6 && hour < 18 ? weatherCondition.getDayConCondition() : weatherCondition.getNightCondition();
        StringBuilder temp = new StringBuilder(condition);
        // Without a temperature block only the condition is shown.
        if (weatherData.getTmp() == null) {
            tvWeather.setText(condition);
            return;
        }
        String max = weatherData.getTmp().getMax();
        // With a max of 25 the label reads as the condition followed by 25℃.
        StringBuilder buffer = temp.append(" ").append(max).append("℃");
        tvWeather.setText(buffer.toString());
    }

    /**
     * An empty response body is ignored. Otherwise the JSON is parsed and bound.
     */
    private void requestWeather() {
        MXRequestCallBack callBack = new MXRequestCallBack(getContext(), false, null, null) {
            @Override
            public void onSuccess(String s) {
                if (TextUtils.isEmpty(s)) {
                    return;
                }
                WeatherData weatherData = JSON.parseObject(s, WeatherData.class);
                bindWeatherData(weatherData);
            }
        };
        MXAPI.getInstance(getContext()).invokeRequest(MXMethod.GET.getMethod(),
                "https://www.kitservice.example".concat(MXInterface.APP_CENTER_WEATHER.getInsType()),
                null, null, null, callBack);
    }

}
