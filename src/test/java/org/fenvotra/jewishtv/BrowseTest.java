/*
 * Drives the browsing screens under Robolectric against the stub API server. Each test first calls
 * TestSupport.useServer(true), which points Defaults.prefs at the server and waits for a login,
 * and only then builds an activity. Tests find rows through TestUtil.awaitRow and findText, which
 * search only shown views while TestSupport.waitFor idles the main looper. Started activities are
 * not launched but recorded by the shadowed activity, so tests read those intents and build any
 * next screen themselves from them. Popup menus, toasts and alerts are checked through their
 * Robolectric shadows.
 */
package org.fenvotra.jewishtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import java.time.Duration;

import org.fenvotra.jewishtv.activities.SearchActivity;
import org.fenvotra.jewishtv.activities.SeriesActivity;
import org.fenvotra.jewishtv.activities.VideoViewActivity;
import org.fenvotra.jewishtv.fragments.HomeFragment;
import org.fenvotra.jewishtv.fragments.ListFragment;
import org.fenvotra.jewishtv.models.Article;
import org.fenvotra.jewishtv.utils.StackTransformation;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    MainActivity main;
    View root;

    @Before
    public void setUp() {
        // Logging in here means the shared ApiService client already holds a token when
        // MainActivity is built and starts its loads.
        TestSupport.useServer(true);
    }

    /**
     * setup() runs the activity through create, start and resume, so its fragments are attached
     * and loading; the decor view is kept so searches reach the views of every tab.
     */
    void startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = main.getWindow().getDecorView();
    }

    /**
     * A shadowed popup is never drawn and so cannot be tapped; this finds the item by title in the
     * most recently shown popup and calls its click listener directly. contentEquals is used
     * because a menu title is a CharSequence that need not be a String.
     */
    void choose(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (title.contentEquals(popup.getMenu().getItem(i).getTitle())) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
                return;
            }
        }
        // Failing with the title makes a renamed or missing menu entry show up by name.
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void tabsShowArticlesAndATapOpensVideoOrSeries() {
        startMain();
        View bereshit = TestUtil.awaitRow(root, "Bereshit");
        TextView duration = TestUtil.findText(bereshit, "12:30");
        // The duration label fades in. idleFor advances the looper's clock by 20 ms each round so
        // the animation progresses, which idle() alone would not do; the click waits until alpha
        // reaches 1.
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return duration.getAlpha() == 1f;
        });
        bereshit.performClick();
        // getNextStartedActivity removes the intent it returns, so the later call reads only the
        // intent started by the Kids row.
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(111, ((Article) video.getSerializableExtra("article")).getId());

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        // Pager page 1 is the second tab; there the Kids row opens a SeriesActivity rather than a
        // video.
        TestUtil.awaitRow(root, "Kids").performClick();
        Intent series = shadowOf(main).getNextStartedActivity();
        assertEquals(SeriesActivity.class.getName(), series.getComponent().getClassName());

        // The recorded intent is passed to a new SeriesActivity so it receives the same article
        // extra; its episode list then loads from the server and is awaited by title.
        SeriesActivity seriesActivity = Robolectric.buildActivity(SeriesActivity.class, series).setup().get();
        View seriesRoot = seriesActivity.getWindow().getDecorView();
        TestUtil.awaitRow(seriesRoot, "Aleph Bet Song");
        assertNotNull(TestUtil.findText(seriesRoot, "Shabbat Candles"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aWideContainerImageStacksInsideASquareSlot() {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap wide = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.BLUE);
        // A 1000x500 image, twice as wide as tall, is transformed into a 200x200 slot; the checks
        // then read the corner pixels (0,0) and (0,199) of the result.
        Bitmap stack = new StackTransformation().transform(context, BitmapResource.obtain(wide, Glide.get(context).getBitmapPool()), 200, 200).get();
        assertEquals("the stack leaves the top-left corner free", Color.TRANSPARENT, stack.getPixel(0, 0));
        assertEquals("the front copy sits at the bottom left", 255, Color.alpha(stack.getPixel(0, 199)));
    }

    @Test
    public void homeReloadsWhenAVideoHasStartedSinceItsLoad() {
        startMain();
        TestUtil.awaitRow(root, "Bereshit");
        HomeFragment home = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFragment) home = (HomeFragment) f;
        }
        View loading = home.getView().findViewById(R.id.loadingIndicator);
        // Right after the first load the 60-second reload ban still holds, so selecting the tab
        // leaves the loading indicator hidden.
        home.tabSelected();
        assertEquals("loaded moments ago", View.GONE, loading.getVisibility());
        // Setting the static flag makes the next tabSelected load again despite the ban, shown by
        // the indicator becoming visible.
        HomeFragment.FORCE_RELOAD = true;
        home.tabSelected();
        assertEquals(View.VISIBLE, loading.getVisibility());
    }

    @Test
    public void searchListsTheMatchesOfATypedWord() {
        startMain();
        shadowOf(main).clickMenuItem(R.id.action_search);
        // Only the recorded intent's target is checked; SearchActivity is then built on its own,
        // without that intent's extras.
        assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText field = search.findViewById(R.id.searchText);
        field.setText("candles");
        // Sending IME_ACTION_SEARCH to the field stands in for the keyboard's search key.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestUtil.awaitRow(search.getWindow().getDecorView(), "Shabbat Candles");
    }

    @Test
    public void blankSearchSendsNoRequest() {
        // An address whose answer is unreadable: a request sent there would show the error alert.
        Intent intent = new Intent().putExtra("customURL", TestSupport.server.url() + "/hls/111/hd.m3u8");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        EditText field = search.findViewById(R.id.searchText);
        // A single space is a blank query, which must not reach the server.
        field.setText(" ");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // settle idles the looper for 500 ms, giving any request time to fail and raise the alert;
        // no alert means nothing was sent.
        TestSupport.settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A real word sent to the same address does raise the alert, which shows the blank check
        // above would have caught a request.
        field.setText("noach");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    @Test
    public void addToMyListThenRemoveIt() {
        startMain();
        // A long click on a row opens its popup menu.
        TestUtil.awaitRow(root, "Daily Insight").performLongClick();
        choose("Add To My List");
        TestSupport.waitFor(() -> "Added to My List".equals(ShadowToast.getTextOfLatestToast()));

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        View myList = null;
        // The exact class comparison matches a ListFragment itself and no subclass of it, so this
        // picks the My List page's fragment.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getClass() == ListFragment.class) myList = f.getView();
        }
        TestUtil.awaitRow(myList, "Daily Insight").performLongClick();
        choose("Remove From My List");
        TestSupport.waitFor(() -> "Item Removed".equals(ShadowToast.getTextOfLatestToast()));
        // After the toast, settling gives the list time to update before checking that the row is
        // gone.
        TestSupport.settle();
        assertNull(TestUtil.findText(myList, "Daily Insight"));
    }

    @Test
    public void shareStartsAChooserWithTheArticlesText() {
        startMain();
        TestUtil.awaitRow(root, "Daily Insight").performLongClick();
        choose("Share");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text quotes the title and carries a link whose path ends in the article id
        // 120 followed by a utm fragment.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Watch \"Daily Insight\""));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("/120#utm_medium=app"));
    }

    @Test
    public void aLoadTheServerRefusesShowsTheErrorAlert() {
        // Article 999 does not exist on the server, so the series load fails and the alert shows
        // the server's message naming that id.
        Article missing = new Article();
        missing.setId(999);
        missing.setTitle("Gone");
        Intent intent = new Intent().putExtra("article", missing);
        Robolectric.buildActivity(SeriesActivity.class, intent).setup();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(alert).getTitle().toString());
        assertTrue(shadowOf(alert).getMessage().toString().contains("No article 999"));
    }
}
