/*
 * Static helpers for the app's UI: adding an article to or removing it from the My List category
 * through ApiService.sharedInstance, opening links in a Custom Tab or an external browser, sharing
 * an article as text, showing error alerts with a Retry action, and converting dp to pixels. The
 * list helpers show a non-cancelable progress dialog, report the outcome with a toast and
 * Analytics events, and on success set ListFragment.FORCE_RELOAD_MYLIST and call the optional
 * OnListChanged callback.
 */
package org.fenvotra.jewishtv.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import java.util.HashMap;

import org.fenvotra.jewishtv.R;
import org.fenvotra.jewishtv.api.ApiService;
import org.fenvotra.jewishtv.app.Analytics;
import org.fenvotra.jewishtv.fragments.ListFragment;
import org.fenvotra.jewishtv.models.Article;

public class Utils {
    /**
     * Run only after a successful add or remove, never on failure.
     */
    public interface OnListChanged {
        void onListChanged();
    }

    /**
     * Run when the user taps Retry on an error alert.
     */
    public interface OnAlertClicked {
        void onAlertClicked();
    }

    public static void addToMyList(Article item, Context context) {
        addToMyList(item, context, null);
    }

    /**
     * Checks membership first and calls listAdd only when the item is absent. The dialog cannot be
     * cancelled and is dismissed on every response path.
     */
    public static void addToMyList(Article item, Context context, OnListChanged listChanged) {
        // The list name comes from a string resource and is sent with both the membership query
        // and the add, so both requests target the same list.
        String listName = context.getResources().getString(R.string.myListCategory);
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("Adding to My List");
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // On a query error or an already-listed result the dialog is closed here; in the absent
        // case it stays open until the add responds.
        ApiService.sharedInstance.listContains(item.getId(), listName, new ApiService.onListContainsResponseReceived() {
            @Override
            public void onResponse(final Boolean result, final ApiService.RequestError requestError, String errorMessage) {
                if (requestError != null) {
                    Toast.makeText(context, "Could not add to My List", Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                } else if (result) {
                    Toast.makeText(context, "Video is already in your list", Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                } else {
                    ApiService.sharedInstance.listAdd(item.getId(), listName, new ApiService.onListAddResponseReceived() {
                        @Override
                        public void onResponse(ApiService.RequestError requestError, String errorMessage) {
                            if (requestError != null) {
                                Toast.makeText(context, "Could not add to My List", Toast.LENGTH_SHORT).show();
                            } else {
                                // Raised only on success, alongside the toast and the optional
                                // callback; a failed add leaves the flag as it was.
                                ListFragment.FORCE_RELOAD_MYLIST = true;
                                Toast.makeText(context, "Added to My List", Toast.LENGTH_SHORT).show();
                                if (listChanged != null) listChanged.onListChanged();
                            }
                            progressDialog.dismiss();
                            // ADD_REMOVE is 1 for a successful add and 0 on failure;
                            // removeFromMyList sends -1 for a successful removal under the same
                            // event name.
                            Analytics.Companion.from(context).sendEventForItem("my_list_action", item, null, null, new HashMap<Integer, Long>() {{
                                put(Analytics.ADD_REMOVE, requestError == null ? 1L : 0L);
                                put(Analytics.SUCCESS, requestError == null ? 1L : 0L);
                            }});
                        }
                    });
                }
                // Sent for every query response, errors included; in the absent case it is issued
                // after listAdd has been started. The error test in RESULT comes first, so result
                // is never unboxed when the query failed.
                Analytics.Companion.from(context).sendEventForItem("my_list_query", item, null, null, new HashMap<Integer, Long>() {{
                    // RESULT is 1 only when the query succeeded and the item is already listed.
                    put(Analytics.RESULT, (requestError == null) && result ? 1L : 0L);
                    put(Analytics.SUCCESS, requestError == null ? 1L : 0L);
                }});
            }
        });
    }

    public static void removeFromMyList(Article item, Context context) {
        removeFromMyList(item, context, null);
    }

    /**
     * Unlike adding, removal calls listRemove directly with no membership check; the list name,
     * reload flag and callback rules match addToMyList, and the dialog is dismissed after the
     * analytics event on both paths.
     */
    public static void removeFromMyList(Article item, Context context, OnListChanged listChanged) {
        String listName = context.getResources().getString(R.string.myListCategory);
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("Removing from My List");
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        ApiService.sharedInstance.listRemove(item.getId(), listName, new ApiService.onListRemoveResponseReceived() {
            @Override
            public void onResponse(ApiService.RequestError requestError, String errorMessage) {
                if (requestError != null) {
                    Toast.makeText(context, "Could not remove from My List", Toast.LENGTH_SHORT).show();
                } else {
                    ListFragment.FORCE_RELOAD_MYLIST = true;
                    Toast.makeText(context, "Item Removed", Toast.LENGTH_SHORT).show();
                    if (listChanged != null) listChanged.onListChanged();
                }
                // Sent on both success and failure; ADD_REMOVE is -1 only for a successful removal.
                Analytics.Companion.from(context).sendEventForItem("my_list_action", item, null, null, new HashMap<Integer, Long>() {{
                    put(Analytics.ADD_REMOVE, requestError == null ? -1L : 0L);
                    put(Analytics.SUCCESS, requestError == null ? 1L : 0L);
                }});
                progressDialog.dismiss();
            }
        });
    }

    /**
     * The Custom Tab toolbar takes the theme's color1 attribute; when the attribute is absent or
     * resolves to 0, the builder's default toolbar color is kept.
     */
    public static void openInModalBrowserWithContext(Context context, String link) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        TypedArray a = context.getTheme().obtainStyledAttributes(null, R.styleable.GlobalAttrDeclare,0,0);
        if (a.hasValue(R.styleable.GlobalAttrDeclare_color1)) {
            int c = a.getColor(R.styleable.GlobalAttrDeclare_color1, 0);
            if (c != 0) {
                builder.setToolbarColor(c);
            }
        }
        // The TypedArray is recycled once the color has been read, before the tab is built.
        a.recycle();

        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(context, Uri.parse(link));
    }

    public static void share(Article article, Context context) {
        Intent sendIntent = new Intent();
        String additionalUtm = "#utm_medium=app&utm_source=android&utm_campaign=jewishtv_app";
        // The text holds the best title in quotes, a blank line, then the site link made of the
        // article id followed by the UTM fragment; the subject repeats the first line without the
        // link.
        String defaultSocialText = String.format("Watch \"%s\" on Fenvotra.org\n\nhttps://www.fenvotra.org/%s%s", article.getBestTitle(), article.getId(), additionalUtm);
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, defaultSocialText);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("Watch \"%s\" on Fenvotra.org", article.getBestTitle()));
        // Logged before the chooser opens, so it counts the attempt whether or not the user picks
        // a target.
        Analytics.Companion.from(context).sendEventForItem("share", article);
        context.startActivity(Intent.createChooser(sendIntent, article.getBestTitle()));
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW; with no handler, startActivity throws
     * ActivityNotFoundException.
     */
    public static void openInBrowser(Context context, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(i);
    }

    /**
     * Both overloads are synchronized on the Utils class, so only one thread at a time builds and
     * shows an alert.
     */
    public static synchronized void showErrorAlert(Activity context, ApiService.RequestError error, OnAlertClicked onAlertClicked) {
        showErrorAlert(context, error, null, onAlertClicked);
    }

    public static synchronized void showErrorAlert(Activity context, ApiService.RequestError error, String errorMessage, final OnAlertClicked onAlertClicked) {
        String title = "Unknown Error";
        String message = "An unknown error has occurred. Please try again.\n\nIf the problem persists, check if there is a newer version of this App.";
        // error must not be null, since switching on a null enum throws; errorMessage is shown
        // only for errors outside the three named cases, and without it those keep the generic
        // title and text.
        switch (error) {
            case ConnectionFailure:
                title = "Connection Error";
                message = "A connection Error has occured. Please try again.\n\nIf the error persists, check your Internet connection.";
                break;
            case AuthFailed:
                title = "Authorization Failed";
                message = "Auth failed when connecting to the Fenvotra server. Please try again later.\n\nIf the problem persists, check if there is a newer version of this App.";
                break;
            case InvalidResponse:
                title = "Invalid Response";
                message = "An invalid response was received from the server. Please try again later.\n\nIf the problem persists, check if there is a newer version of this App.";
                break;
            default:
                if (errorMessage != null) {
                    title = "Error";
                    message = "An error has occurred:\n\n" + errorMessage;
                }
                break;
        }
        // Retry is the only button and calls onAlertClicked unguarded, so it must be non-null;
        // closing the dialog another way, such as with back, runs no callback.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onAlertClicked.onAlertClicked();
                    }
                }).show();
    }

    public static int convertDpToPixelsInt(float dp, Context context){
        // Scales by the display density and truncates toward zero; for example 10 dp at density
        // 2.625 gives 26.25 and returns 26.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
