// Stand-in for photoedit's cn.jarlen.photoedit.operate.OperateView: draws the image stretched to the view
// with the text items on top. A drag moves the item under the finger, a tap on an item calls the listener;
// the touched item is framed until save(), which drops the frame so the view can be captured.
package cn.jarlen.photoedit.operate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public class OperateView extends View {

    public interface MyListener {
        void onClick(TextObject object);
    }

    private final Bitmap image;
    private final List<TextObject> items = new ArrayList<>();
    private final Paint framePaint = new Paint();
    private boolean multiAdd;
    private MyListener listener;
    private TextObject selected;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean moved;

    public OperateView(Context context, Bitmap image) {
        super(context);
        this.image = image;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(0xFFFFFFFF);
        framePaint.setStrokeWidth(2);
    }

    /** With false, a new item replaces the ones already there. */
    public void setMultiAdd(boolean multiAdd) {
        this.multiAdd = multiAdd;
    }

    public void addItem(TextObject item) {
        if (!multiAdd) {
            items.clear();
        }
        items.add(item);
        selected = item;
        invalidate();
    }

    public void setOnListener(MyListener listener) {
        this.listener = listener;
    }

    public void save() {
        selected = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (image != null) {
            canvas.drawBitmap(image, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
        for (TextObject item : items) {
            item.draw(canvas);
        }
        if (selected != null) {
            canvas.drawRect(selected.getBounds(), framePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                selected = null;
                for (TextObject item : items) {
                    if (item.getBounds().contains(x, y)) {
                        selected = item;
                    }
                }
                downX = x;
                downY = y;
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                moved |= Math.hypot(x - downX, y - downY) >= ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (moved && selected != null) {
                    selected.moveBy(x - lastX, y - lastY);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!moved && selected != null && listener != null) {
                    listener.onClick(selected);
                }
                break;
            default:
                break;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }
}
