/*
 * Counts the detector's started activities and reports background and foreground changes through
 * posts to the main handler, so the decision uses the count after the current step finishes. For
 * example, during a switch from one activity to another, the stop takes the count from 1 to 0 and
 * the start takes it back to 1 before either posted check runs. As a result, neither a background
 * nor a foreground report is made. Reports are made only while shouldReport is set, and under its
 * lock.
 */
package com.amazonaws.ivs.broadcast;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    public final BackgroundDetector detector;

    public LifecycleCallbacks(BackgroundDetector detector) {
        this.detector = detector;
    }

    private void reportForeground() {
        synchronized (BackgroundDetector.shouldReportLock) {
            // Only report once per return to the foreground.
            if (BackgroundDetector.shouldReport && detector.activityCount > 0 && !detector.alreadyReportedForeground) {
                BackgroundDetector.nativeOnAppBackgrounded( false);

                // Setting this stops later activity starts from reporting the foreground again.
                detector.alreadyReportedForeground = true;
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        detector.activityCount++;

        // Report the foreground at the end of the current runnable slot.
        detector.mainHandler.post(() -> reportForeground());
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        detector.activityCount--;
        // We want to report that we are backgrounded at the end of the current runtime slot.
        detector.mainHandler.post(() -> {
            synchronized (BackgroundDetector.shouldReportLock) {
                if (!BackgroundDetector.shouldReport) return;
                // A nonzero count at run time means another activity started in the meantime, so
                // no background report is made.
                if (detector.activityCount == 0) {
                    BackgroundDetector.nativeOnAppBackgrounded( true);
                    // Arms reportForeground so that the next return to the foreground is reported
                    // once.
                    detector.alreadyReportedForeground = false;
                }
            }
        });
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
