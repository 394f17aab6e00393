/*
 * Plays one article's video in a bound and started Android service, either on a local ExoPlayer
 * fed by an HLS source or, when a cast session exists, on a CastPlayer. onStartCommand takes a new
 * article or a pause, start or cleanup code from the intent, and startNewVideo first clears the
 * previous session with playerCleanup, then builds a fresh media session and picks the local or
 * cast path. While playing, a Handler loop saves the resume position every few seconds and sends
 * Play events to ApiService. Pause, Finished and Error events come from one listener shared by
 * both players, and the log key returned by the server is passed along with later events. In
 * background mode a player notification keeps the service in the foreground, and the binder
 * exposes the players, the article and a cancelled-from-notification flag.
 */
package org.fenvotra.jewishtv.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer2.BasePlayer;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.NotificationUtil;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.images.WebImage;

import java.util.List;
import java.util.Timer;

import org.fenvotra.jewishtv.GlideApp;
import org.fenvotra.jewishtv.MainActivity;
import org.fenvotra.jewishtv.R;
import org.fenvotra.jewishtv.api.ApiService;
import org.fenvotra.jewishtv.models.Article;
import org.fenvotra.jewishtv.utils.Defaults;
import org.fenvotra.jewishtv.utils.VideoPosition;

/**
 * All playback state is for one current article at a time, and article must be non-null before
 * startNewVideo, the notification adapter, the listener or the log methods run.
 */
public class PlayerService extends Service {

    /**
     * Intent extra read in onStartCommand: 0 pauses both players, 1 starts the current article
     * again, 2 runs playerCleanup, and a missing extra (-1) or any other value does nothing.
     */
    public static final String PLAY_PAUSE_ACTION = "playPauseAction";

    private SimpleExoPlayer player;
    public static int OPEN_CURRENTLY_PLAYING_VIDEO = 107;
    /**
     * Shared by the player and by the HTTP data source as its transfer listener, so adaptive track
     * selection sees the measured download rate.
     */
    DefaultBandwidthMeter BANDWIDTH_METER;
    /**
     * Stays null when Play Services are unavailable, like castPlayer.
     */
    CastContext castContext;
    CastPlayer castPlayer;

    private PlayerNotificationManager playerNotificationManager;
    private MediaSessionConnector mediaSessionConnector;
    private MediaSessionCompat mediaSession;

    /**
     * True only while startNewVideo runs playerCleanup, so a notification cancelled by that
     * cleanup is not counted as the user cancelling.
     */
    private boolean isCleaningPlayer = false;
    private boolean hasBeenCancelledFromNotification = false;
    private Article article = null;
    /**
     * Server key for the current viewing, null until the first Play log reply arrives and reset to
     * null by playerCleanup.
     */
    String currentLogPK = null;
    /**
     * Last whole second handled by updatePosition; 0 forces the next tick to log.
     */
    int lastPosition = 0;
    static int PLAYBACK_UPDATE_TIME = 5;
    /**
     * Positions are saved only from 20 s in until 30 s before the end; for a 600 s video that is
     * seconds 20 through 570.
     */
    static int POSITION_MINIMUM_TIME = 20;
    static int POSITION_MAXIMUM_TIME = 30;
    Timer positionTimer;
    private boolean castAvailable = false;

    @Override
    public void onCreate()
    {
        Log.d("PlayerService", "onCreate");
        // Must run before anything reads Defaults.prefs, which most methods here do.
        Defaults.initSharedPreferences(this);

        BANDWIDTH_METER = new DefaultBandwidthMeter.Builder(getApplicationContext()).build();
        // Casting is set up only when Play Services report SUCCESS; otherwise castContext and
        // castPlayer stay null, and the cast branches below check castAvailable or null first.
        castAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS;
        if (castAvailable)
        {
            castContext = CastContext.getSharedInstance(getApplicationContext());
            castPlayer = new CastPlayer(castContext);
            // Kept paused until playCastVideo loads an item and sets it playing.
            castPlayer.setPlayWhenReady(false);
        }
                // 1. Create a default TrackSelector
        ExoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(this, videoTrackSelectionFactory);
        // 2. Create the player
        player = new SimpleExoPlayer.Builder(this, new DefaultRenderersFactory(this)).setTrackSelector(trackSelector).setLoadControl(new DefaultLoadControl()).setBandwidthMeter(BANDWIDTH_METER).build();
        // The theme is set here so that getTheme in addNotificationManager resolves the icon
        // colour for light or dark mode.
        setTheme(R.style.AppTheme);
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            setTheme(R.style.AppTheme_Dark);
        }
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.d("PlayerService", "onDestroy");
        // Cleanup detaches the listener, session and notification before the player is released;
        // player is always built in onCreate, but castPlayer may be null.
        playerCleanup();
        player.release();
        if (castPlayer != null)
        {
            castPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("PlayerService", "onStartCommand");
        // The system can restart the service with a null intent; with nothing to start, the
        // default result is returned.
        if (intent == null)
        {
            return super.onStartCommand(intent, flags, startId);
        }
        int articleId = intent.getIntExtra("article_id", 0);
        // A new article is loaded only for a positive id that differs from the current one; a
        // missing id reads as 0, and the same id falls through to the action switch.
        if (articleId > 0 && (article == null || article.getId() != articleId))
        {
            // Stored before startNewVideo, which reads and consumes it.
            overrideAutoPlayForArticleId = intent.getIntExtra("overrideAutoPlayForArticleId", 0);
            // If the extras lack the article, it becomes null and the intent is handled only by
            // the switch below.
            if (intent.getExtras() != null) article = (Article)intent.getExtras().getSerializable("article");
            if (article != null)
            {
                startNewVideo();
                // START_NOT_STICKY keeps the system from recreating the service after it is killed
                // while starting this video.
                return Service.START_NOT_STICKY;
            }
        }

        switch (intent.getIntExtra(PLAY_PAUSE_ACTION, -1)) {
            case 0:
                if (player != null && player.getPlayWhenReady()) {
                    player.setPlayWhenReady(false);
                }
                if (castPlayer != null && castPlayer.getPlayWhenReady()) {
                    castPlayer.setPlayWhenReady(false);
                }
                // With background playback turned off, pausing also tears down the session and
                // notification.
                if (Defaults.prefs.getBoolean(Defaults.CONTINUE_PLAYING_IN_BACKGROUND, true) == false)
                {
                    playerCleanup();
                }
                break;
            case 1:
                startNewVideo();
                break;
            case 2:
                playerCleanup();
                break;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("PlayerService", "onBind");
        // A new binder is returned on each bind, but every binder reads the same service fields.
        return new PlayerServiceBinder();
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d("PlayerService", "onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("PlayerService", "onUnbind");
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    BasePlayer getActivePlayer()
    {
        // The local player wins unless a cast session is available; with no cast support,
        // castPlayer is null and the local player is returned.
        if (player != null && (castPlayer == null || !castPlayer.isCastSessionAvailable()))
        {
            return player;
        }
        return castPlayer;
    }

    /**
     * A finished cast video is reported as STATE_IDLE, not STATE_ENDED, so the idle reason from the
     * remote client tells it apart from other idle states. Callers must check castAvailable first,
     * because castPlayer is null otherwise.
     */
    boolean getCastVideoEnded(int playbackState)
    {
        if (playbackState == Player.STATE_IDLE && castPlayer.isCastSessionAvailable()) {
            CastSession castSession = CastContext.getSharedInstance(getApplicationContext()).getSessionManager().getCurrentCastSession();
            if (castSession != null) {
                RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
                // Only IDLE_REASON_FINISHED counts as ended, so idle from cancel, error or
                // interruption returns false.
                if (remoteMediaClient != null && MediaStatus.IDLE_REASON_FINISHED == remoteMediaClient.getIdleReason()) {
                    //finished playing cast video
                    return true;
                }
            }
        }
        return false;
    }

    void startNewVideo()
    {
        Log.d("PlayerService", "startNewVideo");
        // The flag brackets cleanup so the notification cancel it may cause leaves
        // hasBeenCancelledFromNotification unchanged.
        isCleaningPlayer = true;
        playerCleanup();
        isCleaningPlayer = false;

        // Saved resume point in seconds, or null when none is stored.
        Integer startAtPosition = VideoPosition.get(article.getId());
        Log.d("PlayerService", "startNewVideo prepare: "+article.getBestTitle()+", id:"+article.getId()+", pos:"+startAtPosition);

        // Each video gets a new session, since playerCleanup released the previous one.
        mediaSession = new MediaSessionCompat(this, "JewishTV");
        mediaSession.setActive(true);
        mediaSessionConnector = new MediaSessionConnector(mediaSession);
        // Every window index is described with the same current article's title, subtitle and
        // synopsis.
        mediaSessionConnector.setQueueNavigator(new TimelineQueueNavigator(mediaSession) {
            @Override
            public MediaDescriptionCompat getMediaDescription(Player player, int windowIndex) {
                MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
                builder.setTitle(article.getBestTitle());
                builder.setSubtitle(article.getSubtitle());
                builder.setDescription(article.getSynopsis());
                return builder.build();
            }
        });

        // On the cast path no notification manager is created; the media session drives the
        // CastPlayer.
        if (castAvailable && castPlayer.isCastSessionAvailable())
        {
            mediaSessionConnector.setPlayer(castPlayer);
            playCastVideo();
        }
        else
        {
            // 3. Create the source

            DataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(this, getString(R.string.app_name))).setTransferListener(BANDWIDTH_METER);

            // This is the MediaSource representing the media to be played.
            MediaSource videoSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(Defaults.prefs.getBoolean(Defaults.FORCE_LOW_QUALITY, false) ? article.getVideoURLSD() : article.bestVideoURL()));

            player.prepare(videoSource);
            player.setPlayWhenReady(true);
            // playerCleanup removed the listener, so adding it here keeps a single registration.
            player.addListener(playerEventListener);
            mediaSessionConnector.setPlayer(player);
            // Called after the player is attached so the notification and session token refer to
            // it.
            addNotificationManager();
            if (startAtPosition != null) {
                // Saved seconds become milliseconds: 125 seeks to 125000.
                player.seekTo(startAtPosition*1000);
            }

            boolean autoPlay = Defaults.prefs.getBoolean(Defaults.AUTOPLAY_ENABLED, true);
            // The override applies once: with override 42 and article 42, the video opens paused
            // and the override resets to 0, so a later start of article 42 follows the
            // AUTOPLAY_ENABLED setting again.
            if (overrideAutoPlayForArticleId > 0 && overrideAutoPlayForArticleId == article.getId())
            {
                overrideAutoPlayForArticleId = 0;
                autoPlay = false;
            }
            player.setPlayWhenReady(autoPlay);
        }
    }
    int overrideAutoPlayForArticleId = 0;


    void addNotificationManager()
    {
        Log.d("PlayerService", "addNotificationManager");
        final Context context = this;
        // The notification exists only in background mode; the low-importance channel avoids
        // sound, and the manager posts under id 1215.
        if (Defaults.prefs.getBoolean(Defaults.CONTINUE_PLAYING_IN_BACKGROUND, true)) {
            NotificationUtil.createNotificationChannel(this, "org.fenvotra.JewishTV.playernotificationchannel", R.string.notification_channel_name_background, 0, NotificationUtil.IMPORTANCE_LOW);
            this.playerNotificationManager = new PlayerNotificationManager(this, "org.fenvotra.JewishTV.playernotificationchannel", 1215, new PlayerNotificationManager.MediaDescriptionAdapter() {
                @Override
                public String getCurrentContentTitle(Player player) {
                    return article.getBestTitle();
                }

                @Override
                public PendingIntent createCurrentContentIntent(Player player) {
                    Intent showNowPlayingIntent = new Intent(getApplicationContext(), MainActivity.class);
                    showNowPlayingIntent.setAction(Intent.ACTION_MAIN);
                    showNowPlayingIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    showNowPlayingIntent.putExtra("article", article);
                    showNowPlayingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // FLAG_UPDATE_CURRENT replaces the extras with the current article, and
                    // SINGLE_TOP reuses a MainActivity instance already on top.
                    return PendingIntent.getActivity(getApplicationContext(), 0, showNowPlayingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                @Override
                public String getCurrentContentText(Player player) {
                    return article.getSubtitle();
                }

                @Override
                public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
                    // The screenshot loads asynchronously and reaches the notification through
                    // callback.onBitmap; returning null shows no large icon until then.
                    GlideApp.with(context)
                            .asBitmap()
                            .load(article.bestScreenshotURL())
                            .centerCrop()
                            .into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                    callback.onBitmap(bitmap);
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                }
                            });
                    return null;
                }
            }, new PlayerNotificationManager.NotificationListener() {
                @Override
                public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
                    Log.d("PlayerService", "onNotificationCancelled: " + notificationId + ", dismissedByUser:" + dismissedByUser);
                    // Cancels caused by startNewVideo's own cleanup are not recorded; the client
                    // reads the flag through the binder.
                    if (!isCleaningPlayer) {
                        hasBeenCancelledFromNotification = true;
                    }
                    if (castAvailable && castPlayer.isCastSessionAvailable()) {
                        castPlayer.stop();
                    }
                    // Leaves foreground state and removes the notification.
                    stopForeground(true);
                }

                @Override
                public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
                    Log.d("PlayerService", "onNotificationStarted: " + notificationId + ", ongoing:" + ongoing);
                    // Starting itself as a started service keeps it alive after clients unbind,
                    // and startForeground follows at once, as Android requires after
                    // startForegroundService.
                    ContextCompat.startForegroundService(context, new Intent(context, PlayerService.class));
                    Log.d("PlayerService", "notification.flags: " + notification.flags);
                    startForeground(notificationId, notification);
                }
            }, null, R.drawable.notification_icon, R.drawable.exo_notification_play, R.drawable.exo_notification_pause, R.drawable.exo_notification_stop,
                    R.drawable.exo_notification_rewind, R.drawable.exo_notification_fastforward, R.drawable.exo_notification_previous, R.drawable.exo_notification_next, null) {
                @Override
                protected int[] getActionIndicesForCompactView(List<String> actionNames, Player player) {
                    // Return the indices of the actions you want to show in compact view.
                    int pauseActionIndex = actionNames.indexOf("com.google.android.exoplayer.pause");
                    int playActionIndex = actionNames.indexOf("com.google.android.exoplayer.play");
                    if (pauseActionIndex != -1) {
                        return new int[]{pauseActionIndex, actionNames.indexOf("com.google.android.exoplayer.stop")};
                    } else if (playActionIndex != -1) {
                        return new int[]{playActionIndex, actionNames.indexOf("com.google.android.exoplayer.stop")};
                    } else
                        return new int[]{actionNames.indexOf("com.google.android.exoplayer.stop")};
                }
            };
            playerNotificationManager.setSmallIcon(R.drawable.notification_icon);
            // Index 0 of iconStyleable is the colour attribute; the notification is colourised
            // only when the current theme defines it.
            TypedArray typedStyle = getTheme().obtainStyledAttributes(null, R.styleable.iconStyleable, 0, 0);
            if (typedStyle.hasValue(0)) {
                int color = typedStyle.getColor(0, 0);
                playerNotificationManager.setColor(color);
                playerNotificationManager.setColorized(true);
            }
            // Typed arrays must be recycled after use.
            typedStyle.recycle();
            playerNotificationManager.setUseStopAction(true);
            // Only the local player is attached to the notification.
            playerNotificationManager.setPlayer(player);
        }

        // The background check also guarantees playerNotificationManager was created above, and
        // the token is given only when no cast session exists.
        if (Defaults.prefs.getBoolean(Defaults.CONTINUE_PLAYING_IN_BACKGROUND, true) && (!castAvailable || !castPlayer.isCastSessionAvailable())) {
            playerNotificationManager.setMediaSessionToken(mediaSession.getSessionToken());
        }
    }

    void playerCleanup()
    {
        Log.d("PlayerService", "playerCleanup");
        // Stops the position loop first, then detaches the listener and pauses both players, so
        // nothing logs during teardown.
        resetPositionTimer();
        if (player != null)
        {
            player.removeListener(playerEventListener);
            player.setPlayWhenReady(false);
        }
        if (castPlayer != null)
        {
            castPlayer.removeListener(playerEventListener);
            castPlayer.setPlayWhenReady(false);
        }
        if (mediaSession != null)
        {
            // The released session stays in the field until startNewVideo replaces it.
            mediaSession.release();
        }
        if (mediaSessionConnector != null)
        {
            mediaSessionConnector.setPlayer(null);
        }
        if (playerNotificationManager != null)
        {
            // Detaching the player removes the notification, which runs onNotificationCancelled.
            playerNotificationManager.setPlayer(null);
            playerNotificationManager = null;
        }
        // Clearing these makes the next video start a new log key and log on its first tick.
        lastPosition = 0;
        currentLogPK = null;
    }

    /**
     * One listener is shared by the local and cast players; playerCleanup removes it from both.
     */
    Player.Listener playerEventListener = new Player.Listener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if (getActivePlayer() == null) return;
            // An end is STATE_ENDED or a finished cast item; castAvailable is checked first so
            // getCastVideoEnded never touches a null castPlayer.
            if (playbackState != Player.STATE_ENDED && !(castAvailable && getCastVideoEnded(playbackState))) {
                if (!playWhenReady) {
                    System.out.println("Paused");
                    resetPositionTimer();
                    logPause();
                } else {
                    // Buffering with playWhenReady set logs nothing; play is logged and timed only
                    // once the player is ready and playing.
                    if (playbackState == Player.STATE_READY && getActivePlayer().getPlayWhenReady()) {
                        System.out.println("playing");
                        startPositionTimer();
                        logPlay();
                    }
                }
            } else {
                // Video ended
                VideoPosition.remove(article.getId());
                logFinished();
                resetPositionTimer();
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            System.out.println("Player Error");
            resetPositionTimer();
            logError();
        }
    };

    void playCastVideo()
    {
        // Removing before adding keeps the listener from being registered twice across repeated
        // calls.
        castPlayer.removeListener(playerEventListener);
        castPlayer.addListener(playerEventListener);

        long startAtPosition = player != null ? player.getCurrentPosition() : 0;
        // Local position in milliseconds: above 5 s the local player has moved on and casting
        // continues from there (42000 stays 42000); otherwise the saved seconds are used (125
        // becomes 125000, none becomes 0).
        if (startAtPosition > 5000)
        {
            // It is coming from local player
        }
        else
        {
            Integer positionInteger = VideoPosition.get(article.getId());
            startAtPosition = positionInteger != null ? positionInteger * 1000 : 0;
        }

        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        movieMetadata.putString(MediaMetadata.KEY_TITLE, article.getBestTitle());
        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, article.getSubtitle());
        movieMetadata.putString(MediaMetadata.KEY_ALBUM_ARTIST, article.getAuthorPublisher());
        movieMetadata.addImage(new WebImage(Uri.parse(article.bestScreenshotURL())));

        String videoURL = Defaults.prefs.getBoolean(Defaults.FORCE_LOW_QUALITY, false) ? article.getVideoURLSD() : article.bestVideoURL();
        // Without a URL nothing is loaded, though the listener stays attached.
        if (videoURL == null) return;

        MediaInfo mediaInfo = new MediaInfo.Builder(videoURL)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("video/x-unknown")
                .setMetadata(movieMetadata)
                .build();
        MediaQueueItem mediaItem = new MediaQueueItem.Builder(mediaInfo).build();
        // The start position is in milliseconds.
        castPlayer.loadItem(mediaItem, startAtPosition);
        castPlayer.setPlayWhenReady(true);
    }

    void startPositionTimer()
    {
        positionTimerEnabled = true;
        // A chain left from an earlier start is dropped, so only one reschedules itself.
        handler.removeCallbacksAndMessages(null);
        Runnable runnable = new Runnable() {
            public void run() {
                // resetPositionTimer only clears the flag, so a pending run sees false, does
                // nothing and stops rescheduling.
                if (positionTimerEnabled) {
                    updatePosition();
                    handler.postDelayed(this, PLAYBACK_UPDATE_TIME * 1000);
                }
            }
        };

        // The first update comes one interval (5 s) after playback starts.
        handler.postDelayed(runnable, PLAYBACK_UPDATE_TIME * 1000);
    }
    /**
     * Created with the service, so runnables run on the main thread.
     */
    private Handler handler = new Handler();
    private boolean positionTimerEnabled = false;

    void resetPositionTimer()
    {
        if (positionTimerEnabled)
        {
            positionTimerEnabled = false;
        }
        // Zero makes the first tick after a restart log even at the same second.
        lastPosition = 0;
    }

    void updatePosition()
    {
        if (getActivePlayer() == null) return;
        // Milliseconds become whole seconds: 65400 ms gives 65.
        int currentPosition = (int)(getActivePlayer().getCurrentPosition()/1000);
        // Ticks in the same second, such as while paused on the cast device, neither log nor save.
        if (currentPosition != lastPosition)
        {
            lastPosition = currentPosition;
            logPlay();
            int durationSecs = (int)(getActivePlayer().getDuration()/1000);
            // With a 600 s duration, second 300 is saved while 10 or 580 removes the saved
            // position.
            if (currentPosition >= POSITION_MINIMUM_TIME && currentPosition <= (durationSecs - POSITION_MAXIMUM_TIME))
                VideoPosition.set(article.getId(), currentPosition);
            else
                VideoPosition.remove(article.getId());
        }
    }

    void logPlay()
    {
        // The position goes in whole seconds with the current key (null at first); the reply key
        // is kept only without error and only if the article has not changed since.
        ApiService.sharedInstance.log(article.getId(), ApiService.LogEvent.Play, (int)(getActivePlayer() != null ? getActivePlayer().getCurrentPosition()/1000 : 0), currentLogPK, new ApiService.onLogResponseReceived() {
            @Override
            public void onResponse(String logPk, int articleId, ApiService.RequestError requestError, String errorMessage) {
                if (requestError == null && logPk != null && article.getId() == articleId) currentLogPK = logPk;
            }
        });
    }
    void logPause()
    {
        // Replies to Pause, Finished and Error events are ignored; they only pass the current key.
        ApiService.sharedInstance.log(article.getId(), ApiService.LogEvent.Pause, (int)(getActivePlayer() != null ? getActivePlayer().getCurrentPosition()/1000 : 0), currentLogPK, new ApiService.onLogResponseReceived() {
            @Override
            public void onResponse(String logPk, int articleId, ApiService.RequestError requestError, String errorMessage) {
            }
        });
    }
    void logFinished()
    {
        ApiService.sharedInstance.log(article.getId(), ApiService.LogEvent.Finished, (int)(getActivePlayer() != null ? getActivePlayer().getCurrentPosition()/1000 : 0), currentLogPK, new ApiService.onLogResponseReceived() {
            @Override
            public void onResponse(String logPk, int articleId, ApiService.RequestError requestError, String errorMessage) {
            }
        });
    }
    void logError()
    {
        ApiService.sharedInstance.log(article.getId(), ApiService.LogEvent.Error, (int)(getActivePlayer() != null ? getActivePlayer().getCurrentPosition()/1000 : 0), currentLogPK, new ApiService.onLogResponseReceived() {
            @Override
            public void onResponse(String logPk, int articleId, ApiService.RequestError requestError, String errorMessage) {
            }
        });
    }

    public class PlayerServiceBinder extends Binder
    {

        public PlayerServiceBinder() {
        }

        public SimpleExoPlayer getExoPlayerInstance() {
            return player;
        }
        public CastPlayer getCastPlayerInstance() { return castPlayer; }
        public boolean getHasBeenCancelled() {
            return hasBeenCancelledFromNotification;
        }
        public Article getArticle() { return article; }
        /**
         * Clears the flag and asks the service to stop; Android keeps it running while clients
         * stay bound.
         */
        public void resetHasBeenCancelled() {
            hasBeenCancelledFromNotification = false;
            stopSelf();
        }
    }
}
