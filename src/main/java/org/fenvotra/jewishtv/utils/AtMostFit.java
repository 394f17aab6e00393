/*
 * Glide bitmap transformation that resizes to the requested width, keeping the aspect ratio and
 * ignoring the requested height. Sources wider than the target shrink to its width, sources at
 * least 0.66 of it are returned unchanged, and narrower ones grow to two thirds of it. Equality,
 * hash and disk-cache key all come from one constant, so all instances match for caching.
 */
package org.fenvotra.jewishtv.utils;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public class AtMostFit extends BitmapTransformation {

    private static final String ID = "com.bumptech.glide.transformations.AtMostFit";
    private static final byte[] ID_BYTES = ID.getBytes(Charset.forName("UTF-8"));

    @Override
    public Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        double scaleFactor = (double) toTransform.getWidth() / (double) outWidth;
        double desiredHeight = toTransform.getHeight() / scaleFactor;

        // Source far narrower than the target: scale to two thirds of the target width
        if (scaleFactor < 0.660) {
            // Example: a 200-pixel-wide, 150-high source into 400 gives factor 0.5, so the width
            // becomes 266 and the height 150 / 0.75 = 200.
            double newOutWidth = (outWidth / 1.5);
            scaleFactor = (double) toTransform.getWidth() / newOutWidth;
            desiredHeight = toTransform.getHeight() / scaleFactor;
            outWidth = (int) newOutWidth;
        }
        else if (scaleFactor < 1) {
            return toTransform;
        }

        return Bitmap.createScaledBitmap(toTransform, outWidth, (int)desiredHeight, true);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AtMostFit;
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
