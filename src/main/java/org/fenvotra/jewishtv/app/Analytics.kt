/*
 * Wraps Firebase Analytics so that screens and events are logged in one consistent way.
 * setScreenName stores the last screen name, and sendEvent attaches it to every event as a
 * "screen" parameter. sendEventForItem adds an article's id, title and optional list as numbered
 * custom dimensions, then hands off to sendEvent. Numbered dimension and metric indexes are mapped
 * to Firebase parameter names, and the merged map becomes a Bundle. The companion's from functions
 * fetch the shared instance through an application context that implements Provider.
 */
package org.fenvotra.jewishtv.app

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import org.fenvotra.jewishtv.models.Article

class Analytics(private var mFirebaseAnalytics: FirebaseAnalytics) {

    internal var mLastScreenName = ""

    @JvmOverloads
    fun setScreenName(screenName: String, activity: Activity? = null, screenClassOverride: String? = null) {
        // Repeated calls with the same name do nothing, so a screen is reported only when it
        // changes; with a null activity the name is still stored for later events.
        if (mLastScreenName != screenName) {
            activity?.let { mFirebaseAnalytics.setCurrentScreen(it, screenName, screenClassOverride) }
            mLastScreenName = screenName
        }
    }

    /**
     * Converts a {@code HashMap} with keys that are {@code String}s and values that are {@code Long}s or {@code String}s to a {@code Bundle}
     */
    private fun bundleWithHashMap(hashMap: HashMap<String, Any>): Bundle {
        val bundle = Bundle()

        hashMap.forEach {
            // Only String and Long values reach the Bundle; values of any other type are skipped
            // without notice.
            if (it.value.javaClass == String::class.java) {
                bundle.putString(it.key, it.value as String)
            } else if (it.value.javaClass == Long::class.javaObjectType || it.value.javaClass == Long::class.javaPrimitiveType) {
                bundle.putLong(it.key, it.value as Long)
            }
        }

        return bundle
    }

    @JvmOverloads
    fun sendEventForItem(action: String, article: Article, itemList: String? = null, customDimensions: HashMap<Int, String>? = null, customMetrics: HashMap<Int, Long>? = null) {
        // When the caller passes a map, that same map receives the item entries.
        val allCustomDimensions = customDimensions ?: HashMap()
        allCustomDimensions[ITEM_ID] = article.id.toString()
        // bestTitle must be non-null here, or this line throws.
        allCustomDimensions[ITEM_NAME] = article.bestTitle!!
        itemList?.let { allCustomDimensions[ITEM_LIST] = it }

        sendEvent(action, article.bestTitle, customDimensions = allCustomDimensions, customMetrics = customMetrics)
    }

    @JvmOverloads
    fun sendEvent(action: String, label: String? = null, value: Long? = null, customDimensions: HashMap<Int, String>? = null, customMetrics: HashMap<Int, Long>? = null) {
        val params = HashMap<String, Any>()
        params["screen"] = mLastScreenName
        // Labels are lower-cased, so "My Show" is sent as "my show".
        label?.let { params["label"] = it.toLowerCase() }
        value?.let { params["value"] = it }
        // Indexes with no known name map to an empty key, so several of them end up sharing that
        // one key.
        customDimensions?.let { dimensions -> dimensions.forEach { params[getFirebaseDimensionParamKey(it.key)] = it.value } }
        customMetrics?.let { metrics -> metrics.forEach { params[getFirebaseMetricParamKey(it.key)] = it.value } }

        // Event names have spaces replaced and are lower-cased, so "Play Video" becomes
        // "play_video".
        mFirebaseAnalytics.logEvent(
                action.replace(" ".toRegex(), "_").toLowerCase(),
                bundleWithHashMap(params)
        )
    }

    private fun getFirebaseMetricParamKey(metricIndex: Int?): String {
        return when (metricIndex) {
            SUCCESS -> "success"
            RESULT -> "result"
            ADD_REMOVE -> "add_remove"
            NUM_ROWS -> "num_rows"
            else -> ""
        }
    }

    private fun getFirebaseDimensionParamKey(dimensionIndex: Int): String {
        return when (dimensionIndex) {
            ITEM_ID -> "item_id"
            ITEM_NAME -> "item_name"
            ITEM_LIST -> "item_list"
            SEARCH_TERM -> "search_term"
            else -> ""
        }
    }

    interface Provider {
        val analytics: Analytics

    }

    companion object {
        /**
         * Dimension and metric indexes both use 1 to 4; the map an index is passed in decides
         * which parameter name it gets.
         */
        const val ITEM_ID = 1
        const val ITEM_NAME = 2
        const val ITEM_LIST = 3
        const val SEARCH_TERM = 4

        const val SUCCESS = 1
        const val RESULT = 2
        const val ADD_REMOVE = 3
        const val NUM_ROWS = 4

        /**
         * The application object must implement Provider, or this cast throws ClassCastException.
         */
        fun from(context: Context) = (context.applicationContext as Provider).analytics

        fun from(fragment: Fragment) = from(fragment.activity)

        /**
         * Throws if the fragment is not attached to an activity.
         */
        fun from(fragment: androidx.fragment.app.Fragment) = from(fragment.activity!!)
    }
}
