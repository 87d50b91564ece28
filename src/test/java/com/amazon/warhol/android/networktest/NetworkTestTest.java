/*
 * Drives NetworkTest through the package that registers it, against three local TLS ingests
 * started once for the class, and reads each result from a Settled promise that pumps the main
 * looper, since results are posted there. The ingests differ only in speed or stream key, so the
 * tests compare slow and fast recommendations, check that failures resolve rather than reject, and
 * check the module's one-test-at-a-time and host-destroy rules.
 */
package com.amazon.warhol.android.networktest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazonaws.ivs.broadcast.BroadcastSession;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import ingest.IngestServer;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkTestTest {
    /**
     * The 20000 kbps ingest, with no stream key check.
     */
    private static final String FAST = "rtmps://localhost:19351/app/";

    /** await idles the main looper until the promise settles. */
    static class Settled implements Promise {
        /**
         * Null until settled: a result map when resolved, the Throwable when rejected.
         */
        volatile Object value;

        @Override
        public void resolve(Object value) {
            this.value = value;
        }

        @Override
        public void reject(String code, Throwable throwable) {
            value = throwable;
        }

        Object await(int seconds) throws InterruptedException {
            // Up to seconds times 20 tries of 50 ms each, so await(10) waits about 10 s; idle runs
            // what the network test threads posted to the main looper.
            for (int i = 0; value == null && i < seconds * 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            return value;
        }
    }

    @BeforeClass
    public static void startIngest() throws Exception {
        // Each call returns once its port is bound, so all three listen before any test runs; they
        // read target/ingest.p12 from the working directory.
        IngestServer.main(new String[] {"19350", "1500"});
        IngestServer.main(new String[] {"19351", "20000"});
        // The only ingest that checks the stream key; it closes a publish of any other key, such
        // as key.
        IngestServer.main(new String[] {"19352", "20000", "secret"});
    }

    /**
     * Throws AssertionError when no module answers to RNTNetworkTest.
     */
    static NetworkTest module(ReactApplicationContext context) {
        for (NativeModule module : new NetworkTestPackage().createNativeModules(context)) {
            if (module.getName().equals("RNTNetworkTest")) {
                return (NetworkTest) module;
            }
        }
        throw new AssertionError("RNTNetworkTest is not registered");
    }

    private static NetworkTest module() {
        return module(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> run(NetworkTest module, String endpoint, String streamKey) throws Exception {
        Settled promise = new Settled();
        module.startNetworkTest(endpoint, streamKey, promise);
        // A rejection fails this cast; a timeout returns null.
        return (Map<String, Object>) promise.await(10);
    }

    @Test
    public void recommendsLessOnASlowerUpload() throws Exception {
        Map<String, Object> slow = run(module(), "rtmps://localhost:19350/app/", "key");
        Map<String, Object> fast = run(module(), FAST, "key");
        assertEquals("Success", slow.get("status"));
        assertEquals("Success", fast.get("status"));
        assertEquals(1.0, fast.get("progress"));
        List<?> slower = (List<?>) slow.get("recommendations");
        List<?> faster = (List<?>) fast.get("recommendations");
        // The slow upload fits fewer rungs but at least one; the first entry is the largest, since
        // the ladder runs from 1920x1080 down.
        assertTrue(0 < slower.size() && slower.size() < faster.size());
        Map<?, ?> best = (Map<?, ?>) slower.get(0);
        assertTrue((int) best.get("width") < (int) ((Map<?, ?>) faster.get(0)).get("width"));
        // A maximum below 3,000,000 means the slow rate capped it.
        assertTrue((int) best.get("maxBitrate") < 3_000_000);
    }

    @Test
    public void failuresResolveAnError() throws Exception {
        NetworkTest module = module();
        // No ingest is started on 19359, and 19352 refuses the stream key key.
        for (String endpoint : new String[] {"rtmps://localhost:19359/app/", "rtmps://localhost:19352/app/"}) {
            Map<String, Object> result = run(module, endpoint, "key");
            // Failures resolve with an Error map instead of rejecting the promise.
            assertEquals("Error", result.get("status"));
            assertNotEquals("", result.get("errorMessage"));
            assertEquals(List.of(), result.get("recommendations"));
        }
    }

    @Test
    public void oneTestAtATimeUntilCancelled() throws Exception {
        NetworkTest module = module();
        Settled first = new Settled();
        Settled second = new Settled();
        module.startNetworkTest(FAST, "key", first);
        // Started while the first still runs, so the module never settles this promise.
        module.startNetworkTest(FAST, "key", second);
        assertEquals("Success", ((Map<?, ?>) first.await(10)).get("status"));
        assertNull(second.value);
        Settled cancelled = new Settled();
        module.startNetworkTest(FAST, "key", cancelled);
        // Cancelling leaves its promise unsettled and frees the module for the next test.
        module.cancelNetworkTest();
        assertEquals("Success", run(module, FAST, "key").get("status"));
        assertNull(cancelled.value);
    }

    @Test
    public void hostDestroyedReleasesTheSession() throws Exception {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        NetworkTest module = module(context);
        assertEquals("Success", run(module, FAST, "key").get("status"));
        // broadcastSession is readable from this package, so the test checks it directly.
        BroadcastSession released = module.broadcastSession;
        context.onHostDestroy();
        // Host destruction releases and clears the session.
        assertNull(module.broadcastSession);
        Settled promise = new Settled();
        module.startNetworkTest(FAST, "key", promise);
        // A new test builds a fresh session.
        assertTrue(module.broadcastSession != null && module.broadcastSession != released);
        // Destroys the host again so the new session is released too.
        context.onHostDestroy();
    }
}
