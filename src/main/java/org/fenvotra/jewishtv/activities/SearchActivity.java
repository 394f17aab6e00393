/*
 * Takes a query from the search field's keyboard action, sends it trimmed through the shared API
 * client and replaces the shown results with the answer. The adapter is built over the results
 * list itself, so that list is emptied and refilled in place and the adapter is only told to
 * redraw. A failed request shows an alert that can run the same query again.
 */
package org.fenvotra.jewishtv.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.fenvotra.jewishtv.R;
import org.fenvotra.jewishtv.adapters.ArticlesAdapter;
import org.fenvotra.jewishtv.api.ApiService;
import org.fenvotra.jewishtv.models.Article;
import org.fenvotra.jewishtv.utils.Utils;

/**
 * Searches the articles for the typed query and lists the matches. "customURL" replaces the
 * default search address.
 */
public class SearchActivity extends BaseActivity {

    EditText searchText;
    ArticlesAdapter adapter;
    /**
     * Handed to the adapter at creation; it must stay this one object, because later answers are
     * copied into it rather than assigned.
     */
    final List<Article> results = new ArrayList<>();
    String customURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Chosen before the content view is inflated, so its views take the dark theme.
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES)
            setTheme(R.style.AppTheme_Dark);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Null when the extra is absent, which makes the client use its default search address.
        customURL = getIntent().getStringExtra("customURL");

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setTitle(R.string.search);
        }

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ArticlesAdapter(this, results);
        recyclerView.setAdapter(adapter);

        searchText = findViewById(R.id.searchText);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the keyboard's search action is consumed; any other action returns false
                // and keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(textView.getText().toString());
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * A blank query sends no request.
     */
    void search(final String query) {
        if (query.trim().isEmpty()) return;
        ApiService.sharedInstance.search(query.trim(), customURL, new ApiService.onArticlesResponseReceived() {
            @Override
            public void onResponse(List<Article> articles, ApiService.RequestError error, String errorMessage) {
                // An answer that arrives after the screen started closing is dropped.
                if (isFinishing()) return;
                if (error != null) {
                    Utils.showErrorAlert(SearchActivity.this, error, errorMessage, new Utils.OnAlertClicked() {
                        @Override
                        public void onAlertClicked() {
                            search(query);
                        }
                    });
                    return;
                }
                // The client runs requests one at a time and answers in order, so the last query
                // sent is the one whose results stay shown.
                results.clear();
                results.addAll(articles);
                adapter.notifyDataSetChanged();
            }
        });
    }
}
