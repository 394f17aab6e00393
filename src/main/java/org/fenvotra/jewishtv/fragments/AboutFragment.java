/*
 * Shows an about and options screen whose sections are chosen by fragment arguments: an about
 * block, three link buttons and a set of playback and appearance switches. onCreateView reads the
 * arguments, looks up the views, then fills or hides each section, and a button whose link is
 * absent is hidden. Switches are seeded from Defaults.prefs and write each change back through
 * Defaults.modifyPref; the dark mode switch also changes the app-wide night mode and recreates the
 * activity. tabSelected reports the screen to Analytics as "options" or "about".
 */
package org.fenvotra.jewishtv.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import org.fenvotra.jewishtv.R;
import org.fenvotra.jewishtv.app.Analytics;
import org.fenvotra.jewishtv.utils.Defaults;
import org.fenvotra.jewishtv.utils.Utils;

public class AboutFragment extends BaseFragment {

	boolean showAbout;
	boolean showOptions;
	String donateLink;
	String moreAppsLink;
	String contactUsLink;

	FrameLayout aboutFrame;
	FrameLayout optionsFrame;
	Switch autoplayEnabled;
	Switch autoplayNext;
	Switch continuePlayingInBackground;
	Switch forceLowQuality;
	Switch darkModeSwitch;
	Button donateButton;
	Button moreAppsButton;
	Button contactUsButton;
	TextView creditsTextView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_about, container, false);
		// Arguments must be set before this runs; either section shows when its flag is absent.
		showAbout = getArguments().getBoolean("showAbout", true);
		showOptions = getArguments().getBoolean("showOptions", true);
		donateLink = getArguments().getString("donateLink", null);
		moreAppsLink = getArguments().getString("moreAppsLink", null);
		contactUsLink = getArguments().getString("contactUsLink", null);

		autoplayEnabled = v.findViewById(R.id.autoplayEnabled);
		autoplayNext = v.findViewById(R.id.autoplayNext);
		continuePlayingInBackground = v.findViewById(R.id.continuePlayingInBackground);
		forceLowQuality = v.findViewById(R.id.forceLowQuality);
		darkModeSwitch = v.findViewById(R.id.darkModeSwitch);

		aboutFrame = v.findViewById(R.id.aboutFrame);
		optionsFrame = v.findViewById(R.id.optionsFrame);
		donateButton = v.findViewById(R.id.donateButton);
		moreAppsButton = v.findViewById(R.id.moreAppsButton);
		contactUsButton = v.findViewById(R.id.contactUsButton);
		creditsTextView = v.findViewById(R.id.creditsTextView);

		// Hiding the about section hides the credits text with it.
		if (showAbout) {
			loadAbout();
		} else {
			aboutFrame.setVisibility(View.GONE);
			creditsTextView.setVisibility(View.GONE);
		}
		// Buttons are set up regardless of the two flags, so each one's visibility depends only on
		// its link.
		loadButtons();
		if (showOptions) {
			loadOptions();
		} else {
			optionsFrame.setVisibility(View.GONE);
		}

		return v;
	}

	@Override
	public void tabSelected() {
		// The name depends only on showOptions, so a fragment showing both sections is reported as
		// "options".
		if(getActivity() != null) Analytics.Companion.from(this).setScreenName(showOptions ? "options" : "about", getActivity());
	}

	void loadAbout() {

		try {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without attaching, then added, so the lookup below finds the version view
			// inside aboutFrame.
			aboutFrame.addView(inflater.inflate(R.layout.about, aboutFrame, false));
			TextView versionTextView = aboutFrame.findViewById(R.id.versionTextView);
			// The version text comes from the literals here rather than from package info.
			versionTextView.setText(String.format("Version: %s (%s)", "2.0.4", 210101002));
		} catch (Exception e) {
			// Any failure, such as a missing layout or version view, is only printed; the fragment
			// still shows, with the about frame left as it was.
			System.out.println("Layout inflate failed - check if about.xml exists in your project.");
		}

	}

	void loadButtons() {

		// A null link hides the button instead of wiring a click.
		if (donateLink != null) {
			donateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openWebPage(donateLink);
				}
			});
		} else {
			donateButton.setVisibility(View.GONE);
		}

		if (moreAppsLink != null) {
			moreAppsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openWebPage(moreAppsLink);
				}
			});
		} else {
			moreAppsButton.setVisibility(View.GONE);
		}
		if (contactUsLink != null) {
			contactUsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The contact link opens in the modal browser, whereas the other two links go
					// to an external app.
					openWebPageInModalBrowser(contactUsLink);
				}
			});
		} else {
			contactUsButton.setVisibility(View.GONE);
		}

	}

	void loadOptions() {
		// When a pref is unset, autoplay, autoplay next and background play default to on and low
		// quality to off.
		autoplayEnabled.setChecked(Defaults.prefs.getBoolean(Defaults.AUTOPLAY_ENABLED, true));
		autoplayNext.setChecked(Defaults.prefs.getBoolean(Defaults.AUTOPLAY_NEXT, true));
		continuePlayingInBackground.setChecked(Defaults.prefs.getBoolean(Defaults.CONTINUE_PLAYING_IN_BACKGROUND, true));
		forceLowQuality.setChecked(Defaults.prefs.getBoolean(Defaults.FORCE_LOW_QUALITY, false));
		// Seeded from the current night mode, not from the stored DARK_MODE pref.
		darkModeSwitch.setChecked(AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES);

		// Listeners are attached after the setChecked calls, so seeding the switches neither
		// writes prefs nor recreates the activity.
		autoplayEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				Defaults.modifyPref(Defaults.AUTOPLAY_ENABLED, checked);
			}
		});

		autoplayNext.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				Defaults.modifyPref(Defaults.AUTOPLAY_NEXT, checked);
			}
		});

		continuePlayingInBackground.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				Defaults.modifyPref(Defaults.CONTINUE_PLAYING_IN_BACKGROUND, checked);
			}
		});

		forceLowQuality.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				Defaults.modifyPref(Defaults.FORCE_LOW_QUALITY, checked);
			}
		});

		darkModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				Defaults.modifyPref(Defaults.DARK_MODE, checked);
				// Turning the switch off follows the system setting rather than forcing light
				// mode.
				AppCompatDelegate.setDefaultNightMode(checked ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

				// Recreating applies the new theme; the null check skips this when the fragment is
				// detached.
				if (getActivity() != null) getActivity().recreate();
			}
		});

	}

	public void openWebPage(String url) {
		Uri webpage = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
		// When no installed app can handle the URL, resolveActivity returns null and the tap does
		// nothing.
		if (getActivity() != null && intent.resolveActivity(getActivity().getPackageManager()) != null) {
			startActivity(intent);
		}
	}

	public void openWebPageInModalBrowser(String url) {
		Utils.openInModalBrowserWithContext(getActivity(), url);
	}

}
