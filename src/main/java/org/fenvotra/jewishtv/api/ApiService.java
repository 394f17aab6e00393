/*
 * Each public call builds an address with url, passes method, address and optional form body to
 * request, and gets back a parsed JSON object or an error on the worker thread. The per-call
 * lambda pulls its fields out, often through parseArticle, turns a missing or malformed field into
 * InvalidResponse, and posts the result to the caller with main. The bearer token set by login is
 * the only mutable state, and it is attached to every later request. The server address comes from
 * the saved preferences once they are loaded.
 */
package org.fenvotra.jewishtv.api;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.fenvotra.jewishtv.models.Article;
import org.fenvotra.jewishtv.models.Comment;
import org.fenvotra.jewishtv.utils.Defaults;
import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Client of the app's API server. Requests run one at a time off the main thread, in the order
 * they were made, so calls made after login() carry the token it returned; every callback runs on
 * the main thread.
 */
public class ApiService {

    /**
     * Used when the preferences are not loaded yet or hold no API_HOST value.
     */
    public static final String DEFAULT_HOST = "https://www.portal.example";
    /**
     * Callers share this one instance, so all requests go through the same worker and token.
     */
    public static final ApiService sharedInstance = new ApiService();

    public enum RequestError {
        /**
         * Set when the connection, the write or the read throws an IOException, timeouts included.
         */
        ConnectionFailure,
        /**
         * Set for an HTTP 401 or 403; the body is then not parsed.
         */
        AuthFailed,
        /**
         * Set when the body is not a JSON object, or when an expected field is missing or of the
         * wrong kind.
         */
        InvalidResponse,
        /**
         * The server refused the request with a message of its own.
         */
        ServerError
    }

    /**
     * Sent to the server by name, so renaming a constant changes what log posts.
     */
    public enum LogEvent {
        Play,
        Pause,
        Finished,
        Error
    }

    public interface onLoginResponseReceived {
        void onResponse(RequestError requestError, String rawJSON);
    }

    public interface onArticleResponseReceived {
        void onResponse(Article article, RequestError error, String errorMessage);
    }

    public interface onArticlesResponseReceived {
        void onResponse(List<Article> articles, RequestError error, String errorMessage);
    }

    public interface onCommentsResponseReceived {
        void onResponse(List<Comment> comments, RequestError error, String errorMessage);
    }

    public interface onPostCommentResponseReceived {
        void onResponse(RequestError error, String errorMessage);
    }

    public interface onListContainsResponseReceived {
        void onResponse(Boolean result, RequestError requestError, String errorMessage);
    }

    public interface onListAddResponseReceived {
        void onResponse(RequestError requestError, String errorMessage);
    }

    public interface onListRemoveResponseReceived {
        void onResponse(RequestError requestError, String errorMessage);
    }

    /**
     * articleID is passed back so that a caller can tell which article a returned key belongs to.
     */
    public interface onLogResponseReceived {
        void onResponse(String logPk, int articleId, RequestError requestError, String errorMessage);
    }

    /**
     * Runs on the worker thread with the response body as a JSON object, or with the error.
     */
    private interface Response {
        void received(JsonObject json, RequestError error, String errorMessage);
    }

    /**
     * The single thread is what keeps requests serial; with a second worker thread, a call could
     * overtake login and go out without its token.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Written by login's handler and read by request, both on the worker thread.
     */
    private volatile String token;

    public void login(final onLoginResponseReceived callback) {
        request("POST", url(null, "/api/login", null, null), "device=android", (json, error, errorMessage) -> {
            // A successful reply without a Token field clears any earlier token; a failed login
            // leaves the token unchanged.
            if (error == null) token = json.has("Token") ? json.get("Token").getAsString() : null;
            // json is null exactly when error is set, so rawJSON is null on every failure.
            String rawJSON = json != null ? json.toString() : null;
            main(() -> callback.onResponse(error, rawJSON));
        });
    }

    public void home(String customURL, onArticlesResponseReceived callback) {
        articles(url(customURL, "/api/home", null, null), callback);
    }

    public void channels(String customURL, onArticlesResponseReceived callback) {
        articles(url(customURL, "/api/channels", null, null), callback);
    }

    public void list(String listName, String customURL, String customApiParameter, onArticlesResponseReceived callback) {
        // The list name is URL-encoded, so "My List" becomes name=My+List.
        articles(url(customURL, "/api/list", customApiParameter, "name=" + encode(listName)), callback);
    }

    public void children(int articleID, String customURL, String customApiParameter, onArticlesResponseReceived callback) {
        articles(url(customURL, "/api/children", customApiParameter, "id=" + articleID), callback);
    }

    public void related(int articleID, String customApiParameter, onArticlesResponseReceived callback) {
        // Always asks the configured host; related articles have no custom address.
        articles(url(null, "/api/related", customApiParameter, "id=" + articleID), callback);
    }

    public void search(String query, String customURL, onArticlesResponseReceived callback) {
        articles(url(customURL, "/api/search", null, "q=" + encode(query)), callback);
    }

    /**
     * The article after articleID in its program; null, without an error, for the last one.
     */
    public void nextInProgram(int articleID, String customApiParameter, final onArticleResponseReceived callback) {
        request("GET", url(null, "/api/next", customApiParameter, "id=" + articleID), null, (json, error, errorMessage) -> {
            Article article = null;
            RequestError result = error;
            if (error == null) {
                try {
                    JsonElement video = json.get("Video");
                    // A missing or JSON-null Video field marks the end of the program, not an
                    // error.
                    if (video != null && !video.isJsonNull()) article = parseArticle(video.getAsJsonObject());
                } catch (RuntimeException e) {
                    result = RequestError.InvalidResponse;
                }
            }
            final Article next = article;
            final RequestError nextError = result;
            main(() -> callback.onResponse(next, nextError, errorMessage));
        });
    }

    public void comments(int articleID, final onCommentsResponseReceived callback) {
        request("GET", url(null, "/api/comments", null, "id=" + articleID), null, (json, error, errorMessage) -> {
            // Comment.parseServerResponse receives the object back as text; a null result from it
            // is reported as InvalidResponse with no message.
            List<Comment> comments = error == null ? Comment.parseServerResponse(json.toString()) : null;
            RequestError result = error == null && comments == null ? RequestError.InvalidResponse : error;
            main(() -> callback.onResponse(comments, result, errorMessage));
        });
    }

    public void postComment(int articleID, String name, String email, Comment comment, boolean optIn, boolean subscribe, final onPostCommentResponseReceived callback) {
        // The text fields are encoded one by one, and null text goes out empty; parentId, optIn
        // and subscribe are appended unencoded.
        String form = "id=" + articleID + "&name=" + encode(name) + "&email=" + encode(email)
                + "&location=" + encode(comment.location) + "&body=" + encode(comment.body)
                + "&parentId=" + comment.parentId + "&inResponseTo=" + encode(comment.inResponseTo)
                + "&optIn=" + optIn + "&subscribe=" + subscribe;
        request("POST", url(null, "/api/comments", null, null), form, (json, error, errorMessage) ->
                main(() -> callback.onResponse(error, errorMessage)));
    }

    public void listContains(int articleID, String listName, final onListContainsResponseReceived callback) {
        request("GET", url(null, "/api/list/contains", null, "name=" + encode(listName) + "&id=" + articleID), null, (json, error, errorMessage) -> {
            Boolean contains = null;
            RequestError result = error;
            if (error == null) {
                // A reply without Contains becomes InvalidResponse, so the answer is null whenever
                // the error is set.
                if (json.has("Contains")) contains = json.get("Contains").getAsBoolean();
                else result = RequestError.InvalidResponse;
            }
            final Boolean answer = contains;
            final RequestError answerError = result;
            main(() -> callback.onResponse(answer, answerError, errorMessage));
        });
    }

    public void listAdd(int articleID, String listName, final onListAddResponseReceived callback) {
        request("POST", url(null, "/api/list/add", null, null), "name=" + encode(listName) + "&id=" + articleID, (json, error, errorMessage) ->
                main(() -> callback.onResponse(error, errorMessage)));
    }

    public void listRemove(int articleID, String listName, final onListRemoveResponseReceived callback) {
        request("POST", url(null, "/api/list/remove", null, null), "name=" + encode(listName) + "&id=" + articleID, (json, error, errorMessage) ->
                main(() -> callback.onResponse(error, errorMessage)));
    }

    /**
     * A null logPk opens a new record on the server; the reply carries its key, which later events
     * of the same playback pass back.
     */
    public void log(final int articleID, LogEvent event, int position, String logPk, final onLogResponseReceived callback) {
        // Example: article 12, Pause at position 30 with key k1 gives
        // id=12&event=Pause&position=30&logPk=k1.
        String form = "id=" + articleID + "&event=" + event.name() + "&position=" + position + (logPk != null ? "&logPk=" + encode(logPk) : "");
        request("POST", url(null, "/api/log", null, null), form, (json, error, errorMessage) -> {
            // The key is null on error, or when the reply has no LogPk field, without making the
            // call fail.
            String key = error == null && json.has("LogPk") ? json.get("LogPk").getAsString() : null;
            main(() -> callback.onResponse(key, articleID, error, errorMessage));
        });
    }

    /**
     * Shared by every call that returns a list: it reads the reply's Videos array and parses each
     * element as an article.
     */
    void articles(String url, final onArticlesResponseReceived callback) {
        request("GET", url, null, (json, error, errorMessage) -> {
            List<Article> articles = null;
            RequestError result = error;
            if (error == null) {
                try {
                    articles = new ArrayList<>();
                    // A missing Videos field makes the loop throw, and any one bad element
                    // discards the whole list.
                    for (JsonElement element : json.getAsJsonArray("Videos")) {
                        articles.add(parseArticle(element.getAsJsonObject()));
                    }
                } catch (RuntimeException e) {
                    articles = null;
                    result = RequestError.InvalidResponse;
                }
            }
            final List<Article> list = articles;
            final RequestError listError = result;
            main(() -> callback.onResponse(list, listError, errorMessage));
        });
    }

    /**
     * Id is the only field that must be present; every other text field and date is null when
     * missing or JSON null.
     */
    static Article parseArticle(JsonObject o) {
        Article a = new Article();
        a.setId(o.get("Id").getAsInt());
        a.setTitle(string(o, "Title"));
        a.setSubtitle(string(o, "Subtitle"));
        a.setAuthor(string(o, "Author"));
        a.setSynopsis(string(o, "Synopsis"));
        a.setThumbnailSmallURL(string(o, "ThumbnailSmall"));
        a.setThumbnailLargeURL(string(o, "ThumbnailLarge"));
        a.setDuration(string(o, "Duration"));
        a.setVideoURLSD(string(o, "VideoUrlSD"));
        a.setVideoURLHD(string(o, "VideoUrlHD"));
        a.setNumberOfChildren(string(o, "NumberOfChildren"));
        a.setMoreInProgramTitle(string(o, "MoreInProgramTitle"));
        a.setPublisher(string(o, "Publisher"));
        a.setAdText(string(o, "AdText"));
        a.setAdTextLinkURL(string(o, "AdTextLinkUrl"));
        a.setAdImageURL(string(o, "AdImageUrl"));
        a.setAdLinkURL(string(o, "AdLinkUrl"));
        a.setAdBannerImageURL(string(o, "AdBannerImageUrl"));
        a.setAdBannerLinkURL(string(o, "AdBannerLinkUrl"));
        a.setBroadcastType(string(o, "BroadcastType"));
        a.setBroadcastTitle(string(o, "BroadcastTitle"));
        a.setBroadcastAuthor(string(o, "BroadcastAuthor"));
        a.setBroadcastVideoURLSD(string(o, "BroadcastVideoUrlSD"));
        a.setBroadcastVideoURLHD(string(o, "BroadcastVideoUrlHD"));
        // Dates are parsed as ISO 8601 text by Joda-Time; text that does not parse throws and
        // fails the whole response.
        a.setBroadcastStartDate(date(o, "BroadcastStartDate"));
        a.setBroadcastEndDate(date(o, "BroadcastEndDate"));
        a.setBroadcastCurrentTime(date(o, "BroadcastCurrentTime"));
        // Example: a server time of 12:00:05 read while the device clock shows 12:00:00 gives an
        // offset of five seconds; the device time is taken at parse time, so the delay since the
        // server stamped it is counted in the offset.
        if (a.getBroadcastCurrentTime() != null) {
            // How far the server's clock is ahead of this device's.
            a.setBroadcastCurrentTimeOffset(new Duration(new DateTime(), a.getBroadcastCurrentTime()));
        }
        return a;
    }

    static String string(JsonObject o, String key) {
        JsonElement value = o.get(key);
        // Numbers and booleans come back as their text.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    static DateTime date(JsonObject o, String key) {
        String value = string(o, key);
        return value == null ? null : new DateTime(value);
    }

    String host() {
        // Read on every call, so a changed API_HOST applies to the next request.
        return Defaults.prefs == null ? DEFAULT_HOST : Defaults.prefs.getString(Defaults.API_HOST, DEFAULT_HOST);
    }

    /**
     * customURL, when given, replaces the default address of the call; customApiParameter is
     * added to its query as it is.
     */
    String url(String customURL, String path, String customApiParameter, String query) {
        // A custom address replaces both host and path. Example: with no custom address, path
        // /api/children, query id=7 and parameter lang=en give DEFAULT_HOST followed by
        // /api/children?id=7&lang=en.
        StringBuilder url = new StringBuilder(customURL != null ? customURL : host() + path);
        for (String part : new String[]{query, customApiParameter}) {
            if (part == null || part.isEmpty()) continue;
            // Uses & when the address already has a query, so a custom address keeps its own ?
            // parameters.
            url.append(url.indexOf("?") < 0 ? '?' : '&').append(part);
        }
        return url.toString();
    }

    static String encode(String value) {
        try {
            // Null becomes empty text, and spaces are encoded as +.
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }

    void main(Runnable runnable) {
        // Creates a new Handler on the main looper each time; callbacks run in the order they were
        // posted.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    void request(final String method, final String url, final String form, final Response response) {
        worker.execute(() -> {
            JsonObject json = null;
            RequestError error = null;
            String errorMessage = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Fifteen seconds each to connect and to read; running out throws an IOException
                // and ends as ConnectionFailure.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestMethod(method);
                // No header is sent before login succeeds.
                if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
                if (form != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // The body is written before getResponseCode, and the stream is closed before
                    // the reply is read.
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(form.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = connection.getResponseCode();
                // Codes from 400 up carry their body on the error stream, which may be null; read
                // turns that into empty text.
                String body = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
                // Authorization failures skip parsing, so any message in their body is dropped.
                if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
                    error = RequestError.AuthFailed;
                } else {
                    try {
                        json = JsonParser.parseString(body).getAsJsonObject();
                    } catch (RuntimeException e) {
                        error = RequestError.InvalidResponse;
                    }
                    // A 4xx or 5xx reply becomes ServerError even when its body is not a JSON
                    // object; the message is its Error field, or else the HTTP status text.
                    if (code >= 400) {
                        errorMessage = json != null && json.has("Error") ? json.get("Error").getAsString() : connection.getResponseMessage();
                        error = RequestError.ServerError;
                        // Cleared so that a handler only sees a body together with success.
                        json = null;
                    }
                }
            } catch (IOException e) {
                error = RequestError.ConnectionFailure;
                errorMessage = e.getMessage();
            }
            // Runs on the worker, so each handler passes its result to main itself; error is null
            // only when json holds the parsed object.
            response.received(json, error, errorMessage);
        });
    }

    static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which stops the loop. The bytes are
            // decoded as UTF-8 only once all of them are in, so a character split across two reads
            // stays whole.
            for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }
}
