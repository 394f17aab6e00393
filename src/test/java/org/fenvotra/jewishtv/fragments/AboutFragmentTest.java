/*
 * Drives the About/options tab of MainActivity under Robolectric. aboutTab builds the activity,
 * moves the pager to page 3 and picks the AboutFragment out of the fragment manager. The tests
 * then click its buttons and switches and check the intents started, the preferences written,
 * theme colors, the analytics screen name and the notification channel. tearDown puts the
 * process-wide AppCompat night mode back after each test, because the dark-mode test changes it.
 */
package org.fenvotra.jewishtv.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

import org.fenvotra.jewishtv.MainActivity;
import org.fenvotra.jewishtv.R;
import org.fenvotra.jewishtv.TestSupport;
import org.fenvotra.jewishtv.TestUtil;
import org.fenvotra.jewishtv.app.Analytics;
import org.fenvotra.jewishtv.app.App;
import org.fenvotra.jewishtv.utils.Defaults;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    /**
     * Kept so the dark-mode test can get the activity that recreation puts in place of main.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void setUp() {
        TestSupport.useServer(true);
    }

    @After
    public void tearDown() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /**
     * Page 3 of the pager holds the About tab; the fragment is looked up after the pager moves
     * there and fails the test if it is absent.
     */
    AboutFragment aboutTab() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof AboutFragment) return (AboutFragment) f;
        }
        throw new AssertionError("no about tab");
    }

    @Test
    public void aboutShowsTheVersionAndOpensItsLinks() {
        // Registers a handler for the donate link's VIEW intent in the shadow package manager, so
        // that intent can resolve when the button is clicked.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.fenvotra.org/donate")), browser);

        AboutFragment about = aboutTab();
        // Matches the whole line, including the version name and the version code in parentheses.
        assertNotNull(TestUtil.findText(about.getView(), "Version: 2.0.4 (210101002)"));
        assertTrue(about.creditsTextView.isShown());

        about.donateButton.performClick();
        // getNextStartedActivity returns started activities one at a time in order, so the donate
        // intent comes before the contact one.
        assertEquals("https://www.fenvotra.org/donate", shadowOf(main).getNextStartedActivity().getDataString());

        about.contactUsButton.performClick();
        Intent tab = shadowOf(main).getNextStartedActivity();
        assertEquals("https://www.fenvotra.org/contact", tab.getDataString());
        // The contact link opens as a Custom Tab whose toolbar extra holds colorPrimary; if the
        // extra were missing, the read would give 0.
        assertEquals(main.getResources().getColor(R.color.colorPrimary), tab.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0));
    }

    @Test
    public void linkButtonsHideWithoutALinkAndOptionsWhenNotAsked() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Built outside the pager, with showOptions set to false, and committed with commitNow so
        // its views exist when they are read.
        AboutFragment about = new AboutFragment();
        Bundle args = new Bundle();
        args.putBoolean("showOptions", false);
        about.setArguments(args);
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, about).commitNow();
        // Three link buttons and the options frame are all expected to be GONE.
        assertEquals(View.GONE, about.donateButton.getVisibility());
        assertEquals(View.GONE, about.moreAppsButton.getVisibility());
        assertEquals(View.GONE, about.contactUsButton.getVisibility());
        assertEquals(View.GONE, about.optionsFrame.getVisibility());
    }

    @Test
    public void optionsStartFromTheirDefaultsAndAreWrittenBack() {
        AboutFragment about = aboutTab();
        // Expected starting values: the three autoplay and background options are on and low
        // quality is off.
        assertTrue(about.autoplayEnabled.isChecked());
        assertTrue(about.autoplayNext.isChecked());
        assertTrue(about.continuePlayingInBackground.isChecked());
        assertFalse(about.forceLowQuality.isChecked());

        about.forceLowQuality.performClick();
        about.autoplayNext.performClick();
        // Each read uses the opposite of the expected value as its fallback, so only a real write
        // by the click passes.
        assertTrue(Defaults.prefs.getBoolean(Defaults.FORCE_LOW_QUALITY, false));
        assertFalse(Defaults.prefs.getBoolean(Defaults.AUTOPLAY_NEXT, true));
    }

    /**
     * resolveRefs is true, so value.data holds the final color rather than a reference.
     */
    static int color1(android.app.Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.color1, value, true);
        return value.data;
    }

    @Test
    public void darkModeRecreatesTheScreenDarkAndIsAppliedAtTheNextStart() throws Exception {
        // Night mode recreates every live AppCompat screen; those of earlier tests are gone.
        Field active = AppCompatDelegate.class.getDeclaredField("sActiveDelegates");
        // The static set of delegates is cleared so that only this test's activity gets recreated.
        active.setAccessible(true);
        ((java.util.Collection<?>) active.get(null)).clear();
        AboutFragment about = aboutTab();
        about.darkModeSwitch.performClick();
        assertTrue(Defaults.prefs.getBoolean(Defaults.DARK_MODE, false));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Recreation happens later; the wait ends when the controller holds a new activity
        // instance.
        TestSupport.waitFor(() -> controller.get() != main);
        int dark = main.getResources().getColor(R.color.colorPrimaryNight);
        assertEquals(dark, color1(controller.get()));

        // Night mode goes back to following the system. A fresh activity that is still dark shows
        // that the saved DARK_MODE preference is applied at start.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(dark, color1(next));
    }

    @Test
    public void screenNamesGoThroughTheAppsAnalytics() throws Exception {
        AboutFragment about = aboutTab();
        // Selecting the tab reports the screen name. The name is then read from the private
        // mLastScreenName field, and the Analytics held by App must be the same object that
        // Analytics.Companion.from returns.
        about.tabSelected();
        Analytics analytics = ((App) RuntimeEnvironment.getApplication()).getAnalytics();
        Field screen = Analytics.class.getDeclaredField("mLastScreenName");
        screen.setAccessible(true);
        assertEquals("options", screen.get(analytics));
        assertTrue(analytics == Analytics.Companion.from(main));
    }

    @Test
    public void theNotificationChannelExistsAfterStart() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The channel with this id exists once the activity has been set up.
        NotificationChannel channel = main.getSystemService(NotificationManager.class).getNotificationChannel("JewishTVChannel");
        assertEquals("JewishTV", channel.getName().toString());
    }
}
