/*
 * Loads a series' episodes by asking the API for the children of articleID, with the custom
 * address and parameter.
 */
package org.fenvotra.jewishtv.fragments;

import org.fenvotra.jewishtv.api.ApiService;

/**
 * The children of the series "articleID".
 */
public class SeriesFragment extends ListFragment {

    @Override
    void request(ApiService.onArticlesResponseReceived callback) {
        ApiService.sharedInstance.children(articleID, customURL, customApiParameter, callback);
    }
}
