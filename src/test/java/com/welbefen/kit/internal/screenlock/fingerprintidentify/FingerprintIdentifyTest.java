package com.welbefen.kit.internal.screenlock.fingerprintidentify;

import static org.junit.Assert.assertEquals;
import org.robolectric.shadow.api.Shadow;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

import com.welbefen.kit.internal.screenlock.fingerprintidentify.base.BaseFingerprint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.ArrayList;
import java.util.List;

/** The fingerprint lock's reader: a wrong finger keeps the session going, the right one succeeds. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintIdentifyTest {

    private final List<String> events = new ArrayList<String>();

    private ShadowFingerprintManager reader;

    private FingerprintIdentify identify;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        reader = Shadow.extract(context.getSystemService(FingerprintManager.class));
        reader.setIsHardwareDetected(true);
        reader.setHasEnrolledFingerprints(true);
        identify = new FingerprintIdentify(context, null);
    }

    private BaseFingerprint.FingerprintIdentifyListener recorder() {
        return new BaseFingerprint.FingerprintIdentifyListener() {
            public void onSucceed() { events.add("succeed"); }
            public void onNotMatch() { events.add("notMatch"); }
            public void onFailed(int errorCode, String msg) { events.add("failed"); }
        };
    }

    @Test
    public void wrongThenRightFinger() {
        identify.startIdentify(recorder());
        reader.authenticationFails();
        reader.authenticationSucceeds();
        assertEquals("[notMatch, succeed]", events.toString());
    }
}
