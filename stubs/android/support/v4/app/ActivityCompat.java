// Stand-in for the Android support library's ActivityCompat: the callers only use the permission
// check it shares with ContextCompat.
package android.support.v4.app;

import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {
}
