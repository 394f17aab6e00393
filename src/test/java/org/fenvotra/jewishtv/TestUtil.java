package org.fenvotra.jewishtv;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class TestUtil {
    /**
     * The article row (its rootView) that shows the title text; fails when none shows.
     */
    public static View row(View root, String title) {
        View view = findText(root, title);
        if (view == null) throw new AssertionError("no row " + title);
        while (view.getId() != R.id.rootView) view = (View) view.getParent();
        return view;
    }

    /**
     * Waits until a row with the title shows, and returns it.
     */
    public static View awaitRow(View root, String title) {
        TestSupport.waitFor(() -> findText(root, title) != null);
        return row(root, title);
    }

    /**
     * The first shown TextView under root whose text is text.
     */
    public static TextView findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
