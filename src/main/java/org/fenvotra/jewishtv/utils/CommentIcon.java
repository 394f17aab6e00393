/*
 * Paints a filled circle sized to the shorter side and centres one white letter in it; name and
 * isAdmin are read at every draw.
 */
package org.fenvotra.jewishtv.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import org.fenvotra.jewishtv.R;

/**
 * The commenter's initial in a circle; an admin's circle has a colour of its own.
 */
public class CommentIcon extends View {

    public String name;
    public boolean isAdmin;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CommentIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: a 48 by 40 view gives a radius of 20, and the letter is drawn 20 pixels high.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        paint.setColor(ContextCompat.getColor(getContext(), isAdmin ? R.color.commentIconAdmin : R.color.commentIcon));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);

        // Null or blank names show ?; surrounding spaces are trimmed before the first letter is
        // taken.
        String initial = name == null || name.trim().isEmpty() ? "?" : name.trim().substring(0, 1).toUpperCase();
        paint.setColor(0xFFFFFFFF);
        paint.setTextSize(radius);
        paint.setTextAlign(Paint.Align.CENTER);
        // Text is placed by its baseline, so half of ascent plus descent is subtracted to centre
        // the glyphs vertically.
        canvas.drawText(initial, getWidth() / 2f, getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f, paint);
    }
}
