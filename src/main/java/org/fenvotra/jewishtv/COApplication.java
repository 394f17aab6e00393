package org.fenvotra.JewishTV;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.webimageloader.ImageLoader;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Holds process-wide static state; the static getters depend on onCreate having set application
 * and context.
 */
public class COApplication extends Application {

	// track the trackers
	
    public enum TrackerName {
        APP_TRACKER, // Tracker used only in this app.
    }

    public HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	
	public static final String 
		ApiHost = "https://www.portal.example",
		ApiDevHost = "";
	public static boolean 
		DEV = false,
		DEBUG_LIVE_TIME = false,
		DEBUG_PROXY = false,
		KIDS = false;
	public static int ScreenWidth, ScreenHeight, currentVideoAid = 0, currentPlayingVideoAid = 0;
	public static String currentVideoTitle = "";
	public static ActivityContainer activityContainer = null;
	public static boolean ServiceStopping = false, PausedForAudioFocusLoss = false;
	public static Date debugAppStartTime = null;
	public static ImageLoader ImageLoader = null;
	public static FragmentPlayer fragmentPlayer; 
	public static DisplayMetrics DisplayMetrics = new DisplayMetrics();
	public static File mCacheDir = null;
	public static MediaPlayer mMediaPlayer = null;
	public static String PackageName = "", VersionName = "";
	
	private static COApplication application;
	private static Context context;
    private static boolean activityVisible;
	
	public static Surface mSurface;
	public static ComponentName mMediaButtonReceiverComponent = null;
	public static ReceiverMusicIntent mMediaButtonReceiver = null;
	public static AudioManager mAudioManager = null;
    public static Gson gson  = null;
    private static boolean PausedForPhoneCall = false;
    public static SharedPreferences sharedPreferences = null;
 
    public static ScheduledExecutorService executor;
    PhoneStateListener listener;
    TelephonyManager telephonyManager;
	
	public static Gson getGson() {
    	if (gson == null) {
    		gson = new Gson();
    	}
    	return gson;
    }
	
    // GETTERS ----------------------------------------------------------------------->

    /**
     * Gets the dummy surface
     *
     */
    public static Surface getSurface() {
    	if (mSurface == null) {
    		mSurface = new Surface(new SurfaceTexture(R.id.AppDummySurfaceTexture));
    	}
    	return mSurface;
    }
    
    /**
     * Gets media button receiver component
     *
     */
	public static ComponentName getMediaButtonReceiverComponent() {
		if (mMediaButtonReceiverComponent == null) {
			mMediaButtonReceiverComponent = new ComponentName(COApplication.getApplication().getPackageName(), ReceiverMusicIntent.class.getName());
		}
		return mMediaButtonReceiverComponent;
	}
	
    /**
     * Gets media button receiver
     *
     */
	public static ReceiverMusicIntent getReceiverMusicIntent() {
		if (mMediaButtonReceiver == null) {
			mMediaButtonReceiver = new ReceiverMusicIntent(); 
		}
		return mMediaButtonReceiver;
	}

    /**
     * Gets audio manager object
     *
     */
	public static AudioManager getAudioManager() {
		if (mAudioManager == null) {
			mAudioManager = (AudioManager) COApplication.getApplication().getSystemService(Context.AUDIO_SERVICE);
		}
		return mAudioManager;
	}

	/**
	 * Gets application cache directory
	 *
	 */
	public static File getmCacheDir() {
		if (mCacheDir == null) {
			mCacheDir = COApplication.getApplication().getCacheDir();
		}
		return mCacheDir;
	}
	
	// Register and unregister the media button receiver ---------------------------------->
	
	
	/**
	 * Registers the media button event receiver
	 */
	public static void registerMusicReceiver() {
		final IntentFilter mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
		// 1000 is the top of the allowed priority range, so this receiver is asked before
		// lower-priority receivers of ordered media button broadcasts.
		mediaFilter.setPriority(1000);
		getApplication().registerReceiver(getReceiverMusicIntent(), mediaFilter);
		getAudioManager().registerMediaButtonEventReceiver(getMediaButtonReceiverComponent());
	}

	
	/**
	 * Unregisters the media button event receiver
	 */
	public static void unregisterMusicReceiver() {
		try {
			// Unregisters only what was created; calling the getters here would build a new
			// receiver just to unregister it. The catch covers unregistering something that was
			// never registered.
			if (mMediaButtonReceiver != null) {
				getApplication().unregisterReceiver(getReceiverMusicIntent());
			}
			if (mMediaButtonReceiverComponent != null) {
				getAudioManager().unregisterMediaButtonEventReceiver(getMediaButtonReceiverComponent());
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	// ----------------------------------------------------------------------------------->

	@Override
    public void onCreate(){
		super.onCreate();

		// set the acitivty context for the activity
    	COApplication.context = getApplicationContext();
		
    	// save an instance of the application for internal references
    	application = this;
    	
    	// set the shared preferences for the app context //
    	if (context != null) {
	    	// sharedPreferences is only set here; getSharedPreferenceEditor called before this
	    	// point throws.
	    	sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	    	
	    	PackageName = context.getPackageName();
	    	final PackageManager pm = context.getPackageManager();
			if (pm != null) {
				try {
					// VersionName stays empty if the package lookup fails.
					VersionName = pm.getPackageInfo(PackageName, 0).versionName;
				} catch (Exception e) { e.printStackTrace();}
			}
    	}

    	debugAppStartTime = new Date();

    	int memClass = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryClass();
    	// One eighth of the app heap, in bytes; a memory class of 64 gives 1024 * 1024 * 64 / 8 =
    	// 8,388,608 bytes. The int product stays in range only while memClass is below 2048.
    	int cacheSize = 1024 * 1024 * memClass / 8;
    	
	    final File cacheDir = new File(COApplication.getmCacheDir(), "images");
	    
        ImageLoader.Builder b = new ImageLoader.Builder(context);
        // Disk cache is capped at 10 * 1024 * 1024 = 10,485,760 bytes under cache/images.
        b.enableDiskCache(cacheDir, 10 * 1024 * 1024);
        b.enableMemoryCache(cacheSize);
        ImageLoader = b.build();

        installHttpResponseCache();

	    telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

	    // The listener is built once; later calls reuse the same instance.
	    if (listener == null) {
		    listener = new PhoneStateListener() {
		    	@Override
		        public void onCallStateChanged(int state, String incomingNumber) {
		    		switch (state) {
		    			case TelephonyManager.CALL_STATE_IDLE:
		    				// The same PLAYPAUSE action is sent to pause and to resume, so this
		    				// flag pairs the two: playback resumes after a call only if the call
		    				// paused it.
		    				if (PausedForPhoneCall) {
		    					PausedForPhoneCall = false;
		    					COApplication.getAppContext().startService(new Intent(COApplication.getAppContext(), ServicePlayer.class).setAction("org.fenvotra.JewishTV.ServicePlayer.PLAYPAUSE"));
		    				}
		    				break;
		    			case TelephonyManager.CALL_STATE_OFFHOOK:
		    			case TelephonyManager.CALL_STATE_RINGING:
		    				// Only playing media is paused, so a call during paused playback never
		    				// starts it again afterwards.
		    				if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			    				COApplication.getAppContext().startService(new Intent(COApplication.getAppContext(), ServicePlayer.class).setAction("org.fenvotra.JewishTV.ServicePlayer.PLAYPAUSE"));
			    				PausedForPhoneCall = true;
		    				}
		    				break;
		    			default:
					}
		        }
	    	};
	    }
	    telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	/**
	 * Installs the HTTP response cache
	 * 
	 */
	public static void installHttpResponseCache() {
		try {
			// we are defaulting to 10M
			long cacheSize = 10 * 1024 * 1024;
			File httpCacheDir = new File(COApplication.getmCacheDir(), "http");
			// Looked up by reflection so platforms without HttpResponseCache throw here, are
			// caught below and run with no HTTP cache. The cache lives in cache/http, apart from
			// cache/images.
			Class.forName("android.net.http.HttpResponseCache")
			.getMethod("install", File.class, long.class)
			.invoke(null, httpCacheDir, cacheSize);
		} catch (Exception httpResponseCacheNotAvailable) {
			httpResponseCacheNotAvailable.printStackTrace();
		}
	}
	

	/**
	 * Unload the Media Player if is not the same id as the new current playing
	 * 
	 * @param id to compare
	 */
	public static void UnloadMediaPlayerIfOtherId(int id) {
		// A request for the id already playing leaves the player untouched.
		if (id != COApplication.currentPlayingVideoAid && COApplication.mMediaPlayer != null) {
			try {
				
				if (executor != null) {
					// shutdown refuses new tasks but lets running ones finish; the executor
					// reference is kept.
					executor.shutdown();
				}
				if (COApplication.mMediaPlayer.isPlaying()) {
					COApplication.mMediaPlayer.stop();
				}
				COApplication.mMediaPlayer.reset();
				COApplication.mMediaPlayer.release();
			} catch(Exception e) { e.printStackTrace();}
			// Cleared even when stop, reset or release threw, so a failed player is never reused.
			COApplication.mMediaPlayer = null;
			// Set before CLOSE is sent so the stopping state is visible by the time the service
			// handles it.
			COApplication.ServiceStopping = true;
			COApplication.getAppContext().startService(new Intent(getAppContext(), ServicePlayer.class).setAction("org.fenvotra.JewishTV.ServicePlayer.CLOSE"));
		}
	}
	/**
	 * Returns the current activity container
	 * 
	 * @return activity container
	 */
    public ActivityContainer getActivityContainer() {
        return activityContainer;
    }
	
	/**
	 * Sets an activity for the application including single method call for any specific context usage
	 * 
	 * @param activityContainer activity container
	 */
    public static void setActivityContainer(ActivityContainer activityContainer) {
    	COApplication.activityContainer = activityContainer;
    }
	
	/**
	 * Gets the app context for direct use
	 * 
	 * @return application context
	 */
	public static Context getAppContext() {
		return COApplication.context;
	}
	
	/**
	 * Gets application for calling general and root items
	 * 
	 * @return application
	 */
    public static COApplication getApplication() {
    	return application;
    }

    /**
     * Gets shared preferences
     * 
     * @return editable shared preferences
     */
    public static SharedPreferences.Editor getSharedPreferenceEditor() {
    	return sharedPreferences.edit();
    }
    
    
    /**
     * Method to invoke the redirect to the browser
     * 
     * @param url {@link String} a url to open in browser
     */
    public static void urlRedirect(String url) {
    	Uri uri = Uri.parse(url);
		Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
		launchBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// With no activity container set, the URL is not opened and nothing is reported.
		if (COApplication.activityContainer != null) {
			COApplication.activityContainer.startActivity(launchBrowser);
		}
    }
    
    /**
     * Method to invoke the redirect to the browser
     *  
     * @param url to launch on click
     * @return inline onclickevent
     */
    public static View.OnClickListener getUrlOnClickListener(final String url) {
    	return new View.OnClickListener() {
    			@Override
    			public void onClick(View paramView) {
	    			urlRedirect(url);
	    		}
	    	};
    }
    
    /**
     * Method to indicate whether or not to allow refresh when if visible, this way it can be determined 
     * if a page is hidden or not by calling this method, this allows turning off animations, timers and
     * counters when the activity is hidden.
     * 
     * @return whether or not the activity is visible or not. True = Yes
     */
    public static boolean isActivityVisible() {
        // One flag for all activities; whichever of activityResumed or activityPaused ran last
        // decides the value.
        return activityVisible;
    }

    /**
     * Entry point to indicate activity is visible.
     *
     */
    public static void activityResumed() {
    	activityVisible = true;
    }

    /**
     * Entry point to indicate activity is hidden
     * 
     */
    public static void activityPaused() {
    	activityVisible = false;
    }
    
    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     * @return tracker
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            Tracker t = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }
}
