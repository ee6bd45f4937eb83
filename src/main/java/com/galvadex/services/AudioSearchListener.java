/*
 * Callbacks for audio search setup, detection results and errors.
 */
package com.galvadex.services;

public interface AudioSearchListener {

    void onInitFailed();
    void onServicePrepared();
    void onDetectedId(int movieId, int timems);
    void onError(String errorMessage);
}
