package com.welbefen.client.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.welbefen.client.R;
import com.welbefen.client.upgrade.AppUpgradeInfo;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The client's small helpers: toasts, system dialogs, network state and the checks of what a user types.
 */
public class Utils {

    /**
     * One weight per digit of the first 17 characters, in order.
     */
    private static final int[] ID_CARD_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    private static final String ID_CARD_CHECK_CODES = "10X98765432";

    /**
     * Shown on the main thread whatever thread asks, so request callbacks may call it directly.
     */
    public static void toast(final Context context, final String msg, final int duration) {
        // Posted even from the main thread, so the toast shows after the current work, not during
        // it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, duration).show();
            }
        });
    }

    public static void toast(Context context, int msgId, int duration) {
        // The text is looked up on the calling thread; only the showing is moved.
        toast(context, context.getString(msgId), duration);
    }

    public static boolean checkConnectState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean checkEmail(String email) {
        return StringUtils.checkEmail(email);
    }

    public static boolean checkMobileNumber(String mobile) {
        return StringUtils.checkMobileNumber(mobile);
    }

    public static String getEncryptCellPhone(String cellPhone) {
        return WBSysUtils.getEncryptCellPhone(cellPhone);
    }

    /**
     * A real name is 2 to 18 Chinese characters or letters, with the middle dot or single spaces
     * between the parts of a foreign name; digits and other signs are refused.
     */
    public static boolean checkRealNameLegality(String name) {
        if (name == null) {
            return false;
        }
        String trimmed = name.trim();
        // Spaces at either end are trimmed first; the length counts the separators too.
        return trimmed.length() >= 2 && trimmed.length() <= 18
                && trimmed.matches("[\\u4e00-\\u9fa5A-Za-z]+([·• ][\\u4e00-\\u9fa5A-Za-z]+)*");
    }

    /**
     * The full check of an 18-character resident ID number: 17 digits holding a real birth date,
     * then the check code (a digit or X) that the weighted sum of those digits gives.
     */
    public static boolean is18ByteIdCardComplex(String idCard) {
        // Only the last character may be X, in either case; 15-digit numbers are refused.
        if (idCard == null || !idCard.matches("\\d{17}[\\dXx]")) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        // Strict parsing refuses impossible dates such as 19990230 instead of rolling them into
        // March.
        format.setLenient(false);
        try {
            // Characters 7 to 14 hold the birth date as yyyyMMdd; a date after now is refused.
            Date birth = format.parse(idCard.substring(6, 14));
            if (birth.after(new Date())) {
                return false;
            }
        } catch (ParseException e) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idCard.charAt(i) - '0') * ID_CARD_WEIGHTS[i];
        }
        // The remainder picks the code by position, e.g. 0 gives 1 and 2 gives X.
        return Character.toUpperCase(idCard.charAt(17)) == ID_CARD_CHECK_CODES.charAt(sum % 11);
    }

    public static boolean isRangeInSpecified(int value, int min, int max) {
        // Both ends count, e.g. (5, 1, 5) is true.
        return value >= min && value <= max;
    }

    /**
     * The height of the navigation (soft buttons) bar in portrait, 0 when the device has none.
     */
    public static int getSoftButtonsBarSizePort(Activity activity) {
        return WBSysUtils.getNavigationBarHeight(activity);
    }

    public static void showSystemDialog(Context context, String title, String message,
                                        DialogInterface.OnClickListener okListener,
                                        DialogInterface.OnClickListener cancelListener, boolean cancelable) {
        // Needs an activity context to show; a null listener leaves its button just closing the
        // dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.mx_ok, okListener)
                .setNegativeButton(R.string.mx_cancel, cancelListener)
                .setCancelable(cancelable)
                .show();
    }

    public static void showSystemOnlyOkDialog(Context context, String title, String message,
                                              DialogInterface.OnClickListener okListener, boolean cancelable) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.mx_ok, okListener)
                .setCancelable(cancelable)
                .show();
    }

    /**
     * Offers the new version; accepting opens its download address.
     */
    public static void showUpgradeDialog(final Context context, final AppUpgradeInfo upgradeInfo) {
        // With no description, the download address itself is the message.
        showSystemDialog(context, context.getString(R.string.start_upgrade_dialog_title),
                TextUtils.isEmpty(upgradeInfo.getDescription()) ? upgradeInfo.getUpgrade_url() : upgradeInfo.getDescription(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeInfo.getUpgrade_url())));
                        } catch (ActivityNotFoundException e) {
                            // No app can open the address, so it is shown for the user to read
                            // instead.
                            toast(context, upgradeInfo.getUpgrade_url(), Toast.LENGTH_LONG);
                        }
                    }
                }, null, true);
    }
}
