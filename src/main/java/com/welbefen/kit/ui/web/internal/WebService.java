/*
 * Opens a saved pop-up web page for the signed-in user, three seconds after the check, in
 * MXPopUpWebActivity. The pop-up URL, expiry time, conversation id and seen flag are all read from
 * shared preferences. Launching clears the URL and expiry, so a later call stops at the
 * empty-expiry check and the same pop-up is not shown again.
 */
package com.welbefen.kit.ui.web.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.preference.cipher.MXSharePreferenceEngine;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.plugin.web.MXPopUpWebActivity;

public class WebService {

    private static WebService instance;


    /**
     * Creates the shared instance on the first call and returns it on every later call.
     */
    public static WebService getInstance(){
        if(instance ==null){
            synchronized (WebService.class){
                instance = new WebService();
            }
        }
        return instance;
    }

    public void showPopView(final Activity activity) {
        if (MXCacheManager.getInstance().getCurrentUser() == null) {
            return;
        }
        // The expiry time must be present; without it, nothing else is checked.
        String invalidTime = MXSharePreferenceEngine.getPopupInvalidTime(activity);
        if(TextUtils.isEmpty(invalidTime)){
            return;
        }
        String dateStrLower = "yyyy-M-d HH:mm:ss";
        // sub is the millisecond difference between the expiry, reformatted as yyyy-M-d HH:mm:ss,
        // and now. Only a positive result passes the condition below.
        int sub = SystemDateUtils.msecDiffer(SystemDateUtils.iso8601ToCustomerDate(invalidTime,dateStrLower),SystemDateUtils.getNowDateString());
        final boolean has_seen_lastest = MXSharePreferenceEngine.hasLastSeenMsg(activity);
        // All four must hold: a positive time difference, a non-empty expiry, a non-zero
        // conversation id and the latest message not yet seen.
        if (sub > 0 && !TextUtils.isEmpty(MXSharePreferenceEngine.getPopupInvalidTime(activity)) && MXSharePreferenceEngine.getPopupConversationId(activity) != 0 && !has_seen_lastest) {

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent;
                    intent = new Intent(activity, MXPopUpWebActivity.class);
                    intent.putExtra("MXKIT_WEB_LAUNCH_URL", MXSharePreferenceEngine.getPopupUrl(activity));
                    intent.putExtra("MXKIT_WEB_IS_POPUP",true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);

                    // Clearing these after the launch makes the next call return at the empty
                    // expiry check.
                    MXSharePreferenceEngine.setPopupUrl(activity, "");
                    MXSharePreferenceEngine.setPopupInvalidTime(activity, "");
                    MXSharePreferenceEngine.setPopupShowed(activity, false);
                }
            }, 3000L);
        }
    }

}
