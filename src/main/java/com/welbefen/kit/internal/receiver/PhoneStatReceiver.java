/*
 * Shows a floating caller card when an incoming call's number matches a locally stored contact,
 * and removes it when the call is answered or ends. onReceive first checks that a user is signed
 * in and has call reminders enabled for the current identity, then reacts to the phone state. On
 * ringing, telRinging starts a PhoneCheckThread, which normalises the number, hashes its tail and
 * queries the local contact store off the main thread. A match is posted to the main looper, where
 * popPhone adds the overlay. Off-hook and idle states call popPhoneRemove, and the firstNew flag
 * and the static mFloatLayout link these separate broadcasts together.
 */
package com.welbefen.kit.internal.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.CallRemindContact;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.LocalContactStoreHelper;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.utils.logutils.MXLog;

public class PhoneStatReceiver extends BroadcastReceiver {

    private static final String TAG = "PhoneStatReceiver";
    /**
     * Static so the ringing state is still there for the later off-hook broadcast, which logs an
     * accepted incoming call only when this was set.
     */
    private static boolean incomingFlag = false;
    private static String incoming_number = null;
    /**
     * Set when a lookup starts and cleared when the overlay is dismissed, so further ringing
     * broadcasts handled by this instance start no new lookup until then.
     */
    private boolean firstNew = false;
    private Context context;
    private Handler handler;

    private TextView phone_name;
    private TextView phone_description;

    /**
     * Static so a later off-hook or idle broadcast, handled by another instance of this receiver,
     * can still find and remove the overlay added on ringing.
     */
    private static FrameLayout mFloatLayout;
    private WindowManager.LayoutParams wmParams;
    /**
     * Area code of the current identity, used only when looking up short extension numbers of six
     * digits or fewer.
     */
    private String areaCode = null;

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;

        try {
            UserAccount booster = MXCacheManager.getInstance().getCurrentUser();
            if (booster == null) {
                return;
            }
            // The reminder setting is stored per identity, keyed by the current identity's id.
            boolean isRemindEnable = MXPreferenceEngine.getInstance(context).isCallRemindEnable(
                    booster.getCurrentIdentity().getId());
            if (!isRemindEnable) {
                return;
            }
            MXLog.log("mxdebug", "[PhoneStatReceiver][onReceive]isRemindEnable:{}", isRemindEnable);
            areaCode = booster.getCurrentIdentity().getArea_code();
            // Outgoing calls only clear incomingFlag, so the off-hook state that follows is not
            // logged as an accepted incoming call.
            if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
                incomingFlag = false;
                String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                Log.i(TAG, "call OUT:" + phoneNumber);
            } else {
                TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                MXLog.log("mxdebug", "[PhoneCheckThread]doInBackground", telephony.getCallState());

                // The call state is read from TelephonyManager rather than from the intent's state
                // extra.
                switch (telephony.getCallState()) {
                    case TelephonyManager.CALL_STATE_RINGING: // 电话进入时
                        incomingFlag = true;// 标识当前是来电
                        incoming_number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER); // 来电号码
                        MXLog.log("mxdebug", "[PhoneStatReceiver][onReceive]incoming_number:{}", incoming_number);
                        try {
                            telRinging(incoming_number);
                        } catch (Exception e) {
                            MXLog.log("mxdebug", "[PhoneStatReceiver][onReceive]e:{}", e);
                            e.printStackTrace();
                        }
                        Log.i(TAG, "RINGING :" + incoming_number);
                        break;

                    case TelephonyManager.CALL_STATE_OFFHOOK: // 通话时
                        if (incomingFlag) {
                            Log.i(TAG, "incoming ACCEPT :" + incoming_number);
                        }
                        try {
                            // Answering the call dismisses the card.
                            popPhoneRemove();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case TelephonyManager.CALL_STATE_IDLE: // 空闲
                        Log.i(TAG, "incoming IDLE");

                        try {
                            popPhoneRemove();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }

            }

        } catch (Exception e) {
            Log.i(TAG, "onReceive method unkown exception!");
            e.printStackTrace();
        }

    }

    private void telRinging(String message) {

        if (!firstNew) {
            // The handler is bound to the main looper, so the delayed post made in onPostExecute
            // runs popPhone on the UI thread.
            handler = new Handler(context.getMainLooper());

            firstNew = true;

            new PhoneCheckThread(message).execute();
        }
    }

    @SuppressLint("InflateParams")
    private void popPhone(String phone, CallRemindContact contact) {
        MXLog.log("mxdebug", "[PhoneStatReceiver][popPhone]");
        wmParams = new WindowManager.LayoutParams();

        // The window is added through the application context so it can sit above other apps.
        wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // Not focusable, so key input and focus stay with the window underneath the card.
        wmParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        wmParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        // Lets the card be laid out beyond the normal screen decor bounds.
        wmParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        wmParams.format = PixelFormat.TRANSLUCENT;

        wmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.gravity = Gravity.CENTER;

        LayoutInflater inflater = LayoutInflater.from(context);

        mFloatLayout = (FrameLayout) inflater.inflate(R.layout.mx_phone_call_window, null);

        phone_name = (TextView) mFloatLayout.findViewById(R.id.phone_name);
        phone_description = (TextView) mFloatLayout.findViewById(R.id.phone_description);

        //将联系人信息-组合到提示的位置
        String desc = "";
        // Department name, with the title appended in brackets only when it is non-empty; for
        // example, "Sales" and "Manager" give "Sales(Manager)".
        desc += contact.getDept_name();
        String title = contact.getTitle();
        if (title != null && !"".equals(title)) {
            desc += "(" + title + ")";
        }
        phone_name.setText(contact.getName());
        phone_description.setText(desc);

        WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(
                Context.WINDOW_SERVICE);
        wm.addView(mFloatLayout, wmParams);

        // Tapping the card removes it and re-arms lookups; popPhoneRemove reuses this path through
        // performClick.
        mFloatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v != null) {
                    try {
                        WindowManager wm = (WindowManager) context.getApplicationContext()
                                .getSystemService(Context.WINDOW_SERVICE);
                        wm.removeView(v);
                        firstNew = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void popPhoneRemove() {
        Log.i(TAG, "[popPhoneRemove]");
        Log.i(TAG, "[popPhoneRemove]mFloatLayout:" + mFloatLayout);
        MXLog.log("mxdebug", "[PhoneStatReceiver][popPhoneRemove]");
        if (mFloatLayout != null) {
            // performClick runs the click listener set in popPhone, which removes the view from
            // the WindowManager.
            mFloatLayout.performClick();
            firstNew = false;

        }
        // Cleared in every case, so a second off-hook or idle broadcast finds nothing left to
        // remove.
        mFloatLayout = null;

    }

    private class PhoneCheckThread extends AsyncTask<Void, Void, CallRemindContact> {

        private String phoneNumber = "";

        public PhoneCheckThread(String phone) {
            phoneNumber = phone;
        }

        @Override
        protected CallRemindContact doInBackground(Void... params) {
            CallRemindContact localContact = null;
            try {
                MXLog.log("mxdebug", "[PhoneCheckThread]doInBackground");

                // Dashes are stripped, and only the last 11 characters are kept; for example,
                // "+8613800138000" (14 characters) becomes "13800138000".
                phoneNumber = phoneNumber.replaceAll("-", "");

                if (phoneNumber.length() > 11) {
                    phoneNumber = phoneNumber.substring(phoneNumber.length() - 11);
                }

                if (StringUtils.checkMobileNumber(phoneNumber)) {  //按手机号匹配
                    // The last 8 digits are parsed as an int before hashing, so "00138000" is
                    // hashed as 138000, with its leading zeros dropped.
                    String mobile = WBSysUtils.getCRC32Code(Integer.parseInt(phoneNumber.substring(phoneNumber.length() - 8)));
                    localContact = LocalContactStoreHelper.getInstance(context).queryLocalContact(context, mobile, null, null);
                } else {
                    if (phoneNumber.length() > 6) {  //按固话匹配
                        // Numbers longer than 6 digits are treated as landlines: 8 or more digits
                        // use the last 8, and 7 digits are used whole.
                        String lastTel = phoneNumber.length() >= 8 ? phoneNumber.substring(phoneNumber.length() - 8) : phoneNumber;
                        String tel = WBSysUtils.getCRC32Code(Integer.parseInt(lastTel));
                        localContact = LocalContactStoreHelper.getInstance(context).queryLocalContact(context, null, null, tel);
                    } else {   //按分机号对应默认地区匹配
                        String lastTel = phoneNumber;
                        String tel = WBSysUtils.getCRC32Code(Integer.parseInt(lastTel));
                        // Numbers of 6 digits or fewer are matched as extensions within the
                        // current identity's area code.
                        localContact = LocalContactStoreHelper.getInstance(context).queryLocalContact(context, null, areaCode, tel);
                    }
                }

            } catch (Exception e) {
                MXLog.log("mxdebug", "[PhoneStatReceiver][CallRemindContact]e:{}", e);
                e.printStackTrace();
            }

            MXLog.log("mxdebug", "[PhoneStatReceiver][CallRemindContact]localContact:{}", localContact);
            return localContact;
        }

        @Override
        protected void onPostExecute(final CallRemindContact localContact) {
            if (localContact == null) {
                return;
            }
            try {
                // The card is added 500 ms after the lookup finishes, through the main-looper
                // handler created in telRinging.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        popPhone(phoneNumber, localContact);
                    }
                }, 500);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
