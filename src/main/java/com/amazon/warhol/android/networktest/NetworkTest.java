/*
 * Exposes a network test to JavaScript through a React Native bridge module. The test asks a
 * lazily created broadcast session for recommended video settings against an RTMPS ingest endpoint
 * and a stream key. The promise is settled with a map of progress, status, error message and
 * recommended bitrates and sizes. The running test is held in networkTestSession, which is cleared
 * by a final result or by cancelNetworkTest. The broadcast session is released when the host is
 * destroyed.
 */
package com.amazon.warhol.android.networktest;

import com.amazonaws.ivs.broadcast.BroadcastConfiguration;
import com.amazonaws.ivs.broadcast.BroadcastSession;
import com.amazonaws.ivs.broadcast.BroadcastSessionTest;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

public class NetworkTest extends ReactContextBaseJavaModule implements LifecycleEventListener {
    /**
     * Created on first use by initializeBroadcastSession, then released and set back to null in
     * onHostDestroy, so the next test builds a fresh one.
     */
    public BroadcastSession broadcastSession;
    public final BroadcastConfiguration broadcastConfiguration;

    /**
     * Non-null while a test is in progress; startNetworkTest only starts a test when this is null.
     */
    public BroadcastSessionTest networkTestSession;

    public NetworkTest(ReactApplicationContext context) {
        super(context);
        broadcastConfiguration = new BroadcastConfiguration();
        // Registration is what lets onHostDestroy release the session when the host goes away.
        context.addLifecycleEventListener(this);

    }

    @Override
    public String getName() {
        // JavaScript code finds this module under this name.
        return "RNTNetworkTest";
    }

    public void initializeBroadcastSession() {
        if (!isBroadcastSessionInitialized()) {
            // Built with this module's shared configuration, and only when no session exists yet,
            // so repeated tests reuse one session.
            broadcastSession = new BroadcastSession(getReactApplicationContext(), null, broadcastConfiguration, null);
        }
    }

    public boolean isBroadcastSessionInitialized() {
        return broadcastSession != null;
    }

    @Override
    public void onHostResume() {
    }

    @Override
    public void onHostPause() {
    }

    @Override
    public void onHostDestroy() {
        if (isBroadcastSessionInitialized()) {
            broadcastSession.release();
            broadcastSession = null;
        }
    }

    @ReactMethod
    public void startNetworkTest(String rtmpsIngestEndpoint, String streamKey, Promise promise) {
        try {
            if (networkTestSession == null) {
                initializeBroadcastSession();
                // The callback can fire for every status update, and forwardResult passes each one
                // to handleResult.
                networkTestSession = broadcastSession.recommendedVideoSettings(rtmpsIngestEndpoint, streamKey, 3d,
                        result -> forwardResult(this, promise, result));
            }
        } catch (Exception ex) {
            // The exception message is used as the rejection code, and the exception itself is
            // passed along.
            promise.reject(ex.getMessage(), ex);
        }
    }

    @ReactMethod
    public void cancelNetworkTest() {
        if (networkTestSession != null) {
            networkTestSession.cancel();
            // Clearing the field lets a later startNetworkTest begin a new test.
            networkTestSession = null;
        }
    }

    public static void forwardResult(NetworkTest networkTest, Promise promise, BroadcastSessionTest.Result result) {
        networkTest.handleResult(promise, result);
    }

    private void handleResult(Promise promise, BroadcastSessionTest.Result result) {
        // CONNECTING and TESTING updates are ignored. The promise is settled once, and an ERROR
        // result resolves rather than rejects, with its message carried in errorMessage.
        if (result.status == BroadcastSessionTest.Status.SUCCESS || result.status == BroadcastSessionTest.Status.ERROR) {
            promise.resolve(dictionaryFromBroadcastSessionTestResult(result));
            // Cleared only after a final status, so a new test can be started.
            networkTestSession = null;
        }
    }
    public WritableMap dictionaryFromBroadcastSessionTestResult(BroadcastSessionTest.Result result) {
        WritableMap output = Arguments.createMap();
        output.putDouble("progress", result.progress);

        // Stays "Unknown" for any status value that the switch does not list.
        String status = "Unknown";
        switch (result.status) {
            case CONNECTING:
                status = "Connecting";
                break;
            case TESTING:
                status = "Testing";
                break;
            case SUCCESS:
                status = "Success";
                break;
            case ERROR:
                status = "Error";
                break;
        }
        output.putString("status",status);
        Throwable exception = result.exception;
        // Always written, using an empty string when there is no exception, so the key is present
        // for every status.
        output.putString("errorMessage", exception != null ? exception.getMessage() : "");

        WritableArray recommendations = Arguments.createArray();
        for (BroadcastConfiguration.Video conf : result.recommendations) {
            WritableMap recommendation = Arguments.createMap();
            recommendation.putInt("initialBitrate", conf.getInitialBitrate());
            recommendation.putInt("minBitrate", conf.getMinBitrate());
            recommendation.putInt("maxBitrate", conf.getMaxBitrate());
            // The casts drop any fraction: a width of 1279.9 becomes 1279.
            recommendation.putInt("width", (int)conf.getSize().x);
            recommendation.putInt("height", (int)conf.getSize().y);
            recommendations.pushMap(recommendation);
        }
        output.putArray("recommendations", recommendations);
        return output;
    }
}
