package com.welbefen.kit.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.core.MXContext;

/**
 * An image view whose size follows the app-wide font size style, as the variable text views'
 * text does: a view given a fixed or wrapped size is drawn that much larger or smaller (the Base
 * style leaves it as it is). MXIsSupportChangeSize="false" turns this off.
 */
public class MXScaleImageView extends ImageView {

    /**
     * Read from the MXVariableTextView attributes, which this view shares with the text views.
     */
    private boolean supportChangeSize = true;

    public MXScaleImageView(Context context) {
        this(context, null);
    }

    public MXScaleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXScaleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MXVariableTextView);
            supportChangeSize = typedArray.getBoolean(R.styleable.MXVariableTextView_MXIsSupportChangeSize, true);
            typedArray.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        FontStyle style = MXContext.getInstance().getCurrentFontSizeStyle(getContext());
        ViewGroup.LayoutParams lp = getLayoutParams();
        // A match_parent side is set by the parent, so such a view keeps its measured size.
        if (!supportChangeSize || style == null || lp == null
                || lp.width == ViewGroup.LayoutParams.MATCH_PARENT || lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
            return;
        }
        // Example: a style of size 18 against a Base of 16 gives 1.125, so 100 x 100 becomes 113 x
        // 113 after rounding.
        float scale = (float) style.getSize() / FontStyle.Base.getSize();
        setMeasuredDimension((int) (getMeasuredWidth() * scale + 0.5f), (int) (getMeasuredHeight() * scale + 0.5f));
    }
}
