/*
 * Checks the mini player bar on screens that share one PlayerHost. setUp logs in, creates the host
 * and starts Bereshit before any activity exists, so the bar must appear for playback that is
 * already running. On the main screen the bar shows title and author, toggles play and pause,
 * opens the video screen, and its close button hides it and stops playback; the series screen
 * shows the same bar.
 */
package org.fenvotra.jewishtv.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.fenvotra.jewishtv.MainActivity;
import org.fenvotra.jewishtv.R;
import org.fenvotra.jewishtv.TestSupport;
import org.fenvotra.jewishtv.models.Article;
import org.fenvotra.jewishtv.services.PlayerHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiniPlayerBarTest {

    PlayerHost host;

    @Before
    public void setUp() {
        TestSupport.useServer(true);
        host = new PlayerHost();
        // The article comes from the server's search by title, so it carries the server's fields,
        // such as author and id 111.
        host.play(TestSupport.article("Bereshit"));
    }

    @Test
    public void theMainScreensBarShowsThePlayingArticleAndControlsIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bar becomes visible only after the activity has learned of the playing article, so
        // the test waits for it.
        TestSupport.waitFor(() -> main.findViewById(R.id.videoMainContainer).getVisibility() == View.VISIBLE);
        assertEquals("Bereshit", ((TextView) main.findViewById(R.id.videoTitle)).getText().toString());
        assertEquals("Rabbi Levi", ((TextView) main.findViewById(R.id.videoAuthor)).getText().toString());

        // Each click toggles playWhenReady: the first pauses, the second resumes.
        main.findViewById(R.id.playPauseButton).performClick();
        assertFalse(host.binder.getExoPlayerInstance().getPlayWhenReady());
        main.findViewById(R.id.playPauseButton).performClick();
        assertTrue(host.binder.getExoPlayerInstance().getPlayWhenReady());

        main.findViewById(R.id.videoMainContainer).performClick();
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(111, ((Article) video.getSerializableExtra("article")).getId());

        main.findViewById(R.id.XButton).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.videoMainContainer).getVisibility());
        // Even after host.deliverStarts(), the player stays paused, so closing the bar stopped
        // playback rather than only hiding it.
        host.deliverStarts();
        assertFalse(host.binder.getExoPlayerInstance().getPlayWhenReady());
    }

    @Test
    public void theSeriesScreenShowsTheSameBar() {
        Intent intent = new Intent().putExtra("article", TestSupport.article("Weekly Parsha"));
        SeriesActivity series = Robolectric.buildActivity(SeriesActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> series.videoContainer.getVisibility() == View.VISIBLE);
        assertEquals("Bereshit", ((TextView) series.findViewById(R.id.videoTitle)).getText().toString());
    }
}
