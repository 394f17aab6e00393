/*
 * Shows one series. It reads an Article and customApiParameter from the launching intent, titles
 * the action bar, and places a SeriesFragment configured with the article's ID into the
 * placeholder. Each resume binds to PlayerService, and once connected, a mini player bar with
 * open, close and play/pause controls is shown if the service's player is set to play. Each pause
 * detaches the view from the player and unbinds the connection.
 */
package org.fenvotra.jewishtv.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import org.fenvotra.jewishtv.R;
import org.fenvotra.jewishtv.app.Analytics;
import org.fenvotra.jewishtv.fragments.SeriesFragment;
import org.fenvotra.jewishtv.models.Article;
import org.fenvotra.jewishtv.services.PlayerService;

public class SeriesActivity extends BaseActivity {

    private SeriesFragment seriesFragment;
    private Article article;

    /**
     * Taken from the intent extra in onCreate and passed both to the SeriesFragment and to
     * VideoViewActivity.
     */
    String customApiParameter;
    ConstraintLayout videoContainer;
    PlayerView playerView;
    SimpleExoPlayer player;
    private ServiceConnection connection;
    String LOG_TAG;

    /**
     * Stays null until a connection is posted back to the main thread.
     */
    PlayerService.PlayerServiceBinder playerServiceBinder = null;

    /**
     * Builds a new connection on every resume, and onPause unbinds the latest one.
     * BIND_AUTO_CREATE starts PlayerService if needed.
     */
    void setupServiceConnection() {
        this.connection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(LOG_TAG, "onServiceConnected");
                if (service instanceof PlayerService.PlayerServiceBinder) {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    // Posting runs the binder assignment and view setup in a later main-thread
                    // message.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            playerServiceBinder = (PlayerService.PlayerServiceBinder)service;
                            setupPlayerFromServiceConnection();
                        }
                    });
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(LOG_TAG, "onServiceDisconnected");
                System.out.println("onServiceDisconnected");
                // Clears only the player. The binder reference is kept.
                player = null;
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
        Intent serviceIntent = new Intent(this, PlayerService.class);
        boolean serviceBoundSuccessfuly = bindService(serviceIntent, this.connection, Context.BIND_AUTO_CREATE);
        Log.d(LOG_TAG, "serviceBoundSuccessfuly: " + serviceBoundSuccessfuly);
    }

    void setupPlayerFromServiceConnection() {
        Log.d(LOG_TAG, "setupPlayerFromServiceConnection");
        // The bar is shown only while the service's player has playWhenReady set; otherwise it is
        // hidden.
        player = this.playerServiceBinder.getExoPlayerInstance();
        if (player.getPlayWhenReady()) {
            Article a = playerServiceBinder.getArticle();
            TextView title_tv = videoContainer.findViewById(R.id.videoTitle);
            TextView author_tv = videoContainer.findViewById(R.id.videoAuthor);

            if (a != null && title_tv != null) {
                title_tv.setText(a.getBestTitle());
                author_tv.setText(a.getBestAuthor());
            }

            final SeriesActivity context = this;
            // The article is captured at setup, so tapping opens the one current when the
            // connection arrived.
            final Article article = a;
            videoContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, VideoViewActivity.class);
                    intent.putExtra("article", article);
                    intent.putExtra("customApiParameter", customApiParameter);

                    context.startActivity(intent);
                    context.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });

            ImageButton XButton = videoContainer.findViewById(R.id.XButton);
            XButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent serviceIntent = new Intent(getApplicationContext(), PlayerService.class);
                    // Asks PlayerService to handle action value 2, then hides the bar without
                    // waiting for the service.
                    serviceIntent.putExtra("playPauseAction", 2);
                    startService(serviceIntent);
                    videoContainer.setVisibility(View.GONE);
                }
            });

            final ImageButton playPauseButton = videoContainer.findViewById(R.id.playPauseButton);
            playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.exo_controls_pause));
            playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If playing, playback pauses and the icon becomes play; if paused, the
                    // reverse happens.
                    boolean wasPlaying = player.getPlayWhenReady();
                    player.setPlayWhenReady(!wasPlaying);
                    playPauseButton.setImageDrawable(getResources().getDrawable(wasPlaying ? R.drawable.exo_controls_play : R.drawable.exo_controls_pause));
                }
            });

            videoContainer.setVisibility(View.VISIBLE);
            playerView.setUseController(false);
            playerView.setPlayer(player);
            player.setPlayWhenReady(true);
        } else {
            videoContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Reads the process-wide default night mode, not the preference. setTheme must come before
        // super.onCreate to affect the inflated layout.
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES)
            setTheme(R.style.AppTheme_Dark);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series);

        this.videoContainer = findViewById(R.id.videoMainContainer);
        // The player view is looked up inside the bar container.
        this.playerView = videoContainer.findViewById(R.id.videoView);

        // The launching intent must carry extras holding a serializable Article under "article".
        // Both the title and the fragment's ID depend on it.
        article = (Article) getIntent().getExtras().getSerializable("article");

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setTitle(article.getBestTitle());
        }

        // Only articleID and customApiParameter are passed. No custom URL is given to this
        // fragment.
        Bundle args = new Bundle();
        args.putInt("articleID", article.getId());
        this.customApiParameter = getIntent().getExtras().getString("customApiParameter");
        args.putString("customApiParameter", customApiParameter);
        SeriesFragment fragment = new SeriesFragment();
        fragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // replace removes whatever already occupies the placeholder, including a fragment restored
        // from saved state, so only the new SeriesFragment remains.
        transaction.replace(R.id.placeholder, fragment);
        transaction.commit();
        Analytics.Companion.from(this).setScreenName("series", this);
        // Logs a list-view event tied to this article.
        Analytics.Companion.from(this).sendEventForItem("view_item_list", article);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaches the view from the still-running service player while this screen is paused.
        playerView.setPlayer(null);

        // The connection is null until the first resume has bound.
        if (this.connection != null) {
            unbindService(this.connection);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupServiceConnection();
    }
}
