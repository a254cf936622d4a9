/*
 * Shows the app's about screen: the current version name, an optional link to an introduction web
 * page, and a row for checking for updates. On creation, when a network connection is available,
 * an asynchronous upgrade check stores its result in upgradeInfo. It reveals newFlag only if an
 * upgrade is needed and the upgrade URL is non-empty. A later tap on the update row reads
 * newFlag's visibility to choose between a "no new version" toast and the upgrade dialog, so
 * newFlag also records whether upgradeInfo is usable.
 */
package com.welbefen.client.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.client.R;
import com.welbefen.client.RootActivity;
import com.welbefen.client.service.UpgradeService;
import com.welbefen.client.service.ViewCallBack;
import com.welbefen.client.upgrade.AppUpgradeInfo;
import com.welbefen.client.util.ResourceUtil;
import com.welbefen.client.util.Utils;
import com.welbefen.kit.plugin.web.MXWebActivity;

public class SystemAboutActivity extends RootActivity implements View.OnClickListener {
    
    /**
     * Its visibility is the state upgrade() tests; the success callback is the only code here that
     * sets it to VISIBLE.
     */
    private TextView newFlag = null;
    
    /**
     * Assigned in the success callback before any checks, so it can be non-null even when no
     * upgrade is needed.
     */
    private AppUpgradeInfo upgradeInfo = null;
    
    private String upgrade_url = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_about);
        initView();
        
        // Without a connection no check runs, and newFlag keeps the visibility given by the
        // layout.
        if (Utils.checkConnectState(this)) {
            String app_client_id = ResourceUtil.getConfString(this, "client_app_client_id");
            
            UpgradeService upgradeService = new UpgradeService();
            upgradeService.checkUpgrade(SystemAboutActivity.this, app_client_id, ResourceUtil.getVerCode(this), false, new ViewCallBack(this) {
                
                @Override
                public void success(Object obj) {
                    // Both guards must pass before the flag shows; for example, isNeedUpgrade true
                    // with an empty URL leaves it hidden.
                    upgradeInfo = (AppUpgradeInfo) obj;
                    if (!upgradeInfo.isNeedUpgrade()) {
                        return;
                    }
                    upgrade_url = upgradeInfo.getUpgrade_url();
                    if (upgrade_url == null || "".equals(upgrade_url)) {
                        return;
                    }
                    newFlag.setVisibility(View.VISIBLE);
                }
            });
        }
    }
    
    private void initView() {
        TextView titleName = (TextView) findViewById(R.id.title_name);
        titleName.setText(R.string.setting_about);
        ImageButton backBtn = (ImageButton) findViewById(R.id.title_left_button);
        TextView version = (TextView) findViewById(R.id.version_code);
        newFlag = (TextView) findViewById(R.id.newflag);
        LinearLayout function_introdution = (LinearLayout) findViewById(R.id.function_introdution);
        View function_introdution_divide = findViewById(R.id.function_introdution_divide);
        LinearLayout check_new_version = (LinearLayout) findViewById(R.id.check_new_version);
        String apkName = ResourceUtil.getVerName(this);
        // The label is the current_version string followed directly by the version name, with
        // nothing inserted between them.
        version.setText(getResources().getString(R.string.current_version).concat(apkName));
        
        backBtn.setOnClickListener(this);
        check_new_version.setOnClickListener(this);
        if (ResourceUtil.getConfBoolean(getApplicationContext(), "client_show_introduction")) {
            function_introdution.setVisibility(View.VISIBLE);
            function_introdution_divide.setVisibility(View.VISIBLE);
            function_introdution.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // The URL is rebuilt on each tap from the configured host, a fixed path and
                    // the version code as the v parameter.
                    String address =
                            ResourceUtil.getConfString(SystemAboutActivity.this, "client_conf_http_host") + "/introduces/index.html?mxLayout=1&v=" + ResourceUtil.getVerCode(SystemAboutActivity.this);
                    MXWebActivity.loadUrl(SystemAboutActivity.this, address);
                }
            });
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_button:
                finishWithAnimation();
                break;
            case R.id.check_new_version:
                upgrade();
                break;
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is acted on, and false is returned for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithAnimation();
        }
        return false;
    }
    
    public void upgrade() {
        // Connectivity is checked again at tap time; when offline, only the network toast appears
        // and newFlag is not consulted.
        if (!Utils.checkConnectState(SystemAboutActivity.this)) {
            Utils.toast(SystemAboutActivity.this, R.string.upgrade_network_disable, 0);
            return;
        }
        // Any visibility other than GONE opens the dialog with the upgradeInfo stored by the
        // success callback.
        if (newFlag.getVisibility() == View.GONE) {
            Utils.toast(SystemAboutActivity.this, R.string.upgrade_no_new_version, 0);
        } else {
            Utils.showUpgradeDialog(SystemAboutActivity.this, upgradeInfo);
        }
    }
}
