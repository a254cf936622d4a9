/*
 * Shows a single sign-on consent screen: the hosting app's own label and icon, the requesting
 * app's label and icon, and the signed-in identity's name and avatar. The requesting app's package
 * and the target app id arrive as intent extras. Pressing login asks the app center manager for an
 * SSO token for the cached identity and app id. Both success and failure are wrapped as JSON with
 * "state" and "msg" keys and broadcast back to the requesting package, after which the screen
 * closes. Cancel closes it without sending anything.
 */
package com.welbefen.kit.internal.sso;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.callback.MXCommonCallBack;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.utils.logutils.MXLog;

import org.json.JSONObject;

public class SSOLoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Tag for every error this class logs.
     */
    private static final String MX_APP_WARNING = "mx_app_warning";

    private TextView title;

    private ImageView ssoIcon;

    private TextView ssoName;

    private ImageView appIcon;

    private TextView appName;

    private ImageView useIcon;

    private TextView useName;

    private Button login;

    /**
     * Read from the "appId" extra and passed unchanged to the token request; null if the extra is
     * absent.
     */
    private String appID;

    /**
     * Stays 0 when no user or identity is cached, and 0 is then sent with the token request.
     */
    private int currentUserID;

    private ProgressBar firstLoading;

    /**
     * Package of the requesting app, used both to look up its label and icon and as the only
     * broadcast target.
     */
    private String packageName;

    private Button leftBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_sso_login_layout);
        title = findViewById(R.id.title_name);
        // Swaps the default back button for a cancel button, which onClick treats as finish with
        // no broadcast.
        View v = findViewById(R.id.title_left_button);
        v.setVisibility(View.GONE);
        leftBtn = findViewById(R.id.btn_mx_system_title_cancel);
        leftBtn.setVisibility(View.VISIBLE);
        ssoIcon = findViewById(R.id.mx_sso_login_icon);
        ssoName = findViewById(R.id.mx_sso_login_app_name);
        appIcon = findViewById(R.id.mx_app_icon);
        appName = findViewById(R.id.mx_app_name);
        useIcon = findViewById(R.id.mx_app_user_icon);
        useName = findViewById(R.id.mx_app_user_name);
        login = findViewById(R.id.mx_sso_login_btn);
        firstLoading = findViewById(R.id.mx_sso_first_loading);
        UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
        if (userAccount != null && userAccount.getCurrentIdentity() != null) {
            currentUserID = userAccount.getCurrentIdentity().getId();
        }
        // Must run before fillView, which reads packageName to load the requesting app's label and
        // icon.
        handleIntent();
        fillView();
        if (userAccount != null && userAccount.getCurrentIdentity() != null) {
            useName.setText(userAccount.getCurrentIdentity().getName());
            // Rounds the avatar corners with a radius of 10.
            RequestOptions options = new RequestOptions().transform(new RoundedCorners(10));
            ImageLoader.getInstance().displayImage(userAccount.getCurrentIdentity().getAvatar_url(), useIcon,options);
        }
        login.setOnClickListener(this);
        leftBtn.setOnClickListener(this);
    }

    private void handleIntent() {
        appID = getIntent().getStringExtra("appId");
        packageName = getIntent().getStringExtra("package_name");
    }

    private void fillView() {
        // The hosting app's own package, so appIcon and appName show this app while ssoIcon and
        // ssoName show the requester.
        String mApplicationName_dest = getPackageName();
        PackageManager packageManager = getPackageManager();
        String appNameTitle = getAppName(packageManager, mApplicationName_dest);
        Drawable appDrawable = getAppIcon(packageManager, mApplicationName_dest);
        String appNameDest = getAppName(packageManager,packageName);
        Drawable ssoDrawable = getAppIcon(packageManager,packageName);
        // If the label lookup failed, appNameTitle is null and string concatenation puts "null"
        // before the suffix.
        title.setText(appNameTitle + "登录");

        appIcon.setBackground(appDrawable);
        appName.setText(appNameTitle);

        ssoIcon.setBackground(ssoDrawable);
        ssoName.setText(appNameDest);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.mx_sso_login_btn) {
            getSSOToken();

        } else if (v.getId() == R.id.btn_mx_system_title_cancel) {
            finish();
        }
    }

    private void getSSOToken() {
        // Stays visible until sendBroad hides it in either callback.
        firstLoading.setVisibility(View.VISIBLE);
        MXUIEngine.getInstance().getAppCenterManager().getAppSSOToken(this, currentUserID, appID, new MXCommonCallBack() {
            @Override
            public void onSuccess(Object o) {
                String callBack = (String) o;

                // The token string becomes "msg", so a callback value "abc" is broadcast as
                // {"state":"success","msg":"abc"}.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("state", "success");
                    jsonObject.put("msg", callBack);
                } catch (Exception e) {
                    // A failed put is only logged, and whatever keys were already added are still
                    // broadcast.
                    MXLog.e(MX_APP_WARNING, e);
                }

                sendBroad(jsonObject.toString());
            }

            @Override
            public void mxError(Object o) {
                String callBack = (String) o;
                JSONObject jsonObject = new JSONObject();
                try {
                    // Same JSON shape as success, with "state" set to "fail" and the error value
                    // as "msg".
                    jsonObject.put("state", "fail");
                    jsonObject.put("msg", callBack);
                } catch (Exception e) {
                    MXLog.e(MX_APP_WARNING, e);
                }

                sendBroad(jsonObject.toString());
            }
        });
    }

    // Delivers the result only to the requesting app's package, then closes.
    private void sendBroad(String jsonObject) {
        // Runs for both outcomes, so the spinner never outlives the request.
        firstLoading.setVisibility(View.GONE);
        Intent intent = new Intent();
        intent.putExtra("data",jsonObject);
        intent.setAction("com.welbefen.kit.appcenter.sso");
        intent.setPackage(this.packageName);
        // With no package_name extra nothing is sent, yet the screen still finishes and the caller
        // gets no result.
        if (this.packageName != null) {
            sendBroadcast(intent);
        }
        finish();
    }

    /**
     * Returns null when the package is not installed, leaving the ImageView with no background.
     */
    public Drawable getAppIcon(PackageManager pm, String pkgName) {
        try {
            return pm.getApplicationInfo(pkgName, 0).loadIcon(pm);
        } catch (PackageManager.NameNotFoundException e) {
            MXLog.e(MX_APP_WARNING, e);
            return null;
        }
    }

    /**
     * Returns null when the package is not installed; loadLabel falls back to the package name
     * when the app has no label.
     */
    public String getAppName(PackageManager pm, String pkgName) {
        try {
            return pm.getApplicationInfo(pkgName, 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            MXLog.e(MX_APP_WARNING, e);
            return null;
        }
    }


}
