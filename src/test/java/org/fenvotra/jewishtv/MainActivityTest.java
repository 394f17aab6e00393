/*
 * Tests MainActivity when no login has happened yet: useServer(false) only points the preferences
 * at the stub server, so the activity's own login runs. The tests check the four tabs and the
 * first home load, recovery through the alert's retry after a login is refused, and the hand-off
 * of an article extra to the video screen.
 */
package org.fenvotra.jewishtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.google.android.material.tabs.TabLayout;

import java.net.ServerSocket;

import org.fenvotra.jewishtv.activities.VideoViewActivity;
import org.fenvotra.jewishtv.models.Article;
import org.fenvotra.jewishtv.utils.Defaults;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // No login here, because the activity's own login is what the failed-login test makes
        // fail.
        TestSupport.useServer(false);
    }

    @Test
    public void startsWithFourTabsAndHomeArticles() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Home", tabs.getTabAt(0).getText());
        assertEquals("Channels", tabs.getTabAt(1).getText());
        assertEquals("My List", tabs.getTabAt(2).getText());
        assertEquals("About", tabs.getTabAt(3).getText());
        TestSupport.waitFor(() -> TestUtil.findText(activity.getWindow().getDecorView(), "Weekly Parsha") != null);
    }

    @Test
    public void aFailedLoginShowsTheAlertWhoseRetryLogsInAgain() throws Exception {
        // Binding port 0 takes a free port; once the socket closes nothing listens there, so the
        // login's connection is refused. commit writes synchronously, so the host is stored before
        // the activity reads it.
        try (ServerSocket closed = new ServerSocket(0)) {
            Defaults.prefs.edit().putString(Defaults.API_HOST, "http://127.0.0.1:" + closed.getLocalPort()).commit();
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitFor(() -> ShadowAlertDialog.getShownDialogs().size() > 0);
        AlertDialog loginAlert = (AlertDialog) ShadowAlertDialog.getShownDialogs().get(0);
        assertEquals("Connection Error", shadowOf(loginAlert).getTitle().toString());

        // The host is pointed back at the stub server before retrying, and the token count is
        // taken first so the wait sees exactly one more login.
        TestSupport.useServer(false);
        int logins = TestSupport.server.tokens.size();
        loginAlert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> TestSupport.server.tokens.size() == logins + 1);
    }

    @Test
    public void anArticleExtraOpensItsVideoScreen() {
        Article article = new Article();
        article.setId(111);
        article.setTitle("Bereshit");
        // The article extra on a launch intent is forwarded by the activity to VideoViewActivity.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("article", article).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(111, ((Article) video.getSerializableExtra("article")).getId());
        // After forwarding, the activity's own intent no longer carries the extra.
        assertNull(activity.getIntent().getSerializableExtra("article"));
    }
}
