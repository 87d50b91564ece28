/*
 * Forwards analytics setup and audio trace samples to native code. getAndSet on the shared static
 * flag lets only the first setup call through, so native setup runs at most once per process.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

class Analytics
{
    private static final AtomicBoolean isSetup = new AtomicBoolean(false);

    public Analytics() {
    }

    public static void setup(Context context) {
        if (!isSetup.getAndSet(true)) {
            nativeSetup(context);
        }
    }

    public static void emitAudioTraceSample(String culprit, String actionToLog) {
        nativeEmitAudioTraceSample(culprit, actionToLog);
    }

    private static native void nativeSetup(Context context);
    private static native void nativeEmitAudioTraceSample(String culprit, String actionToLog);

}
