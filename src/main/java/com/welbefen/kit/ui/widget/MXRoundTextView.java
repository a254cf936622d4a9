/*
 * Draws a text view inside a circular outline. Measuring forces a square, and drawing strokes a
 * circle centred on the view before the text is drawn over it. The outline paint is built once in
 * each constructor and reused on every draw, so its color and width are fixed for the life of the
 * view.
 */
package com.welbefen.kit.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.util.WindowUtils;

public class MXRoundTextView extends AppCompatTextView {

    private Context mContext;
    private Rect rect;
    /**
     * Stroke paint read by onDraw; each constructor creates it, so it is non-null before the first
     * draw.
     */
    private Paint paint;

    public MXRoundTextView(Context context){
        super(context);
        mContext = context;
        initPaint(context);
    }

    public MXRoundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The outline paint is set up here for this constructor, which is the one used when
        // inflating from XML.
        rect = new Rect();
        paint = new Paint();

        // 设置画笔颜色
        paint.setColor(context.getResources().getColor(R.color
                .mx_mail_from_avatar_color));
        // 设置画笔风格为空心
        paint.setStyle(Paint.Style.STROKE);
        // 设置空心的边框宽度
        paint.setStrokeWidth(2);
        //边框外的直线，不是锯齿
        paint.setAntiAlias(true);
        //经过抖动，颜色显示效果更好更逼真
        paint.setDither(true);
        mContext = context;
    }

    public MXRoundTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initPaint(context);
    }

    private void initPaint(Context context) {
        rect = new Rect();
        paint = new Paint();
        paint.setColor(context.getResources().getColor(R.color.mx_mail_from_avatar_color));
        paint.setStyle(Paint.Style.STROKE);
        // The width of 2 is in raw pixels, not dp, so the outline looks thinner on denser screens.
        paint.setStrokeWidth(2);
        paint.setAntiAlias(true);
        paint.setDither(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // 默认 45dp 的正方形，任一边为精确值时取较大的一边作为边长
        int defaultWidth = WindowUtils.dip2px(mContext, 45);
        int defaultHeight = WindowUtils.dip2px(mContext, 45);
        if (widthMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec
                .EXACTLY) {
            // If either dimension is EXACTLY, both sides become the larger spec size; for example,
            // width EXACTLY 100px and height AT_MOST 60px give a 100x100 square. Otherwise the
            // 45dp default is used and the spec sizes and text length are not consulted.
            defaultWidth = defaultHeight = Math.max(widthSize, heightSize);
        }
        setMeasuredDimension(defaultWidth, defaultHeight);
    }

    /**
     * The radius is half the larger side, so the circle's edge lies on the view bounds and the
     * outer half of the 2px stroke falls outside the drawn area.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // 设置整个圆的中心位置
        canvas.drawCircle(getWidth() / 2, getHeight() / 2,
                Math.max(getWidth(), getHeight()) / 2, paint);
        // The text is drawn after the circle so it paints on top of the outline.
        super.onDraw(canvas);
    }
}
