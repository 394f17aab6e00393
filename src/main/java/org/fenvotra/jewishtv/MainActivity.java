package org.fenvotra.jewishtv;

import android.content.Intent;
import android.os.Bundle;

import org.fenvotra.jewishtv.activities.NavigatorActivity;
import org.fenvotra.jewishtv.activities.VideoViewActivity;
import org.fenvotra.jewishtv.fragments.BaseFragment;
import org.fenvotra.jewishtv.fragments.ListFragment;
import org.fenvotra.jewishtv.models.Article;

/**
 * The launcher: home, channels, My List and about/options tabs. Started with an "article" extra,
 * as by the playback notification, it opens that article's video screen.
 */
public class MainActivity extends NavigatorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseFragment[] fragments = {
                createHomeFragment(null),
                createChannelsFragment(null),
                createListFragment(ListFragment.ListMode.MyList, true, false, null, null),
                createAboutFragment(true, true, getString(R.string.donate_link), getString(R.string.more_apps_link), getString(R.string.contact_us_link))
        };
        String[] titles = {
                getString(R.string.tab_home),
                getString(R.string.tab_channels),
                getString(R.string.tab_my_list),
                getString(R.string.tab_about)
        };
        initialize(fragments, titles, true, null);
        openArticle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openArticle(intent);
    }

    /**
     * The extra is taken out once used, so that a recreated screen does not open it again.
     */
    void openArticle(Intent intent) {
        Article article = intent.getExtras() != null ? (Article) intent.getExtras().getSerializable("article") : null;
        if (article == null) return;
        intent.removeExtra("article");
        Intent videoIntent = new Intent(this, VideoViewActivity.class);
        videoIntent.putExtra("article", article);
        startActivity(videoIntent);
    }
}
