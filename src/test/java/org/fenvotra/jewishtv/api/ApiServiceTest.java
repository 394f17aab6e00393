/*
 * Tests ApiService's requests against the local server held by TestSupport. Each test starts an
 * asynchronous call, stores the callback's arguments in an AtomicReference and blocks in
 * TestSupport.waitFor until they arrive. It then checks the returned articles, the error kind and
 * message, or state the server recorded, such as pending comments and log entries. Most tests
 * share one ApiService instance; the login test builds its own so that it starts without a token.
 * The error test rewrites the API host preference to point at a closed port.
 */
package org.fenvotra.jewishtv.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.fenvotra.jewishtv.TestSupport;
import org.fenvotra.jewishtv.models.Article;
import org.fenvotra.jewishtv.models.Comment;
import org.fenvotra.jewishtv.utils.Defaults;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {

    /**
     * Most tests use the shared instance, so anything it keeps between calls carries over from one
     * test to the next.
     */
    final ApiService api = ApiService.sharedInstance;

    /**
     * The answer given to an articles callback: the list, or the error.
     */
    static class Answer {
        List<Article> articles;
        ApiService.RequestError error;
        /**
         * Text that comes with an error, such as the server's "No article 999" for an unknown id.
         */
        String message;
    }

    @Before
    public void setUp() {
        TestSupport.useServer(true);
    }

    /**
     * Turns a callback-style request into a blocking one. The request is given a callback that
     * wraps its three arguments in a new Answer. Because that Answer is never null, any invocation
     * ends the wait, including one with null articles and a null error.
     */
    Answer await(java.util.function.Consumer<ApiService.onArticlesResponseReceived> call) {
        AtomicReference<Answer> answer = new AtomicReference<>();
        call.accept((articles, error, message) -> {
            Answer a = new Answer();
            a.articles = articles;
            a.error = error;
            a.message = message;
            answer.set(a);
        });
        TestSupport.waitFor(() -> answer.get() != null);
        return answer.get();
    }

    /**
     * Compares articles by getBestTitle, which is not always the plain title: live broadcast 400
     * gives "Live: Chanukah Concert".
     */
    static List<String> titles(List<Article> articles) {
        List<String> titles = new ArrayList<>();
        for (Article a : articles) titles.add(a.getBestTitle());
        return titles;
    }

    @Test
    public void callsWithoutLoginAreRefusedAndCallsAfterItCarryTheToken() {
        // A new instance has no login yet, so home is refused with AuthFailed.
        ApiService fresh = new ApiService();
        assertEquals(ApiService.RequestError.AuthFailed, await(cb -> fresh.home(null, cb)).error);

        AtomicReference<String> raw = new AtomicReference<>();
        // Login's own callback is not waited on. raw is read only after home has answered, so the
        // checks rely on login answering first and on home then carrying its token.
        fresh.login((error, rawJSON) -> raw.set(error == null ? rawJSON : "error " + error));
        Answer home = await(cb -> fresh.home(null, cb));
        assertTrue(raw.get().contains("Token"));
        assertNull(home.error);
        assertTrue(titles(home.articles).contains("Weekly Parsha"));
    }

    @Test
    public void articleCallsFollowTheServersData() {
        // Article 110's children come back in the server's order, and the first child plays the
        // HLS stream of 111.
        List<Article> children = await(cb -> api.children(110, null, null, cb)).articles;
        assertEquals(List.of("Bereshit", "Noach", "Lech Lecha"), titles(children));
        assertEquals("12:30", children.get(0).getDuration());
        assertTrue(children.get(0).bestVideoURL().endsWith("/hls/111/hd.m3u8"));

        // Related to 111 lists its two siblings and not 111 itself.
        assertEquals(List.of("Noach", "Lech Lecha"), titles(await(cb -> api.related(111, null, cb)).articles));
        assertEquals(List.of("The Maccabees"), titles(await(cb -> api.search("maccabees", null, cb)).articles));

        List<Article> channels = await(cb -> api.channels(null, cb)).articles;
        assertTrue(channels.get(0).isContainer());

        // The next-article callback has its own shape, so the article and the error are packed
        // into an array that the wait can test for null.
        AtomicReference<Object[]> next = new AtomicReference<>();
        api.nextInProgram(111, null, (article, error, message) -> next.set(new Object[]{article, error}));
        TestSupport.waitFor(() -> next.get() != null);
        assertEquals("Noach", ((Article) next.get()[0]).getTitle());

        // Cleared so the wait below sees the second answer rather than the first.
        next.set(null);
        api.nextInProgram(113, null, (article, error, message) -> next.set(new Object[]{article, error}));
        TestSupport.waitFor(() -> next.get() != null);
        // After 113 the callback gives neither an article nor an error, which this test takes as
        // the end of the program and not as a failure.
        assertNull(next.get()[0]);
        assertNull(next.get()[1]);
    }

    @Test
    public void broadcastsArriveWithTheirTimes() {
        // Home includes broadcasts 400, which is playing now, and 401, which has not started.
        List<Article> home = await(cb -> api.home(null, cb)).articles;
        Article live = null, timed = null;
        for (Article a : home) {
            if (a.getId() == 400) live = a;
            if (a.getId() == 401) timed = a;
        }
        assertEquals(Article.BroadcastStatus.PLAY, live.broadcastStatus());
        assertEquals("Live: Chanukah Concert", live.getBestTitle());
        assertEquals(Article.BroadcastStatus.NOT_STARTED, timed.broadcastStatus());
        // With the start still ahead, the countdown reports that the start time has not been
        // reached.
        assertFalse(timed.generateBroadcastCountdown(false).getTimeToStart());
    }

    @Test
    public void myListContainsAddAndRemove() {
        AtomicReference<Object> result = new AtomicReference<>();
        // The callback gets an error, or null on success; mapping success to a string lets the
        // wait tell the two apart.
        api.listAdd(112, "My List", (error, message) -> result.set(error == null ? "added" : error));
        TestSupport.waitFor(() -> result.get() != null);
        assertEquals("added", result.get());

        result.set(null);
        // contains is stored as given, so a false answer also ends the wait; the comparison below
        // is against a boxed true.
        api.listContains(112, "My List", (contains, error, message) -> result.set(contains));
        TestSupport.waitFor(() -> result.get() != null);
        assertEquals(true, result.get());
        // Adding 112 put "Noach" in the list.
        assertEquals(List.of("Noach"), titles(await(cb -> api.list("My List", null, null, cb)).articles));

        result.set(null);
        api.listRemove(112, "My List", (error, message) -> result.set(error == null ? "removed" : error));
        TestSupport.waitFor(() -> result.get() != null);
        // After the remove the same list comes back empty.
        assertTrue(await(cb -> api.list("My List", null, null, cb)).articles.isEmpty());
    }

    @Test
    public void commentsAreListedAndAPostedReplyWaitsForApproval() {
        AtomicReference<List<Comment>> comments = new AtomicReference<>();
        api.comments(111, (list, error, message) -> comments.set(list));
        TestSupport.waitFor(() -> comments.get() != null);
        // Three comments; the second is an admin reply to Sarah's.
        assertEquals(3, comments.get().size());
        Comment reply = comments.get().get(1);
        assertTrue(reply.isReply());
        assertEquals("Sarah", reply.inResponseTo);
        assertTrue(reply.isAdminComment);
        // generateStringDate writes the abbreviated month, the day and the year.
        assertEquals("Nov 2, 2026", comments.get().get(0).generateStringDate());

        Comment comment = new Comment();
        comment.parentId = 1;
        comment.inResponseTo = "Sarah";
        comment.body = "Me too";
        comment.location = "Paris";
        // Counted before posting because the server is shared, so the check below counts only this
        // post.
        int pending = TestSupport.server.pendingComments.size();
        AtomicReference<Object> posted = new AtomicReference<>();
        api.postComment(111, "Anna", "anna@example.org", comment, false, true, (error, message) -> posted.set(error == null ? "ok" : error));
        TestSupport.waitFor(() -> posted.get() != null);
        assertEquals("ok", posted.get());
        assertEquals(pending + 1, TestSupport.server.pendingComments.size());
        // The server keeps the posted fields as strings, so parentId 1 arrives as "1".
        assertEquals("1", TestSupport.server.pendingComments.get(pending).get("parentId"));
    }

    @Test
    public void logEventsAreFiledUnderTheKeyTheServerGave() {
        AtomicReference<String> key = new AtomicReference<>();
        // The first event goes without a key; the server creates one and returns it as logPk.
        api.log(111, ApiService.LogEvent.Play, 0, null, (logPk, articleId, error, message) -> key.set(logPk));
        TestSupport.waitFor(() -> key.get() != null);

        AtomicReference<String> second = new AtomicReference<>();
        // Passing that key back files the second event under the same entry. Each event is stored
        // as name@position, so Pause at 42 becomes "Pause@42".
        api.log(111, ApiService.LogEvent.Pause, 42, key.get(), (logPk, articleId, error, message) -> second.set(logPk));
        TestSupport.waitFor(() -> second.get() != null);
        assertEquals(key.get(), second.get());
        assertEquals(List.of("Play@0", "Pause@42"), TestSupport.server.logs.get(key.get()));
    }

    @Test
    public void errorsAreToldApart() throws Exception {
        // An unknown id reaches the server and fails there, giving ServerError with the server's
        // own message.
        Answer unknown = await(cb -> api.children(999, null, null, cb));
        assertEquals(ApiService.RequestError.ServerError, unknown.error);
        assertEquals("No article 999", unknown.message);

        // home is pointed at the HLS playlist, a body it cannot read as an API answer, so it fails
        // with InvalidResponse rather than ServerError.
        String playlist = TestSupport.server.url() + "/hls/111/hd.m3u8";
        assertEquals(ApiService.RequestError.InvalidResponse, await(cb -> api.home(playlist, cb)).error);

        int closedPort;
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
        // so the request is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // commit writes synchronously, so the next request already reads the new host.
        Defaults.prefs.edit().putString(Defaults.API_HOST, "http://127.0.0.1:" + closedPort).commit();
        assertEquals(ApiService.RequestError.ConnectionFailure, await(cb -> api.home(null, cb)).error);
    }
}
