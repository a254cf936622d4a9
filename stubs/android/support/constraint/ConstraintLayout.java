// Stand-in for the ConstraintLayout library's ConstraintLayout: places its children with the
// platform RelativeLayout's rules (android:layout_below, layout_toRightOf, layout_alignParent...),
// which the layouts inflated into it use in place of app:layout_constraint* attributes.
package android.support.constraint;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ConstraintLayout extends RelativeLayout {

    /**
     * Only this constructor is given; the library also has one- and two-argument ones.
     */
    public ConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
