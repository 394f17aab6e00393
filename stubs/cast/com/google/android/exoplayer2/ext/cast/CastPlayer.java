/*
 * Stand-in for CastPlayer of ExoPlayer's cast extension, which the package registry does not
 * serve. Written for this app from its callers (PlayerService, VideoViewActivity); it rebuilds no
 * Cast device: it hands the calls to the real cast framework's session and RemoteMediaClient and
 * reports their state as a Player. See README.
 */
package com.google.android.exoplayer2.ext.cast;

import android.os.Looper;

import com.google.android.exoplayer2.SimpleBasePlayer;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Collections;

public class CastPlayer extends SimpleBasePlayer {

    private final CastContext castContext;
    private SessionAvailabilityListener sessionAvailabilityListener;
    private boolean playWhenReady;
    private final RemoteMediaClient.Callback statusCallback = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            invalidateState();
        }
    };

    public CastPlayer(CastContext castContext) {
        super(Looper.getMainLooper());
        this.castContext = castContext;
        castContext.getSessionManager().addSessionManagerListener(new SessionManagerListener<CastSession>() {
            @Override public void onSessionStarted(CastSession session, String sessionId) { sessionChanged(true); }
            @Override public void onSessionResumed(CastSession session, boolean wasSuspended) { sessionChanged(true); }
            @Override public void onSessionEnded(CastSession session, int error) { sessionChanged(false); }
            @Override public void onSessionSuspended(CastSession session, int reason) { sessionChanged(false); }
            @Override public void onSessionStarting(CastSession session) { }
            @Override public void onSessionStartFailed(CastSession session, int error) { }
            @Override public void onSessionEnding(CastSession session) { }
            @Override public void onSessionResuming(CastSession session, String sessionId) { }
            @Override public void onSessionResumeFailed(CastSession session, int error) { }
        }, CastSession.class);
    }

    void sessionChanged(boolean available) {
        RemoteMediaClient client = remoteMediaClient();
        if (client != null) client.registerCallback(statusCallback);
        invalidateState();
        if (sessionAvailabilityListener == null) return;
        if (available) sessionAvailabilityListener.onCastSessionAvailable();
        else sessionAvailabilityListener.onCastSessionUnavailable();
    }

    public void setSessionAvailabilityListener(SessionAvailabilityListener listener) {
        sessionAvailabilityListener = listener;
    }

    public boolean isCastSessionAvailable() {
        return remoteMediaClient() != null;
    }

    /**
     * Loads the item on the Cast device at positionMs, playing it when playWhenReady is set.
     */
    public void loadItem(MediaQueueItem item, long positionMs) {
        RemoteMediaClient client = remoteMediaClient();
        if (client == null) return;
        client.load(item.getMedia(), new MediaLoadOptions.Builder().setAutoplay(playWhenReady).setPlayPosition(positionMs).build());
    }

    RemoteMediaClient remoteMediaClient() {
        CastSession session = castContext.getSessionManager().getCurrentCastSession();
        return session != null && session.isConnected() ? session.getRemoteMediaClient() : null;
    }

    /**
     * Only play/pause, stop, current item and timeline are advertised, so no seeking, unlike
     * ExoPlayer's CastPlayer, which seeks the remote stream. playWhenReady is reported from the
     * last local request, whereas the library reads it back from the receiver's paused state.
     */
    @Override
    protected State getState() {
        State.Builder state = new State.Builder()
                .setAvailableCommands(new Commands.Builder().addAll(COMMAND_PLAY_PAUSE, COMMAND_STOP, COMMAND_GET_CURRENT_MEDIA_ITEM, COMMAND_GET_TIMELINE).build())
                .setPlayWhenReady(playWhenReady, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
        RemoteMediaClient client = remoteMediaClient();
        MediaInfo media = client != null ? client.getMediaInfo() : null;
        if (media != null) {
            int remoteState = client.getPlayerState();
            state.setPlaylist(Collections.singletonList(new MediaItemData.Builder(media.getContentId())
                            .setDurationUs(client.getStreamDuration() * 1000).build()))
                    .setPlaybackState(remoteState == MediaStatus.PLAYER_STATE_IDLE || remoteState == MediaStatus.PLAYER_STATE_UNKNOWN ? STATE_IDLE
                            : remoteState == MediaStatus.PLAYER_STATE_BUFFERING || remoteState == MediaStatus.PLAYER_STATE_LOADING ? STATE_BUFFERING : STATE_READY)
                    .setContentPositionMs(client.getApproximateStreamPosition());
        }
        return state.build();
    }

    @Override
    protected ListenableFuture<?> handleSetPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        RemoteMediaClient client = remoteMediaClient();
        if (client != null && client.getMediaInfo() != null) {
            if (playWhenReady) client.play();
            else client.pause();
        }
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handleStop() {
        RemoteMediaClient client = remoteMediaClient();
        if (client != null) client.stop();
        return Futures.immediateVoidFuture();
    }
}
