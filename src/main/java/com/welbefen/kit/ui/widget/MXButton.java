/*
 * Button that centers its text and, at construction, rescales its text size by the font-size style
 * that MXContext reports for the context, unless the MXIsSupportChangeSize attribute is false. The
 * three-argument constructor reads that flag in initFontStyle before resizeTextSize runs.
 */
package com.welbefen.kit.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.core.MXContext;

public class MXButton extends Button {

    /**
     * Text size in pixels captured on the first resize, with -1 meaning not yet captured, so a
     * later resize scales from the original size instead of compounding.
     */
    private float defaultTextSize = -1;
    /**
     * Read from MXIsSupportChangeSize, default true; when false, resizeTextSize leaves the size
     * untouched.
     */
    private boolean fixedSize = true;
    private Context context;

    public MXButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initFontStyle(context, attrs);
        this.setGravity(Gravity.CENTER);
        resizeTextSize();
    }


    public MXButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
        initFontStyle(context, attrs);
    }

    public MXButton(Context context) {
        this(context, null);
        initFontStyle(context, null);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if(MXContext.getInstance().getCurrentFontSizeStyle(context) == null){
            super.onDraw(canvas);
            return;
        }
        super.onDraw(canvas);
    }

    private void initFontStyle(final Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MXButton);
            fixedSize = ta.getBoolean(R.styleable.MXButton_MXIsSupportChangeSize, true);
            ta.recycle();
        }
    }

    private void resizeTextSize(){
        if(!fixedSize){
            return;
        }
        FontStyle fontSizeStyle = MXContext.getInstance().getCurrentFontSizeStyle(context);
        float origenTextSize = this.getTextSize();
        if(defaultTextSize == -1){
            defaultTextSize = origenTextSize;
        }
        // Any style the switch does not match keeps the base factor, which gives a ratio of 1.
        float scaleSize = Constant.FontSize.textSizeBase;
        switch (fontSizeStyle){
            case Small:
                scaleSize = Constant.FontSize.textSizeSmall;
                break;
            case Base:
                scaleSize = Constant.FontSize.textSizeBase;
                break;
            case Larger:
                scaleSize = Constant.FontSize.textSizeLarger;
                break;
            case Largest:
                scaleSize = Constant.FontSize.textSizeLargest;
                break;
            case Big:
                scaleSize = Constant.FontSize.textSizeBig;
                break;
            case BigX:
                scaleSize = Constant.FontSize.textSizeBigX;
                break;
        }
        // The new size is the original size times the style factor over the base factor, so a 30
        // px original with a factor 1.2 times the base gives 36 px. Pixel units match the pixel
        // value that getTextSize returned.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize*scaleSize/Constant.FontSize.textSizeBase);
    }
}
