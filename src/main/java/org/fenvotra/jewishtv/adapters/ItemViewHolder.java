/*
 * Binds one Article to a row: it sets the title, loads the best screenshot with Glide, shows a
 * video count or a duration, and wires click and long-click handling. Containers get a stacked
 * image, a wider end margin on the label, and open SeriesActivity; other items keep the layout's
 * margin and open VideoViewActivity. The label is hidden on every bind and faded in only once the
 * image is ready. Because rows are recycled, bind rewrites margins, text and listeners each time,
 * and the article it stores is what the long-press menu later reads.
 */
package org.fenvotra.jewishtv.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.Locale;

import org.fenvotra.jewishtv.R;
import org.fenvotra.jewishtv.activities.SeriesActivity;
import org.fenvotra.jewishtv.activities.VideoViewActivity;
import org.fenvotra.jewishtv.app.Analytics;
import org.fenvotra.jewishtv.models.Article;
import org.fenvotra.jewishtv.utils.StackTransformation;
import org.fenvotra.jewishtv.utils.Utils;

public class ItemViewHolder extends RecyclerView.ViewHolder {

	private final View rootView;
	private final TextView title;
	private final ImageView screenshot;
	private final TextView numberOfChildrenOrDuration;
	private Article article;
	ArticlesAdapter.OnArticleClicked callback;


	public ItemViewHolder(View view) {
		super(view);
		// findViewById returns null when the inflated layout lacks an id; only the label is
		// null-checked below, so the other views must exist in the layout.
		rootView = view.findViewById(R.id.rootView);
		title = view.findViewById(R.id.title);
		screenshot = view.findViewById(R.id.screenshot);
		numberOfChildrenOrDuration = view.findViewById(R.id.numberOfChildrenOrDuration);
	}

	/**
	 * With no callback, a click always starts SeriesActivity or VideoViewActivity, and no extra
	 * parameter is passed on.
	 */
	public void bind(Article article, Activity activity) {
		bind(article, activity, null, null);
	}

	public void bind(final Article article, final Activity activity, final ArticlesAdapter.OnArticleClicked callback, final String customApiParameter) {
		this.callback = callback;
		this.article = article;

		String _title = article.getBestTitle();
		String _screenshot = article.bestScreenshotURL();
		title.setText(_title);

		// Duration is the default label text; containers replace it with a video count.
		String _numberOfChildrenOrDuration = article.getDuration();
		// Non-container images are only center-cropped.
		MultiTransformation<Bitmap> multi = new MultiTransformation<>(new CenterCrop());

		if (article.isContainer()) {
			if(numberOfChildrenOrDuration != null) {
				// The stacked transformation on container needs some right padding
				RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) numberOfChildrenOrDuration.getLayoutParams();
				// 12 dp converted to pixels, e.g. density 2.0 gives 24 px.
				param.setMarginEnd((int) (12 * activity.getResources().getDisplayMetrics().density));
				numberOfChildrenOrDuration.setLayoutParams(param);
			}
			// The child count arrives as a string; parseInt throws NumberFormatException if it is
			// null or not a plain integer.
			int numberOfVideos = Integer.parseInt(article.getNumberOfChildren());
			// Grouping follows the device locale, e.g. 1234 becomes "1,234 VIDEOS" in an English
			// locale.
			_numberOfChildrenOrDuration = String.format(Locale.getDefault(), "%,d VIDEOS", numberOfVideos);
			multi = new MultiTransformation<>(new CenterCrop(), new StackTransformation());
		} else if (numberOfChildrenOrDuration != null) {
			// A recycled container row gets the layout's 4 dp margin back.
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) numberOfChildrenOrDuration.getLayoutParams();
			param.setMarginEnd((int) (4 * activity.getResources().getDisplayMetrics().density));
			numberOfChildrenOrDuration.setLayoutParams(param);
		}


		if(numberOfChildrenOrDuration != null) {
			// Reset to invisible so a recycled row does not show the label before its new image
			// arrives.
			numberOfChildrenOrDuration.setAlpha(0);
			numberOfChildrenOrDuration.setText(_numberOfChildrenOrDuration);
		}

		Glide.with(activity)
				.load(_screenshot)
				.transform(multi)
				.transition(DrawableTransitionOptions.withCrossFade())

				.listener(new RequestListener<Drawable>() {
					@Override
					public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
						if (numberOfChildrenOrDuration != null) {
							// Fades the label in over 200 ms; clearing the listener drops any
							// animator listener left on this view.
							numberOfChildrenOrDuration.animate().alpha(1).setDuration(200).setListener(null);
						}

						// Returning false lets Glide still place the drawable into the target with
						// the cross-fade.
						return false;
					}

					@Override
					public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
						// On failure the label is never faded in and stays at alpha 0.
						return false;
					}
				})

				.into(screenshot);

		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The analytics event is sent before either path, so it is logged whether a
				// callback or an activity handles the click.
				Analytics.Companion.from(activity).sendEventForItem("select_content", article);

                if (callback != null) {
                    callback.onArticleClicked(article);
                } else {
                    // The Article goes into the extras as an object, so the receiving activity
                    // reads it back under the "article" key.
                    Intent i = new Intent(activity, article.isContainer() ? SeriesActivity.class : VideoViewActivity.class);
                    i.putExtra("article", article);
					// Null when the adapter was built without the parameter; the extra is still
					// added.
					i.putExtra("customApiParameter", customApiParameter);

                    activity.startActivity(i);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
			}
		});

		rootView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				showContextMenu(view, activity);
				// Returning true consumes the long press so the click listener does not also fire.
				return true;
			}

		});

	}

	/**
	 * Reads the article saved by the latest bind, so the menu matches what the row shows now. Item
	 * ids 0 and 1 are what onMenuItemClick matches; "Add To My List" is only offered for
	 * non-containers.
	 */
	void showContextMenu(final View view, final Activity activity) {
		PopupMenu popupMenu = new PopupMenu(activity, view);
		popupMenu.getMenu().add(1, 0, 0, "Share");
		if(!article.isContainer()) popupMenu.getMenu().add(1, 1, 1, "Add To My List");

		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				if(menuItem.getItemId() == 0) {
					Utils.share(article, activity);
					return true;
				} else if(menuItem.getItemId() == 1) {
					Utils.addToMyList(article, activity);
					return true;
				}

				// Any other id is left unhandled.
				return false;
			}

		});
		popupMenu.show();
	}

}
