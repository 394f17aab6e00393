package org.fenvotra.jewishtv.fragments;

import org.fenvotra.jewishtv.api.ApiService;

/**
 * The channels tab: every channel, each a container that opens as a series.
 */
public class ChannelsFragment extends ListFragment {

    @Override
    void request(ApiService.onArticlesResponseReceived callback) {
        ApiService.sharedInstance.channels(customURL, callback);
    }
}
