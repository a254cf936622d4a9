/*
 * Registers CheckPlugin under the service "Check" in a CordovaTestHost and compares the exact
 * script the host records after each exec. A handled action answers success with the object built
 * by generateCallBackResult. An action the plug-in declines by returning false comes back as
 * callbackFromNative with false, status 7 and an empty array.
 */
package org.apache.cordova.engine.mx;

import static org.junit.Assert.assertEquals;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaTestHost;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The web plug-in job: a page's exec reaches the kit's plug-in and its result comes back to the page's callback. */
@RunWith(RobolectricTestRunner.class)
public class MXCordovaPluginTest {

    public static class CheckPlugin extends MXCordovaPlugin {
        @Override
        public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
            if (!"check".equals(action)) {
                return false;
            }
            // With args [false] this yields {"success":false,"errorMessage":"not allowed"}, which
            // is still delivered as a success callback.
            callbackContext.success(generateCallBackResult(args.optBoolean(0), "not allowed"));
            return true;
        }
    }

    @Test
    public void execResultReachesThePageCallback() {
        CordovaTestHost host = new CordovaTestHost("Check", CheckPlugin.class);
        host.exec("Check", "check", "Check1", "[false]");
        assertEquals("cordova.callbackFromNative(\"Check1\",true,1,[{\"success\":false,\"errorMessage\":\"not allowed\"}],false);",
                host.lastJavascript());
    }

    @Test
    public void unknownActionIsReportedToThePage() {
        CordovaTestHost host = new CordovaTestHost("Check", CheckPlugin.class);
        host.exec("Check", "nope", "Check2", "[]");
        assertEquals("cordova.callbackFromNative(\"Check2\",false,7,[],false);", host.lastJavascript());
    }
}
