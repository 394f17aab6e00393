/*
 * Stand-in for the interface of ExoPlayer's cast extension, which the package registry does not
 * serve. Written for this app from its callers; see README.
 */
package com.google.android.exoplayer2.ext.cast;

/**
 * Told when a Cast session starts or ends.
 */
public interface SessionAvailabilityListener {

    void onCastSessionAvailable();

    void onCastSessionUnavailable();
}
