/*
 * Plays one article's video and shows its details, related videos and comments, then moves on to
 * the next article when playback ends. onCreate reads the article from the intent. Each onResume
 * finds the player views, asks PlayerService to play the article (or shows a live-broadcast
 * countdown) and binds to that service, whose binder hands back the shared ExoPlayer and
 * CastPlayer; onPause unbinds and detaches them. loadData fetches related items, comments and the
 * next article in the program, and HeaderAdapter renders the rows once the counted requests
 * finish. A player listener shows a timed next-video overlay at the end of playback, and
 * playNextVideo swaps the article field and reloads everything in place.
 */
package org.fenvotra.jewishtv.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer2.BasePlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.fenvotra.jewishtv.GlideApp;
import org.fenvotra.jewishtv.R;
import org.fenvotra.jewishtv.adapters.ArticlesAdapter;
import org.fenvotra.jewishtv.api.ApiService;
import org.fenvotra.jewishtv.app.Analytics;
import org.fenvotra.jewishtv.fragments.HomeFragment;
import org.fenvotra.jewishtv.fragments.ListFragment;
import org.fenvotra.jewishtv.models.Article;
import org.fenvotra.jewishtv.models.Comment;
import org.fenvotra.jewishtv.services.PlayerService;
import org.fenvotra.jewishtv.utils.AtMostFit;
import org.fenvotra.jewishtv.utils.CommentIcon;
import org.fenvotra.jewishtv.utils.Defaults;
import org.fenvotra.jewishtv.utils.Utils;

/**
 * State is shared through fields: player and castPlayer come from the bound service, article and
 * nextArticle drive every load, and the adapter reads related and comments directly when binding.
 */
public class VideoViewActivity extends BaseActivity {
    /**
     * Holds the views of one comment row (view type 1); fillCommentCellData writes into these
     * fields.
     */
    private static class CommentViewHolder extends RecyclerView.ViewHolder {
        private final CommentIcon userCircle;
        private final TextView author;
        private final TextView location;
        private final TextView subject;
        private final TextView inResponseTo;
        private final TextView body;
        private final TextView date;
        private final Button replyButton;
        private final View responseSeparator;

        public CommentViewHolder(View itemView) {
            super(itemView);
            userCircle = itemView.findViewById(R.id.user_circle);
            author = itemView.findViewById(R.id.author);
            location = itemView.findViewById(R.id.location);
            subject = itemView.findViewById(R.id.subject);
            inResponseTo = itemView.findViewById(R.id.in_response_to);
            body = itemView.findViewById(R.id.body);
            date = itemView.findViewById(R.id.date);
            replyButton = itemView.findViewById(R.id.reply_button);
            responseSeparator = itemView.findViewById(R.id.response_separator);
        }
    }

    /**
     * Holds the trailing add-comment row (view type 2), which HeaderAdapter adds only when there
     * are three or more comments.
     */
    private static class AddCommentViewHolder extends RecyclerView.ViewHolder {
        private final Button buttonAddComment;

        public AddCommentViewHolder(View itemView) {
            super(itemView);
            buttonAddComment = itemView.findViewById(R.id.buttonAddComment);
        }
    }

    /**
     * Holds the header row (view type 0): article text, ad text and image, the horizontal
     * related-items list, and the list, share and comment buttons.
     */
    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView author;
        private final TextView description;
        private final TextView adTextField;
        private final TextView relatedTitle;
        private final RecyclerView relatedWheel;
        private final Button buttonAddToMyList;
        private final Button buttonShare;
        private final Button buttonAddComment;
        private final ImageView adImage;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            author = itemView.findViewById(R.id.author);
            description = itemView.findViewById(R.id.description);
            adTextField = itemView.findViewById(R.id.adTextField);
            relatedTitle = itemView.findViewById(R.id.relatedTitle);
            relatedWheel = itemView.findViewById(R.id.relatedWheel);
            buttonAddToMyList = itemView.findViewById(R.id.buttonAddToMyList);
            buttonShare = itemView.findViewById(R.id.buttonShare);
            buttonAddComment = itemView.findViewById(R.id.buttonAddComment);
            adImage = itemView.findViewById(R.id.adImage);
        }
    }

    ImageButton whiteXButton;
    View countdownContainer;
    TextView countdownDate;
    TextView countdownTime;
    ProgressBar nextVideoProgressBar;
    Button nextVideoCancelButton;
    TextView nextVideoTitle;

    ConstraintLayout videoContainer;
    ConstraintLayout mainVideoContainer;
    PlayerView playerView;
    FrameLayout relatedTable;
    ImageButton speedButton;
    /**
     * Ticks the broadcast countdown once a second; it is cancelled in disableCountdown and
     * onDestroy.
     */
    Timer countdownTimer;
    /**
     * Drives the next-video overlay every 100 ms; it is created in showNextVideoOverlay and
     * cancelled through hideNextVideoOverlay.
     */
    Timer nextVideoTimer;
    /**
     * Wall-clock millisecond time when the overlay appeared; updateNextVideoOverlay measures
     * elapsed time from it rather than counting timer ticks.
     */
    long nextVideoOverlayStartTime;
    /**
     * Length of the next-video countdown in seconds; the progress bar nears 100 at this point and
     * nextArticle starts just after.
     */
    static int NEXT_VIDEO_OVERLAY_TIME = 8; // seconds

    RecyclerView infoTable;
    ConstraintLayout nextVideoOverlay;
    HeaderAdapter headerAdapter;

    ImageView adBannerImage;
    LinearLayout castContainer;
    PlayerControlView castControls;
    ProgressBar infoTableLoadingIndicator;
    /**
     * Set in onCreate to a tag with a random suffix, so log lines from separate instances of this
     * activity can be told apart.
     */
    String LOG_TAG;
    /**
     * The article being shown; playNextVideo replaces it with nextArticle, and every request and
     * binding reads this field at the time it runs.
     */
    private Article article;
    /**
     * Related articles for the phone layout; null until loaded or when the request failed, and
     * passed as is to ArticlesAdapter.
     */
    private List<Article> related;
    /**
     * Null when not loaded or when the request failed; in that case HeaderAdapter shows only the
     * header row.
     */
    private List<Comment> comments;
    /**
     * Thumbnail loaded by loadBitmapAsync; cleared when moving to the next article.
     */
    private Bitmap bitmap;
    /**
     * Non-null once setupServiceConnection has run; onPause uses it to know there is a binding to
     * undo.
     */
    private ServiceConnection connection;
    /**
     * Article to play after the current one; nextInProgram or a related-item tap fills it, and
     * playNextVideo consumes it and sets it back to null.
     */
    private Article nextArticle;
    /**
     * True only when Google Play services report SUCCESS; it gates the use of CastContext, the
     * cast session listener and the cast menu button.
     */
    private boolean castAvailable = false;

    /**
     * Turns HTML into plain text for TextViews. Image tags are removed first with a non-greedy
     * pattern, so "<p>Hi<img src=a>there</p>" yields "Hithere" without the placeholder character
     * fromHtml would put in for the image; null yields an empty string.
     */
    public String stripHtml(String html) {
        if (html == null)
            return "";

        String parsed = null;
        // FROM_HTML_MODE_LEGACY exists from API 24; older releases use the one-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            parsed = Html.fromHtml(html.replaceAll("<img.+?>", ""), Html.FROM_HTML_MODE_LEGACY).toString();
        else
            parsed = Html.fromHtml(html.replaceAll("<img.+?>", "")).toString();

        return parsed;
    }

    /**
     * Speeds offered in the speed popup. order serves both as the menu item id and as the index
     * into values(), so it must equal each constant's declaration position: picking "1.25x" gives
     * id 3, and values()[3] is SPEED_1_25 with value 1.25f.
     */
    enum PlaybackSpeed {
        SPEED_0_5(0, "0.5x", 0.5f),
        SPEED_0_75(1, "0.75x", 0.75f),
        SPEED_1_0(2, "1.0x", 1.0f),
        SPEED_1_25(3, "1.25x", 1.25f),
        SPEED_1_5(4, "1.50x", 1.5f),
        ;

        private final String title;
        private final int order;
        private final float value;

        PlaybackSpeed(int order, String title, float value) {
            this.title = title;
            this.order = order;
            this.value = value;
        }
    }

    /**
     * Reads the article from the intent extras and finds the views; list setup, data loading and
     * player setup wait until the first onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOG_TAG = "VideoViewActivity/" + new Random().nextInt();

        Log.d(LOG_TAG, "onCreate");
        // The dark theme has to be applied before super.onCreate and setContentView so the
        // inflated views pick it up.
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            setTheme(R.style.AppTheme_Dark);
        }
        super.onCreate(savedInstanceState);

        // Casting is enabled only when Google Play services are available, and only then is the
        // shared CastContext fetched.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        castAvailable = (code == ConnectionResult.SUCCESS);
        if (castAvailable) {

            castContext = CastContext.getSharedInstance(this);
        }
        setContentView(R.layout.activity_videoview);

        // Without extras there is no article to show, so the activity closes before anything reads
        // article.
        if (getIntent().getExtras() == null) {
            finish();
            return;
        }
        article = (Article) getIntent().getExtras().getSerializable("article");
        // careful, this can be null!
        customApiParameter = getIntent().getExtras().getString("customApiParameter");
        // Defaults to 0 when the extra is missing; playCurrentArticle passes it to PlayerService
        // once.
        overrideAutoPlayForArticleId = getIntent().getExtras().getInt("overrideAutoPlayForArticleId", 0);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setElevation(0);
        }
        if (actionBar != null) {
            actionBar.setTitle(article.getBestTitle());
        }
        mainVideoContainer = findViewById(R.id.videoMainContainer);
        videoContainer = findViewById(R.id.videoContainer);
        infoTable = findViewById(R.id.infoTable);
        infoTableLoadingIndicator = findViewById(R.id.infoTableLoadingIndicator);
        nextVideoOverlay = findViewById(R.id.nextVideoOverlay);
        nextVideoTitle = findViewById(R.id.nextVideoTitle);
        nextVideoProgressBar = findViewById(R.id.nextVideoProgressBar);
        nextVideoCancelButton = findViewById(R.id.nextVideoCancelButton);
        whiteXButton = findViewById(R.id.whiteXButton);
        castContainer = findViewById(R.id.castContainer);
        castControls = findViewById(R.id.castControls);
        adBannerImage = findViewById(R.id.adBannerImage);
        // relatedTable exists only in the tablet arrangement, where a ListFragment supplies the
        // related items instead of the header's list.
        if (isTablet()){
            relatedTable = findViewById(R.id.relatedTable);
        }
        // Reports the screen and a view_item event for this article.
        Analytics.Companion.from(this).setScreenName("video", this);
        Analytics.Companion.from(this).sendEventForItem("view_item", article);
    }

    /**
     * Runs on every onResume, after initialSetup on the first one. It finds the player views, asks
     * PlayerService to play the article or shows the broadcast countdown, then binds to the
     * service so its players can be attached to the views.
     */
    void startResumePlayer() {
        setupPlayer();
        playOrShowCountdown();
        setupServiceConnection();
    }

    /**
     * Runs only on the first onResume: gives infoTable its layout manager, applies the orientation
     * layout and starts loadData.
     */
    void initialSetup(){
        setupTables();
        orientationAdjustment();
        loadData();
    }

    /**
     * Creates a fresh ServiceConnection and binds PlayerService, creating the service if needed;
     * onPause unbinds this same connection object.
     */
    void setupServiceConnection(){
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(LOG_TAG, "onServiceConnected");
                // Only the service's own binder type is accepted; the setup is posted to the main
                // looper so the view changes in setupPlayerFromServiceConnection run there.
                if (service instanceof PlayerService.PlayerServiceBinder) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            playerServiceBinder = (PlayerService.PlayerServiceBinder) service;
                            setupPlayerFromServiceConnection();
                        }
                    });
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(LOG_TAG, "onServiceDisconnected");
                System.out.println("onServiceDisconnected");
                // Losing the service takes its players with it, so the references are dropped and
                // the activity closes instead of keeping views bound to those players.
                player = null;
                castPlayer = null;
                finish();
            }

            @Override
            public void onBindingDied(ComponentName name) {
                Log.d(LOG_TAG, "onBindingDied");
            }

            @Override
            public void onNullBinding(ComponentName name) {
                Log.d(LOG_TAG, "onNullBinding");
            }

        };

        // The result is only logged.
        boolean serviceBoundSuccessfuly = bindService(new Intent(this, PlayerService.class), connection, Context.BIND_AUTO_CREATE);
        Log.d(LOG_TAG, "serviceBoundSuccessfuly: " + serviceBoundSuccessfuly);
    }

    /**
     * Takes the service's ExoPlayer and CastPlayer and attaches whichever applies. When a cast
     * session already exists it switches to cast mode and returns early, so the local PlayerView
     * gets no player and the event listener is not added. Otherwise the listener is removed before
     * it is added, so repeated resumes leave this listener registered once.
     */
    void setupPlayerFromServiceConnection() {
        player = playerServiceBinder.getExoPlayerInstance();
        castPlayer = playerServiceBinder.getCastPlayerInstance();

        castControls.setPlayer(castPlayer);
        if (castAvailable) {
            // Switches views when a cast session starts or ends, and sends PlayerService an intent
            // with playPauseAction 1 each time.
            castPlayer.setSessionAvailabilityListener(new SessionAvailabilityListener() {
                @Override
                public void onCastSessionAvailable() {
                    Log.d(LOG_TAG, "onCastSessionAvailable");
                    enableCastMode();
                    Intent intent = new Intent(getApplicationContext(), PlayerService.class);
                    intent.putExtra("playPauseAction", 1);
                    startService(intent);
                }

                @Override
                public void onCastSessionUnavailable() {
                    Log.d(LOG_TAG, "onCastSessionUnavailable");
                    disableCastMode();
                    Intent intent = new Intent(getApplicationContext(), PlayerService.class);
                    intent.putExtra("playPauseAction", 1);
                    startService(intent);
                }
            });
            if (castPlayer.isCastSessionAvailable()) {
                enableCastMode();
                return;
            }
        }
        playerView.setPlayer(player);
        playerView.setKeepScreenOn(true);

        player.removeListener(playerEventListener);
        player.addListener(playerEventListener);
    }

    /**
     * Cast mode shows the cast controls in place of the local player.
     */
    void enableCastMode() {
        // INVISIBLE keeps playerView's size in the layout, unlike the GONE used for castContainer
        // in disableCastMode.
        playerView.setVisibility(View.INVISIBLE);
        castContainer.setVisibility(View.VISIBLE);
        castControls.setPlayer(castPlayer);
        castControls.show();
    }

    /**
     * Reverses enableCastMode and reattaches the local player to playerView.
     */
    void disableCastMode() {
        castContainer.setVisibility(View.GONE);
        playerView.setVisibility(View.VISIBLE);
        playerView.setPlayer(player);
    }

    /**
     * Picks the player that commands go to. The CastPlayer wins while a cast session is available,
     * the local player is used otherwise, and the CastPlayer is used when there is no local
     * player; the result is null when neither has come from the service.
     */
    BasePlayer getActivePlayer() {
        if (player != null) {
            if (castPlayer != null && castPlayer.isCastSessionAvailable())
                return castPlayer;
            return player;
        } else {
            return castPlayer;
        }
    }

    /**
     * Undoes what onResume set up. It stops the overlay, removes the event listener from both
     * players, unbinds the service and leaves full screen, and it stops playback when the
     * background-playing preference is off.
     */
    @Override
    protected void onPause() {
        Log.d(LOG_TAG, "onPause");
        super.onPause();
        // connection is only set once onResume has bound the service, so the unbind runs only when
        // there is a binding.
        if (connection != null) {

            hideNextVideoOverlay();
            if (player != null) {
                player.removeListener(playerEventListener);
            }
            if (castPlayer != null) {
                castPlayer.removeListener(playerEventListener);
            }
            unbindService(connection);
        }

        // Full screen lives in a separate dialog holding playerView, so it is closed before the
        // activity leaves the foreground.
        if (playerFullScreen) {
            closeFullScreenDialog();
        }

        // When the local player is playing and the background-playing preference (default true) is
        // off, PlayerService gets playPauseAction 0. The flag then makes the next onResume set
        // playWhenReady again.
        if (player != null && player.getPlayWhenReady() && !Defaults.prefs.getBoolean(Defaults.CONTINUE_PLAYING_IN_BACKGROUND, true)) {
            Intent intent = new Intent(this, PlayerService.class);
            intent.putExtra("playPauseAction", 0);
            startService(intent);
            wasPlayingBeforePause = true;
        }

        // The players belong to the service and outlive this activity, so the views let go of them
        // here, and setupPlayerFromServiceConnection attaches them again.
        playerView.setPlayer(null);
        castControls.setPlayer(null);
    }

    /**
     * Set when onPause stopped playback; the next onResume clears it and restarts the active
     * player.
     */
    boolean wasPlayingBeforePause = false;

    @Override
    protected void onResume() {
        Log.d(LOG_TAG, "onResume");
        super.onResume();
        // activityCreated guards the one-time setup; later resumes only repeat the player steps.
        if (activityCreated == false) {
            initialSetup();
            activityCreated = true;
        }
        startResumePlayer();
        // getActivePlayer may still be null here because the service binding completes
        // asynchronously; then nothing is restarted.
        if (wasPlayingBeforePause) {
            wasPlayingBeforePause = false;
            if (getActivePlayer() != null) {
                getActivePlayer().setPlayWhenReady(true);
            }
        }
    }

    /**
     * Stops the countdown timer, whose task would otherwise keep posting updates to this activity.
     */
    @Override
    protected void onDestroy() {

        Log.d(LOG_TAG, "onDestroy isFinishing:" + isFinishing());
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        Log.d(LOG_TAG, "onStop isFinishing:" + isFinishing());
        super.onStop();
    }

    /**
     * Only the article is saved; onRestoreInstanceState puts it back if the field is empty.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(LOG_TAG, "onSaveInstanceState");
        outState.putSerializable("article", article);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
        if (article == null) {
            article = (Article) savedInstanceState.getSerializable("article");
        }
    }


    /**
     * When the window regains focus and the service reports it was cancelled, the flag is reset. A
     * new VideoViewActivity is then started for the same article, with
     * overrideAutoPlayForArticleId set to its id so it reaches PlayerService on the first play.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(LOG_TAG, "onWindowFocusChanged hasFocus:" + hasFocus);
        if (hasFocus) {
            if (playerServiceBinder != null) {
                if (playerServiceBinder.getHasBeenCancelled()) {
                    playerServiceBinder.resetHasBeenCancelled();
                    Intent intent = new Intent(getApplicationContext(), VideoViewActivity.class);
                    intent.putExtra("article", article);
                    intent.putExtra("article_id", article.getId());
                    intent.putExtra("overrideAutoPlayForArticleId", article.getId());
                    startActivity(intent);
                }
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }


    /**
     * Loads everything that depends on article. The info table stays hidden until related items
     * and comments arrive, the next article in the program is requested, and the thumbnail and ad
     * banner are loaded. playNextVideo calls this again after changing article.
     */
    void loadData() {
        hideInfoTable();
        loadRelatedVideosAndComments();

        ApiService.sharedInstance.nextInProgram(article.getId(), customApiParameter, new ApiService.onArticleResponseReceived() {
            @Override
            public void onResponse(Article article, ApiService.RequestError error, String errorMessage) {
                // A failed response leaves nextArticle as it was. After playNextVideo that value
                // is null, so no next-video overlay can appear until a response arrives.
                if (article != null) {
                    nextArticle = article;
                }
            }
        });

        loadBitmapAsync();
        loadAdBannerImage();
    }

    /**
     * Sets how many responses must arrive before dataLoaded runs. On a phone that is 2, for
     * related items and comments; on a tablet it is 1, for comments, because a ListFragment in
     * relatedTable loads the related items itself.
     */
    void loadRelatedVideosAndComments() {
        if (isTablet()){
            numberOfTasksLeft = 1;
        } else {
            numberOfTasksLeft = 2;
        }
        if (!isTablet()){
            ApiService.sharedInstance.related(article.getId(), customApiParameter, new ApiService.onArticlesResponseReceived() {
                @Override
                public void onResponse(List<Article> _related, ApiService.RequestError error, String errorMessage) {
                    // On error related becomes null instead of keeping the previous article's
                    // list, and the count still drops so the table is shown.
                    if (error == null) {
                        related = _related;
                    } else {
                        related = null;
                    }
                    asyncTaskCompleted();
                }
            });
        } else {
            Bundle args = new Bundle();
            args.putSerializable("mode", ListFragment.ListMode.Related);
            args.putBoolean("allowSharing", true);
            args.putBoolean("allowAddingToMyList", true);
            args.putInt("articleID", article.getId());
            args.putString("customApiParameter", customApiParameter);

            ListFragment frag = new ListFragment();
            frag.setArguments(args);
            // Picking a related item stops the local player and plays that item at once, in place
            // of the queued next article.
            frag.assignCallback(new ListFragment.OnArticleClicked() {
                @Override
                public void onArticleClicked(Article article) {
                    if (player != null && player.getPlayWhenReady()){
                        player.setPlayWhenReady(false);
                    }

                    nextArticle = article;
                    playNextVideo();
                }
            });
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            // replace swaps out any ListFragment left from a previous article.
            transaction.replace(R.id.relatedTable, frag);
            transaction.commit();
        }

        // Each completion, success or failure, counts down toward dataLoaded; with a null list the
        // adapter shows the header only.
        ApiService.sharedInstance.comments(article.getId(), new ApiService.onCommentsResponseReceived() {
            @Override
            public void onResponse(List<Comment> _comments, ApiService.RequestError error, String errorMessage) {
                if (error == null) {
                    comments = _comments;
                } else {
                    comments = null;
                }
                asyncTaskCompleted();
            }
        });
    }

    /**
     * Outstanding responses for the current load; loadRelatedVideosAndComments resets it and
     * asyncTaskCompleted decrements it.
     */
    int numberOfTasksLeft = 2;

    /**
     * Decrements the counter and builds the table when it reaches zero; it is synchronized so two
     * callbacks cannot both act on the same count. With 2 pending, the first response leaves 1 and
     * the second triggers dataLoaded.
     */
    synchronized void asyncTaskCompleted() {
        if (--numberOfTasksLeft == 0) {
            dataLoaded();
        }
    }

    /**
     * A new HeaderAdapter is built for each load; it reads article, related and comments from the
     * activity when binding.
     */
    void dataLoaded() {
        showInfoTable();
        headerAdapter = new HeaderAdapter(this);
        infoTable.setAdapter(headerAdapter);
    }

    /**
     * Forwarded unchanged to the related, nextInProgram and ListFragment requests; it may be null.
     */
    String customApiParameter;
    int overrideAutoPlayForArticleId = 0;

    /**
     * Shows the banner only for a non-blank URL. Glide loads it with a crossfade and scales it
     * with AtMostFit, and a click opens the link URL in a browser when one is set.
     */
    void loadAdBannerImage() {
        if (article.getAdBannerImageURL() == null || isEmpty(article.getAdBannerImageURL())) {
            adBannerImage.setVisibility(View.GONE);
        } else {
            adBannerImage.setVisibility(View.VISIBLE);
            // The override size is the smallest screen width in dp when that is at least 600,
            // otherwise 0; a 411 dp phone gets 0 and a 600 dp tablet gets 600.
            GlideApp.with(getApplicationContext())
                    .load(article.getAdBannerImageURL())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            orientationAdjustment();
                            return false;
                        }
                    })
                    .override(getResources().getConfiguration().smallestScreenWidthDp >= 600 ? getResources().getConfiguration().smallestScreenWidthDp : 0)
                    .downsample(DownsampleStrategy.AT_LEAST)
                    .transform(new MultiTransformation<Bitmap>(new AtMostFit()))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(adBannerImage);
            if (article.getAdBannerLinkURL() != null && !isEmpty(article.getAdBannerLinkURL())) {
                adBannerImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openInBrowser(article.getAdBannerLinkURL());
                    }
                });
            }

        }

    }

    /**
     * Fetches the small thumbnail as a center-cropped bitmap into the bitmap field. Nothing
     * happens when the URL is null, and onLoadCleared leaves the field untouched.
     */
    void loadBitmapAsync() {
        String imageURL = article.getThumbnailSmallURL();
        if (imageURL != null) {
            GlideApp.with(getApplicationContext())
                    .asBitmap()
                    .load(imageURL)
                    .centerCrop()
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            bitmap = resource;
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });
        }
    }

    /**
     * Both players are owned by PlayerService and arrive through the binder; they are null until
     * the service connects and again after it disconnects.
     */
    SimpleExoPlayer player;
    CastContext castContext;
    CastPlayer castPlayer;
    /**
     * Set on the main thread after onServiceConnected; onWindowFocusChanged uses it to read the
     * service's cancelled flag.
     */
    PlayerService.PlayerServiceBinder playerServiceBinder = null;

    /**
     * Called on each resume, so the full-screen dialog and the control listeners are recreated
     * every time playerView is looked up.
     */
    private void setupPlayer() {

        playerView = findViewById(R.id.videoView);

        initFullScreenDialog();
        initFullScreenButton();
        initSpeedButton();
    }

    /**
     * False until the first onResume has run initialSetup.
     */
    boolean activityCreated = false;

    /**
     * A broadcast that has not started shows the countdown instead of playing. Any other article,
     * including a broadcast with any other status, is sent to the service.
     */
    void playOrShowCountdown() {
        if (article.isBroadcast()) {
            if (article.broadcastStatus() == Article.BroadcastStatus.NOT_STARTED) {
                enableCountdown();

            } else {
                playCurrentArticle();
            }
        } else {
            playCurrentArticle();
        }
    }

    /**
     * Playback itself happens in PlayerService: this sends the service the article and its id,
     * after setting the static HomeFragment.FORCE_RELOAD flag.
     */
    void playCurrentArticle() {
        HomeFragment.FORCE_RELOAD = true;

        Intent intent = new Intent(VideoViewActivity.this, PlayerService.class);
        intent.putExtra("article", article);
        intent.putExtra("article_id", article.getId());
        intent.putExtra("overrideAutoPlayForArticleId", overrideAutoPlayForArticleId);
        // The override is sent once and then cleared, so later plays in this activity, such as the
        // next article, go out with 0.
        overrideAutoPlayForArticleId = 0;
        startService(intent);


    }

    /**
     * Hides the player and shows the countdown, updating it at once and then every second. Timer
     * tasks run on a background thread, so each tick posts updateCountdown to the UI thread.
     */
    void enableCountdown() {
        playerView.setVisibility(View.INVISIBLE);

        countdownContainer = findViewById(R.id.countdownContainer);
        countdownDate = findViewById(R.id.countdownDate);
        countdownTime = findViewById(R.id.countdownTime);
        countdownContainer.setVisibility(View.VISIBLE);

        updateCountdown();
        TimerTask countdownTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateCountdown();
                    }
                });
            }
        };
        // onResume runs this again, so the timer of an earlier resume is cancelled first.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new Timer();
        countdownTimer.schedule(countdownTask, 1000, 1000);
    }

    /**
     * Called by updateCountdown once the start time is reached: it stops the timer, swaps the
     * countdown for the player and starts playback.
     */
    void disableCountdown() {
        playerView.setVisibility(View.VISIBLE);
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        countdownContainer.setVisibility(View.INVISIBLE);
        playCurrentArticle();
    }

    /**
     * Each tick either fills in the date and remaining time or, once getTimeToStart reports the
     * start, ends the countdown and plays.
     */
    void updateCountdown() {
        Article.BroadcastStartDateResult result = article.generateBroadcastCountdown(true);

        if (result.getTimeToStart()) {
            disableCountdown();
        } else {
            countdownDate.setText(article.generateBroadcastStartDate());
            countdownTime.setText(result.getCountdown());
        }
    }

    /**
     * Shows the post-comment dialog. inResponseTo is the author being answered (null for a
     * top-level comment) and parentID is the replied comment's id (0 for top level); both go into
     * the posted Comment.
     */
    void openCommentDialog(String inResponseTo, int parentID) {
        LayoutInflater inflater = getLayoutInflater();
        final View commentDialogLayout = inflater.inflate(R.layout.dialog_postcomment, null);
        TextView title = commentDialogLayout.findViewById(R.id.title);
        // The layout's default title stays for top-level comments.
        if (inResponseTo != null) {
            title.setText("Reply");
        }
        final ImageButton buttonClose = commentDialogLayout.findViewById(R.id.XButton);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(commentDialogLayout)
                .setPositiveButton("Submit",
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // replaced below so that invalid input keeps the dialog open
                            }
                        })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        System.out.println("Clicked Cancel");
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                    }
                })
                .create();

        Analytics.Companion.from(this).setScreenName("add_comment", this);

        // The dialog must be shown before getButton returns the positive button, which is why the
        // submit listener is installed after show.
        dialog.show();
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button buttonSubmit = dialog.getButton(Dialog.BUTTON_POSITIVE);
        // This listener replaces the builder's one, so returning early keeps the dialog open; the
        // dialog is dismissed only once a request has been sent.
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText editTextName = commentDialogLayout.findViewById(R.id.name);
                final String commentName = editTextName.getText().toString();

                EditText editTextLocation = commentDialogLayout.findViewById(R.id.location);
                final String commentLocation = editTextLocation.getText().toString();

                EditText editTextEmail = commentDialogLayout.findViewById(R.id.email);
                final String commentEmail = editTextEmail.getText().toString();

                CheckBox checkBoxOptIn = commentDialogLayout.findViewById(R.id.optin);
                final boolean commentOptIn = checkBoxOptIn.isChecked();

                CheckBox checkBoxSubscribe = commentDialogLayout.findViewById(R.id.subscribe);
                final boolean commentSubscribe = checkBoxSubscribe.isChecked();

                EditText editTextComment = commentDialogLayout.findViewById(R.id.comment);
                final String commentContent = editTextComment.getText().toString();

                // Checks run in the order name, email, comment, then email format, and stop at the
                // first failure with a toast; location and the two checkboxes are optional.
                if (isEmpty(commentName)) {
                    Toast toast = Toast.makeText(getApplicationContext(), "You must enter your name", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }

                if (isEmpty(commentEmail)) {
                    Toast toast = Toast.makeText(getApplicationContext(), "You must enter your email", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }

                if (isEmpty(commentContent)) {
                    Toast toast = Toast.makeText(getApplicationContext(), "You must enter a comment", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }

                if (!isValidEmail(commentEmail)) {
                    Toast toast = Toast.makeText(getApplicationContext(), "You must enter a valid email address", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }

                // The request is started from a UI-thread runnable. The dialog is dismissed right
                // after, before the server answers, and a toast reports the result later.
                VideoViewActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final Comment comment = new Comment();
                        comment.inResponseTo = inResponseTo;
                        comment.parentId = parentID;
                        comment.author = commentName;
                        comment.location = commentLocation;
                        comment.body = commentContent;

                        // Name and email are passed apart from the Comment, which carries the
                        // author, location, body and reply fields.
                        ApiService.sharedInstance.postComment(article.getId(), commentName, commentEmail, comment, commentOptIn, commentSubscribe, new ApiService.onPostCommentResponseReceived() {
                            @Override
                            public void onResponse(ApiService.RequestError error, String errorMessage) {
                                if (error == null) {
                                    Toast toast = Toast.makeText(getBaseContext(), "Comment submitted for approval", Toast.LENGTH_SHORT);
                                    toast.show();
                                } else {
                                    Toast toast = Toast.makeText(getBaseContext(), "Comment submission failed", Toast.LENGTH_SHORT);
                                    toast.show();
                                }

                            }
                        });
                    }
                });

                dialog.dismiss();
            }
        });
    }

    /**
     * True for null or whitespace-only text, so "  " counts as empty while " a " does not.
     */
    static boolean isEmpty(String string) {
        if (string == null) return true;
        if (string.trim().length() < 1) return true;
        return false;
    }

    static boolean isValidEmail(String string) {
        if (string == null) return false;
        return Patterns.EMAIL_ADDRESS.matcher(string).matches();
    }

    private void setupTables() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        infoTable.setLayoutManager(layoutManager);
    }

    /**
     * Chooses between the phone and tablet arrangements used by the loading, binding and
     * orientation code.
     */
    public boolean isTablet() {
        return false;
    }

    /**
     * Lays out the info table as a header row, then one row per comment, then a final add-comment
     * row when there are three or more comments. View types are 0 for the header, 1 for a comment
     * and 2 for add-comment.
     */
    private class HeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Activity activity;

        public HeaderAdapter(Activity activity) {
            this.activity = activity;
        }

        /**
         * Position 0 is the header. The last position is the add-comment row only when the count
         * is at least 5, which getItemCount yields only for three or more comments. With 3
         * comments the count is 5, positions 1 to 3 are comments and position 4 is type 2; with 2
         * comments the count is 3 and position 2 is a comment.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            } else if (position == getItemCount() - 1 && getItemCount() >= 5) {
                return 2;
            } else {
                return 1;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if (viewType == 0) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.info_table_header, parent, false);
                return new HeaderViewHolder(v);
            } else if (viewType == 2) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.info_table_add_comment, parent, false);
                return new AddCommentViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.info_table_comment, parent, false);
                return new CommentViewHolder(v);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Each row reads the activity fields article, related and comments at the moment it is
            // bound.
            switch (holder.getItemViewType()) {
                case 0:
                    HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                    headerViewHolder.title.setText(article.getTitleAndSubtitle());
                    headerViewHolder.author.setText(article.getAuthorPublisher());
                    Log.d("videoViewActivity", article.getAuthorPublisher() != null ? article.getAuthorPublisher() : "no author");
                    String description = "";
                    // An empty or missing synopsis leaves the description blank without running
                    // stripHtml.
                    if (article.getSynopsis() != null && article.getSynopsis().length() > 0){
                        description = stripHtml(article.getSynopsis());
                    }
                    headerViewHolder.description.setText(description);

                    // On phones the header hosts a horizontal related-items list; on tablets that
                    // list and its title are hidden because relatedTable shows the related items.
                    if (!isTablet()) {
                        LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext(), LinearLayoutManager.HORIZONTAL, false);
                        headerViewHolder.relatedWheel.setLayoutManager(layoutManager);

                        ArticlesAdapter relatedWheelAdapter = new ArticlesAdapter(activity, related, new ArticlesAdapter.OnArticleClicked() {
                            @Override
                            public void onArticleClicked(Article article) {
                                if (player != null && player.getPlayWhenReady()){
                                    player.setPlayWhenReady(false);
                                }

                                nextArticle = article;
                                playNextVideo();
                            }
                        });
                        headerViewHolder.relatedWheel.setAdapter(relatedWheelAdapter);
                    } else {
                        headerViewHolder.relatedWheel.setVisibility(View.GONE);
                        headerViewHolder.relatedTitle.setVisibility(View.GONE);
                    }

                    // Ad text is hidden when blank; a link URL underlines it and makes a tap open
                    // the link.
                    if (article.getAdText() == null || isEmpty(article.getAdText())) {
                        headerViewHolder.adTextField.setVisibility(View.GONE);
                    } else {
                        headerViewHolder.adTextField.setVisibility(View.VISIBLE);
                        headerViewHolder.adTextField.setText(article.getAdText());
                        if (article.getAdTextLinkURL() != null && !isEmpty(article.getAdTextLinkURL())) {
                            headerViewHolder.adTextField.setPaintFlags(headerViewHolder.adTextField.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                            headerViewHolder.adTextField.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    openInBrowser(article.getAdTextLinkURL());
                                }
                            });
                        }
                    }
                    // The ad image is sized from its view's current width and scaled with
                    // AtMostFit; a non-blank link URL makes a tap open it in the browser.
                    if (article.getAdImageURL() == null || isEmpty(article.getAdImageURL())) {
                        headerViewHolder.adImage.setVisibility(View.GONE);
                    } else {
                        headerViewHolder.adImage.setVisibility(View.VISIBLE);
                        GlideApp.with(getApplicationContext())
                                .load(article.getAdImageURL())
                                .override(headerViewHolder.adImage.getWidth())
                                .downsample(DownsampleStrategy.AT_LEAST)
                                .transform(new MultiTransformation<Bitmap>(new AtMostFit()))
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(headerViewHolder.adImage);

                        if (article.getAdLinkURL() != null && !isEmpty(article.getAdLinkURL())) {
                            headerViewHolder.adImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    openInBrowser(article.getAdLinkURL());
                                }
                            });
                        }


                    }

                    headerViewHolder.buttonAddToMyList.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            addToMyList();
                        }
                    });

                    headerViewHolder.buttonShare.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            share();
                        }
                    });
                    // The header button and the trailing row both open the dialog for a top-level
                    // comment.
                    headerViewHolder.buttonAddComment.setVisibility(View.VISIBLE);
                    headerViewHolder.buttonAddComment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openCommentDialog(null, 0);

                        }
                    });
                    break;
                case 1:
                    CommentViewHolder commentViewHolder = (CommentViewHolder) holder;
                    // Row positions are shifted by one for the header, so position 1 shows
                    // comments.get(0).
                    Comment comment = comments.get(position - 1);
                    fillCommentCellData(commentViewHolder, comment);
                    break;
                case 2:
                    AddCommentViewHolder addCommentViewHolder = (AddCommentViewHolder) holder;
                    addCommentViewHolder.buttonAddComment.setVisibility(View.VISIBLE);
                    addCommentViewHolder.buttonAddComment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openCommentDialog(null, 0);
                        }
                    });
                    break;
            }
        }

        /**
         * Returns 1 when comments are missing, header plus comments for fewer than three, and one
         * more row for add-comment from three up: 0 comments give 1, 2 give 3, 3 give 5.
         */
        @Override
        public int getItemCount() {
            if (comments == null) return 1;
            if (comments.size() >= 3) return comments.size() + 2;
            return comments.size() + 1;
        }


    }


    /**
     * Fills one comment row. The subject, the in-response-to line and the body are hidden when
     * empty. A reply gets a separator and an INVISIBLE avatar circle, which keeps the circle's
     * space in the row.
     */
    private void fillCommentCellData(CommentViewHolder holder, final Comment comment) {
        holder.author.setText(comment.author);
        holder.userCircle.name = comment.author;
        holder.userCircle.isAdmin = comment.isAdminComment;
        holder.location.setText(comment.location);
        holder.date.setText(comment.generateStringDate());

        holder.subject.setText(comment.subject);
        if (comment.subject == null || comment.subject.length() <= 0) {
            holder.subject.setVisibility(View.GONE);
        } else {
            holder.subject.setVisibility(View.VISIBLE);
        }

        if (comment.inResponseTo == null || comment.inResponseTo.length() <= 0) {
            holder.inResponseTo.setText("");
            holder.inResponseTo.setVisibility(View.GONE);
        } else {
            holder.inResponseTo.setVisibility(View.VISIBLE);
            holder.inResponseTo.setText("in response to " + comment.inResponseTo + ":");
        }
        // stripHtml turns null into an empty string, so the text is set before the visibility
        // check on the raw body.
        holder.body.setText(stripHtml(comment.body));
        if (comment.body == null || comment.body.length() <= 0) {
            holder.body.setVisibility(View.GONE);
        } else {
            holder.body.setVisibility(View.VISIBLE);
        }

        if (comment.isReply()) {
            holder.responseSeparator.setVisibility(View.VISIBLE);
            holder.userCircle.setVisibility(View.INVISIBLE);
        } else {
            holder.responseSeparator.setVisibility(View.GONE);
            holder.userCircle.setVisibility(View.VISIBLE);
        }


        holder.replyButton.setVisibility(View.VISIBLE);
        // Reply passes the comment's author and id, so the new comment is posted as a reply to it.
        holder.replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCommentDialog(comment.author, comment.id);
            }
        });
    }


    /**
     * These three helpers delegate to Utils with this activity as the context.
     */
    void addToMyList() {
        Utils.addToMyList(article, this);
    }

    void share() {
        Utils.share(article, this);

    }

    void openInBrowser(String url) {
        Utils.openInBrowser(this, url);
    }


    /**
     * Adds the cast route button to the player menu only when Play services allow casting.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_player, menu);
        if (castAvailable) {
            CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item);
        }
        return true;
    }

    /**
     * Shown while loadData waits for responses; dataLoaded reverses it.
     */
    void hideInfoTable() {
        infoTable.setVisibility(View.INVISIBLE);
        infoTableLoadingIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * Scrolls the table toward its start, then fades it in over 500 ms from alpha 0.
     */
    void showInfoTable() {
        infoTableLoadingIndicator.setVisibility(View.INVISIBLE);
        infoTable.smoothScrollToPosition(-10);
        infoTable.setAlpha(0);
        infoTable.setVisibility(View.VISIBLE);
        infoTable.animate().setDuration(500).alpha(1f);
    }

    /**
     * Starts the next-video countdown. It resets the bar, shows nextArticle's title, hides the
     * player controls and runs updateNextVideoOverlay every 100 ms from now, and both the cancel
     * button and the white X stop it through cancelNextVideo. nextArticle's title is read here, so
     * the caller checks it first.
     */
    void showNextVideoOverlay() {
        Log.d(LOG_TAG, "showNextVideoOverlay");

        nextVideoProgressBar.setProgress(0);
        nextVideoTitle.setText(nextArticle.getBestTitle());
        nextVideoOverlay.setVisibility(View.VISIBLE);

        playerView.hideController();
        final TimerTask completionTimerTask = new TimerTask() {
            @Override
            public void run() {
                updateNextVideoOverlay();
            }
        };

        nextVideoCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                cancelNextVideo();
            }
        });

        whiteXButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelNextVideo();
            }
        });
        nextVideoOverlayStartTime = System.currentTimeMillis();
        nextVideoTimer = new Timer();
        nextVideoTimer.schedule(completionTimerTask, 0, 100);
    }

    /**
     * Runs on the timer thread. With 2 seconds elapsed the bar is set to floor(2 / 8 × 100) = 25;
     * once more than 8 seconds have passed, showNextVideo is called instead of updating the bar.
     */
    void updateNextVideoOverlay() {
        // see when the timer passed and set the progressbar %
        double timeElapsed = System.currentTimeMillis() - nextVideoOverlayStartTime;
        double secondsElapsed = timeElapsed / 1000.0; // milli seconds to seconds
        if (secondsElapsed > NEXT_VIDEO_OVERLAY_TIME) {
            showNextVideo();
        } else {
            double percentageElapsed = secondsElapsed / NEXT_VIDEO_OVERLAY_TIME * 100.0;
            final int percentageElapsedInt = (int) Math.floor(percentageElapsed);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    nextVideoProgressBar.setProgress(percentageElapsedInt);
                }
            });
        }

    }

    /**
     * Posts its work to the UI thread because callers include the timer thread. Cancelling and
     * clearing nextVideoTimer there stops further ticks, and then the overlay is hidden.
     */
    void hideNextVideoOverlay() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (nextVideoTimer != null) {
                    Log.d(LOG_TAG, "uiThread-nextVideoTimer.cancel");
                    nextVideoTimer.cancel();
                    nextVideoTimer = null;
                }
                nextVideoOverlay.setVisibility(View.INVISIBLE);
            }
        });

    }

    /**
     * Stops the countdown without advancing: the overlay goes away, and the local player is
     * stopped and rewound to the start of the finished video.
     */
    void cancelNextVideo() {
        hideNextVideoOverlay();
        if (player != null) {
            player.setPlayWhenReady(false);
            player.seekTo(0);
            hideNextVideoOverlay();
        }
    }

    /**
     * Called from the timer thread when the countdown expires; hiding the overlay and playing the
     * next article are both posted to the UI thread, in that order.
     */
    void showNextVideo() {
        Log.d(LOG_TAG, "showNextVideo");
        hideNextVideoOverlay();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                playNextVideo();
            }
        });
    }

    /**
     * True while playerView sits in fullScreenDialog; onPause and the back handler use it to move
     * the view back.
     */
    boolean playerFullScreen = false;


    /**
     * Attached to the local player by setupPlayerFromServiceConnection. STATE_ENDED, or an idle
     * cast session whose remote client reports a finished item, counts as the end of a video and
     * is handed to playNextAction.
     */
    Player.Listener playerEventListener = new Player.Listener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

            if (getActivePlayer() == null) return;
            if (playbackState == Player.STATE_ENDED || (castAvailable && getCastVideoEnded(playbackState))) {
                playNextAction();
            } else if (!playWhenReady) {
                System.out.println("Paused");
            } else if (playbackState == Player.STATE_READY && getActivePlayer().getPlayWhenReady()) {
                System.out.println("playing");
            }

            // The screen stays on except when idle and not meant to play, or when playback has
            // ended; && binds tighter than ||, so this reads (IDLE and not playWhenReady) or
            // ENDED.
            if (playbackState == Player.STATE_IDLE && !playWhenReady || playbackState == Player.STATE_ENDED) {
                playerView.setKeepScreenOn(false);
            } else { // STATE_IDLE, STATE_BUFFERING, STATE_READY
                playerView.setKeepScreenOn(true);
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            System.out.println("Player Error");
        }
    };

    /**
     * Cast playback that finishes reports STATE_IDLE, so the remote media client's idle reason
     * tells a finished item apart from other idle causes. The result is false when there is no
     * cast session, no client or no matching reason.
     */
    boolean getCastVideoEnded(int playbackState) {
        if (playbackState == Player.STATE_IDLE && castPlayer.isCastSessionAvailable()){
            CastSession castSession = CastContext.getSharedInstance(getApplicationContext()).getSessionManager().getCurrentCastSession();
            if (castSession != null) {
                RemoteMediaClient client = castSession.getRemoteMediaClient();

                if (client != null) {
                    if (MediaStatus.IDLE_REASON_FINISHED == client.getIdleReason()) {
                        return true;
                    }
                }
            }

        }
        return false;
    }

    /**
     * Shows the next-video overlay only when the autoplay preference (default true) is on and a
     * next article is known; otherwise playback simply stops at the end.
     */
    void playNextAction() {
        if (Defaults.prefs.getBoolean(Defaults.AUTOPLAY_NEXT, true) && nextArticle != null) {
            showNextVideoOverlay();
        }
    }

    /**
     * Switches this activity to nextArticle in place. It clears the per-article data, updates the
     * title, plays or counts down, and reloads the details. nextArticle is cleared before loadData
     * so the next-in-program request for the new article can fill it, and nothing happens when
     * there is no next article.
     */
    void playNextVideo() {
        if (nextArticle != null) {
            related = null;
            comments = null;
            bitmap = null;
            article = nextArticle;
            nextArticle = null;
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(article.getBestTitle());
            }
            playOrShowCountdown();
            loadData();
        }
    }

    /**
     * Applies only to the local ExoPlayer; nothing happens while player is null.
     */
    private void setSpeed(float speed) {
        if (player != null) {
            PlaybackParameters params = new PlaybackParameters(speed);
            player.setPlaybackParameters(params);
        }
    }

    /**
     * Hooks the speed button inside the ExoPlayer controller layout to the speed popup.
     */
    private void initSpeedButton() {

        PlayerControlView controlView = playerView.findViewById(R.id.exo_controller);
        speedButton = controlView.findViewById(R.id.exo_speed);

        speedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSpeedPopup(view);
            }
        });
    }

    /**
     * Each item's id and order are the speed's order field, so items appear slowest first and the
     * click handler maps the id back through values().
     */
    private void openSpeedPopup(final View v) {
        PopupMenu popup = new PopupMenu(getApplicationContext(), v);
        popup.getMenu().add(Menu.FIRST, PlaybackSpeed.SPEED_0_5.order, PlaybackSpeed.SPEED_0_5.order, PlaybackSpeed.SPEED_0_5.title);
        popup.getMenu().add(Menu.FIRST, PlaybackSpeed.SPEED_0_75.order, PlaybackSpeed.SPEED_0_75.order, PlaybackSpeed.SPEED_0_75.title);
        popup.getMenu().add(Menu.FIRST, PlaybackSpeed.SPEED_1_0.order, PlaybackSpeed.SPEED_1_0.order, PlaybackSpeed.SPEED_1_0.title);
        popup.getMenu().add(Menu.FIRST, PlaybackSpeed.SPEED_1_25.order, PlaybackSpeed.SPEED_1_25.order, PlaybackSpeed.SPEED_1_25.title);
        popup.getMenu().add(Menu.FIRST, PlaybackSpeed.SPEED_1_5.order, PlaybackSpeed.SPEED_1_5.order, PlaybackSpeed.SPEED_1_5.title);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                PlaybackSpeed playbackSpeed = PlaybackSpeed.values()[item.getItemId()];
                setSpeed(playbackSpeed.value);
                return true;
            }
        });
        popup.show();
    }

    FrameLayout fullScreenButton;
    ImageView fullScreenIcon;
    Dialog fullScreenDialog;


    /**
     * Wires the controller's full-screen button to toggle between the dialog and the inline frame,
     * based on playerFullScreen.
     */
    private void initFullScreenButton() {
        if (playerView == null)
            return;

        PlayerControlView controlView = playerView.findViewById(R.id.exo_controller);
        fullScreenIcon = controlView.findViewById(R.id.exo_fullscreen_icon);
        fullScreenButton = controlView.findViewById(R.id.exo_fullscreen_button);
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!playerFullScreen) {
                    openFullScreenDialog();
                } else {
                    closeFullScreenDialog();
                }
            }
        });
    }

    /**
     * A full-screen dialog that hosts playerView. Back closes full screen first, so the view
     * returns to its frame before the dialog's own back handling dismisses it.
     */
    private void initFullScreenDialog() {
        fullScreenDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            @Override
            public void onBackPressed() {
                if (playerFullScreen) {
                    closeFullScreenDialog();
                }
                super.onBackPressed();

            }
        };
    }

    /**
     * A view can have only one parent, so playerView is removed from its current container before
     * it is added to the dialog; the icon then switches to the shrink drawable.
     */
    private void openFullScreenDialog() {
        ((ViewGroup) playerView.getParent()).removeView(playerView);
        fullScreenDialog.addContentView(playerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fullScreenIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_fullscreen_skrink));

        playerFullScreen = true;
        fullScreenDialog.show();
    }

    /**
     * Moves playerView out of the dialog and back into main_media_frame, removing it first for the
     * same one-parent reason, then dismisses the dialog and restores the expand icon.
     */
    private void closeFullScreenDialog() {
        ((ViewGroup) playerView.getParent()).removeView(playerView);
        ((FrameLayout) findViewById(R.id.main_media_frame)).addView(playerView);

        playerFullScreen = false;
        fullScreenDialog.dismiss();
        fullScreenIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_fullscreen_expand));

    }

    /**
     * Applies the arrangement for the current orientation at startup and after the ad banner
     * loads. Only phone landscape and tablet portrait change anything here; other orientations
     * keep the current constraints.
     */
    void orientationAdjustment(){
        if (!isTablet()) {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                smartphoneLandscapeMode();
            }
        } else {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                tabletPortraitMode();
            }
        }
    }

    /**
     * Switches among the four arrangements when the orientation changes while the activity stays
     * alive.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        if (!isTablet()) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                smartphoneLandscapeMode();

            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                smartphonePortraitMode();

            }
        } else {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                tabletLandscapeMode();
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                tabletPortraitMode();
            }
        }
    }

    /**
     * Phone landscape: the video container's bottom is pinned to the parent's bottom and its ratio
     * is removed, so the video stretches down to that edge; the info table and ad banner are
     * hidden.
     */
    void smartphoneLandscapeMode() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(mainVideoContainer);
        constraintSet.clear(R.id.videoContainer, ConstraintSet.BOTTOM);
        constraintSet.connect(R.id.videoContainer, ConstraintSet.BOTTOM, R.id.videoMainContainer, ConstraintSet.BOTTOM, 0);
        constraintSet.setDimensionRatio(R.id.videoContainer, null);
        constraintSet.applyTo(mainVideoContainer);
        infoTable.setVisibility(View.GONE);
        adBannerImage.setVisibility(View.GONE);

    }

    /**
     * Phone portrait: the bottom constraint is dropped and the 16:9 ratio restored, so a 360 dp
     * wide container is 202.5 dp tall; the info table and banner come back.
     */
    void smartphonePortraitMode() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(mainVideoContainer);
        constraintSet.clear(R.id.videoContainer, ConstraintSet.BOTTOM);
        constraintSet.setDimensionRatio(R.id.videoContainer, "16:9");
        constraintSet.applyTo(mainVideoContainer);
        infoTable.smoothScrollToPosition(-10);
        infoTable.setVisibility(View.VISIBLE);
        adBannerImage.setVisibility(View.VISIBLE);

    }

    /**
     * Tablet landscape: the video's right edge meets relatedTable's left edge and relatedTable
     * starts at the top, which places the two side by side.
     */
    void tabletLandscapeMode() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(mainVideoContainer);
        constraintSet.clear(R.id.videoContainer, ConstraintSet.RIGHT);
        constraintSet.clear(R.id.relatedTable, ConstraintSet.TOP);
        constraintSet.connect(R.id.videoContainer, ConstraintSet.RIGHT, R.id.relatedTable, ConstraintSet.LEFT, 0);
        constraintSet.connect(R.id.relatedTable, ConstraintSet.TOP, R.id.videoMainContainer, ConstraintSet.TOP);
        constraintSet.applyTo(mainVideoContainer);
    }

    /**
     * Tablet portrait: the video spans the full width, and relatedTable's top is aligned with
     * infoTable's top.
     */
    void tabletPortraitMode(){
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(mainVideoContainer);
        constraintSet.clear(R.id.videoContainer, ConstraintSet.RIGHT);
        constraintSet.clear(R.id.relatedTable, ConstraintSet.TOP);
        constraintSet.connect(R.id.videoContainer, ConstraintSet.RIGHT, R.id.videoMainContainer, ConstraintSet.RIGHT, 0);
        constraintSet.connect(R.id.relatedTable, ConstraintSet.TOP, R.id.infoTable, ConstraintSet.TOP);
        constraintSet.applyTo(mainVideoContainer);
    }
}
