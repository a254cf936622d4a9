/*
 * Lets the current user choose between a nine-grid and a list layout for the app center. The
 * choice is stored through MXAPI under "app_center_mode" followed by the user's login name, so
 * each login keeps its own setting. onCreate binds the views, loads the user and the stored mode,
 * and marks the matching option as selected. Each tap re-reads the stored mode, and only a
 * different choice updates the selection and writes the new value.
 */
package com.welbefen.client.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.client.R;
import com.welbefen.client.RootActivity;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.ui.widget.skin.MXThemeSelectedTextBgStateTextView;

/**
 * 应用设置主页
 */
public class SystemAppSettingActivity extends RootActivity implements View.OnClickListener {
    
    private ImageButton backButton;
    
    // 选择采用九宫格显示Layout
    private LinearLayout appCenterNineGridLayout;
    
    // 选择采用列表显示Layout
    private LinearLayout appCenterListLayout;
    
    // 采用九宫格显示方式TextView
    private MXThemeSelectedTextBgStateTextView appCenterNineGridTv;
    
    // 采用列表显示方式TextView
    private MXThemeSelectedTextBgStateTextView appCenterListTv;
    
    /**
     * Set in onCreate after initView; onClick needs it to build the per-user key.
     */
    private MXCurrentUser currentUser;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_app_setting);
        initView();
        currentUser = MXAPI.getInstance(SystemAppSettingActivity.this).currentUser();
        // For a login name u1 the key is app_center_modeu1, with no separator. initView must run
        // before the setter below, because the setter writes to the text views that initView
        // binds.
        String center_mode = MXAPI.getInstance(this).getValue(SystemAppSettingActivity.this, "app_center_mode" + currentUser.getLoginName());
        setTextViewStateByAppCenterMode(center_mode);
    }
    
    private void initView() {
        
        ((TextView) findViewById(R.id.title_name)).setText(R.string.settings_app_setting_title);
        backButton = (ImageButton) findViewById(R.id.title_left_button);
        appCenterNineGridLayout = (LinearLayout) findViewById(R.id.app_center_nine_grid_layout);
        appCenterListLayout = (LinearLayout) findViewById(R.id.app_center_list_layout);
        appCenterNineGridTv = (MXThemeSelectedTextBgStateTextView) findViewById(R.id.app_center_nine_grid_tv);
        appCenterListTv = (MXThemeSelectedTextBgStateTextView) findViewById(R.id.app_center_list_tv);
        
        backButton.setOnClickListener(this);
        appCenterNineGridLayout.setOnClickListener(this);
        appCenterListLayout.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        // Read fresh on every tap rather than cached, so the comparisons below see the last saved
        // value.
        String center_mode = MXAPI.getInstance(this).getValue(SystemAppSettingActivity.this, "app_center_mode" + currentUser.getLoginName());
        
        switch (v.getId()) {
            case R.id.title_left_button:
                finishWithAnimation();
                break;
            case R.id.app_center_nine_grid_layout:
                //如果存储的是当前选项，则不用再次设置文字
                if (!"nine_grid".equals(center_mode)) {
                    // With nothing stored yet, the nine-grid option already shows as selected, yet
                    // this branch still runs and saves nine_grid, because null never equals the
                    // constant.
                    setTextViewStateByAppCenterMode("nine_grid");
                    MXAPI.getInstance(this).saveKeyValue(this, "app_center_mode" + currentUser.getLoginName(), "nine_grid");
                }
                
                break;
            case R.id.app_center_list_layout:
                // Same rule as the nine-grid branch: a repeat tap on the already-stored list
                // option writes nothing.
                if (!"list".equals(center_mode)) {
                    setTextViewStateByAppCenterMode("list");
                    MXAPI.getInstance(this).saveKeyValue(this, "app_center_mode" + currentUser.getLoginName(), "list");
                }
                
                break;
        }
    }
    
    /**
     * 根据应用中心显示模式控制文字的选中状态，空值或未知值按九宫格处理
     */
    private void setTextViewStateByAppCenterMode(String flag) {
        // Every path leaves exactly one of the two views selected; for example, "list" selects the
        // list view and deselects nine-grid.
        if (TextUtils.isEmpty(flag)) {
            appCenterNineGridTv.setSelected(true);
            appCenterListTv.setSelected(false);
        } else {
            switch (flag) {
                case "nine_grid":
                    appCenterNineGridTv.setSelected(true);
                    appCenterListTv.setSelected(false);
                    break;
                case "list":
                    appCenterNineGridTv.setSelected(false);
                    appCenterListTv.setSelected(true);
                    break;
                default:
                    appCenterNineGridTv.setSelected(true);
                    appCenterListTv.setSelected(false);
                    break;
            }
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with the transition animation; false is returned for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithAnimation();
        }
        return false;
    }
}
