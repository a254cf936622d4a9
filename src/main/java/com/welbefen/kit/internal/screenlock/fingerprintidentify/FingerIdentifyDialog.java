/*
 * Shows a fingerprint prompt dialog sized to the screen and reports each outcome to a
 * FingerIdentifyDialogListener. The caller sets the DialogType, which picks the title, and the
 * listener, then calls show. onCreate builds the views, and the show listener resets state and
 * starts FingerprintIdentify. A match goes to success; non-matches and errors update the tip line
 * and go to fail; the cancel button and back key cancel the dialog, which leads to dialogcancel.
 * isFingerPrintAvailable works without showing the dialog, using its own FingerprintIdentify.
 */
package com.welbefen.kit.internal.screenlock.fingerprintidentify;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.screenlock.fingerprintidentify.base.BaseFingerprint;
import com.welbefen.kit.ui.widget.skin.MXThemeSkinPreferenceUtil;
import com.welbefen.kit.utils.logutils.MXLog;

public class FingerIdentifyDialog extends Dialog {

    /**
     * Created in initView, so it is null until onCreate has run; cancelFingerPrintIdentify checks
     * for that.
     */
    private FingerprintIdentify mFingerprintIdentify;

    /**
     * onCreate casts this to Activity to read the display, so the dialog must be constructed with
     * an Activity context.
     */
    private Context mContext;

    private TextView dialog_identify_title;

    private TextView dialog_ientify_tip;

    private TextView dialog_identify_cancelbutton;

    private TextView dialog_usepass_login;

    /**
     * Set by onFailed; while it is set, onNotMatch stops overwriting the tip, so the error text
     * stays visible. Each show resets it.
     */
    private boolean hadIdentifyFailed;

    /**
     * Counts failure tips shown. From the second one on, the tip blanks for 200 ms before the new
     * text appears, so a repeated identical message still visibly changes.
     */
    private int mIdentifyNums;

    /**
     * Defaults to FROM_LOADINGPAGE. onShow reads it, so setmCurrentType must be called before show
     * to change the title.
     */
    private DialogType mCurrentType;

    private Handler mHandler;

    private FingerIdentifyDialogListener mFingerIdentifyDialogListener;

    public FingerIdentifyDialog(Context context) {
        super(context);
        mCurrentType = DialogType.FROM_LOADINGPAGE;
        hadIdentifyFailed = false;
        mIdentifyNums = 0;
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        if (isShowing()) {
            cancel();
        }
        int horizon = mContext.getResources().getConfiguration().orientation;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mx_fingerprint_dialog2);
        setCanceledOnTouchOutside(false);
        // Bound to the thread running onCreate; setIdentifyTip posts failure tips through it so
        // they run on that thread.
        mHandler = new Handler();
        Window w = getWindow();
        Display d = ((Activity) mContext).getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = w.getAttributes();
        // In landscape, the display width and height swap roles so the dialog keeps portrait
        // proportions. For example, a 1080x1920 portrait display gives 864 wide by 672 high, and
        // the same device in landscape (1920x1080) gives 0.8*1080=864 by 0.35*1920=672.
        if (horizon == Configuration.ORIENTATION_PORTRAIT) {
            params.height = (int) (d.getHeight() * 0.35);
            params.width = (int) (d.getWidth() * 0.8);
        } else {
            params.height = (int) (d.getWidth() * 0.35);
            params.width = (int) (d.getHeight() * 0.8);
        }
        w.setAttributes(params);
        initView();
        // Clears the failure history so a rebuilt dialog starts fresh.
        hadIdentifyFailed = false;
        mIdentifyNums = 0;
    }

    private void initView() {
        dialog_identify_title = (TextView) findViewById(R.id.dialog_identify_title);
        dialog_identify_cancelbutton = (TextView) findViewById(R.id.dialog_identify_cacelbuton);
        dialog_identify_cancelbutton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (FingerIdentifyDialog.this.isShowing()) {
                    cancel();
                    // Cancelling first fires the cancel listener and so dialogcancel; only then is
                    // the sensor scan stopped.
                    cancelFingerPrintIdentify();
                }
            }
        });

        dialog_usepass_login = (TextView) findViewById(R.id.dialog_userpass_login);
        dialog_usepass_login.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Requires a listener to have been set, since it is called here without a null
                // check.
                mFingerIdentifyDialogListener.usepasslogin();
            }
        });

        dialog_ientify_tip = (TextView) findViewById(R.id.dialog_identify_tip);

        mFingerprintIdentify = new FingerprintIdentify(mContext, new BaseFingerprint.FingerprintIdentifyExceptionListener() {
            public void onCatchException(Throwable exception) {
                MXLog.d("MX_FINGER_LOG", exception.toString());
            }
        });

        setTitleAndTips(mCurrentType);

        setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (mFingerIdentifyDialogListener != null) {
                    mFingerIdentifyDialogListener.dialogcancel();
                }
            }
        });

        // Each show clears the failure flag, restores the default title and tip, and starts a new
        // identify session.
        setOnShowListener(new OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                hadIdentifyFailed = false;
                setTitleAndTips(mCurrentType);
                startFingerPrintIdentify();
            }
        });
    }

    /**
     * The parameter shadows the field; the title follows the passed type, and the tip always
     * returns to the default prompt with the themed icon.
     */
    public void setTitleAndTips(DialogType mCurrentType) {
        setTitleByFromWhere(mCurrentType);
        setIdentifyTip(false, mContext.getString(R.string.mx_finger_identify_tip2));
    }

    /**
     * Each DialogType maps to one title string; only FROM_LOADINGPAGE formats the app name into
     * its string, and no other title does.
     */
    private void setTitleByFromWhere(DialogType type) {
        switch (type) {
            case FROM_LOADINGPAGE:
                setIdentifyTitle(String.format(mContext.getString(R.string.mx_fingerprint_login), mContext.getString(R.string.mx_app_name)));
                break;
            case FROM_SETTING_OPEN:
                setIdentifyTitle(mContext.getString(R.string.mx_fingerprint_identify_open));
                break;
            case FROM_SETTING_CLOSE:
                setIdentifyTitle(mContext.getString(R.string.mx_fingerprint_identify_close));
                break;
            case FROM_APPCENTER:
                setIdentifyTitle(mContext.getString(R.string.mx_fingerprint_identify_app));
                break;
            case FROM_CANCEL_OPENMX:
                setIdentifyTitle(mContext.getString(R.string.mx_fingerprint_identify_cancel_mx));
                break;
            case OPEN_SECRET_CHAT:
                setIdentifyTitle(mContext.getString(R.string.mx_fingerprint_identify_open_secret));
                break;
            case CLOSE_SECRET_CHAT:
                setIdentifyTitle(mContext.getString(R.string.mx_fingerprint_identify_close_secret));
                break;
            case CLOSE_SECRET_CHAT_PROTECTION:
                setIdentifyTitle(mContext.getString(R.string.mx_fingerprint_identify_close_secret_protection));
                break;
            case OPEN_SAFE_DEPOSIT_BOX:
                setIdentifyTitle(mContext.getString(R.string.mx_fingerprint_identify_open_safety_deposit_box));
                break;
            case CLOSE_SAFE_DEPOSIT_BOX:
                setIdentifyTitle(mContext.getString(R.string.mx_fingerprint_identify_close_safety_deposit_box));
                break;
            default:
                break;
        }

    }

    public void setmCurrentType(DialogType mCurrentType) {
        this.mCurrentType = mCurrentType;
    }

    private void setIdentifyTitle(String text) {
        dialog_identify_title.setText(text);
    }

    /**
     * A non-failure tip updates the view at once with the icon tinted in the theme colour. A
     * failure tip increments mIdentifyNums and goes through mHandler: the first failure shows its
     * text straight away, and the second clears the text and sets it 200 ms later.
     */
    private void setIdentifyTip(final boolean isIdentifyFailed, final String identifyTip) {
        if (!isIdentifyFailed) {
            Drawable drawable = mContext.getResources().getDrawable(R.drawable.mx_finger_identify_icon);
            drawable.setColorFilter(MXThemeSkinPreferenceUtil.getThemeColor(mContext), PorterDuff.Mode.SRC_IN);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            dialog_ientify_tip.setCompoundDrawables(drawable, null, null, null);
            dialog_ientify_tip.setText(identifyTip);
        } else {
            mIdentifyNums++;
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    Drawable drawable = mContext.getResources().getDrawable(R.drawable.mx_finger_identify_tip_icon);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    dialog_ientify_tip.setCompoundDrawables(drawable, null, null, null);
                    if (mIdentifyNums > 1) {
                        dialog_ientify_tip.setText("");
                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                dialog_ientify_tip.setText(identifyTip);
                            }
                        }, 200);
                    } else {
                        dialog_ientify_tip.setText(identifyTip);
                    }
                }
            });
        }
    }

    private void startFingerPrintIdentify() {
        // Each callback forwards to the listener only if one is set.
        mFingerprintIdentify.startIdentify(new BaseFingerprint.FingerprintIdentifyListener() {
            @Override
            public void onSucceed() {
                if (mFingerIdentifyDialogListener != null) {
                    mFingerIdentifyDialogListener.success();
                }
            }

            @Override
            public void onNotMatch() {
                // A non-match after a hard error leaves the error text in place but still reports
                // fail.
                if (!hadIdentifyFailed) {
                    setIdentifyTip(true, mContext.getString(R.string.mx_finger_dialog_tip_notmatch));
                }
                if (mFingerIdentifyDialogListener != null) {
                    mFingerIdentifyDialogListener.fail();
                }
            }

            @Override
            public void onFailed(int errorcode, String msg) {
                hadIdentifyFailed = true;
                // For this code the dialog is dismissed. A dismiss does not fire the cancel
                // listener, so dialogcancel is not called, though the tip update and fail still
                // follow.
                if (errorcode == 5) {
                    dismiss();
                }
                setIdentifyTip(true, msg);
                if (mFingerIdentifyDialogListener != null) {
                    mFingerIdentifyDialogListener.fail();
                }
                // Only the loading-page prompt offers the password fallback after a failure.
                if (mCurrentType == DialogType.FROM_LOADINGPAGE) {
                    dialog_usepass_login.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void resumeFingerPrintIdentify() {

    }

    /**
     * Does nothing if onCreate has not yet created mFingerprintIdentify.
     */
    public void cancelFingerPrintIdentify() {
        if (mFingerprintIdentify != null) {
            mFingerprintIdentify.cancelIdentify();
        }
    }

    public boolean isFingerPrintAvailable(Context context) {
        // This local instance shadows the field and has an empty exception listener, so exceptions
        // during the check are not logged; the result is just whether a fingerprint is registered.
        FingerprintIdentify mFingerprintIdentify = new FingerprintIdentify(context, new BaseFingerprint.FingerprintIdentifyExceptionListener() {
            public void onCatchException(Throwable exception) {
            }
        });

        return mFingerprintIdentify.isRegisteredFingerprint();
    }

    public void setFingerIdentifyListener(FingerIdentifyDialogListener listener) {
        this.mFingerIdentifyDialogListener = listener;
    }

    /**
     * success fires on a match; fail on each non-match or error; dialogcancel whenever the dialog
     * is cancelled; usepasslogin from the fallback button.
     */
    public interface FingerIdentifyDialogListener {
        public void success();

        public void fail();

        public void dialogcancel();

        public void usepasslogin();
    }

    /**
     * Callers pick one to set the title; FROM_LOADINGPAGE also reveals the password fallback after
     * a failure.
     */
    public enum DialogType {
        FROM_SETTING_OPEN,
        FROM_SETTING_CLOSE,
        FROM_LOADINGPAGE,
        FROM_APPCENTER,
        FROM_CANCEL_OPENMX,
        CLOSE_SECRET_CHAT,
        OPEN_SECRET_CHAT,
        CLOSE_SECRET_CHAT_PROTECTION,
        OPEN_SAFE_DEPOSIT_BOX,
        CLOSE_SAFE_DEPOSIT_BOX
    }

    /**
     * A back press while showing follows the same path as the cancel button (cancel, then stop
     * scanning), and the default key handling still runs afterwards.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 对返回键进行监听
        if (keyCode == KeyEvent.KEYCODE_BACK && this.isShowing()) {
            this.cancel();
            cancelFingerPrintIdentify();
        }
        return super.onKeyDown(keyCode, event);
    }

}
