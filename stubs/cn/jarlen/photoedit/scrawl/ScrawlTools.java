// Stand-in for photoedit's cn.jarlen.photoedit.scrawl.ScrawlTools: puts a drawable copy of the image on a
// DrawingBoardView, sets the painter (the brush image tinted with the colour) and hands back the drawn image.
package cn.jarlen.photoedit.scrawl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

public class ScrawlTools {

    private final DrawingBoardView board;

    public ScrawlTools(Context context, DrawingBoardView board, Bitmap bitmap) {
        this.board = board;
        board.setBoard(bitmap.copy(Bitmap.Config.ARGB_8888, true));
    }

    /** PEN_WATER, the only status, stamps the brush image in the colour along each stroke. */
    public void creatDrawPainter(DrawAttribute.DrawStatus status, Bitmap brush, int color) {
        Bitmap tinted = Bitmap.createBitmap(brush.getWidth(), brush.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(tinted).drawBitmap(brush, 0, 0, paint);
        board.setBrush(tinted);
    }

    public Bitmap getBitmap() {
        return board.getBoard();
    }
}
