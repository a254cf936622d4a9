/*
 * Shows one user's health page and lets that user change its cover. onCreate reads the user id,
 * name and ranking flag from the intent that startMainPageActivity builds and fills the header. It
 * then calls loadInfo, which asks HealthService for the page info of the last RANGE days and hands
 * it to showInfo to set the pictures and the step chart. Tapping the cover opens the gallery only
 * when the signed-in user is the one shown. onActivityResult uploads the chosen picture and, once
 * that succeeds, calls loadInfo again so the new cover appears.
 */
package com.welbefen.kit.health;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.health.bean.HealthMainPageInfo;
import com.welbefen.kit.health.http.HealthService;
import com.welbefen.kit.health.view.CustomMarkerView;
import com.welbefen.kit.internal.common.GalleryActivity;
import com.welbefen.kit.internal.common.util.ImageUtil;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.core.service.WBViewCallBack;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's health page: cover picture, avatar, name and the step counts of the last days as a
 * line chart.
 */
public class MainPageActivity extends BaseActivity {

    /**
     * Extra keys shared by startMainPageActivity and onCreate, so both sides must use the same
     * constants.
     */
    public static final String USER_ID = "user_id";
    public static final String USER_NAME = "user_name";
    public static final String RANKING = "ranking";
    // The page shows the steps of the last seven days.
    private static final String RANGE = "7";
    /**
     * Request code passed to the gallery and checked in onActivityResult to recognise its result.
     */
    private static final int REQUEST_COVER = 1;

    private int userId;
    private String userName;
    private boolean ranking;

    private ImageView cover;
    private ImageView avatar;
    private TextView name;
    private TextView first;
    private LineChart chart;

    /**
     * @param ranking whether the user is first of today's ranking
     */
    public static void startMainPageActivity(Context context, int userId, String userName, boolean ranking) {
        Intent intent = new Intent(context, MainPageActivity.class);
        intent.putExtra(USER_ID, userId);
        intent.putExtra(USER_NAME, userName);
        intent.putExtra(RANKING, ranking);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_health_main_page);
        Intent intent = getIntent();
        // A missing id reads as 0 and a missing flag as false, which keeps the first-place line
        // hidden.
        userId = intent.getIntExtra(USER_ID, 0);
        userName = intent.getStringExtra(USER_NAME);
        ranking = intent.getBooleanExtra(RANKING, false);

        ImageButton leftBack = (ImageButton) findViewById(R.id.mx_health_header_left);
        TextView headerTitle = (TextView) findViewById(R.id.mx_health_header_title);
        cover = (ImageView) findViewById(R.id.mx_health_main_page_cover);
        avatar = (ImageView) findViewById(R.id.mx_health_main_page_avatar);
        name = (TextView) findViewById(R.id.mx_health_main_page_name);
        first = (TextView) findViewById(R.id.mx_health_first_text);
        chart = (LineChart) findViewById(R.id.mx_health_main_page_chart);
        chart.setMarkerView(new CustomMarkerView(this, R.layout.mx_health_main_page_marker_view));

        headerTitle.setText(R.string.mx_app_panel_item_health_walking);
        name.setText(userName == null ? "" : userName);
        // The first-place line needs both the ranking flag and a non-empty name, since its text is
        // built from the name; otherwise the view is set to GONE and takes no space.
        if (ranking && !TextUtils.isEmpty(userName)) {
            first.setText(getString(R.string.mx_health_first_text, userName));
            first.setVisibility(View.VISIBLE);
        } else {
            first.setVisibility(View.GONE);
        }
        leftBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        MXCurrentUser me = MXAPI.getInstance(this).currentUser();
        // The id from the intent is compared with the signed-in user's id; with no signed-in user
        // the cover gets no click listener.
        if (me != null && me.getId() == userId) {
            // One's own page: tapping the cover picks a new one from the album.
            cover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent pick = new Intent(MainPageActivity.this, GalleryActivity.class);
                    pick.putExtra(GalleryActivity.NO_IMAGEEDIT, true);
                    startActivityForResult(pick, REQUEST_COVER);
                }
            });
        }
        loadInfo();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, a cancelled pick and a result that has no path under the
        // single_path key.
        if (requestCode != REQUEST_COVER || resultCode != Activity.RESULT_OK || data == null
                || TextUtils.isEmpty(data.getStringExtra("single_path"))) {
            return;
        }
        new HealthService().uploadMainPageBg(data.getStringExtra("single_path"), new WBViewCallBack(this) {
            @Override
            public void success(Object obj) {
                super.success(obj);
                // Reloads only after the upload succeeds, so the cover shown is the one the server
                // returns.
                loadInfo();
            }
        });
    }

    private void loadInfo() {
        // Requests the page of userId for the last RANGE days; each call, including the one after
        // a cover upload, sends a new request and redraws on its result.
        new HealthService().getMainPageInfos(userId, RANGE, new WBViewCallBack(this) {
            @Override
            public void success(Object obj) {
                super.success(obj);
                // A result of any other type goes to super.success only and leaves the page as it
                // was.
                if (obj instanceof HealthMainPageInfo) {
                    showInfo((HealthMainPageInfo) obj);
                }
            }

            @Override
            public void failure(MXError error) {
                super.failure(error);
            }
        });
    }

    private void showInfo(HealthMainPageInfo info) {
        // An empty picture address leaves the current cover or avatar in place rather than
        // clearing it.
        if (!TextUtils.isEmpty(info.getImage_url())) {
            ImageLoader.getInstance().displayImage(ImageUtil.inspectUrl(info.getImage_url()), cover);
        }
        if (!TextUtils.isEmpty(info.getAvatar_url())) {
            ImageLoader.getInstance().displayImage(ImageUtil.inspectUrl(info.getAvatar_url()), avatar);
        }
        // One point per day, the oldest first; the x labels count the days back to today (0).
        List<Integer> steps = info.getSteps();
        List<String> xVals = new ArrayList<>();
        List<Entry> yVals = new ArrayList<>();
        for (int i = 0; i < steps.size(); i++) {
            // With seven counts, i runs from 0 to 6 and the labels are -6, -5 and so on up to 0,
            // so the last count sits at 0.
            xVals.add(String.valueOf(i - steps.size() + 1));
            yVals.add(new Entry(steps.get(i)));
        }
        // The data set gets an empty label, and the new data replaces whatever the chart showed
        // before.
        chart.setData(new LineData(xVals, new LineDataSet(yVals, "")));
    }
}
