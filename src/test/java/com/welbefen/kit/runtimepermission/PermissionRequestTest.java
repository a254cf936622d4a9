/*
 * Checks PermissionRequest against Robolectric's shadow application. A permission the app already
 * holds should reach the listener as onGranted. A permission it lacks goes through the fragment
 * that the request adds under the tag "mx_permission_request", and a refusal handed to that
 * fragment should reach the listener as onDenied with the refused names. Both requests share one
 * listener, which writes each callback as a string into outcome, so the assertions check both what
 * was called and in what order.
 */
package com.welbefen.kit.runtimepermission;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTest {

    /**
     * Holds one entry per listener callback in arrival order. A refusal reads like "denied
     * [android.permission.RECORD_AUDIO]", because the list's toString adds the brackets.
     */
    private final List<String> outcome = new ArrayList<String>();

    private final PermissionListener listener = new PermissionListener() {
        @Override
        public void onGranted() {
            outcome.add("granted");
        }

        @Override
        public void onDenied(List<String> denied) {
            outcome.add("denied " + denied);
        }

        @Override
        public void onShouldShowRationale(List<String> denied) {
            outcome.add("rationale " + denied);
        }
    };

    @Test
    public void heldPermissionIsGrantedAtOnceAndARefusalReachesTheListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only CAMERA is granted on the shadow application, so the RECORD_AUDIO request below has
        // to wait for the fragment's result.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        new PermissionRequest(activity).requestPermissions(new String[]{Manifest.permission.CAMERA}, listener);
        new PermissionRequest(activity).requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, listener);
        PermissionRequest.RequestFragment fragment =
                (PermissionRequest.RequestFragment) activity.getFragmentManager().findFragmentByTag("mx_permission_request");
        // Feeds the fragment the result the system would deliver: request code 1 with RECORD_AUDIO
        // denied, which the test expects the fragment to accept.
        fragment.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals("granted", outcome.get(0));
        assertEquals("denied [" + Manifest.permission.RECORD_AUDIO + "]", outcome.get(1));
    }
}
