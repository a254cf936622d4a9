// Stand-in for the Android support library's DrawerLayout: the callers only declare a field of this
// type and never open a drawer, so a FrameLayout showing its content is all it needs to be.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
