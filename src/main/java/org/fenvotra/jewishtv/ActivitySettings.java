/*
 * Settings screen built on the preference framework: onCreate loads the preference XML, wires
 * listeners in instantiateReferences, puts the version into its row in adjustSettings and reports
 * the screen to the analytics tracker. Clicks on the link and cache rows reach onPreferenceClick,
 * which tells them apart by title and then opens a URL or clears a cache. Player and debug option
 * changes reach onPreferenceChange, which writes them to shared preferences itself and keeps auto
 * play and the external player from both being on. The preference fields are filled in onCreate
 * and read by the click handler, so that order must hold.
 */
package org.fenvotra.JewishTV;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.fenvotra.tools.Tools;

public class ActivitySettings extends PreferenceActivity
		implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    /**
     * Application instance, taken from getApplication in onCreate when not already set.
     */
    protected COApplication app;
	/**
	 * Rows looked up once in instantiateReferences; the click handler reads the title of each one,
	 * so none may be null when a click arrives.
	 */
	private Preference version = null, 
						feedback = null,
						support = null,
						website = null,
						moreApps = null, 
						httpCache = null,
                        imageCache = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (app == null) {
			app = (COApplication) getApplication();
		}

		 /** Set up a action bar toolbar object **/
		ActionBar actionBar = getActionBar();
		// getActionBar returns null when the theme has no action bar, so the up button is enabled
		// only when one exists.
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		/** Call the super method **/
		super.onCreate(savedInstanceState);

		/** Load the preferences for this activity **/
		addPreferencesFromResource(R.xml.preferences);
		
		// instantiate the references
		instantiateReferences();
		
		// adjust the settings
		adjustSettings();
		
		// Set the app tracker screen
		Tracker t = ((COApplication) COApplication.getApplication()).getTracker(COApplication.TrackerName.APP_TRACKER);
		t.setScreenName("About");
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		final CharSequence title = preference.getTitle();
		
		// A row with no title is ignored entirely, including the tracking event.
		if (title != null) {
			
			// track the selection
			((COApplication) getApplicationContext()).getTracker(COApplication.TrackerName.APP_TRACKER).send(new HitBuilders.EventBuilder()
					.setCategory("Settings")
					.setAction("Preferences")
					.setLabel(title.toString())
					.build());

			// The version row is tracked but otherwise does nothing; its title carries the version
			// name set in adjustSettings.
			if (!title.equals(version.getTitle())) {
				
				if (title.equals(moreApps.getTitle())) {
					
					COApplication.urlRedirect(getString(R.string.store_publisher_url));
					
				} else if (title.equals(feedback.getTitle())) {
					
					COApplication.urlRedirect(getString(R.string.feedback_url));
					
				} else if (title.equals(support.getTitle())) {
					
					COApplication.urlRedirect(getString(R.string.donate_url));
					
				} else if (title.equals(website.getTitle())) {
					
					COApplication.urlRedirect(getString(R.string.full_site_url));
					
				} else if (title.equals(httpCache.getTitle())) {
					
					// Clearing either cache sets shouldReset on the shared activity container,
					// marking home for a refresh.
					Tools.trimHttpCache(this);
					Toast.makeText(this, getString(R.string.http_cache_cleared), Toast.LENGTH_SHORT).show();
					
					// refresh home
					COApplication.activityContainer.shouldReset = true;
					
				} else if (title.equals(imageCache.getTitle())) {
					
					Tools.trimCache(this);
					Toast.makeText(this, getString(R.string.image_cache_cleared), Toast.LENGTH_SHORT).show();
					
					// refresh home
					COApplication.activityContainer.shouldReset = true;
					
				}
			}
		}
		
		// Returning false leaves the click to the framework's default handling as well.
		return false;
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object object) {
		// A preference without a key cannot be stored under a name, so the change is rejected.
		if (!preference.hasKey()) {
			return false;
		}
		
		final String key = preference.getKey();
		if (key == null) {
			return false;
		}
		
		boolean isBool = false;
		// Only Boolean values count: switching an option on gives event value 1, while the debug
		// list sends a String, so isBool stays false and the value is 0.
		if (object.getClass().getName().contains("Boolean")) {
			isBool = (Boolean) object;
		}
		
		// track the selection
		final COApplication app = COApplication.getApplication(); 
		app.getTracker(COApplication.TrackerName.APP_TRACKER).send(new HitBuilders.EventBuilder()
				.setCategory("Settings")
				.setAction("Preferences")
				.setLabel(key + (key.equals("debugOption") ? " " + object : ""))
				.setValue(isBool ? 1 : 0)
				.build());
		
		// For the debug list the event label also carries the new value, e.g. "debugOption
		// hls_main".
		if (key.equals("debugOption")) {
			
			SharedPreferences.Editor editor = COApplication.getSharedPreferenceEditor();
			editor.putString("debugOption", (String) object);
			editor.commit();
			
			Tools.trimHttpCache(this);
			
			// The summary is refreshed 50 ms later because the list takes its new value only after
			// this listener returns true; reading getEntry right away would show the old choice.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
	            public void run() {
    			ListPreference p = (ListPreference) findPreference("debugOption");
    			if (p != null) {
    				p.setSummary(p.getEntry());
    			}
	            }
	            }, 50);
			
			// refresh home
			COApplication.activityContainer.shouldReset = true;
			
		} else if (key.equals("autoPlay")) {
			
			// Changing auto play always clears externalPlayer, and the external player branch
			// clears autoPlay, so at most one of them is on after either change.
			SharedPreferences.Editor editor = COApplication.getSharedPreferenceEditor();
			editor.putBoolean("autoPlay", (Boolean) object);
			editor.putBoolean("externalPlayer", false);
			editor.commit();
			
		} else if (key.equals("externalPlayer")) {
			
			SharedPreferences.Editor editor = COApplication.getSharedPreferenceEditor();
			editor.putBoolean("externalPlayer", (Boolean) object);
			editor.putBoolean("autoPlay", false);
			editor.commit();
			
		} else if (key.equals("backgroundPlay")) {
			
			SharedPreferences.Editor editor = COApplication.getSharedPreferenceEditor();
			editor.putBoolean("backgroundPlay", (Boolean) object);
			editor.commit();
			
		} else if (key.equals("extraPlayerButtons")) {
			
			SharedPreferences.Editor editor = COApplication.getSharedPreferenceEditor();
			editor.putBoolean("extraPlayerButtons", (Boolean) object);
			editor.commit();
			
		} else {
			// Keys not handled here are rejected, so the framework does not store their new value.
			return false;
		}
		
		// Returning true lets the framework persist the value too and update the widget's checked
		// state.
		return true;
	}

	@Override
	protected void onStop() {
        super.onStop();
	}
	
	/**
	 * Called from onCreate after addPreferencesFromResource; the seven rows are used without null
	 * checks, so each of their keys must exist in the preference XML.
	 */
	private void instantiateReferences() {
		// get the button menu reference
		
		version = findPreference("version");
		feedback = findPreference("feedback");
		support = findPreference("support");
		website = findPreference("website");
		moreApps = findPreference("moreApps");
		httpCache = findPreference("httpcache");
		imageCache = findPreference("imagecache");
		
		version.setOnPreferenceClickListener(this);
		feedback.setOnPreferenceClickListener(this);
		support.setOnPreferenceClickListener(this);
		website.setOnPreferenceClickListener(this);
		moreApps.setOnPreferenceClickListener(this);
		httpCache.setOnPreferenceClickListener(this);
		imageCache.setOnPreferenceClickListener(this);
		
		// The player options store themselves through onPreferenceChange, which also keeps auto
		// play and the external player from both being on.
		for (String key : new String[] { "autoPlay", "externalPlayer", "backgroundPlay", "extraPlayerButtons" }) {
			Preference option = findPreference(key);
			if (option != null) {
				option.setOnPreferenceChangeListener(this);
			}
		}

		// The debug list may be absent; when present, its summary shows the currently selected
		// entry.
		ListPreference debugOption = (ListPreference) findPreference("debugOption");
		if (debugOption != null) {
			debugOption.setOnPreferenceChangeListener(this);
			debugOption.setSummary(debugOption.getEntry());
		
			// In live time debug builds the choices are replaced; entries and entryValues are
			// parallel arrays of 13 items, so index i of one labels index i of the other, e.g.
			// "HLS Main" stores "hls_main".
			if (COApplication.DEBUG_LIVE_TIME) {
				CharSequence[] entries 		=  { "None", 	"HLS All", 	"HLS Main", "HLS High", "HLS Lowres", "HLS Main Only", 	"HLS Lowres Only", 	"HLS Audio Only", 	"HTTP Lowres", 	"RTSP Main", 	"RTSP Lowres", 	"Start Live Events", 	"End Live Events" };
				CharSequence[] entryValues 	=  { "none", 	"hls_all",	"hls_main", "hls_high",	"hls_lowres",	"hls_main_only",	"hls_lowres_only",	"hls_audio_only",	"progressive_lowres", "rtsp_main",	"rtsp_lowres", 	"start_time", 			"end_time" };
				debugOption.setEntries(entries);
				debugOption.setEntryValues(entryValues);
			}
		}
	}
	
	private void adjustSettings() {
		if (version != null) {
			// Title is the preference_version string, a space, then the version name from Tools.
			version.setTitle(getString(R.string.preference_version) + " " + Tools.getVersionName());
			version.setSummary(getString(R.string.preference_company));
		}
	}
	
    /**
     * Options menu selector method, called whenever an item in the options menu is selected
     *
     * @param item the item which is selected in the option menu.
     */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
 
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up returns to the parent activity declared for this one instead of only closing
                // the screen.
                NavUtils.navigateUpFromSameTask(this);
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
}
