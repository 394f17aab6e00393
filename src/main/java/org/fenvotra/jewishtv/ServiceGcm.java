/*
 * Handles incoming push messages on a worker thread. onHandleIntent holds a partial wake lock,
 * reads the intent's extras and, for ordinary messages only, acts on up to three optional keys:
 * clear the HTTP cache, clear the image cache, or show an alert notification built from a JSON
 * payload. Each handled key sends an analytics event, and an exception escaping that work is
 * reported as a non-fatal analytics exception. The alert path downloads its icon through
 * getIconForURL before sendNotification builds a notification that opens an activity named in the
 * payload. The wake lock is released in finally, so it is dropped whether the work succeeds or
 * throws.
 */
package org.fenvotra.JewishTV;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.webkit.URLUtil;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.InputStream;
import java.net.URL;

import org.fenvotra.tools.Tools;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceGcm extends IntentService {
	public ServiceGcm() {
		super("ServiceGcm");
	}

	public static final String TAG = "Jewish.tv GCM";
	/**
	 * Fixed ID, so each new alert replaces the previous alert notification instead of stacking.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	private PowerManager.WakeLock wakeLock;

	@Override
	protected void onHandleIntent(Intent intent) {
		// Hold a partial wake lock while the service runs
		setWakeLock(true);
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		// Obtained before the try block so the catch handler can report through the same tracker.
		Tracker t = ((COApplication) getApplicationContext()).getTracker(COApplication.TrackerName.APP_TRACKER);

		try {
			// The keys are checked independently, so one message carrying both clearwebcache and
			// alert clears the cache and then shows the alert.
			if (!extras.isEmpty()) {
				// has effect of unparcelling Bundle
				if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
					if (extras.containsKey("clearwebcache")) {
						Tools.trimHttpCache(COApplication.getAppContext());
						t.send(new HitBuilders.EventBuilder().setCategory("Push Message").setAction("clearwebcache").build());
					}
					if (extras.containsKey("clearimagecache")) {
						Tools.trimCache(COApplication.getAppContext());
						t.send(new HitBuilders.EventBuilder().setCategory("Push Message").setAction("clearimagecache").build());
					}
					if (extras.containsKey("alert")) {
						try {
							// The alert value must be a JSON string; title, message and icon are
							// read with getString, so a missing one throws JSONException and skips
							// both the notification and its event. activity, hotlinkInfo and
							// hotlinkType use optString, which yields "" when absent.
							JSONObject json = new JSONObject(extras.getString("alert"));
							String title = json.getString("title");
							String msg = json.getString("message");
							sendNotification(title, msg, json.optString("activity"), getIconForURL(json.getString("icon")), json.optString("hotlinkInfo"), json.optString("hotlinkType"));
							// The label joins title and message with a pipe, e.g. title "Hi" and
							// message "New video" give "Hi|New video".
							t.send(new HitBuilders.EventBuilder().setCategory("Push Message").setAction("Alert").setLabel(title + "|" + msg).build());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (Exception e) {
			t.send(new HitBuilders.ExceptionBuilder()
				.setDescription(
					new StandardExceptionParser(this, null) // Context and optional collection of package names
															// to be used in reporting the exception.
					.getDescription(Thread.currentThread().getName(), // The name of the thread on which the exception occurred.
						e)) // The exception.
				.setFatal(false).build());
		} finally {
			setWakeLock(false);
		}
	}

	/**
	 * Returns null when the URL fails validation, the download throws, or the bytes are not a
	 * decodable image; a null icon makes sendNotification skip the large icon. The network read
	 * runs on the calling thread, which here is the worker thread.
	 */
	private Bitmap getIconForURL(String iconURL) {
		Bitmap icon = null;
		if (!URLUtil.isValidUrl(iconURL)) {
			Log.e(TAG, "Icon url is not valid");
		} else {
			try {
				URL url = new URL(iconURL);
				InputStream in = url.openConnection().getInputStream();
				icon = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return icon;
	}

	private void sendNotification(String title, String msg, Bitmap icon) {
		sendNotification(title, msg, null, icon, null, null);
	}

	/**
	 * Hotlink extras are attached only when both values are non-null and non-empty, so the "" that
	 * optString gives for a missing key leaves the intent without them. Request code 0 with
	 * FLAG_UPDATE_CURRENT makes a later alert replace the extras of an existing matching pending
	 * intent.
	 */
	private void sendNotification(String title, String msg, String activity, Bitmap icon, String hotlinkInfo, String hotlinkType) {
		Class<?> c = Tools.getClassFor(this, activity);
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(this, c);
		if (hotlinkInfo != null && hotlinkType != null) {
			if (!hotlinkInfo.isEmpty() && !hotlinkType.isEmpty()) {
				intent.putExtra("hotlinkInfo", hotlinkInfo);
				intent.putExtra("hotlinkType", hotlinkType);
			}
		}
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
			.setAutoCancel(false)
			.setSmallIcon(R.drawable.icon)
			.setContentTitle(title)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
			.setContentText(msg)
			.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

		if (icon != null)
			mBuilder.setLargeIcon(icon);

		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	/**
	 * One partial wake lock is created lazily and reused. Release is guarded by isHeld, and any
	 * exception from it is swallowed so the call in the finally block cannot throw.
	 */
	private void setWakeLock(boolean acquire) {
		if (wakeLock == null) {
			// Lazy initialize the wakeLock
			PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);	
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "JEWISH.TV GCM");
		}

		if (acquire) {
			wakeLock.acquire();
		} else {
			try {
				if (wakeLock.isHeld())
					wakeLock.release();
			} catch (Exception e) {}
		}
	}
}
