/*
 * Callback pair that reports either loaded track metadata or an error message with its type.
 */
package com.dratefen.app.azulao;

public interface AdLoadListener {
    void onAdResult(final TrackMetadata trackMetadata);

    void onAdError(String errorMessage, int errorType);
}
