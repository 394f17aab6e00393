/*
 * Feeds a list of Article items into a RecyclerView, inflating one article_item_root row per item
 * and handing each row to ItemViewHolder.bind with the activity, an optional click callback and an
 * optional extra string. The constructors differ only in whether callback or customApiParameter is
 * set; whichever is not passed stays null, and a null callback makes the holder open the next
 * screen itself on click.
 */
package org.fenvotra.jewishtv.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.fenvotra.jewishtv.R;
import org.fenvotra.jewishtv.models.Article;

public class ArticlesAdapter extends RecyclerView.Adapter<ItemViewHolder> {

	private Activity activity;
	private List<Article> articles;
	private String customApiParameter = null;

	public interface OnArticleClicked {
		void onArticleClicked(Article article);
	}

	private OnArticleClicked callback;

	public ArticlesAdapter(Activity activity, List<Article> articles) {
		this.activity = activity;
		this.articles = articles;
		callback = null;
	}

	public ArticlesAdapter(Activity activity, List<Article> articles, String  param) {
		this.activity = activity;
		this.articles = articles;
		callback = null;
		customApiParameter = param;
	}

	public ArticlesAdapter(Activity activity, List<Article> articles, OnArticleClicked callback) {
		this.activity = activity;
		this.articles = articles;
		this.callback = callback;
	}

	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View mainView = LayoutInflater.from(parent.getContext()).inflate(R.layout.article_item_root, parent, false);
		ItemViewHolder viewHolder = new ItemViewHolder(mainView);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(ItemViewHolder holder, int position) {
		holder.bind(articles.get(position), activity, callback, customApiParameter);
	}

	@Override
	public int getItemCount() {
		// A null list shows no rows.
		if (articles == null) return 0;
		return articles.size();
	}
}
