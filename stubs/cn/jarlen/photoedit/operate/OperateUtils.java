// Stand-in for photoedit's cn.jarlen.photoedit.operate.OperateUtils: loads an image scaled to fit the
// screen, and makes the text items placed on an OperateView.
package cn.jarlen.photoedit.operate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class OperateUtils {

    private final Context context;

    public OperateUtils(Context context) {
        this.context = context;
    }

    /** The image at path, scaled (down or up) to the largest size that fits the screen; null if unreadable. */
    public Bitmap compressionFiller(String path) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        o.inSampleSize = 1;
        while (o.outWidth / (o.inSampleSize * 2) >= dm.widthPixels && o.outHeight / (o.inSampleSize * 2) >= dm.heightPixels) {
            o.inSampleSize *= 2;
        }
        o.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, o);
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min((float) dm.widthPixels / bitmap.getWidth(), (float) dm.heightPixels / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * A text item for the view. position is laid out as a phone keypad (1 top left, 5 centre, 9 bottom
     * right); x and y are the distances from the side and top or bottom edge for positions off centre.
     */
    public TextObject getTextObject(String text, OperateView view, int position, int x, int y) {
        int column = (position - 1) % 3;
        int row = (position - 1) / 3;
        float centerX = column == 0 ? x : column == 1 ? view.getWidth() / 2f : view.getWidth() - x;
        float centerY = row == 0 ? y : row == 1 ? view.getHeight() / 2f : view.getHeight() - y;
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, context.getResources().getDisplayMetrics());
        return new TextObject(text, textSize, centerX, centerY);
    }
}
