/*
 * Shows a waiting screen with the callee's name and avatar, then after a delay sends
 * requestWaitForDial for the given number through ContactService. onCreate reads the name, avatar
 * and number from the intent and finishes at once when the number is missing or empty. onResume
 * posts the delayed request only once per instance, and the back key and the cancel image both
 * call cancelDial and close the screen. The request callback finishes the screen on both success
 * and failure, and shows the server message only when the status is "success".
 */
package com.welbefen.kit.internal.common;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.RoundImageView;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.core.service.ContactService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;

public class WaitForCallActivity extends BaseActivity {
    /**
     * Intent extra keys: the number is required, while the name and avatar are optional.
     */
    public static final String CALL_NAME_KEY = "call_name";
    public static final String CALL_AVATAR_KEY = "call_avatar";
    public static final String CALL_NUMBER_KEY = "call_number";
    private RoundImageView avatar_big = null;
    private TextView tv_wating_for_call = null;
    private ImageView iv_cancel_call = null;
    private String callName = null;
    private String callAvatar = null;
    private String callNumber = null;

    private ContactService mService = null;
    /**
     * Created while the activity is built on the main thread, so the delayed request runs on the
     * UI thread.
     */
    private final Handler mDialHandler = new Handler();
    /**
     * Set on the first onResume, so later resumes, such as after returning from another screen, do
     * not post a second request.
     */
    private boolean mDialPosted = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // cancelDial drops a pending dial request before the screen closes. Returning false
                // means the key is not passed to super.
                cancelDial();
                finish();
                break;
        }
        return false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_wating_for_call);
        mService = new ContactService();
        callName = getIntent().getStringExtra(CALL_NAME_KEY);
        callAvatar = getIntent().getStringExtra(CALL_AVATAR_KEY);
        callNumber = getIntent().getStringExtra(CALL_NUMBER_KEY);
        avatar_big = (RoundImageView) this.findViewById(R.id.avatar_big);
        tv_wating_for_call = (TextView) this.findViewById(R.id.tv_wating_for_call);
        iv_cancel_call = (ImageView) this.findViewById(R.id.iv_cancel_call);
        iv_cancel_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDial();
                finish();
            }
        });
        if (null == callNumber || "".equals(callNumber)) {
            finish();
            return;
        } else {
            // An empty or missing name or avatar leaves the layout's default text or image in
            // place.
            if (null != callName && !"".equals(callName)) {
                tv_wating_for_call.setText(callName);
            }
            if (null != callAvatar && !"".equals(callAvatar)) {
                ImageLoader.getInstance().displayImage(callAvatar, avatar_big,
                                MXKit.getInstance().getAvatarDisplayImageOptions());
            }
        }

    }


    @Override
    protected void onResume() {
        // The dial request is posted once with a 4000 ms delay; cancelDial removes it if still pending.
        if (mDialPosted) {
            super.onResume();
            return;
        }
        mDialPosted = true;
        mDialHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mService.requestWaitForDial(callNumber, new WBViewCallBack(WaitForCallActivity.this) {
                    @Override
                    public void success(Object result) {
                        JSONObject object = (JSONObject) result;
                        String status = object.getString("status");
                        String message = object.getString("message");
                        // Only a "success" status shows the message as a toast, and any other
                        // status closes the screen without one.
                        if ("success".equals(status)) {
                            WBSysUtils.toast(WaitForCallActivity.this, message, Toast.LENGTH_SHORT);
                        }
                        WaitForCallActivity.this.finish();
                    }

                    @Override
                    public void failure(MXError error) {
                        // The base callback's failure handling runs first, and then the screen
                        // closes.
                        super.failure(error);
                        WaitForCallActivity.this.finish();
                    }
                });
            }
        }, 4000);
        super.onResume();
    }


    private void cancelDial() {
        // Passing null removes every pending callback and message of this handler; the dial
        // runnable is the only one posted, so it is dropped if it has not run yet.
        mDialHandler.removeCallbacksAndMessages(null);
    }
}
