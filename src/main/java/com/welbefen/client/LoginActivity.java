package com.welbefen.client;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.welbefen.client.login.LoginNormalActivity;
import com.welbefen.client.regist.util.IntentUtil;
import com.welbefen.client.util.CacheManager;
import com.welbefen.kit.api.MXAPI;

import java.util.List;

/**
 * The landing page for a user who isn't logged in: on to the login form or to registration. When
 * another app's share brought the user here (start_type_app2app), the share waits for the login and
 * is handed on after it.
 */
public class LoginActivity extends RootActivity implements View.OnClickListener {

    /** The kind of share waiting for a login (LaunchShareCircleActivity's types), 0 for none. */
    private static int pendingShareType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_landing);
        Intent intent = getIntent();
        if (intent.getBooleanExtra("start_type_app2app", false)) {
            // The type is kept in a static field so it outlives this screen until sharePending
            // runs after the login. A start without the flag leaves an earlier pending type in
            // place.
            pendingShareType = intent.getIntExtra("app2app_data_type", 0);
        }
        findViewById(R.id.btn_login_normal).setOnClickListener(this);
        findViewById(R.id.btn_register).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_normal:
                startActivity(new Intent(this, LoginNormalActivity.class));
                break;
            case R.id.btn_register:
                IntentUtil.startRegisterActivity(this);
                break;
        }
    }

    /**
     * Hands a share that waited for the login on to the work circle, as LaunchShareCircleActivity
     * would have with a logged-in user.
     */
    @SuppressWarnings("unchecked")
    static void sharePending(Activity activity) {
        int type = pendingShareType;
        // Cleared before anything else, so a share is handed on at most once.
        pendingShareType = 0;
        Object content = CacheManager.getInstance().getHoldedShareContent();
        // Without held content nothing is shared, though the type is still cleared.
        if (content == null) {
            return;
        }
        MXAPI api = MXAPI.getInstance(activity);
        // Each cast assumes the held content fits its share kind; a kind outside these five shares
        // nothing.
        switch (type) {
            case 4:
                api.shareTextToCircle(activity, (String) content);
                break;
            case 5:
                api.shareImageToCircle(activity, (Uri) content);
                break;
            case 6:
                api.shareImagesToCircle(activity, (List<Uri>) content);
                break;
            case 13:
                api.shareFilesToCircle(activity, (List<Uri>) content);
                break;
            case 10:
                api.shareFileToCircle(activity, (String) content);
                break;
        }
    }
}
