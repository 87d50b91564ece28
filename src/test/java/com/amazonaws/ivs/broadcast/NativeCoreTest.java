/*
 * Checks, under Robolectric, what the broadcast classes pass to their native side: the NativeCore
 * shadows turn each such call into a string in NativeCore.calls, and each test asserts the exact
 * sequence for lifecycle changes, analytics setup and preview surface events.
 */
package com.amazonaws.ivs.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NativeCoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clear() {
        // calls is static, so each test starts it empty.
        NativeCore.calls.clear();
    }

    private static ActivityController<Activity> start() {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Idling runs what the lifecycle changes posted to the main looper before the test reads
        // calls.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void stop(ActivityController<Activity> activity) {
        activity.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportsBackgroundAndForegroundOnce() {
        // Creates BackgroundDetector as a content provider and runs its onCreate, as the app would
        // at launch.
        Robolectric.setupContentProvider(BackgroundDetector.class);
        new BroadcastSession(app, null, new BroadcastConfiguration(), null);
        // Drops whatever the session's construction logged, so only lifecycle calls count.
        NativeCore.calls.clear();
        stop(start());
        ActivityController<Activity> first = start();
        ActivityController<Activity> second = start();
        stop(first);
        // Start and stop give backgrounded true and starting first gives false; starting second
        // while first is visible, and stopping first while second remains, give no call.
        assertEquals(List.of("backgrounded true", "backgrounded false"), NativeCore.calls);
        BackgroundDetector.shouldReport(false);
        stop(second);
        // With reporting off, stopping the last activity adds nothing.
        assertEquals(2, NativeCore.calls.size());
    }

    @Test
    public void setsAnalyticsUpOnceWithTheHostsDetails() {
        new BroadcastSession(app, null, new BroadcastConfiguration(), null);
        new BroadcastSession(app, null, new BroadcastConfiguration(), null);
        Analytics.emitAudioTraceSample("mic", "muted");
        // Two sessions, yet setup runs once.
        assertEquals(1, NativeCore.setups);
        assertEquals(List.of("audioTraceSample mic muted"), NativeCore.calls);
        // The details setup received must match the application's package name and SDK versions.
        HostInfoHelper host = NativeCore.hostInfo;
        assertEquals(app.getPackageName(), host.packageName);
        ApplicationInfo info = app.getApplicationInfo();
        assertEquals(List.of(info.minSdkVersion, info.targetSdkVersion, info.compileSdkVersion),
                List.of(host.minSdkVersion, host.targetSdkVersion, host.compileSdkVersion));
    }

    @Test
    public void previewPassesItsSurfaceToTheImageDevice() {
        // Handle 7 appears in every call until release, after which the view passes 0.
        ImagePreviewSurfaceView view = new ImagePreviewSurfaceView(app, 7);
        Surface surface = new Surface(new SurfaceTexture(false));
        // getSurface gives the surface; any other method gets a 640 by 360 rect, the size the
        // created events report.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : new Rect(0, 0, 640, 360));
        // The view registered this callback on Robolectric's fake holder; the test calls it
        // directly with the proxy holder.
        SurfaceHolder.Callback callback = shadowOf(view).getFakeSurfaceHolder().getCallbacks().iterator().next();
        callback.surfaceCreated(holder);
        callback.surfaceChanged(holder, 0, 1280, 720);
        callback.surfaceDestroyed(holder);
        callback.surfaceCreated(holder);
        view.setMirrored(true);
        // Detaching destroys the surface, then detaches it, in that order.
        view.onDetachedFromWindow();
        view.release();
        view.setMirrored(false);
        assertEquals(List.of("surface 7 true 640x360", "surface 7 false 1280x720", "surfaceDestroyed 7", "surface 7 true 640x360",
                "mirrored 7 true", "surfaceDestroyed 7", "surfaceDetached 7", "mirrored 0 false"), NativeCore.calls);
        view.setLayerPaint(null);
        // Only a null layer paint is accepted.
        assertThrows(IllegalStateException.class, () -> view.setLayerPaint(new Paint()));
    }
}
