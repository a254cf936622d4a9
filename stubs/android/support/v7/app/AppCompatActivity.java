// Stand-in for the Android support library's AppCompatActivity: the callers use it as a plain
// FragmentActivity (the platform Activity draws the action bar and themes itself).
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
