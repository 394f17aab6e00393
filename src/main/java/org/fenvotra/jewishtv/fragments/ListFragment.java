/*
 * onCreateView reads the arguments, builds a grid whose column count comes from the screen width
 * and an adapter over the articles list, and clears lastLoaded. viewWillAppear then calls loadData
 * when a reload flag is pending or isTimeToReload agrees. loadData shows the spinner, calls
 * request and copies the answer into the same list the adapter holds. request is the one step the
 * subclasses override, and the static reload flags are shared by every instance.
 */
package org.fenvotra.jewishtv.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.fenvotra.jewishtv.R;
import org.fenvotra.jewishtv.adapters.ArticlesAdapter;
import org.fenvotra.jewishtv.adapters.ItemViewHolder;
import org.fenvotra.jewishtv.api.ApiService;
import org.fenvotra.jewishtv.models.Article;
import org.fenvotra.jewishtv.utils.Utils;

/**
 * A grid of articles from the API. In MyList mode it shows the list named by myListCategory, whose
 * rows offer removal; in Related mode the articles related to "articleID". The other tabs extend it
 * with their own request.
 */
public class ListFragment extends BaseFragment {

    public enum ListMode {
        MyList,
        Related
    }

    /**
     * Replaces opening the article when a row is tapped.
     */
    public interface OnArticleClicked extends ArticlesAdapter.OnArticleClicked {
    }

    /**
     * Set after an add to or a removal from My List, so the My List tab loads again when it shows.
     */
    public static boolean FORCE_RELOAD_MYLIST = false;

    /**
     * Null when the argument is absent; the tabs that override request then get the plain adapter
     * and ignore the My List flag.
     */
    ListMode mode;
    boolean allowSharing;
    int articleID;
    String customURL;
    String customApiParameter;
    /**
     * Must be set through assignCallback before the view is created, because createAdapter reads
     * it only then.
     */
    OnArticleClicked callback;

    RecyclerView recyclerView;
    ProgressBar loadingIndicator;
    ArticlesAdapter adapter;
    /**
     * Given to the adapter and refilled in place, never replaced.
     */
    final List<Article> articles = new ArrayList<>();

    public void assignCallback(OnArticleClicked callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list, container, false);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        mode = (ListMode) args.getSerializable("mode");
        allowSharing = args.getBoolean("allowSharing", true);
        articleID = args.getInt("articleID", 0);
        customURL = args.getString("customURL", null);
        customApiParameter = args.getString("customApiParameter", null);

        recyclerView = v.findViewById(R.id.recyclerView);
        loadingIndicator = v.findViewById(R.id.loadingIndicator);
        // Keeps at least one column, even when the width yields none.
        int columns = Math.max(1, calculateMaxNumberOfColumns(calculateScreenWidth()));
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columns));
        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(Utils.convertDpToPixelsInt(8, getActivity()), false));
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
        // An answer that came while the view was gone was dropped, so the next viewWillAppear
        // loads whatever the time.
        lastLoaded = null;
        return v;
    }

    ArticlesAdapter createAdapter() {
        // A tap callback wins over the mode, so such a list gets no long-press menu even in MyList
        // mode.
        if (callback != null) return new ArticlesAdapter(getActivity(), articles, callback);
        if (mode != ListMode.MyList) return new ArticlesAdapter(getActivity(), articles, customApiParameter);
        return new ArticlesAdapter(getActivity(), articles, customApiParameter) {
            @Override
            public void onBindViewHolder(ItemViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                final Article article = articles.get(position);
                // Set again at every bind, so a recycled row always acts on the article now shown
                // in it.
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        showMyListMenu(view, article);
                        return true;
                    }
                });
            }
        };
    }

    void showMyListMenu(View view, final Article article) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        // Item id 0 shares and id 1 removes; without sharing only id 1 exists, which the else
        // branch handles.
        if (allowSharing) popupMenu.getMenu().add(1, 0, 0, "Share");
        popupMenu.getMenu().add(1, 1, 1, "Remove From My List");
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == 0) {
                    Utils.share(article, getActivity());
                } else {
                    Utils.removeFromMyList(article, getActivity(), new Utils.OnListChanged() {
                        @Override
                        public void onListChanged() {
                            // The list reloads itself right away, so the flag is cleared and the
                            // next appearance does not load a second time for this removal.
                            FORCE_RELOAD_MYLIST = false;
                            loadData();
                        }
                    });
                }
                return true;
            }
        });
        popupMenu.show();
    }

    @Override
    synchronized void viewWillAppear() {
        if (getView() == null) return;
        // forceReload runs first, so its flag is consumed on every appearance; when it returns
        // true, the time check is not made.
        if (forceReload() || isTimeToReload()) loadData();
    }

    /**
     * True once after something asked this list to load again.
     */
    boolean forceReload() {
        // Only the My List mode reacts to the shared flag, and it is reset on first read, so only
        // one instance reloads for one change.
        if (mode == ListMode.MyList && FORCE_RELOAD_MYLIST) {
            FORCE_RELOAD_MYLIST = false;
            return true;
        }
        return false;
    }

    @Override
    void loadData() {
        super.loadData();
        loadingIndicator.setVisibility(View.VISIBLE);
        request(new ApiService.onArticlesResponseReceived() {
            @Override
            public void onResponse(List<Article> list, ApiService.RequestError error, String errorMessage) {
                // Dropped when the fragment left its screen or lost its view while the request
                // ran.
                if (getActivity() == null || getView() == null) return;
                loadingIndicator.setVisibility(View.GONE);
                if (error != null) {
                    // Cleared so that the next viewWillAppear loads again.
                    lastLoaded = null;
                    Utils.showErrorAlert(getActivity(), error, errorMessage, new Utils.OnAlertClicked() {
                        @Override
                        public void onAlertClicked() {
                            loadData();
                        }
                    });
                    return;
                }
                articles.clear();
                articles.addAll(list);
                adapter.notifyDataSetChanged();
            }
        });
    }

    void request(ApiService.onArticlesResponseReceived callback) {
        // Any mode other than Related, including none, asks for the list named by the
        // myListCategory string.
        if (mode == ListMode.Related) {
            ApiService.sharedInstance.related(articleID, customApiParameter, callback);
        } else {
            ApiService.sharedInstance.list(getString(R.string.myListCategory), customURL, customApiParameter, callback);
        }
    }
}
