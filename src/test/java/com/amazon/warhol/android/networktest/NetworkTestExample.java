/*
 * Runs one network test against a real ingest named by the endpoint and streamKey system
 * properties, prints what the promise settled with, and then destroys the host so the module
 * releases its session.
 */
package com.amazon.warhol.android.networktest;

import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Does the React Native host's part: runs RNTNetworkTest with -Dendpoint and -DstreamKey. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTestExample {
    @Test
    public void run() throws Exception {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        NetworkTestTest.Settled promise = new NetworkTestTest.Settled();
        NetworkTestTest.module(context).startNetworkTest(System.getProperty("endpoint"), System.getProperty("streamKey"), promise);
        // Prints null if nothing settled within 30 s.
        System.out.println("RNTNetworkTest settled: " + promise.await(30));
        context.onHostDestroy();
    }
}
