// Stand-in for the Android support library's FragmentManager: wraps the hosting activity's platform
// android.app.FragmentManager, which adds, removes and saves the fragments.
package android.support.v4.app;

/**
 * Has no public methods, unlike the library's FragmentManager.
 */
public class FragmentManager {

    final android.app.FragmentManager platform;

    FragmentManager(android.app.FragmentManager platform) {
        this.platform = platform;
    }
}
