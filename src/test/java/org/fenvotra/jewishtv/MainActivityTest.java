package org.fenvotra.jewishtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        TestSupport.useServer(false);
    }

    @Test
    public void startsWithFourTabsAndHomeArticles() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Home", tabs.getTabAt(0).getText());
        assertEquals("Channels", tabs.getTabAt(1).getText());
        assertEquals("My List", tabs.getTabAt(2).getText());
        assertEquals("About", tabs.getTabAt(3).getText());
        TestSupport.waitFor(() -> TestUtil.findText(activity.getWindow().getDecorView(), "Weekly Parsha") != null);
    }
}
