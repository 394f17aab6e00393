/*
 * Exercises PlayerService through PlayerHost, which creates the service, registers its binder and
 * calls onStartCommand the way the screens do. The ExoPlayer instance comes from the binder. Tests
 * call the service's playerEventListener directly and advance the main looper to fire its timers.
 * They check the foreground notification, the events logged on TestSupport.server, the positions
 * stored in VideoPosition, and the PLAY_PAUSE_ACTION values 0 for pause, 1 for play and 2 for
 * close.
 */
package org.fenvotra.jewishtv.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.time.Duration;
import java.util.List;

import org.fenvotra.jewishtv.TestSupport;
import org.fenvotra.jewishtv.utils.Defaults;
import org.fenvotra.jewishtv.utils.VideoPosition;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    PlayerHost host;
    SimpleExoPlayer player;

    @Before
    public void setUp() {
        TestSupport.useServer(true);
        host = new PlayerHost();
        player = host.binder.getExoPlayerInstance();
    }

    @Test
    public void backgroundPlayPostsThePlaybackNotification() {
        host.play(TestSupport.article("Bereshit"));
        // The notification is posted asynchronously, so the test waits for it before reading its
        // title extra.
        TestSupport.waitFor(() -> shadowOf(host.service).getLastForegroundNotification() != null);
        assertEquals("Bereshit", shadowOf(host.service).getLastForegroundNotification().extras.getCharSequence("android.title").toString());
    }

    @Test
    public void withoutBackgroundPlayThereIsNoNotificationAndPauseEndsTheSession() {
        // Set before play, so the service starts without background play and posts no foreground
        // notification.
        Defaults.modifyPref(Defaults.CONTINUE_PLAYING_IN_BACKGROUND, false);
        host.play(TestSupport.article("Bereshit"));
        TestSupport.settle();
        assertNull(shadowOf(host.service).getLastForegroundNotification());
        // A made-up key, so that null afterwards shows the pause cleared it.
        host.service.currentLogPK = "open";
        host.service.onStartCommand(new Intent().putExtra(PlayerService.PLAY_PAUSE_ACTION, 0), 0, 1);
        assertFalse(player.getPlayWhenReady());
        assertNull(host.service.currentLogPK);
    }

    @Test
    public void playbackEventsAreLoggedUnderTheKeyTheServerGave() {
        host.play(TestSupport.article("Bereshit"));
        // Ready with playWhenReady logs a Play event; the key the server returns for it lands in
        // currentLogPK.
        host.service.playerEventListener.onPlayerStateChanged(true, Player.STATE_READY);
        TestSupport.waitFor(() -> host.service.currentLogPK != null);
        String key = host.service.currentLogPK;
        host.service.playerEventListener.onPlayerStateChanged(false, Player.STATE_READY);
        host.service.playerEventListener.onPlayerStateChanged(false, Player.STATE_ENDED);
        host.service.playerEventListener.onPlayerError(new PlaybackException("test", null, PlaybackException.ERROR_CODE_IO_UNSPECIFIED));
        // Pause, end of stream and error follow under the same key, four entries in order.
        TestSupport.waitFor(() -> TestSupport.server.logs.get(key).size() == 4);
        List<String> events = TestSupport.server.logs.get(key);
        for (int i = 0; i < 4; i++) {
            assertTrue(events.get(i).startsWith(new String[]{"Play@", "Pause@", "Finished@", "Error@"}[i]));
        }
    }

    @Test
    public void onlyPositionsInsideTheBoundsAreKept() {
        host.play(TestSupport.article("Bereshit"));
        // The served stream is 60 s long; the test waits until the player knows that duration.
        TestSupport.waitFor(() -> player.getDuration() == 60000);
        player.seekTo(25000);
        // Positions are stored in whole seconds: 25000 ms is kept as 25.
        host.service.updatePosition();
        assertEquals(Integer.valueOf(25), VideoPosition.get(111));

        VideoPosition.remove(111);
        host.service.updatePosition();
        // The service remembers the second it last stored, so the same second is not written again
        // even after the entry was removed.
        assertNull("the same second is not saved again", VideoPosition.get(111));

        player.seekTo(45000);
        VideoPosition.set(111, 25);
        // At 45 s of 60 a stored position is removed rather than kept, and the same happens at 10
        // s; 25 s lies inside both bounds.
        host.service.updatePosition();
        assertNull("too close to the end", VideoPosition.get(111));

        player.seekTo(10000);
        VideoPosition.set(111, 25);
        host.service.updatePosition();
        assertNull("too close to the start", VideoPosition.get(111));
    }

    @Test
    public void aQuickPauseAndResumeKeepsOnePositionTimer() {
        host.play(TestSupport.article("Bereshit"));
        TestSupport.waitFor(() -> player.getDuration() == 60000);
        // Detached so that the player's own events cannot call the listener; only the direct calls
        // below count.
        player.removeListener(host.service.playerEventListener);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        host.service.playerEventListener.onPlayerStateChanged(true, Player.STATE_READY);
        main.idleFor(Duration.ofSeconds(2));
        host.service.playerEventListener.onPlayerStateChanged(false, Player.STATE_READY);
        host.service.playerEventListener.onPlayerStateChanged(true, Player.STATE_READY);
        player.seekTo(25000);
        main.idleFor(Duration.ofSeconds(3));
        // Starting, pausing after 2 s and resuming gives a single timer counted from the resume.
        // Nothing is saved 3 s after the resume, and 25 is saved by 5 s after it.
        assertNull("the first start's timer no longer ticks", VideoPosition.get(111));
        main.idleFor(Duration.ofSeconds(2));
        assertEquals(Integer.valueOf(25), VideoPosition.get(111));
    }

    @Test
    public void destroyingTheServiceReleasesThePlayer() throws InterruptedException {
        host.play(TestSupport.article("Bereshit"));
        // The playback thread is taken before destroy; if destroy releases the player, that thread
        // ends within the join's 5 s.
        Thread playback = player.getPlaybackLooper().getThread();
        host.controller.destroy();
        playback.join(5000);
        assertFalse(playback.isAlive());
    }

    @Test
    public void playPauseAndCloseActions() {
        host.play(TestSupport.article("Bereshit"));
        host.service.onStartCommand(new Intent().putExtra(PlayerService.PLAY_PAUSE_ACTION, 0), 0, 1);
        assertFalse(player.getPlayWhenReady());
        host.service.onStartCommand(new Intent().putExtra(PlayerService.PLAY_PAUSE_ACTION, 1), 0, 1);
        assertTrue(player.getPlayWhenReady());
        host.service.currentLogPK = "open";
        // Close pauses like 0 does and also clears the log key.
        host.service.onStartCommand(new Intent().putExtra(PlayerService.PLAY_PAUSE_ACTION, 2), 0, 1);
        assertFalse(player.getPlayWhenReady());
        assertNull(host.service.currentLogPK);
    }
}
