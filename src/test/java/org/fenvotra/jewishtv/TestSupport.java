package org.fenvotra.jewishtv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.fenvotra.jewishtv.api.ApiService;
import org.fenvotra.jewishtv.models.Article;
import org.fenvotra.jewishtv.utils.Defaults;
import org.fenvotra.stubs.ApiServer;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the API server's replacement once and trusts its images' certificate, points the app at it, and waits for answers that
 * arrive on the main looper.
 */
public final class TestSupport {

    public static final ApiServer server = start();

    static ApiServer start() {
        try {
            ApiServer.trustImages();
            return new ApiServer().start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Points the app's preferences at the server; with login, the shared client holds a token.
     */
    public static void useServer(boolean login) {
        Defaults.initSharedPreferences(RuntimeEnvironment.getApplication());
        Defaults.prefs.edit().putString(Defaults.API_HOST, server.url()).commit();
        if (login) {
            boolean[] done = {false};
            ApiService.sharedInstance.login((error, raw) -> done[0] = error == null);
            waitFor(() -> done[0]);
        }
    }

    /**
     * The article with this title, as the server gives it.
     */
    public static Article article(String title) {
        List<List<Article>> found = new ArrayList<>();
        ApiService.sharedInstance.search(title, null, (articles, error, message) -> found.add(articles));
        waitFor(() -> !found.isEmpty());
        for (Article a : found.get(0)) if (title.equals(a.getBestTitle())) return a;
        throw new AssertionError("no article " + title);
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Lets queued requests finish and their answers arrive.
     */
    public static void settle() {
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }
}
