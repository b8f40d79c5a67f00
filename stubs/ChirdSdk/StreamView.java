// Stand-in for the camera SDK's video view (see README): shows the last bitmap handed to
// showBitmap, scaled to fit.
package ChirdSdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class StreamView extends View {
    private Bitmap mBitmap;
    private final Rect mDst = new Rect();

    public StreamView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Keeps a copy, so the caller may recycle its bitmap at once. */
    public void showBitmap(Bitmap bitmap) {
        if (mBitmap != null)
            mBitmap.recycle();
        mBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null)
            return;
        float scale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
        int w = (int) (mBitmap.getWidth() * scale), h = (int) (mBitmap.getHeight() * scale);
        mDst.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        canvas.drawBitmap(mBitmap, null, mDst, null);
    }
}
