package org.fenvotra.jewishtv.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's preferences and the keys and constants read across screens and the player service.
 */
public class Defaults {

    public static SharedPreferences prefs;

    public static final String AUTOPLAY_ENABLED = "autoplayEnabled";
    public static final String AUTOPLAY_NEXT = "autoplayNext";
    public static final String CONTINUE_PLAYING_IN_BACKGROUND = "continuePlayingInBackground";
    public static final String FORCE_LOW_QUALITY = "forceLowQuality";
    public static final String DARK_MODE = "darkMode";
    /**
     * Base address of the API server; ApiService.DEFAULT_HOST when unset.
     */
    public static final String API_HOST = "apiHost";

    /**
     * Seconds a tab waits after a load before it loads again.
     */
    public static final int RELOAD_BAN_TIME = 60;
    /**
     * Width in dp of one grid item.
     */
    public static final int ITEM_SIZE = 150;

    public static void initSharedPreferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static void modifyPref(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
