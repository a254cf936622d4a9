// Stand-in for photoedit's cn.jarlen.photoedit.operate.TextObject: a text item placed on an OperateView.
// setColor takes effect on commit(); the item is drawn centred on its position and can be moved.
package cn.jarlen.photoedit.operate;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class TextObject {

    private String text;
    private int color = 0xFF000000;
    private float centerX;
    private float centerY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    TextObject(String text, float textSize, float centerX, float centerY) {
        this.text = text == null ? "" : text;
        this.centerX = centerX;
        this.centerY = centerY;
        paint.setTextSize(textSize);
        commit();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** Applies the colour and works out the item's bounds. */
    public void commit() {
        paint.setColor(color);
        String[] lines = text.split("\n", -1);
        float width = 0;
        for (String line : lines) {
            width = Math.max(width, paint.measureText(line));
        }
        float height = lines.length * paint.getFontSpacing();
        bounds.set(centerX - width / 2, centerY - height / 2, centerX + width / 2, centerY + height / 2);
    }

    RectF getBounds() {
        return bounds;
    }

    void moveBy(float dx, float dy) {
        centerX += dx;
        centerY += dy;
        bounds.offset(dx, dy);
    }

    void draw(Canvas canvas) {
        float baseline = bounds.top - paint.ascent();
        for (String line : text.split("\n", -1)) {
            canvas.drawText(line, bounds.left, baseline, paint);
            baseline += paint.getFontSpacing();
        }
    }
}
