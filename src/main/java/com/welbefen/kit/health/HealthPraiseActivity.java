/*
 * Shows who praised the user on one day. It is started with an optional date extra, and onCreate
 * reads that extra, binds the views and the back button, and then asks HealthService for that
 * day's praise list. When no date was given it uses today's date as yyyy-MM-dd. The callback
 * switches between an empty-state layout and a list backed by PraiseMeAdapter.
 */
package com.welbefen.kit.health;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.health.adapter.PraiseMeAdapter;
import com.welbefen.kit.health.http.HealthService;
import com.welbefen.kit.health.utils.DateUtils;
import com.welbefen.kit.internal.core.service.WBViewCallBack;

import java.text.SimpleDateFormat;
import java.util.List;

public class HealthPraiseActivity extends BaseActivity {

    public static final String PRAISE_DATE = "praise_date";

    /**
     * Holds the date from the intent extra. It is null when the caller gave no date, and
     * getPraiseMeData replaces it with today before the request.
     */
    private String dateParam;

    // 返回、标题、无人赞我、点赞列表
    private ImageButton leftBack;
    private TextView headerTitle;
    private LinearLayout noPraise;
    private ListView listView;

    private HealthService service;

    public static void startHealthPraiseActivity(Context context, String date) {
        Intent intent = new Intent(context, HealthPraiseActivity.class);
        // A null or empty date is not put on the intent, so the activity falls back to today's
        // date.
        if (!TextUtils.isEmpty(date)) {
            intent.putExtra(PRAISE_DATE, date);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_health_praise_me_layout);
        // handleIntent and initView must run before initData, because the request reads dateParam
        // and its callback updates these views.
        handleIntent();
        initView();
        bindEvent();
        initData();
    }

    private void handleIntent() {
        Intent intent = getIntent();
        dateParam = intent.getStringExtra(PRAISE_DATE);
    }

    private void initView() {
        leftBack = (ImageButton) findViewById(R.id.mx_health_header_left);
        headerTitle = (TextView) findViewById(R.id.mx_health_header_title);
        noPraise = (LinearLayout) findViewById(R.id.mx_health_no_praise);
        listView = (ListView) findViewById(R.id.mx_health_praise_me_list);

        headerTitle.setText(R.string.mx_health_praise_me_title);
    }

    private void bindEvent() {
        leftBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void initData() {
        service = new HealthService();
        getPraiseMeData();
    }

    private void getPraiseMeData() {
        if (TextUtils.isEmpty(dateParam)) {
            dateParam = DateUtils.getCurDateTime(new SimpleDateFormat("yyyy-MM-dd"));
        }
        service.getPraiseMeData(dateParam, new WBViewCallBack(this) {
            @Override
            public void success(Object obj) {
                // The base callback's handling runs before the views are toggled.
                super.success(obj);
                // A null result and an empty list both show the no-praise layout and hide the
                // list.
                if (obj == null) {
                    noPraise.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    // This is a raw cast, so the adapter receives whatever element type the
                    // service returns.
                    List praiseList = (List) obj;
                    if (praiseList.size() == 0) {
                        noPraise.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        noPraise.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        PraiseMeAdapter adapter = new PraiseMeAdapter(HealthPraiseActivity.this, praiseList);
                        listView.setAdapter(adapter);
                    }
                }
            }

            @Override
            public void failure(MXError error) {
                // This only delegates to the base callback, so both views keep the visibility set
                // by the layout.
                super.failure(error);
            }
        });
    }
}
