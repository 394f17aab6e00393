package org.fenvotra.jewishtv;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class TestUtil {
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
