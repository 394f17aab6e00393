/*
 * Hosts a tabbed screen whose fragments and titles are supplied by a subclass through initialize,
 * which clears old fragments, starts a login, inflates the layout and connects a ViewPager and
 * TabLayout through the inner pager adapter. Each resume binds to PlayerService, and once
 * connected setupPlayerFromServiceConnection shows a mini player bar with title, open, close and
 * play/pause controls if the service's player is set to play. Each pause detaches the view from
 * that player and unbinds. initialize must run before the first pause or connection, because
 * onPause and the mini player bar use the views that initializeInterface looks up.
 */
package org.fenvotra.jewishtv.activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.tabs.TabLayout;

import java.util.List;
import java.util.Random;

import org.fenvotra.jewishtv.R;
import org.fenvotra.jewishtv.api.ApiService;
import org.fenvotra.jewishtv.app.Analytics;
import org.fenvotra.jewishtv.fragments.AboutFragment;
import org.fenvotra.jewishtv.fragments.BaseFragment;
import org.fenvotra.jewishtv.fragments.ChannelsFragment;
import org.fenvotra.jewishtv.fragments.HomeFragment;
import org.fenvotra.jewishtv.fragments.ListFragment;
import org.fenvotra.jewishtv.fragments.SeriesFragment;
import org.fenvotra.jewishtv.models.Article;
import org.fenvotra.jewishtv.services.PlayerService;
import org.fenvotra.jewishtv.utils.Defaults;
import org.fenvotra.jewishtv.utils.Utils;

public class NavigatorActivity extends AppCompatActivity {

    ViewPager pager;
    TabLayout tabLayout;
    SimpleExoPlayer player;
    PlayerView playerView;
    ConstraintLayout videoContainer;
    /**
     * Forwarded to VideoViewActivity when the mini player bar is tapped.
     */
    public String customApiParameter;

    JTVPagerAdapter pagerAdapter;
    /**
     * fragments and titles are parallel arrays: the adapter's page count comes from titles, but
     * pages are read from fragments, so fragments must have at least as many entries as titles.
     */
    BaseFragment[] fragments;
    String[] titles;
    /**
     * Decides whether onCreateOptionsMenu inflates the search menu.
     */
    boolean searchEnabled;
    private ServiceConnection connection;
    /**
     * Stays null until a service connection has been delivered and posted back to the main thread.
     */
    PlayerService.PlayerServiceBinder playerServiceBinder;
    /**
     * Handed to SearchActivity under the "customURL" extra.
     */
    String customSearchURL;


    public NavigatorActivity () {
        searchEnabled = false;
        playerServiceBinder = null;
    }

    /**
     * Removes every fragment the manager holds, so a pager built afterwards creates its pages from
     * the new fragments array and does not reattach ones left from an earlier setup.
     */
    public void removeAllFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        List<Fragment> fragmentList = fragmentManager.getFragments();
        for (Fragment f : fragmentList) {
            if (f != null)
                ft.remove(f);
        }
        // commitNow applies the removals synchronously, before initialize assigns the new arrays
        // and builds the pager.
        ft.commitNow();
        fragmentManager.executePendingTransactions();
    }

    String LOG_TAG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // A random suffix is added so log lines from separate instances of this activity can be
        // told apart.
        LOG_TAG = "NavigatorActivity/" + (new Random()).nextInt();
        Log.d(LOG_TAG, "onCreate");
        // Preferences must be loaded before Defaults.prefs is read on the next line.
        Defaults.initSharedPreferences(this);
        boolean isDarkMode = Defaults.prefs.getBoolean(Defaults.DARK_MODE, false);
        // Only switches night mode on. A false preference leaves whatever default night mode is
        // already set in the process.
        if (isDarkMode) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
        // setTheme runs before super.onCreate so the dark theme applies to every view inflated
        // later.
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES)
            setTheme(R.style.AppTheme_Dark);

        super.onCreate(savedInstanceState);
        // Runs on every create. Registering a channel whose ID already exists does not create a
        // second channel.
        createNotificationChannel();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Analytics.Companion.from(this).setScreenName("home", this);
    }

    /**
     * Builds a fresh ServiceConnection on each call. Because onResume calls this and onPause
     * unbinds this.connection, each resume/pause pair binds and unbinds exactly one connection.
     * BIND_AUTO_CREATE starts PlayerService if it is not already running.
     */
    void setupServiceConnection() {
        this.connection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(LOG_TAG, "onServiceConnected");
                // Binders of any other type are ignored, so the binder field and the player stay
                // as they were.
                if (service instanceof PlayerService.PlayerServiceBinder) {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    // Defers the binder assignment and view setup to a later main-thread message,
                    // where touching views is allowed.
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
                // Only the player reference is cleared. playerServiceBinder keeps its old value.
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
        // The result is only logged. A failed bind leaves the mini player bar in its current
        // state.
        boolean serviceBoundSuccessfuly = bindService(serviceIntent, this.connection, Context.BIND_AUTO_CREATE);
        Log.d(LOG_TAG, "serviceBoundSuccessfuly: " + serviceBoundSuccessfuly);
    }

    /**
     * Takes the service's player. The bar is shown only when playWhenReady is true; otherwise it
     * is hidden. Listeners are reattached on every connection because a new binder may carry a
     * different article.
     */
    void setupPlayerFromServiceConnection() {
        Log.d(LOG_TAG, "setupPlayerFromServiceConnection");
        player = playerServiceBinder.getExoPlayerInstance();
        if (player.getPlayWhenReady()) {
            Article a = playerServiceBinder.getArticle();
            TextView title_tv = videoContainer.findViewById(R.id.videoTitle);
            TextView author_tv = videoContainer.findViewById(R.id.videoAuthor);

            // Both labels are updated only when an article exists and the title view is present.
            // author_tv is assumed to exist whenever title_tv does.
            if (a != null && title_tv != null) {
                title_tv.setText(a.getBestTitle());
                author_tv.setText(a.getBestAuthor());
            }

            final NavigatorActivity context = this;
            // The article is captured when the bar is set up, so tapping the bar opens the article
            // that was current at connection time.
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
                    // Sends action value 2 to PlayerService through an intent rather than calling
                    // the player directly, then hides the bar locally.
                    serviceIntent.putExtra("playPauseAction", 2);
                    startService(serviceIntent);
                    videoContainer.setVisibility(View.GONE);
                }
            });

            final ImageButton playPauseButton = videoContainer.findViewById(R.id.playPauseButton);
            // The icon starts as pause because this branch runs only while playWhenReady is true.
            playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.exo_controls_pause));
            playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles play state. For example, if wasPlaying is true, playWhenReady
                    // becomes false and the icon switches to play.
                    boolean wasPlaying = player.getPlayWhenReady();
                    player.setPlayWhenReady(!wasPlaying);
                    playPauseButton.setImageDrawable(getResources().getDrawable(wasPlaying ? R.drawable.exo_controls_play : R.drawable.exo_controls_pause));
                }
            });

            videoContainer.setVisibility(View.VISIBLE);
            // The built-in controller is turned off because the bar's own buttons handle play and
            // close.
            playerView.setUseController(false);
            playerView.setPlayer(player);
            player.setPlayWhenReady(true);
        } else {
            videoContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The order matters. Old fragments are removed before the new arrays are stored. Login is
     * asynchronous and does not block building the interface. Calling this again replaces the
     * tabs.
     */
    protected void initialize(BaseFragment[] fragments, String[] titles, boolean searchEnabled, String customSearchURL) {

        removeAllFragments();

        this.fragments = fragments;
        this.titles = titles;
        this.searchEnabled = searchEnabled;
        this.customSearchURL = customSearchURL;

        login();
        initializeInterface();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Detaches the view so the service-owned player, which keeps running, no longer renders
        // into this paused screen.
        playerView.setPlayer(null);

        // The connection is null if the activity pauses before its first resume has bound.
        if (this.connection != null) {
            unbindService(this.connection);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupServiceConnection();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true even without inflating shows an empty menu.
        if (this.searchEnabled) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_search) {
            openSearch();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    void openSearch() {
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("customURL", this.customSearchURL);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * On error, shows an alert whose button retries login on the UI thread. This repeats until a
     * response arrives without error. A successful response is not used here.
     */
    void login() {
        final NavigatorActivity thisActivity = this;
        ApiService.sharedInstance.login(new ApiService.onLoginResponseReceived() {
            @Override
            public void onResponse(ApiService.RequestError requestError, String rawJSON) {
                if (requestError != null) {
                    Utils.showErrorAlert(thisActivity, requestError, new Utils.OnAlertClicked() {
                        @Override
                        public void onAlertClicked() {
                            thisActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    login();
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    void initializeInterface() {

        // Replaces the whole content view, so every view reference below is looked up again.
        setContentView(R.layout.activity_main);

        playerView = findViewById(R.id.videoView);
        videoContainer = findViewById(R.id.videoMainContainer);

        pagerAdapter = new JTVPagerAdapter(getSupportFragmentManager());

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            bar.setCustomView(R.layout.logo);
            bar.setElevation(0);
        }

        pager = findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // Clearing first stops listeners from piling up when initialize runs more than once.
        pager.clearOnPageChangeListeners();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                BaseFragment f = fragments[position];
                // tabSelected is only called on a fragment that is currently added. A page the
                // adapter has not attached yet is skipped.
                if (!f.isRemoving() && !f.isDetached() && f.isAdded())
                    f.tabSelected();
            }
        });

        tabLayout = findViewById(R.id.tabLayout);
        // Tab labels come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(pager);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }



    /**
     * Reads the outer activity's arrays when called, so the fragment instances it returns are the
     * ones passed to initialize, and the count follows titles.length.
     */
    public class JTVPagerAdapter extends FragmentPagerAdapter {
        public JTVPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public int getCount() { return titles.length; }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }


    //可以带空参数即没有的情况
    protected BaseFragment createListFragment(ListFragment.ListMode listMode, boolean allowSharing, boolean allowAddingToMyList, String customURL, String customApiParameter) {

        // The mode and both flags are always stored. The two strings are stored only when
        // non-null, so a fragment finds the key absent rather than holding a null.
        Bundle args = new Bundle();
        args.putSerializable("mode", listMode);
        args.putBoolean("allowSharing", allowSharing);
        args.putBoolean("allowAddingToMyList", allowAddingToMyList);

        if (customURL != null) {
            args.putString("customURL", customURL);
        }

        if (customApiParameter != null) {
            args.putString("customApiParameter", customApiParameter);
        }

        ListFragment fragment = new ListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    protected BaseFragment createHomeFragment(String customURL) {
        // With a null customURL the bundle stays empty.
        Bundle args = new Bundle();
        if (customURL != null) {
            args.putString("customURL", customURL);
        }

        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    protected BaseFragment createChannelsFragment(String customURL) {
        Bundle args = new Bundle();
        if (customURL != null) {
            args.putString("customURL", customURL);
        }

        ChannelsFragment fragment = new ChannelsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    protected BaseFragment createSeriesFragment(int articleID, String customURL, String customApiParameter) {
        Bundle args = new Bundle();
        args.putInt("articleID", articleID);
        // Unlike createListFragment, customApiParameter is stored even when null.
        args.putString("customApiParameter", customApiParameter);
        if (customURL != null) {
            args.putString("customURL", customURL);
        }

        SeriesFragment fragment = new SeriesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    protected BaseFragment createAboutFragment(boolean showAbout, boolean showOptions, String donateString, String moreAppsString, String contactUsURL) {
        Bundle args = new Bundle();
        // All five values are stored as given, including null links.
        args.putBoolean("showAbout", showAbout);
        args.putBoolean("showOptions", showOptions);
        args.putString("donateLink", donateString);
        args.putString("moreAppsLink", moreAppsString);
        args.putString("contactUsLink", contactUsURL);

        AboutFragment fragment = new AboutFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26 (O). Older versions skip registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.notification_channel_name);
            String description = getString(R.string.notification_channel_description);
            // Notifications meant for this channel must use this same ID string.
            String CHANNEL_ID = "JewishTVChannel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
}
