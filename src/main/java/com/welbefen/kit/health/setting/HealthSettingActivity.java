/*
 * Shows the three health switches and keeps them in step with the server. onCreate binds each row
 * through bindSwitch, then fetches the current settings with getSettingInfo and checks the boxes
 * from them, with a null value counting as off. Tapping a row sends the opposite of the box's
 * present state. The box flips only in the success callback, so a failed request leaves it
 * unchanged.
 */
package com.welbefen.kit.health.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.health.BaseActivity;
import com.welbefen.kit.health.bean.HealthSettingPO;
import com.welbefen.kit.health.http.HealthService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;

/**
 * The pedometer's settings kept on the server: join the ranking, receive likes, receive the daily
 * ranking. A switch shows the server's value and changes only once the server accepts the change.
 */
public class HealthSettingActivity extends BaseActivity {

    private static final String EXTRA_APP_INFO = "health_mx_app_info";

    /**
     * One service instance handles both the first fetch and every later change.
     */
    private final HealthService service = new HealthService();

    private CheckBox joinRanking;

    private CheckBox revLike;

    private CheckBox revRanking;

    /** settingParam is what the app was opened with for this screen; the screen takes none. */
    public static void startHealthSettingActivity(Context context, MXAppInfo appInfo, String settingParam) {
        Intent intent = new Intent(context, HealthSettingActivity.class);
        if (appInfo != null) {
            // The app info is attached only when it is given; when it is null the screen starts
            // without it.
            intent.putExtra(EXTRA_APP_INFO, appInfo);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_health_setting_layout);
        findViewById(R.id.mx_health_header_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.mx_health_header_title)).setText(R.string.mx_health_setting_title);
        joinRanking = (CheckBox) findViewById(R.id.mx_health_setting_join_ranking);
        revLike = (CheckBox) findViewById(R.id.mx_health_setting_rev_like);
        revRanking = (CheckBox) findViewById(R.id.mx_health_setting_rev_ranking);
        bindSwitch(R.id.mx_health_setting_join_ranking_item, joinRanking);
        bindSwitch(R.id.mx_health_setting_rev_like_item, revLike);
        bindSwitch(R.id.mx_health_setting_rev_ranking_item, revRanking);

        service.getSettingInfo(new WBViewCallBack(this) {
            @Override
            public void success(Object obj) {
                HealthSettingPO po = (HealthSettingPO) obj;
                joinRanking.setChecked(Boolean.TRUE.equals(po.getJoin_ranking()));
                revLike.setChecked(Boolean.TRUE.equals(po.getRev_like()));
                revRanking.setChecked(Boolean.TRUE.equals(po.getRev_ranking()));
            }
        });
    }

    /**
     * The click listener goes on the row view itemId, not on the box itself.
     */
    private void bindSwitch(int itemId, final CheckBox box) {
        findViewById(itemId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // wanted is read at the moment of the tap, so two quick taps before the first
                // reply both ask for the same value.
                final boolean wanted = !box.isChecked();
                WBViewCallBack callBack = new WBViewCallBack(HealthSettingActivity.this) {
                    @Override
                    public void success(Object obj) {
                        box.setChecked(wanted);
                    }
                };
                // The request is chosen by comparing the box with the three fields, so any box
                // other than joinRanking or revLike falls through to postRevRanking; a fourth
                // switch bound here would post to postRevRanking as well.
                if (box == joinRanking) {
                    service.postJoinRanking(wanted, callBack);
                } else if (box == revLike) {
                    service.postRevLike(wanted, callBack);
                } else {
                    service.postRevRanking(wanted, callBack);
                }
            }
        });
    }
}
