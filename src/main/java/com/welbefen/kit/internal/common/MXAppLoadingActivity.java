/*
 * Shows a full-screen waiting screen while an app-center app is loaded before launch. The static
 * start method packs the app info, the size text and the package URL into the intent. onCreate
 * reads them back through handleIntent, fills in the name, size and icon, and then registers the
 * activity as the app-center manager's loading listener, so the onFinish callback closes the
 * screen. The header's exit button cancels the download for the stored URL and drops the app id
 * from the launch helper's auto-launch, installing and loading records before finishing.
 */
package com.welbefen.kit.internal.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.MXConstants;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.view.avi.AVLoadingIndicatorView;
import com.welbefen.kit.internal.core.downloader.DownloaderManager;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.upgrade.SmartWebUpgradeHelper;
import com.welbefen.kit.ui.appcenter.AppCenterManager;
import com.welbefen.kit.ui.appcenter.internal.AppcenterLaunchHelper;
import com.welbefen.kit.ui.widget.MXSmallProgramHeader;

public class MXAppLoadingActivity
        extends BaseActivity implements AppCenterManager.OnAppLoadingListener {

    private AVLoadingIndicatorView indicatorView;
    private TextView launchAppName;
    private ImageView launchAppIcon;
    private TextView launchAppSize;
    private AppInfo appInfo;
    private String packageSize;
    private String downloadUrl;

    /**
     * Callers supply every value the screen shows and uses. The extra keys here must match the
     * ones read in handleIntent, and packageUrl also serves as the key for cancelling the
     * download.
     */
    public static void start(Context context, AppInfo appInfo, String packageSize, String packageUrl) {
        Intent intent = new Intent(context, MXAppLoadingActivity.class);
        intent.putExtra("launch_app", appInfo);
        intent.putExtra("package_size", packageSize);
        intent.putExtra("down_load_url", packageUrl);
        intent.putExtra("activity_start_anim", MXConstants.MXActivityStartAnim.ACTIVITY_START_BOTTOM_TO_TOP);
        context.startActivity(intent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mx_app_loading_layout);
        indicatorView = (AVLoadingIndicatorView) findViewById(R.id.mx_app_loading_av);
        launchAppName = (TextView) findViewById(R.id.mx_launch_app_name);
        launchAppIcon = (ImageView) findViewById(R.id.mx_launch_app_icon);
        launchAppSize = (TextView) findViewById(R.id.mx_launch_app_size);

        MXSmallProgramHeader header = (MXSmallProgramHeader) findViewById(R.id.mx_small_program_header);
        header.setOnExit(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels by the intent's URL, then clears the app id from each launch-tracking
                // collection so that no record of this launch remains once the screen closes.
                DownloaderManager.getInstance(MXAppLoadingActivity.this).cancelTask(downloadUrl);
                SmartWebUpgradeHelper.appAutoLaunch.remove(appInfo.getApp_id());
                AppcenterLaunchHelper.getInstance().getInstallingApps().remove(appInfo.getApp_id());
                AppcenterLaunchHelper.getInstance().removeFromLoadingApps(appInfo.getApp_id());
                AppcenterLaunchHelper.getInstance().removeLoadingAppID(appInfo.getApp_id());
                finish();
            }
        });

        // Must run before the lines below, which dereference appInfo and packageSize filled in
        // here; a missing launch_app extra would leave appInfo null.
        handleIntent();

        this.launchAppName.setText(appInfo.getName());
        this.launchAppSize.setText(getString(R.string.mx_app_loading_size_text, this.packageSize));
        ImageLoader imageLoader = ImageLoader.getInstance();

        if (appInfo.getAvatar_url() != null) {
            imageLoader.displayImage(Uri.parse(appInfo.getAvatar_url()),
                    launchAppIcon, MXKit.getInstance().getAppIconImageOptions(), false);
            imageLoader.displayImage(appInfo.getAvatar_url(), launchAppIcon,
                    MXKit.getInstance().getAppIconImageOptions());
        } else {
            // With no avatar URL, the default brand image takes the place of the app icon.
            launchAppIcon.setImageResource(R.drawable.mx_brand_default_head);
        }

        // Registering makes this activity the manager's current loading listener, which is how
        // onFinish gets called.
        MXUIEngine.getInstance().getAppCenterManager().setOnAppLoadingListener(this);
    }

    private void handleIntent() {
        this.appInfo = (AppInfo) getIntent().getSerializableExtra("launch_app");
        packageSize = getIntent().getStringExtra("package_size");
        downloadUrl = getIntent().getStringExtra("down_load_url");
    }

    @Override
    public void onFinish() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
