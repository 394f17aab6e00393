package org.fenvotra.jewishtv.fragments;

import org.fenvotra.jewishtv.api.ApiService;

/**
 * The home tab: the articles of the home feed.
 */
public class HomeFragment extends ListFragment {

    /**
     * Set when a video starts, so the home tab loads again when it shows.
     */
    public static boolean FORCE_RELOAD = false;

    @Override
    boolean forceReload() {
        boolean force = FORCE_RELOAD;
        FORCE_RELOAD = false;
        return force;
    }

    @Override
    void request(ApiService.onArticlesResponseReceived callback) {
        ApiService.sharedInstance.home(customURL, callback);
    }
}
