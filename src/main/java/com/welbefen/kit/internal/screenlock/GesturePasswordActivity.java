/*
 * Shows a nine-point gesture pad that either checks the user's stored gesture password or walks
 * them through setting a new one, with currentType holding the current step. Each drawn pattern
 * goes to handleGesturePwd. That method compares or stores it through MXSharePreferenceEngine,
 * moves currentType on, clears the pad and calls refreshView, which rebuilds the hint text and
 * button handlers for the new step. A passed check ends in startMainView or a RESULT_OK finish,
 * and a finished setup ends in a RESULT_OK finish. Failed checks are counted per login name in
 * preferences alongside a window time stamp, so the lockout survives the activity being recreated.
 * A broadcast receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.welbefen.kit.internal.screenlock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXConstants;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.common.preference.cipher.MXSharePreferenceEngine;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.util.WindowUtils;
import com.welbefen.kit.internal.common.view.RoundImageView;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.ui.RootActivity;
import com.welbefen.kit.ui.appcenter.AppCenterManager;
import com.welbefen.kit.ui.widget.GesturePasswordResetPopMenu;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.ui.widget.NinePointLineView;
import com.welbefen.kit.utils.ResourceUtil;

public class GesturePasswordActivity extends RootActivity {
  /**
   * Extra keys read in onCreate: the app parameter is treated as an app id for looking up an auth
   * listener, and the title-bar flag chooses between showing and hiding the title view.
   */
  public static String INTENT_APP_PARAMETER_KEY = "INTENT_APP_PARAMETER_KEY";
  public static String INTENT_SHOW_TITLE_BAR_KEY = "INTENT_SHOW_TITLE_BAR_KEY";
  private NinePointLineView nv;
  /**
   * Only a starting value; initView replaces it with CHECK_PWD or SET_FIRST, depending on whether
   * a gesture is stored for the login name.
   */
  private GesturePwd_Type currentType = GesturePwd_Type.CHECK_PWD;
  private TextView showInfo, left_control, right_control;
  private LinearLayout userinfo_layout;
  private RoundImageView my_avatar;
  private LinearLayout nine_icon;
  /**
   * Read from the intent in onCreate, falling back to PWD_SCREEN_MODE_FREE. It decides whether
   * back is blocked, what the left button says and whether the change-user button appears.
   */
  private int pwdScreenMode = 0;
  /**
   * Mirrors the failure count stored in preferences; handleGesturePwd reloads it from storage
   * before each check.
   */
  private int gestureCount = 0;
  private static String TAG = "GesturePasswordActivity";
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action != null) {
        if (action.equals("com.welbefen.kit.dispatch.unread")) {
          // Kept only so startMainView can forward it to onStartMainView.
          haveUnread = true;
        }
        if ("com.welbefen.action.FINISH_AUTH_ACTIVITY".equals(action)) {
          // Skips finish when the activity is already finishing, so a late broadcast does nothing.
          if (isFinishing()) {
            return;
          }
          finish();
        }
      }
    }
  };
  /**
   * Lockout window length; onCreate replaces it with the configured value. It is multiplied by
   * 1000 before being compared with millisecond times, so 180 becomes 180000 ms.
   */
  private int limitTime = 180;// in second
  private int guesturePwdMaxCount = 5;
  /**
   * Holds the first drawing during setup until a second drawing matches it; it is emptied whenever
   * setup restarts.
   */
  private String firstPwd = "";
  private Object upgradeInfo;
  /**
   * Set only when an app id extra is present; startMainView calls its onSuccess instead of the
   * screen lock listener.
   */
  private AppCenterManager.AppAuthRequestListener appAuthRequestListener;

  private GesturePasswordResetPopMenu popMenu = null;
  private MXCurrentUser currentUser = null;

  private boolean isResetPassword = false;

  private boolean isCancelPassword = false;

  private boolean haveUnread = false;

  /**
   * Steps of the flow: check, first and second setup drawing, mismatch on the second drawing, and
   * the two end states handled in refreshView.
   */
  public enum GesturePwd_Type {
    CHECK_PWD, SET_FIRST, SET_SECOND, SET_SECOND_ERROR, CHECK_PWD_END, SET_PWD_END
  }

  public static void display(Context context, int pwdScreenMode, int app2appDataType, boolean showChatList, int autoEnterChatId, String autoOpenAppUrl) {
    // Passes a null app parameter, so no app id extra is added.
    display(context, pwdScreenMode, app2appDataType, null, showChatList, autoEnterChatId, autoOpenAppUrl);
  }

  public static void display(Context context, int pwdScreenMode, int app2appDataType, String appParameter, boolean showChatList, int autoEnterChatId, String autoOpenAppUrl) {
    MXKit.GestureInterceptListener gestureInterceptListener = MXKit.getInstance().getGestureInterceptListener();
    // An interceptor that returns true takes over completely: no intent is built and the start
    // flag is not set.
    if (gestureInterceptListener != null) {
      boolean isIntercepted = gestureInterceptListener.checkGesture(context, pwdScreenMode, app2appDataType, appParameter, showChatList, autoEnterChatId);
      if (isIntercepted) {
        return;
      }
    }

    Intent gesturePsdIntent = new Intent(context, GesturePasswordActivity.class);
    // -1 means leave the extra out, so onCreate falls back to its default mode.
    if (pwdScreenMode != -1) {
      gesturePsdIntent.putExtra(MXConstants.MXScreenlock.PWD_SCREEN_MODE_KEY, pwdScreenMode);
    }
    if (app2appDataType != -1) {
      gesturePsdIntent.putExtra("start_type_app2app", true);
      gesturePsdIntent.putExtra("app2app_data_type", app2appDataType);
    }

    if (!TextUtils.isEmpty(appParameter)) {
      gesturePsdIntent.putExtra(INTENT_APP_PARAMETER_KEY, appParameter);
    }

    // With SINGLE_TOP, an instance already on top receives onNewIntent instead of a new one being
    // created. NEW_TASK allows starting from a context that is not an activity.
    gesturePsdIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
    gesturePsdIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    gesturePsdIntent.putExtra(MXConstants.MXScreenlock.SHOW_CHAT_LIST_FLAG, showChatList);
    gesturePsdIntent.putExtra(MXConstants.MXScreenlock.AUTO_ENTER_CHAT_ID, autoEnterChatId);
    gesturePsdIntent.putExtra(MXConstants.MXScreenlock.AUTO_OPEN_APP_URL, autoOpenAppUrl);
    // Cleared again in startMainView once a check passes.
    MXKit.getInstance().setStartGesturePsd(true);
    context.startActivity(gesturePsdIntent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.mx_system_gesture_pwd);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    pwdScreenMode = getIntent().getIntExtra(MXConstants.MXScreenlock.PWD_SCREEN_MODE_KEY, MXConstants.MXScreenlock.PWD_SCREEN_MODE_FREE);
    isResetPassword = getIntent().getBooleanExtra("is_reset_password", false);
    isCancelPassword = getIntent().getBooleanExtra("is_cancel_password", false);
    String appId = getIntent().getStringExtra(INTENT_APP_PARAMETER_KEY);
    if (!TextUtils.isEmpty(appId)) {
      // The listener is fetched and then removed from the helper, so from here on this activity
      // holds it until startMainView uses it.
      appAuthRequestListener = PasswordEntryHelper.getInstance().getAppAuthRequestListener(appId);
      PasswordEntryHelper.getInstance().removeAppAuthRequestListener(appAuthRequestListener);
    }
    View titleView = findViewById(R.id.system_title);
    boolean isShowTitleBar = getIntent().getBooleanExtra(INTENT_SHOW_TITLE_BAR_KEY, false);
    if (isShowTitleBar) {
      titleView.setVisibility(View.VISIBLE);
      TextView title = (TextView) findViewById(R.id.title_name);
      title.setText(R.string.mx_gesture_password);
      ImageButton back = (ImageButton) findViewById(R.id.title_left_button);
      back.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          finish();
        }
      });
    } else {
      titleView.setVisibility(View.GONE);
    }
    nine_icon = (LinearLayout) findViewById(R.id.nine_icon);
    nv = new NinePointLineView(this);
    int screenWidth = WindowUtils.getScreenWidth(this);

    // Square pad three quarters of the screen width; for example, 1080 px wide gives an 810 by 810
    // pad.
    int nineIconWighandHigh = screenWidth * 3 / 4;
    LinearLayout.LayoutParams gesturePwdParam = new LinearLayout.LayoutParams(nineIconWighandHigh, nineIconWighandHigh);
    gesturePwdParam.gravity = Gravity.CENTER;
    nine_icon.addView(nv, gesturePwdParam);

    showInfo = (TextView) findViewById(R.id.textTip);
    left_control = (TextView) findViewById(R.id.left_control);
    right_control = (TextView) findViewById(R.id.right_control);
    userinfo_layout = (LinearLayout) findViewById(R.id.userinfo_layout);
    my_avatar = (RoundImageView) findViewById(R.id.my_avatar);

    // Config values override the field defaults: lockout seconds and allowed wrong attempts.
    limitTime = ResourceUtil.getConfInt(getApplicationContext(), "mx_disable_login_account_time_limit", 60 * 3);
    guesturePwdMaxCount = ResourceUtil.getConfInt(getApplicationContext(), "mx_input_wrong_password_times", 5);

    // initView may finish early when there is no current user, but checkUpgradeInfo still runs, so
    // onDestroy always has a receiver to unregister.
    initView();
    checkUpgradeInfo();
  }

  private void checkUpgradeInfo() {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.welbefen.kit.dispatch.unread");
    intentFilter.addAction("com.welbefen.action.FINISH_AUTH_ACTIVITY");
    // The permission argument limits senders to apps holding that permission.
    registerReceiver(receiver, intentFilter, MXKit.getInstance().getAppSignaturePermission(), null);
  }

  @Override
  protected void onResume() {
    super.onResume();
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    nv.invalidate();
  }

  private void initView() {
    currentUser = MXAPI.getInstance(this).currentUser();
    // Without a current user there is no login name to key the stored gesture data, so the screen
    // closes.
    if (currentUser == null) {
      this.finish();
      return;
    }
    if (MXSharePreferenceEngine.isInitGesturePwd(this, currentUser.getLoginName())) {
      currentType = GesturePwd_Type.CHECK_PWD;
    } else {
      currentType = GesturePwd_Type.SET_FIRST;
    }
    refreshView();
  }

  private void refreshView() {
    // Resets both buttons and the user info to defaults before the switch applies the settings for
    // the current step.
    left_control.setVisibility(View.INVISIBLE);
    right_control.setVisibility(View.GONE);
    userinfo_layout.setVisibility(View.VISIBLE);
    if (currentUser != null) {
      ImageLoader.getInstance().displayImage(currentUser.getAvatarUrl(), my_avatar, Constant.AVATAR_OPTIONS);
    }
    switch (currentType) {
      case CHECK_PWD:
        left_control.setVisibility(View.VISIBLE);
        // In cancel-only mode the left button just closes the screen instead of offering the
        // forgotten-password dialog.
        if (pwdScreenMode != MXConstants.MXScreenlock.PWD_SCREEN_MODE_CANCEL_ONLY)
          left_control.setText(R.string.mx_gesture_password_setting_forget);
        else
          left_control.setText(R.string.mx_cancel);
        showInfo.setText(R.string.mx_gesture_password_check);
        left_control.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (pwdScreenMode != MXConstants.MXScreenlock.PWD_SCREEN_MODE_CANCEL_ONLY) {
              WBSysUtils.showSystemDialog(GesturePasswordActivity.this, getString(R.string.gesture_password_setting_relogin), getString(R.string.gesture_password_setting_relogin_tip), getString(R.string.gesture_password_setting_relogin), getString(R.string.mx_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                  // Clears the failure count and the window stamp before the data wipe in reset,
                  // so the next login starts unlocked.
                  MXSharePreferenceEngine.setGestureInputCount(GesturePasswordActivity.this, currentUser.getLoginName(), 0);
                  MXSharePreferenceEngine.setGesturePasswordEndTime(GesturePasswordActivity.this, currentUser.getLoginName(), 0L);
                  reset(false, true);
                }
              }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                  arg0.dismiss();
                  return;
                }
              }, false);
            } else {
              GesturePasswordActivity.this.finish();
            }
          }
        });

        // In the cancel flow, the change-user button is left hidden.
        if (isCancelPassword)
          break;

        if (pwdScreenMode == MXConstants.MXScreenlock.PWD_SCREEN_MODE_FORCE || pwdScreenMode == MXConstants.MXScreenlock.PWD_SCREEN_MODE_BACKGROUND) {
          right_control.setVisibility(View.VISIBLE);
          right_control.setText(R.string.gesture_password_setting_login_changeuser);
          // reset(true, false) keeps the stored gesture data and asks the listener to switch
          // users.
          right_control.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              reset(true, false);
            }
          });
        } else {
          right_control.setVisibility(View.GONE);
        }
        break;
      case SET_FIRST:
        showInfo.setVisibility(View.VISIBLE);
        showInfo.setText(R.string.gesture_password_setting_first);
        break;
      case SET_SECOND:
        showInfo.setVisibility(View.VISIBLE);
        showInfo.setText(R.string.gesture_password_setting_second);
        break;
      case SET_SECOND_ERROR:
        showInfo.setVisibility(View.VISIBLE);
        showInfo.setText(R.string.gesture_password_setting_secondwrong);
        left_control.setVisibility(View.VISIBLE);
        left_control.setText(R.string.gesture_password_setting_reset);
        left_control.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Restarts setup from the first drawing, throwing away the unmatched one.
            firstPwd = "";
            nv.finishDraw();
            currentType = GesturePwd_Type.SET_FIRST;
            refreshView();
          }
        });
        break;
      case CHECK_PWD_END:

        // When cancelling the password, a passed check only reports RESULT_OK and does not open
        // the main view.
        if (isCancelPassword) {
          sendResultBack();
          break;
        }

        userinfo_layout.setVisibility(View.VISIBLE);
        startMainView();

        break;
      case SET_PWD_END:
        showInfo.setVisibility(View.VISIBLE);
        showInfo.setText(R.string.gesture_password_setting_success);

        // Finishes right after the success text and toast are set up.
        sendResultBack();
        WBSysUtils.toast(this, getString(R.string.gesture_password_setting_success), Toast.LENGTH_SHORT);
        break;
    }
  }

  private void sendResultBack() {
    setResult(RESULT_OK, new Intent());
    finish();
  }

  private void startMainView() {
    // Marks the lock check as done before handing control on, for both the app auth path and the
    // listener path.
    BackgroundDetector.getInstance().setPasswordCheckActive(false);
    MXKit.getInstance().setStartGesturePsd(false);

    if (appAuthRequestListener != null) {
      appAuthRequestListener.onSuccess();
      finish();
    } else {
      MXKit.MXScreenLockStatusChangeListener screenlockListener = MXKit.getInstance().getScreenLockSrarusChagneListener();
      // Without a registered listener, nothing further happens and the screen stays open.
      if (screenlockListener == null)
        return;

      // Extras are read from getIntent, which onNewIntent keeps current; -999 is the default chat
      // id when none was passed.
      screenlockListener.onStartMainView(this, haveUnread, getIntent().getBooleanExtra(MXConstants.MXScreenlock.SHOW_CHAT_LIST_FLAG, false), getIntent().getIntExtra(MXConstants.MXScreenlock.AUTO_ENTER_CHAT_ID, -999), getIntent().getStringExtra(MXConstants.MXScreenlock.AUTO_OPEN_APP_URL));
    }
  }

  /**
   * 手势密码操作
   *
   * @param graph 图形密码
   */
  public void handleGesturePwd(String graph) {
    // In every handled step, a pattern string shorter than 3 characters is rejected with a toast
    // and the step does not change.
    switch (currentType) {
      case CHECK_PWD:
        if (graph.length() < 3) {
          WBSysUtils.toast(this, R.string.gesture_password_setting_error, Toast.LENGTH_SHORT);
        } else {
          long currentTime = System.currentTimeMillis();
          // Start time of the current lockout window, stored per login name.
          long tempTime = MXSharePreferenceEngine.getGesturePasswordEndTime(GesturePasswordActivity.this, currentUser.getLoginName());

          // Example with limitTime 180: if no stamp was stored yet (treated as 0 here) or the
          // stamp is over 180000 ms old, the count is zeroed and a new window starts now. An
          // attempt 100 s later keeps the existing count.
          if (currentTime - tempTime > (limitTime * 1000)) {
            gestureCount = 0;
            MXSharePreferenceEngine.setGestureInputCount(GesturePasswordActivity.this, currentUser.getLoginName(), 0);
            MXSharePreferenceEngine.setGesturePasswordEndTime(GesturePasswordActivity.this, currentUser.getLoginName(), currentTime);
          }

          // after set, need refresh gestureCount
          int tempCount = MXSharePreferenceEngine.getGestureInputCount(GesturePasswordActivity.this, currentUser.getLoginName());
          gestureCount = tempCount;
          // Example with max 5: four wrong attempts inside the window store a count of 4. Since 4
          // >= 5 - 1, the fifth attempt only shows the dialog and returns without comparing the
          // pattern until the window expires.
          if (tempCount > 0) {
            // Zeroes the count only when the stored stamp lies more than the window length after
            // the current time.
            if (tempTime - currentTime > limitTime * 1000) {
              // 超过限制时间
              gestureCount = 0;
              MXSharePreferenceEngine.setGestureInputCount(GesturePasswordActivity.this, currentUser.getLoginName(), 0);
            } else {
              if (tempCount >= (guesturePwdMaxCount - 1)) {
                String forbiddenLoginInfo = String.format(getString(R.string.mx_guesture_pwd_alert_message), String.valueOf(guesturePwdMaxCount), String.valueOf(limitTime));
                new MXDialog.Builder(this).setMessage(forbiddenLoginInfo).setCancelable(false).setPositiveButton(getResources().getString(R.string.mx_sure), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                  }
                }).create().show();
                nv.finishDraw();
                refreshView();
                return;
              }
            }
          }
          // A match clears the failure count. In reset mode it then moves into setup instead of
          // finishing the check.
          if (MXSharePreferenceEngine.checkGesturePwd(GesturePasswordActivity.this, currentUser.getLoginName(), graph)) {
            gestureCount = 0;
            MXSharePreferenceEngine.setGestureInputCount(GesturePasswordActivity.this, currentUser.getLoginName(), 0);
            if (isResetPassword) {
              currentType = GesturePwd_Type.SET_FIRST;
              firstPwd = "";
            } else {
              currentType = GesturePwd_Type.CHECK_PWD_END;
            }
          } else {
            // gestureCount is refreshed from the stored count before each check, so the
            // increment continues from the stored failures when it is written back.
            gestureCount++;
            MXSharePreferenceEngine.setGestureInputCount(GesturePasswordActivity.this, currentUser.getLoginName(), gestureCount);
            WBSysUtils.toast(this, R.string.gesture_password_check_error, Toast.LENGTH_SHORT);
          }
        }
        // The pad is cleared and the view rebuilt for both match and mismatch.
        nv.finishDraw();
        refreshView();
        break;
      case SET_FIRST:
        if (graph.length() < 3) {
          WBSysUtils.toast(this, R.string.gesture_password_setting_error, Toast.LENGTH_SHORT);
        } else {
          // Stores the first drawing and asks for it again; the pad is cleared even when the
          // drawing was too short.
          firstPwd = graph;
          currentType = GesturePwd_Type.SET_SECOND;
          refreshView();
        }
        nv.finishDraw();
        break;
      case SET_SECOND:
        if (graph.length() < 3) {
          WBSysUtils.toast(this, R.string.gesture_password_setting_error, Toast.LENGTH_SHORT);
        } else {
          // A matching second drawing is saved and ends setup; a different one moves to the
          // mismatch step while firstPwd is kept.
          if (graph.equals(firstPwd)) {
            MXSharePreferenceEngine.saveGesturePwd(GesturePasswordActivity.this, currentUser.getLoginName(), firstPwd);
            currentType = GesturePwd_Type.SET_PWD_END;
          } else {
            currentType = GesturePwd_Type.SET_SECOND_ERROR;
          }
        }
        nv.finishDraw();
        refreshView();
        break;
      case SET_SECOND_ERROR:
        if (graph.length() < 3) {
          WBSysUtils.toast(this, R.string.gesture_password_setting_error, Toast.LENGTH_SHORT);
        } else {
          // In the mismatch step, a matching drawing still saves; another mismatch leaves the step
          // unchanged, and the user can restart with the left button.
          if (graph.equals(firstPwd)) {
            MXSharePreferenceEngine.saveGesturePwd(GesturePasswordActivity.this, currentUser.getLoginName(), firstPwd);
            currentType = GesturePwd_Type.SET_PWD_END;
          }
        }
        nv.finishDraw();
        refreshView();
        break;
      default:
        // Reached for the two end steps, since no drawing is expected once they are shown.
        Log.e(TAG, "unknown currentType:" + currentType);
    }
  }

  // optionally clears the stored gesture settings, then notifies the screen lock listener
  public void reset(boolean changeUser, boolean cleanData) {
    // Wipes the stored gesture, disables it, and resets the verify, protection and track settings
    // for this login name.
    if (cleanData) {
      MXSharePreferenceEngine.resetGesturePwd(GesturePasswordActivity.this, currentUser.getLoginName());
      MXSharePreferenceEngine.disableGesturePwd(GesturePasswordActivity.this, currentUser.getLoginName());
      MXSharePreferenceEngine.setApkVerity(GesturePasswordActivity.this, currentUser.getLoginName(), "false");
      MXSharePreferenceEngine.turnOnSecretPasswordProtection(GesturePasswordActivity.this, currentUser.getLoginName(), false);
      MXSharePreferenceEngine.showGestureTrack(GesturePasswordActivity.this, currentUser.getLoginName());
    }

    MXKit.MXScreenLockStatusChangeListener screenlockListener = MXKit.getInstance().getScreenLockSrarusChagneListener();
    // The reset only has an effect when a screen lock listener is registered.
    if (screenlockListener != null)
      screenlockListener.onReset(this, changeUser);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // Replaces the stored intent so that later getIntent calls read the extras of the newest
    // launch.
    setIntent(intent);
    super.onNewIntent(intent);
  }

  @Override
  public void onBackPressed() {
    // The force, background and cancel-only modes ignore back, so the lock cannot be dismissed
    // that way.
    if (pwdScreenMode == MXConstants.MXScreenlock.PWD_SCREEN_MODE_FORCE || pwdScreenMode == MXConstants.MXScreenlock.PWD_SCREEN_MODE_BACKGROUND || pwdScreenMode == MXConstants.MXScreenlock.PWD_SCREEN_MODE_CANCEL_ONLY)
      return;
    super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    // Matches the registration that onCreate always makes through checkUpgradeInfo.
    unregisterReceiver(receiver);
    super.onDestroy();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Re-applies portrait after each configuration change, as onCreate and onResume also do.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  }
}
