/*
 * Glide bitmap transformation that draws three copies of the source on an ARGB_8888 bitmap of
 * exactly the requested size, each copy scaled to fit inside it and then shrunk a little further.
 * The copies are stacked diagonally at top-right, centre and bottom-left with rising opacity. Each
 * later draw paints over the earlier ones, so the fully opaque bottom-left copy ends up in front.
 * Equality, hash and disk-cache key all come from one constant, so all instances are
 * interchangeable for caching.
 */
package org.fenvotra.jewishtv.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public class StackTransformation extends BitmapTransformation {

    private static final String ID = "StackTransformation";
    private static final byte[] ID_BYTES = ID.getBytes(Charset.forName("UTF-8"));

    /**
     * Draws the bitmap at the offset with the given alpha, then strokes a dark grey outline from
     * the same corner; its right and bottom edges sit two stroke widths inside the bitmap's, so
     * with stroke 1 a 382x191 copy at 0,0 is outlined from 0,0 to 380,189.
     */
    private void addRectHelper(Canvas canvas, Bitmap bitmap, int posX, int posY, int alpha, float strokeWidth) {
        Paint paint = new Paint();
        paint.setAlpha(alpha);
        Paint line = new Paint();
        line.setAlpha(alpha);
        line.setStyle(Paint.Style.STROKE);
        line.setColor(Color.DKGRAY);
        line.setStrokeWidth(strokeWidth);
        float fX = posX, fY = posY;
        canvas.drawBitmap(bitmap, fX, fY, paint);
        canvas.drawRect(
            fX,
            fY,
            fX + bitmap.getWidth() - (2f * strokeWidth),
            fY + bitmap.getHeight() - (2f * strokeWidth),
            line);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        double factor = Math.max(
            (double)toTransform.getWidth() / (double)outWidth,
            (double)toTransform.getHeight() / (double)outHeight
        );
        // The larger ratio makes the scaled copy fit inside the output in both dimensions before
        // the 0.955 shrink. Example: 1000x500 into 400x200 gives factor 2.5 and a 382x191 copy.
        double width = ((double)toTransform.getWidth() / factor) * 0.955;
        double height = ((double)toTransform.getHeight() / factor) * 0.955;

        Bitmap bitmap = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        }

        Bitmap newBitmap = Bitmap.createScaledBitmap(toTransform, (int) width, (int) height, true);

        Canvas canvas = new Canvas(bitmap);

        // In the 400x200 example this copy goes at 18,0, the centre one at 9,4 and the last at
        // 0,9; the 0.955 shrink is what leaves room for the diagonal offset.
        addRectHelper(
                canvas,
                newBitmap,
                outWidth - (int) width,
                0,
                77,
                1f);

        addRectHelper(
                canvas,
                newBitmap,
                (outWidth - (int) width) / 2,
                (outHeight - (int) height) / 2,
                179,
                1f);

        addRectHelper(
                canvas,
                newBitmap,
                0,
                outHeight - (int) height,
                255,
                1f);

        return bitmap;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StackTransformation;
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
    }
}
