/*
 * Runs video playback as a started and bound service. onStartCommand reads the video JSON only
 * while no video is set, then dispatches on the action: with no shared player, LOAD or PLAY_PAUSE
 * create one through initMediaPlayer (PLAY_PAUSE also prepares and starts it), and anything else
 * shuts the service down. With a player, the actions switch to background mode, toggle play and
 * pause, refresh the notification or close. The MediaPlayer lives in a static field of
 * COApplication shared with other components, and onDestroy releases it and clears that field.
 * initMediaPlayer requests audio focus, then either sends the media to a connected cast receiver
 * or sets up a local player, and AudioFocusHelper pauses, lowers or restores that shared player as
 * focus changes.
 */
package org.fenvotra.JewishTV;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.WebImage;

import java.util.Map;

import org.fenvotra.video.Video;

public class ServicePlayer extends Service implements MediaPlayer.OnErrorListener {	

	private	static String TAG = "ServicePlayer";
	
	public static final String ACTION_BACKGROUND = "org.fenvotra.JewishTV.ServicePlayer.BACKGROUND";
	public static final String ACTION_CLOSE = "org.fenvotra.JewishTV.ServicePlayer.CLOSE";
	public static final String ACTION_LOAD = "org.fenvotra.JewishTV.ServicePlayer.LOAD";
	public static final String ACTION_PLAY_PAUSE = "org.fenvotra.JewishTV.ServicePlayer.PLAYPAUSE";
	public static final String ACTION_RELOAD = "org.fenvotra.JewishTV.ServicePlayer.RELOAD";
	public static final String ACTION_UPDATE_NOTIFICATION = "org.fenvotra.JewishTV.ServicePlayer.UPDATE_NOTIFICATION";
	/**
	 * Shared by startForeground and both cancel calls, so they all act on the same playback
	 * notification.
	 */
	private static final int NOTIFICATION_ID = 7654321;

    private final IBinder mBinder = new LocalBinder();

    /**
     * Class for clients to access.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with
     * IPC.
     */
    public class LocalBinder extends Binder {
    	ServicePlayer getService() {
            return ServicePlayer.this;
        }
    }
    private NotificationManager mNM;
	/**
	 * Set only from the first start intent that carries "video" while this field is null; later
	 * intents with a different video do not replace it for the life of the service.
	 */
	private Video video;
    private Uri mUri;
	private Map<String, String> mHeaders;
	WifiManager.WifiLock wifiLock;
	AudioFocusHelper mAudioFocusHelper;

    @Override
    public void onCreate() {
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system can receive a null intent; with nothing to play
        // it stops.
        if (intent == null) {
        	stopSelf();
        } else {
	        Log.i("LocalService", "Received start id " + startId + ": " + intent);

	        if (video == null) {
	        	if (intent.hasExtra("video")) {
	        		video = COApplication.getGson().fromJson(intent.getStringExtra("video"), Video.class);
	        	}
	        }

	        String action = intent.getAction();
	        if (action != null) {
	        	if (COApplication.mMediaPlayer == null) {
	        		// LOAD only sets up the player; PLAY_PAUSE also calls prepare(), which is
	        		// synchronous and blocks this thread until the source is ready, then starts
	        		// playback.
	        		if ((action.equals(ACTION_LOAD) || action.equals(ACTION_PLAY_PAUSE)) && video != null) {
	        			initMediaPlayer();
	        			if (action.equals(ACTION_PLAY_PAUSE)) {
	        				try {
	        					COApplication.mMediaPlayer.prepare();
	        					COApplication.mMediaPlayer.start();
							} catch (Exception e) {
								e.printStackTrace();
							}
	        			}
	        		} else {
        				// Reached for any other action, or for LOAD or PLAY_PAUSE while no video
        				// has been received.
        				shutdownService();
	        		}
	        	} else {
		        	if (action.equals(ACTION_BACKGROUND)) {
		        		backgroundMediaPlayer();
		        	} else if (action.equals(ACTION_UPDATE_NOTIFICATION)) {
		        		showNotification();
		        	} else if (action.equals(ACTION_PLAY_PAUSE)) {
		        		if (COApplication.mMediaPlayer.isPlaying()) {
		        			COApplication.mMediaPlayer.pause();
		        			// Saving on pause lets a later session resume from this point, subject
		        			// to the 5-second threshold in savePosition.
		        			savePosition();
		        		} else {
		        			COApplication.mMediaPlayer.start();
		        		}
		        		// Shows the on-screen controller, when one exists, so it reflects the new
		        		// play state.
		        		if (COApplication.fragmentPlayer != null && COApplication.fragmentPlayer.mMediaController != null)
		        			COApplication.fragmentPlayer.mMediaController.show();
		        		// Rebuilds the notification so its button switches between play and pause.
		        		showNotification();
		        	} else if (action.equals(ACTION_CLOSE)) {
		        		savePosition();
		    			shutdownService();
		            }
	        	}
	        }
        }
        // We want this service to continue running until it is explicitly stopped, so return sticky.
        return START_STICKY;
    }

	/**
	 * Audio focus is abandoned before stopSelf; the player itself is released later in onDestroy.
	 */
	private void shutdownService() {
		// Receiver unregistration happens only when no activity is visible and background play is
		// enabled.
		if (!COApplication.isActivityVisible() && COApplication.sharedPreferences.getBoolean("backgroundPlay", false)) {
			COApplication.unregisterMusicReceiver();
		}
		// Abandon audio focus when playback complete	
		COApplication.getAudioManager().abandonAudioFocus(mAudioFocusHelper);
		stopSelf();
		COApplication.ServiceStopping = false;
	}

	private void savePosition() {
		if (COApplication.mMediaPlayer != null) {
			if (video != null) {
				int pos = COApplication.mMediaPlayer.getCurrentPosition();
				// Positions of 5000 ms or less are not stored. For example, pausing at 3,200 ms
				// writes nothing, while pausing at 65,000 ms stores 65000 under the video's ID
				// turned into a string.
				if (pos > 5000) {
					SharedPreferences.Editor editor = COApplication.getSharedPreferenceEditor();
					editor.putInt("" + video.getId(), pos);
					// commit writes synchronously, so the position is on disk before
					// shutdownService or onDestroy runs next.
					editor.commit();
				}
			}
		}
	}

    public void initMediaPlayer() {
		// A null URI makes setVideoURI pick the SD or HD URL of the current video, so video must
		// be set before this call.
		setVideoURI(null, null);
		
		mAudioFocusHelper = new AudioFocusHelper(COApplication.getAppContext());

		// Request audio focus for playback
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The focus listener is the helper created just above, so the focus changes it later
		// receives drive the shared player.
		int result = am.requestAudioFocus(mAudioFocusHelper,
			// Use the music stream.
			AudioManager.STREAM_MUSIC,
			// Request transient focus that allows others to duck.
			AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

		// When focus is denied, the user sees a toast and the service stops without creating a
		// player.
		if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			Toast.makeText(COApplication.getAppContext(), getString(org.fenvotra.JewishTV.R.string.audio_focus_fail), Toast.LENGTH_SHORT).show();
			stopSelf();
		} else {			
			ActivityContainer activity = COApplication.getApplication().getActivityContainer();
			
			// Cast path: when the container activity holds a remote media player, the media is
			// sent there and no local MediaPlayer is created.
			if (activity != null && activity.mRemoteMediaPlayer != null) {
				MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
		        // Fallback title used only when no video is set.
		        String videoTitle = "Jewish.tv video";
		        if (video != null) {
		        	videoTitle = video.getTitle();
		        }
				mediaMetadata.putString(MediaMetadata.KEY_TITLE, videoTitle);
		
			    if (video != null) {
                    mediaMetadata.addImage(new WebImage(Uri.parse(video.getThumbnailLarge())));
                    mediaMetadata.addImage(new WebImage(Uri.parse(video.getThumbnailSmall())));
	                // There are no media-specific metadata in MediaMetadata.MEDIA_TYPE_MOVIE,
	                // so use subtitle for the program.
			        mediaMetadata.putString(MediaMetadata.KEY_ARTIST, video.getAuthor());
			        mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, video.getSubtitle());
			   }

		        // Rewrites one host name in the stream URL to a fixed address before the URL is
		        // handed to the receiver.
		        String urlfix = mUri.toString().replace("hls-vod.cdn.media.example", "10.78.1.39");
                Log.d(TAG, "" + urlfix);
                // The content type and stream type are fixed and do not depend on the URL.
                MediaInfo mediaInfo = new MediaInfo.Builder(urlfix)
					.setContentType("video/mp4")
					.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
					.setMetadata(mediaMetadata)
		            .build();
		
				try {
					// The true flag starts playback on the receiver once it is loaded. Only a
					// successful result is logged in the callback.
					activity.mRemoteMediaPlayer.load(activity.mApiClient, mediaInfo, true)
		                .setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
	
		                @Override
		                public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
		                    if (result.getStatus().isSuccess()) {
		                        Log.d(TAG, "Media loaded successfully");
		                    }
		                }
	            });
		        } catch (IllegalStateException e) {
		            Log.e(TAG, "Problem occurred with media during loading", e);
		        } catch (Exception e) {
		            Log.e(TAG, "Problem opening media during loading", e);
		        }
			} else {
				// Initialize the media player
				try {
				    // API 14 and later pass the request headers through setDataSource(Context,
				    // Uri, Map); the older branch uses the plain string form and sends no headers.
				    if (Build.VERSION.SDK_INT >= 14) {
						COApplication.mMediaPlayer = new MediaPlayer();
						COApplication.mMediaPlayer.setOnErrorListener(this);
						COApplication.mMediaPlayer.setDataSource(COApplication.getAppContext(), mUri, mHeaders);
			        } else {
						COApplication.mMediaPlayer = new MediaPlayer();
						COApplication.mMediaPlayer.setOnErrorListener(this);
						COApplication.mMediaPlayer.setDataSource(mUri.toString());
			        }
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// The media button receiver and the notification are set up only on the
				// local-player path.
				COApplication.registerMusicReceiver();
				showNotification();
			}
		}
	}

	/**
	 * Called only from the branch of onStartCommand where the shared player exists. The partial
	 * wake mode keeps the CPU running and the Wi-Fi lock keeps the radio on while the screen is
	 * off; the old notification is cancelled and then rebuilt by showNotification.
	 */
	public void backgroundMediaPlayer() {
		COApplication.mMediaPlayer.setOnErrorListener(this);
		COApplication.mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		// A lock still held from an earlier call is kept rather than replaced.
		if (wifiLock == null || !wifiLock.isHeld()) {
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Jewish.tv");
			wifiLock.acquire();
		}
		mNM.cancel(NOTIFICATION_ID);
		if (!COApplication.mMediaPlayer.isPlaying())
			COApplication.mMediaPlayer.start();
		showNotification();
	}
	
    /**
     * Builds the notification only when a video is set and the "backgroundPlay" preference is
     * true; otherwise nothing is shown and the service is not moved to the foreground.
     */
    public void showNotification() {
		if (video != null) {
			if (getApplicationContext() != null) {
				if (COApplication.sharedPreferences.getBoolean("backgroundPlay", false)) {
					String songName = video.getTitle();
					PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,
		                new Intent(getApplicationContext(), ActivityContainer.class),
		                PendingIntent.FLAG_UPDATE_CURRENT);
					NotificationCompat.Builder b = new NotificationCompat.Builder(COApplication.getAppContext());
					b.setSmallIcon(org.fenvotra.JewishTV.R.drawable.icon)
						.setContentIntent(pi)
						.setOngoing(true)
						.setTicker("Jewish.tv: " + songName)
						.setContentTitle("Jewish.tv")
						.setContentText(songName);
					// The first button follows the current state: pause while playing, play
					// otherwise. Both send the same PLAYPAUSE broadcast, and the distinct request
					// codes keep each pending intent separate.
					if (COApplication.mMediaPlayer != null && COApplication.mMediaPlayer.isPlaying()) {
						b.addAction(android.R.drawable.ic_media_pause, getString(org.fenvotra.JewishTV.R.string.pause),
							PendingIntent.getBroadcast(
								COApplication.getAppContext(), 771771771,
								new Intent(
									COApplication.getAppContext(),
									ReceiverMusicIntent.class)
								.setAction("org.fenvotra.JewishTV.ReceiverMusicIntent.PLAYPAUSE"),
								PendingIntent.FLAG_UPDATE_CURRENT
							)
						);
					} else {
						b.addAction(android.R.drawable.ic_media_play, getString(org.fenvotra.JewishTV.R.string.play),
							PendingIntent.getBroadcast(
								COApplication.getAppContext(), 772772772,
								new Intent(
									COApplication.getAppContext(),
									ReceiverMusicIntent.class)
								.setAction("org.fenvotra.JewishTV.ReceiverMusicIntent.PLAYPAUSE"),
								PendingIntent.FLAG_UPDATE_CURRENT
							)
						);
					}
					// The close button broadcasts the CLOSE action to the same receiver.
					b.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(org.fenvotra.JewishTV.R.string.end_playback),
						PendingIntent.getBroadcast(
							COApplication.getAppContext(), 773773773,
							new Intent(
								COApplication.getAppContext(),
								ReceiverMusicIntent.class)
							.setAction("org.fenvotra.JewishTV.ReceiverMusicIntent.CLOSE"),
							PendingIntent.FLAG_UPDATE_CURRENT
						)
					);
	                Notification notification = b.build();
					
					// Repeated calls with the same ID update the one ongoing notification rather
					// than adding new ones.
					startForeground(NOTIFICATION_ID, notification);
				}
			}
		}
    }

	public void complete() {
	}

	/**
	 * Returning false tells MediaPlayer the error was not handled, so it goes on to call its
	 * completion listener.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d("TAG", "ServicePlayer.Mediaplayer error: " + what + ", " + extra);
		return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
        return mBinder;
	}

	/**
	 * With a null URI the SD URL is used, replaced by the HD URL when "videoQualityMode" is "high"
	 * and the HD URL is non-empty. For example, "high" with an empty HD URL still plays SD.
	 */
	public void setVideoURI(Uri uri, Map<String, String> headers) {
		// Set the data source
		mUri = uri;
		if (mUri == null) {
			mUri = Uri.parse(video.getUrlVideoSD());
			if (COApplication.sharedPreferences.getString("videoQualityMode", "normal").equals("high")) {
				if (!video.getUrlVideoHD().equals("")) {
					mUri = Uri.parse(video.getUrlVideoHD());
				}
			}
		}
		mHeaders = headers;
	}
	
	/**
	 * Releases only the Wi-Fi lock; the player and the notification are left as they are.
	 */
	public void pauseOrStop() {
		if (wifiLock != null)
			wifiLock.release();
	}

	@Override
	public void onDestroy() {
		// The position is saved only if the player is still playing. Setting the shared field to
		// null afterwards lets the next LOAD or PLAY_PAUSE create a fresh player.
		if (COApplication.mMediaPlayer != null) {
			if (COApplication.mMediaPlayer.isPlaying()) {
				savePosition();
			}
			try {
				COApplication.mMediaPlayer.release();
				COApplication.mMediaPlayer = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (wifiLock != null)
			wifiLock.release();
		// Cancel the persistent notification.
        mNM.cancel(NOTIFICATION_ID);
		super.onDestroy();
	}

    /**
     * Convenience class to deal with audio focus. This class deals
     * with everything related to audio focus: it can request and
     * abandon focus, and will intercept focus change events and deal
     * with them appropriately.
     */
	public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        AudioManager mAudioManager;
        Context mContext;
		
		/** Instantiates a new audio focus helper. */
		public AudioFocusHelper(Context ctx) {
            mContext = ctx;
            mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        }
		
		/** Requests audio focus. Returns whether request was successful or not. */
        public boolean requestFocus() {
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
        }
		
		/** Abandons audio focus. Returns whether request was successful or not. */
        public boolean abandonFocus() {
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.abandonAudioFocus(this);
        }

		/**
		 * Called by AudioManager on audio focus changes. Adjusts volume or pauses and resumes the shared media player.
		 */
        public void onAudioFocusChange(int focusChange) {
             switch (focusChange) {
                // Volume is restored on every gain, but playback restarts only when
                // PausedForAudioFocusLoss is set, so a pause made by the user is not undone by a
                // focus gain.
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (COApplication.mMediaPlayer != null) {
	                    // resume playback
                        COApplication.mMediaPlayer.setVolume(1.0f, 1.0f);
                        if (!COApplication.mMediaPlayer.isPlaying() && COApplication.PausedForAudioFocusLoss) {
                        	COApplication.PausedForAudioFocusLoss = false;
                        	COApplication.mMediaPlayer.start();
                        }
                    }
                    break;

                // 0.8 on both channels lowers the volume a little while another app plays audio
                // briefly; a later focus gain sets it back to 1.0.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Lower the volume while another app briefly plays audio
                    if (COApplication.mMediaPlayer != null) {
                        COApplication.mMediaPlayer.setVolume(0.8f, 0.8f);
                    }
                    break;

                // Both loss types share this branch. The flag is set only when the player was
                // actually playing, which is what lets the gain branch tell this pause apart from
                // one made by the user.
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Lost focus for an unbounded amount of time: pause playback
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Lost focus for a short time, but we have to stop
                    // playback. We don't release the media player because playback
                    // is likely to resume
                    if (COApplication.mMediaPlayer != null && COApplication.mMediaPlayer.isPlaying()) {
                    	COApplication.PausedForAudioFocusLoss = true;
                    	COApplication.mMediaPlayer.pause();
                    }
                    break;
            }
		}
    }
}
