/*
 * Check box whose text size follows the app-wide font size style, applied each time the view is
 * attached to a window. The size from layout or style is remembered as a base and rescaled by the
 * style's value relative to the base value. The size it last applied is tracked so that repeated
 * attaches do not compound the scaling. The MXIsSupportChangeSize attribute, true by default,
 * turns scaling off when false.
 */
package com.welbefen.kit.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.appcompat.R;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.core.MXContext;

public class MXVariableCheckBox extends AppCompatCheckBox {
    /**
     * Only the XML attribute can change this, so a check box created in code always scales.
     */
    private boolean mIsVariableSize = true;
    /**
     * Unscaled text size in px; -1 until the first resize records it.
     */
    private float mBaseTextSize = -1f;
    /**
     * Size this view last set itself. If getTextSize differs at the next attach, the size was
     * changed elsewhere and that value becomes the new base.
     */
    private float mAppliedTextSize = -1f;

    public MXVariableCheckBox(Context context) {
        this(context, null);
    }

    public MXVariableCheckBox(Context context, AttributeSet attrs) {
        // Passing the appcompat checkboxStyle as the default keeps the themed check box look when
        // only attributes are given.
        this(context, attrs, R.attr.checkboxStyle);
    }

    public MXVariableCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(context, attrs);
    }


    private void initAttrs(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, com.welbefen.kit.R.styleable
                    .MXVariableCheckBox);
            mIsVariableSize = typedArray.getBoolean(com.welbefen.kit.R.styleable
                    .MXVariableCheckBox_MXIsSupportChangeSize, true);
            typedArray.recycle();
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        resizeTextSize();
    }

    /**
     * The unscaled size is scaled by style value / base value. For example, a 30px text with a
     * style value of twice the base becomes 60px. The Base style leaves it unchanged.
     */
    private void resizeTextSize() {
        if (!mIsVariableSize) {
            return;
        }
        float scale;
        FontStyle currentStyle = MXContext.getInstance()
                .getCurrentFontSizeStyle(getContext());
        switch (currentStyle) {
            case Small:
                scale = Constant.FontSize.textSizeSmall;
                break;
            case Base:
                scale = Constant.FontSize.textSizeBase;
                break;
            case Larger:
                scale = Constant.FontSize.textSizeLarger;
                break;
            case Largest:
                scale = Constant.FontSize.textSizeLargest;
                break;
            case Big:
                scale = Constant.FontSize.textSizeBig;
                break;
            case BigX:
                scale = Constant.FontSize.textSizeBigX;
                break;
            default:
                scale = Constant.FontSize.textSizeBase;
                break;
        }
        float currentSize = getTextSize();
        // On a re-attach with the size still equal to the applied value, the old base is kept. For
        // example, a base of 20px with a style value twice the base gives 40px, and the next
        // attach rescales from 20, not 40.
        if (mBaseTextSize < 0 || currentSize != mAppliedTextSize) {
            mBaseTextSize = currentSize;
        }
        //按照标准比例进行缩放
        setTextSize(TypedValue.COMPLEX_UNIT_PX, (mBaseTextSize * scale) / Constant
                .FontSize.textSizeBase);
        // The size is read back rather than the computed value stored, so the comparison at the
        // next attach matches what the view actually reports.
        mAppliedTextSize = getTextSize();
    }
}
