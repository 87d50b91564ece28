package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.view.Surface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentProvider;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the library's native core (encoder, renderer, analytics), an engine reached through
 * JNI that is not rebuilt here: Robolectric shadows of the native methods, which log each call and
 * keep it in {@link #calls}, and count analytics setups and keep the host's details that setup was given.
 */
public class NativeCore {
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    public static HostInfoHelper hostInfo;
    public static int setups;

    /**
     * The shadows only log and record each call; no native code runs.
     */
    private static void told(String call) {
        System.out.println("Native core: " + call);
        calls.add(call);
    }

    @Implements(Analytics.class)
    public static class ShadowAnalytics {
        @Implementation
        protected static void nativeSetup(Context context) {
            hostInfo = new HostInfoHelper(context);
            setups++;
            told("setup " + hostInfo.packageName);
        }

        @Implementation
        protected static void nativeEmitAudioTraceSample(String culprit, String actionToLog) {
            told("audioTraceSample " + culprit + " " + actionToLog);
        }
    }

    @Implements(BackgroundDetector.class)
    public static class ShadowBackgroundDetector extends ShadowContentProvider {
        @Implementation
        protected static void nativeOnAppBackgrounded(boolean isBackground) {
            told("backgrounded " + isBackground);
        }
    }

    @Implements(ImagePreviewSurfaceView.class)
    public static class ShadowImagePreviewSurfaceView extends ShadowSurfaceView {
        @Implementation
        protected void setMirroredImpl(long handle, boolean mirror) {
            told("mirrored " + handle + " " + mirror);
        }

        @Implementation
        protected void surfaceCreatedOrChangedImpl(long handle, Surface surface, boolean hasSurfaceChanged, int width, int height) {
            told("surface " + handle + " " + hasSurfaceChanged + " " + width + "x" + height);
        }

        @Implementation
        protected void surfaceDestroyedImpl(long handle) {
            told("surfaceDestroyed " + handle);
        }

        @Implementation
        protected void surfaceDetachedImpl(long handle) {
            told("surfaceDetached " + handle);
        }
    }
}
