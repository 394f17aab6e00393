/*
 * Tests VideoViewActivity against the stub server and a fresh PlayerHost. open builds the screen
 * with an article extra, calls host.deliverStarts and waits until the header adapter exists, which
 * happens only after the article's data arrives. Player state is read from host.binder's
 * ExoPlayer, and the stream is identified by the suffix of the current media item's URI. The tests
 * cover stream choice and resume position, header and related videos, comment rows and dialogs,
 * broadcast countdowns and their timers, offering the next video at the end, speed, fullscreen,
 * orientation, cast mode, and My List and sharing.
 */
package org.fenvotra.jewishtv.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.util.Timer;
import java.util.TimerTask;

import org.fenvotra.jewishtv.R;
import org.fenvotra.jewishtv.TestSupport;
import org.fenvotra.jewishtv.TestUtil;
import org.fenvotra.jewishtv.models.Article;
import org.fenvotra.jewishtv.services.PlayerHost;
import org.fenvotra.jewishtv.utils.Defaults;
import org.fenvotra.jewishtv.utils.VideoPosition;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The tall 400x1600 dp screen lets the info table lay out enough rows for the searched texts to be
 * shown and found.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class VideoViewActivityTest {

    PlayerHost host;
    /**
     * The controller is kept so tests can drive pause, resume, stop and destroy.
     */
    ActivityController<VideoViewActivity> controller;
    VideoViewActivity activity;
    View root;

    @Before
    public void setUp() {
        TestSupport.useServer(true);
        host = new PlayerHost();
    }

    void open(Article article) {
        controller = Robolectric.buildActivity(VideoViewActivity.class, new Intent().putExtra("article", article)).setup();
        activity = controller.get();
        root = activity.getWindow().getDecorView();
        host.deliverStarts();
        TestSupport.waitFor(() -> activity.headerAdapter != null);
    }

    @After
    public void tearDown() {
        // NEXT_VIDEO_OVERLAY_TIME is static, so the value 8 is restored after each test and a test
        // that lowers it does not shorten the wait in others.
        VideoViewActivity.NEXT_VIDEO_OVERLAY_TIME = 8;
    }

    SimpleExoPlayer player() {
        return host.binder.getExoPlayerInstance();
    }

    /**
     * Streams are compared by suffix, because the start of the URI is the stub server's address.
     */
    static String streamOf(SimpleExoPlayer player) {
        return player.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    @Test
    public void openingAVideoPlaysItsStreamFromTheSavedPosition() {
        VideoPosition.set(111, 60);
        open(TestSupport.article("Bereshit"));
        assertTrue(streamOf(player()).endsWith("/hls/111/hd.m3u8"));
        // The position is in milliseconds; adding 500 before dividing by 1000 rounds to the
        // nearest second, so 59 600 ms gives 60.
        assertEquals(60, (player().getCurrentPosition() + 500) / 1000);
        assertTrue(player().getPlayWhenReady());
        assertSame(player(), activity.playerView.getPlayer());
    }

    @Test
    public void lowQualityAndNoAutoplayAreHonoured() {
        Defaults.modifyPref(Defaults.FORCE_LOW_QUALITY, true);
        Defaults.modifyPref(Defaults.AUTOPLAY_ENABLED, false);
        open(TestSupport.article("Noach"));
        // With low quality forced, Noach (112) plays its sd stream instead of hd, and without
        // autoplay the player stays paused.
        assertTrue(streamOf(player()).endsWith("/hls/112/sd.m3u8"));
        assertFalse(player().getPlayWhenReady());
    }

    @Test
    public void headerShowsTheArticleAndTheRelatedWheelPlaysInPlace() {
        open(TestSupport.article("Bereshit"));
        assertNotNull(TestUtil.findText(root, "Bereshit: In the beginning"));
        assertNotNull(TestUtil.findText(root, "Rabbi Levi (Fenvotra Studios)"));
        TextView description = root.findViewById(R.id.description);
        assertEquals("The first portion. Creation and its meaning.", description.getText().toString().trim());
        assertNotNull(TestUtil.findText(root, "Support our classes"));
        assertEquals(View.VISIBLE, root.findViewById(R.id.adImage).getVisibility());
        assertEquals(View.VISIBLE, activity.adBannerImage.getVisibility());
        ImageView adImage = root.findViewById(R.id.adImage);
        TestSupport.waitFor(() -> adImage.getDrawable() != null);

        // A related row plays in the same screen: the stream switches to 113 and the header shows
        // Lech Lecha without a new activity.
        TestUtil.awaitRow(root, "Lech Lecha").performClick();
        host.deliverStarts();
        assertTrue(streamOf(player()).endsWith("/hls/113/hd.m3u8"));
        TestSupport.waitFor(() -> TestUtil.findText(root, "Lech Lecha: Go forth") != null);
    }

    @Test
    public void commentRowsFollowTheHeaderWithAnAddRowFromThreeOn() {
        open(TestSupport.article("Bereshit"));
        RecyclerView.Adapter<?> rows = activity.infoTable.getAdapter();
        // Bereshit has five rows: the header (type 0) at 0, three comments (type 1) at 1 to 3, and
        // the add-comment row (type 2) at 4.
        assertEquals(5, rows.getItemCount());
        assertEquals(0, rows.getItemViewType(0));
        assertEquals(1, rows.getItemViewType(3));
        assertEquals(2, rows.getItemViewType(4));
        assertNotNull(TestUtil.findText(root, "in response to Sarah:"));

        open(TestSupport.article("Noach"));
        rows = activity.infoTable.getAdapter();
        // Noach has three rows, the header and two comments, with the last row a comment, so two
        // comments bring no add row.
        assertEquals(3, rows.getItemCount());
        assertEquals(1, rows.getItemViewType(2));

        open(TestSupport.article("Lech Lecha"));
        // Lech Lecha, with no comments, shows only the header.
        assertEquals(1, activity.infoTable.getAdapter().getItemCount());
    }

    void submit(Dialog dialog) {
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    static void type(Dialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
    }

    @Test
    public void theCommentDialogChecksItsFieldsBeforePosting() {
        open(TestSupport.article("Bereshit"));
        root.findViewById(R.id.buttonAddComment).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Each step fills one field and then submits; the toast names the first check still
        // failing and the dialog stays open. The first step submits with nothing typed, and the
        // last fails only on the email's form.
        String[][] steps = {
                {"", "You must enter your name"},
                {"name", "You must enter your email"},
                {"email", "You must enter a comment"},
                {"comment", "You must enter a valid email address"},
        };
        for (String[] step : steps) {
            if (step[0].equals("name")) type(dialog, R.id.name, "Anna");
            if (step[0].equals("email")) type(dialog, R.id.email, "anna-at-example");
            if (step[0].equals("comment")) type(dialog, R.id.comment, "Thank you");
            submit(dialog);
            assertEquals(step[1], ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        // The server and its pending comments are shared by all tests, so the check is relative to
        // the count taken here.
        int pending = TestSupport.server.pendingComments.size();
        type(dialog, R.id.email, "anna@example.org");
        submit(dialog);
        // A valid dialog closes at once; the approval toast arrives only after the server answers.
        assertFalse(dialog.isShowing());
        TestSupport.waitFor(() -> "Comment submitted for approval".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(pending + 1, TestSupport.server.pendingComments.size());
    }

    @Test
    public void aReplyCarriesTheCommentItAnswers() {
        open(TestSupport.article("Bereshit"));
        // Climbing from the comment's text to the first ancestor that holds a reply button reaches
        // that comment's own row.
        View sarah = TestUtil.findText(root, "A beautiful class.");
        while (sarah.findViewById(R.id.reply_button) == null) sarah = (View) sarah.getParent();
        sarah.findViewById(R.id.reply_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Reply", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        type(dialog, R.id.name, "Ben");
        type(dialog, R.id.email, "ben@example.org");
        type(dialog, R.id.comment, "Agreed");
        int pending = TestSupport.server.pendingComments.size();
        submit(dialog);
        TestSupport.waitFor(() -> TestSupport.server.pendingComments.size() == pending + 1);
        // The posted reply records the answered comment's id, as a string, and its author's name.
        assertEquals("1", TestSupport.server.pendingComments.get(pending).get("parentId"));
        assertEquals("Sarah", TestSupport.server.pendingComments.get(pending).get("inResponseTo"));
    }

    @Test
    public void aBroadcastNotYetStartedCountsDownThenPlays() {
        Article farbrengen = TestSupport.article("Farbrengen");
        open(farbrengen);
        assertEquals(View.VISIBLE, activity.countdownContainer.getVisibility());
        // The server's Farbrengen starts hours from now, so the countdown shows and nothing has
        // been handed to the player.
        assertTrue(activity.countdownTime.getText().toString().contains("hours"));
        assertNull(host.binder.getArticle());

        // A fresh copy: the first screen keeps its own article, and so its hours-long countdown,
        // rather than reaching this start too and playing in a later test.
        Article soon = TestSupport.article("Farbrengen");
        // Moved to start two seconds from now, well within waitFor's 15 seconds, so the countdown
        // ends during the wait and the broadcast stream 401 then plays.
        soon.setBroadcastStartDate(new DateTime().plusSeconds(2));
        open(soon);
        TestSupport.waitFor(() -> activity.countdownContainer.getVisibility() == View.INVISIBLE);
        host.deliverStarts();
        assertTrue(streamOf(player()).endsWith("/hls/401/hd.m3u8"));
    }

    /**
     * Timer.schedule throws IllegalStateException once a timer has been cancelled, which proves
     * the cancel from outside the timer.
     */
    static void assertCancelled(Timer timer) {
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    @Test
    public void leavingAndReturningDuringACountdownKeepsOneTimerAndClosingStopsIt() {
        open(TestSupport.article("Farbrengen"));
        Timer first = activity.countdownTimer;
        // Pausing and resuming must cancel the first countdown timer and create another, so only
        // one runs.
        controller.pause().resume();
        assertCancelled(first);
        Timer second = activity.countdownTimer;
        // Taking the screen all the way down must cancel the second timer too.
        controller.pause().stop().destroy();
        assertCancelled(second);
    }

    @Test
    public void aLostPlayerServiceClosesTheScreen() {
        open(TestSupport.article("Bereshit"));
        // Calling onServiceDisconnected on every bound connection imitates losing the player
        // service; the screen is checked for finishing after the next pause.
        for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
            connection.onServiceDisconnected(null);
        }
        controller.pause();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void atTheEndTheNextVideoIsOfferedAndPlays() {
        // One second of overlay time lets the next video start within the wait.
        VideoViewActivity.NEXT_VIDEO_OVERLAY_TIME = 1;
        open(TestSupport.article("Bereshit"));
        // The listener is called directly with STATE_ENDED instead of playing the video to its
        // end.
        activity.playerEventListener.onPlayerStateChanged(false, Player.STATE_ENDED);
        assertEquals(View.VISIBLE, activity.nextVideoOverlay.getVisibility());
        assertEquals("Noach", activity.nextVideoTitle.getText().toString());
        // host.deliverStarts is called on every round until the player's article is Noach (112),
        // the next video.
        TestSupport.waitFor(() -> {
            host.deliverStarts();
            return host.binder.getArticle().getId() == 112;
        });
        assertEquals(View.INVISIBLE, activity.nextVideoOverlay.getVisibility());
        assertTrue(streamOf(player()).endsWith("/hls/112/hd.m3u8"));
    }

    @Test
    public void cancellingTheNextVideoStopsIt() {
        open(TestSupport.article("Bereshit"));
        activity.playerEventListener.onPlayerStateChanged(false, Player.STATE_ENDED);
        activity.nextVideoCancelButton.performClick();
        // After cancelling, settling leaves queued work time to run; the player stays paused on
        // Bereshit (111).
        TestSupport.settle();
        assertEquals(View.INVISIBLE, activity.nextVideoOverlay.getVisibility());
        assertFalse(player().getPlayWhenReady());
        assertEquals(111, host.binder.getArticle().getId());
    }

    @Test
    public void theNextVideoIsNotOfferedWhenAutoplayNextIsOff() {
        // With AUTOPLAY_NEXT off, the end of the video leaves the overlay hidden.
        Defaults.modifyPref(Defaults.AUTOPLAY_NEXT, false);
        open(TestSupport.article("Bereshit"));
        activity.playerEventListener.onPlayerStateChanged(false, Player.STATE_ENDED);
        assertEquals(View.INVISIBLE, activity.nextVideoOverlay.getVisibility());
    }

    @Test
    public void speedPopupSetsThePlaybackSpeed() {
        open(TestSupport.article("Bereshit"));
        activity.speedButton.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The fourth item of the speed popup is 1.25x, and choosing it sets that playback speed.
        assertEquals("1.25x", popup.getMenu().getItem(3).getTitle().toString());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(3));
        assertEquals(1.25f, player().getPlaybackParameters().speed, 0.001f);
    }

    @Test
    public void fullscreenOpensAndCloses() {
        open(TestSupport.article("Bereshit"));
        // The same button opens and closes the fullscreen dialog; on closing, the player view goes
        // back into main_media_frame.
        activity.fullScreenButton.performClick();
        assertTrue(activity.fullScreenDialog.isShowing());
        activity.fullScreenButton.performClick();
        assertFalse(activity.fullScreenDialog.isShowing());
        assertSame(activity.findViewById(R.id.main_media_frame), activity.playerView.getParent());
    }

    @Test
    public void landscapeHidesTheInfoTableAndPortraitShowsIt() {
        open(TestSupport.article("Bereshit"));
        // A copy of the current configuration with only the orientation changed is passed straight
        // to onConfigurationChanged.
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        activity.onConfigurationChanged(landscape);
        assertEquals(View.GONE, activity.infoTable.getVisibility());
        Configuration portrait = new Configuration(landscape);
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        activity.onConfigurationChanged(portrait);
        assertEquals(View.VISIBLE, activity.infoTable.getVisibility());
    }

    @Test
    public void castModeShowsTheCastControlsInPlaceOfThePlayer() {
        open(TestSupport.article("Bereshit"));
        // Cast mode shows the cast controls and hides the player view; leaving it hides the
        // controls and the view shows the same player again.
        activity.enableCastMode();
        assertEquals(View.VISIBLE, activity.castContainer.getVisibility());
        assertEquals(View.INVISIBLE, activity.playerView.getVisibility());
        activity.disableCastMode();
        assertEquals(View.GONE, activity.castContainer.getVisibility());
        assertSame(player(), activity.playerView.getPlayer());
    }

    @Test
    public void addToMyListAndShareFromTheHeader() {
        // Lech Lecha is added from the header's own button, and the share button starts a chooser.
        open(TestSupport.article("Lech Lecha"));
        root.findViewById(R.id.buttonAddToMyList).performClick();
        TestSupport.waitFor(() -> "Added to My List".equals(ShadowToast.getTextOfLatestToast()));
        root.findViewById(R.id.buttonShare).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
