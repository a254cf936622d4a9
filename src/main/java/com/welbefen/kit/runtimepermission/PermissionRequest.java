/*
 * Turns a list of permissions into a single listener callback. requestPermissions drops the
 * permissions already held, then reuses or adds a tagged invisible fragment on the activity and
 * hands it the rest. The fragment numbers each request by its position in its own lists and uses
 * that number as the platform request code, which routes the answer back to the right listener.
 * deniedPermissionToMsg and showDialog serve the refused case by making short labels and by
 * opening the app's settings page.
 */
package com.welbefen.kit.runtimepermission;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.welbefen.kit.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions through the platform: permissions already held (or any permission
 * before Android 6) go straight to onGranted; otherwise the system dialog is shown from a headless
 * fragment of the activity, which receives the answer and tells the listener.
 */
public class PermissionRequest {

    private static final String FRAGMENT_TAG = "mx_permission_request";

    private final Activity activity;

    public PermissionRequest(Activity activity) {
        this.activity = activity;
    }

    public void requestPermissions(String[] permissions, PermissionListener listener) {
        List<String> missing = new ArrayList<String>();
        // Below Android 6 nothing is added, so missing stays empty and the listener is granted at
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        // An empty permissions array also reaches onGranted immediately.
        if (missing.isEmpty()) {
            listener.onGranted();
            return;
        }
        FragmentManager manager = activity.getFragmentManager();
        // Reusing the tagged fragment keeps one per activity, so its lists collect every request
        // made through that activity.
        RequestFragment fragment = (RequestFragment) manager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new RequestFragment();
            manager.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
            // Running the pending transaction attaches the fragment now, because a framework
            // fragment that is not yet attached cannot request permissions.
            manager.executePendingTransactions();
        }
        fragment.request(missing.toArray(new String[0]), listener);
    }

    /** The names of the permissions, for a message ("Camera, Storage"). */
    public static String deniedPermissionToMsg(List<String> permissions) {
        StringBuilder names = new StringBuilder();
        for (String permission : permissions) {
            // The label is the text after the last dot: android.permission.CAMERA gives CAMERA. A
            // name with no dot stays whole, because lastIndexOf returns -1.
            String name = permission.substring(permission.lastIndexOf('.') + 1);
            // A repeat is found by searching the text built so far, so each label appears only
            // once.
            if (names.indexOf(name) < 0) {
                if (names.length() > 0) {
                    names.append(", ");
                }
                names.append(name);
            }
        }
        return names.toString();
    }

    /** Tells the user which permissions are missing and offers the app's settings page. */
    public static void showDialog(final Context context, String permissionNames) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.mx_permission_dialog_title)
                .setMessage(context.getString(R.string.mx_permission_dialog_message, permissionNames))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.mx_permission_dialog_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.getPackageName(), null));
                        // NEW_TASK lets the settings page start even when the context is not an
                        // activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                })
                .show();
    }

    /** Holds the requests of one activity and answers them from onRequestPermissionsResult. */
    public static class RequestFragment extends Fragment {

        /**
         * The two lists grow in step, so index i holds the listener and permissions of request
         * code i + 1. Entries are never removed.
         */
        private final List<PermissionListener> listeners = new ArrayList<PermissionListener>();
        private final List<String[]> requested = new ArrayList<String[]>();

        void request(String[] permissions, PermissionListener listener) {
            listeners.add(listener);
            requested.add(permissions);
            // Codes start at 1, because the size is taken after adding, so the third request on
            // this fragment uses code 3.
            requestPermissions(permissions, listeners.size());
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // A code outside the recorded range matches no request here and is ignored.
            if (requestCode < 1 || requestCode > listeners.size()) {
                return;
            }
            PermissionListener listener = listeners.get(requestCode - 1);
            if (grantResults.length == 0) {
                // the request was interrupted: nothing was granted
                permissions = requested.get(requestCode - 1);
                grantResults = new int[permissions.length];
                java.util.Arrays.fill(grantResults, PackageManager.PERMISSION_DENIED);
            }
            List<String> denied = new ArrayList<String>();
            List<String> rationale = new ArrayList<String>();
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    // The platform's rationale flag splits each refusal into one the user can
                    // still be asked about and one treated as final.
                    if (shouldShowRequestPermissionRationale(permissions[i])) {
                        rationale.add(permissions[i]);
                    } else {
                        denied.add(permissions[i]);
                    }
                }
            }
            if (denied.isEmpty() && rationale.isEmpty()) {
                listener.onGranted();
            } else if (!rationale.isEmpty()) {
                listener.onShouldShowRationale(rationale);
            } else {
                listener.onDenied(denied);
            }
        }
    }
}
