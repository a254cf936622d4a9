// Stand-in for photoedit's cn.jarlen.photoedit.scrawl.DrawingBoardView: shows the board bitmap stretched to
// the view; a finger drag stamps the brush along its path into the bitmap, a tap calls the click listener.
package cn.jarlen.photoedit.scrawl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class DrawingBoardView extends View {

    public interface OnDrawingBordViewClickListener {
        void onDrawBordClick();
    }

    private Bitmap board;
    private Bitmap brush;
    private OnDrawingBordViewClickListener clickListener;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean drawing;

    public DrawingBoardView(Context context) {
        super(context);
    }

    public DrawingBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDrawingBordViewClickListener(OnDrawingBordViewClickListener listener) {
        clickListener = listener;
    }

    void setBoard(Bitmap bitmap) {
        board = bitmap;
        invalidate();
    }

    Bitmap getBoard() {
        return board;
    }

    void setBrush(Bitmap bitmap) {
        brush = bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (board != null) {
            canvas.drawBitmap(board, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (board == null || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        float x = event.getX() * board.getWidth() / getWidth();
        float y = event.getY() * board.getHeight() / getHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                lastX = x;
                lastY = y;
                drawing = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!drawing && Math.hypot(event.getX() - downX, event.getY() - downY)
                        < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    break;
                }
                drawing = true;
                stamp(x, y);
                break;
            case MotionEvent.ACTION_UP:
                if (!drawing && clickListener != null) {
                    clickListener.onDrawBordClick();
                }
                break;
            default:
                break;
        }
        return true;
    }

    /** Stamps the brush from the last point to (x, y), a quarter of its width apart. */
    private void stamp(float x, float y) {
        if (brush != null) {
            Canvas canvas = new Canvas(board);
            float step = Math.max(1f, brush.getWidth() / 4f);
            float distance = (float) Math.hypot(x - lastX, y - lastY);
            for (float d = 0; d <= distance; d += step) {
                float t = distance == 0 ? 0 : d / distance;
                canvas.drawBitmap(brush, lastX + (x - lastX) * t - brush.getWidth() / 2f,
                        lastY + (y - lastY) * t - brush.getHeight() / 2f, null);
            }
            invalidate();
        }
        lastX = x;
        lastY = y;
    }
}
