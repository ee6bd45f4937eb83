/*
 * Tracks the wait between searches. It starts at 3000, each markSuccess moves it up one step, and
 * clearState returns it to the start.
 */
package com.galvadex.smartscreen;

public class AudioSearchTaskState {

    private static final int INTERVAL_ERROR = 3000;

    private static final int INTERVAL_SMALL = 5000;

    private static final int INTERVAL_MEDIUM = 7000;

    private static final int INTERVAL_BIG = 10000;

    private int interval = INTERVAL_ERROR;

    private int successCount = 0;

    public AudioSearchTaskState() {
    }

    public void clearState() {
        interval = INTERVAL_ERROR;
        successCount = 0;
    }

    public void markSuccess() {
        // Example: from a cleared state, successes give 5000, then 7000, then 10000. Every later
        // success keeps 10000 until clearState runs.
        successCount++;
        switch (successCount) {
            case 0 :
                interval = INTERVAL_ERROR;
                break;
            case 1 :
                interval = INTERVAL_SMALL;
                break;
            case 2 :
                interval = INTERVAL_MEDIUM;
                break;
            case 3 :
                interval = INTERVAL_BIG;
                break;
            default:
                interval = INTERVAL_BIG;
        }
    }

    public int getInterval() {
        return interval;
    }
}
