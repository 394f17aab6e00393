/*
 * Base for tab fragments: it records when data was last loaded so subclasses can throttle reloads,
 * routes both onResume and tab selection into one viewWillAppear hook, and offers helpers that
 * size a grid from the screen width and add space above the first row.
 */
package org.fenvotra.jewishtv.fragments;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.fenvotra.jewishtv.utils.Defaults;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public class BaseFragment extends Fragment {

	DateTime lastLoaded = null;

    /**
     * Empty hook for subclasses; called from both onResume and tabSelected, so it can run more
     * than once per appearance.
     */
    synchronized void viewWillAppear() {
		}

	void loadData() {
		// Subclasses that call this stamp the load time used by isTimeToReload.
		lastLoaded = new DateTime();
	}

    protected boolean isTimeToReload() {
		if (lastLoaded == null) return true;
		Duration duration = new Duration(lastLoaded, new DateTime());
		// A reload is due only when strictly more than RELOAD_BAN_TIME seconds have passed; a
		// fragment that never loaded always reloads.
		if (duration.getStandardSeconds() > Defaults.RELOAD_BAN_TIME) return true;
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		viewWillAppear();
	}

    public void tabSelected() {
        viewWillAppear();
	}

    protected int calculateScreenWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        float logicalDensity = metrics.density;
        int px = metrics.widthPixels;
        // Width in dp, floored: 1080 px at density 2.75 gives 392 dp.
        int dp = (int) Math.floor(px / logicalDensity);
        return dp;
    }

    protected int calculateMaxNumberOfColumns(int screen_width) {
        // Integer division drops the remainder, e.g. 392 dp with an ITEM_SIZE of 150 gives 2; a
        // width below ITEM_SIZE gives 0.
        return screen_width / Defaults.ITEM_SIZE;
    }

    protected class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

        private final int mVerticalSpaceHeight;
        private final boolean oneOnly;

        public VerticalSpaceItemDecoration(int mVerticalSpaceHeight, boolean oneOnly) {
            this.mVerticalSpaceHeight = mVerticalSpaceHeight;
            this.oneOnly = oneOnly;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // With oneOnly false, the layout manager must be a GridLayoutManager or this cast
            // throws.
            int span_count = oneOnly ? 1 : ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
            // Only items in the first row, at positions below the span count, get the top space.
            if (parent.getChildAdapterPosition(view) < span_count) {
                outRect.top = mVerticalSpaceHeight;
        }
        }
    }

}
