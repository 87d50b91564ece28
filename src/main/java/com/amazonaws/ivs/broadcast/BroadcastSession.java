/*
 * Sets up analytics and background reporting whenever a session is built, then starts network
 * tests on request, remembering only the newest so that release can cancel it.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;

import java.util.function.Consumer;

public class BroadcastSession {
    private BroadcastSessionTest runningTest;

    public BroadcastSession(Context context, Object listener, BroadcastConfiguration configuration, Object[] descriptors) {
        Analytics.setup(context);
        BackgroundDetector.shouldReport(true);
    }

    /**
     * Measures the upload to an rtmps ingest for durationSeconds and recommends the video settings
     * that it carries. The callback gets each update on the main looper.
     */
    public BroadcastSessionTest recommendedVideoSettings(String endpoint, String streamKey, double durationSeconds,
                                                         Consumer<BroadcastSessionTest.Result> callback) {
        // Replaces any earlier test without cancelling it; the new test's thread is already
        // running when it is returned.
        runningTest = new BroadcastSessionTest(endpoint, streamKey, durationSeconds, callback);
        return runningTest;
    }

    public void release() {
        // Cancelling also drops callbacks already posted to the main looper but not yet delivered.
        if (runningTest != null) {
            runningTest.cancel();
        }
    }
}
