package org.fenvotra.jewishtv.utils;

/**
 * Resume positions of articles in whole seconds, kept in Defaults.prefs.
 */
public class VideoPosition {

    static String key(int articleId) {
        return "videoPosition_" + articleId;
    }

    /**
     * Null when no position is saved for the article.
     */
    public static Integer get(int articleId) {
        if (!Defaults.prefs.contains(key(articleId))) return null;
        return Defaults.prefs.getInt(key(articleId), 0);
    }

    public static void set(int articleId, int seconds) {
        Defaults.prefs.edit().putInt(key(articleId), seconds).apply();
    }

    public static void remove(int articleId) {
        Defaults.prefs.edit().remove(key(articleId)).apply();
    }
}
