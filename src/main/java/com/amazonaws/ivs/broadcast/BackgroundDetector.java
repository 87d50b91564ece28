package com.amazonaws.ivs.broadcast;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

/**
 * Listens for application lifecycle callbacks, and reports events to native code. Installed as a
 * ContentProvider to (a) obtain the application context, and (b) execute our lifecycle detection
 * early in the app's lifecycle.
 */
public class BackgroundDetector extends ContentProvider {
    /**
     * On app background or foreground, calls this JNI method with true if backgrounded
     */
    static native void nativeOnAppBackgrounded(boolean isBackground);

    /**
     * Number of activities that are started and not yet stopped. Zero after a stop means the app
     * has gone to the background.
     */
    int activityCount = 0;
    /**
     * This starts true so that the first start after launch is not reported as a return to the
     * foreground. Only a background report resets it to false.
     */
    boolean alreadyReportedForeground = true;

    // Posting to this handler's looper is how we push actions to the end of the current runnable
    // slot.
    Handler mainHandler;

    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new LifecycleCallbacks(this);

    // Guards shouldReport and the reporting done by the lifecycle callbacks
    static final Object shouldReportLock = new Object();

    /**
     * False until set. While false, activities are still counted but nothing is reported to native
     * code.
     */
    static boolean shouldReport;

    public static void shouldReport(boolean value) {
        synchronized (shouldReportLock) {
            shouldReport = value;
        }
    }

    /**
     * Registers the lifecycle callbacks on the application, if an Application context is available.
     */
    @Override
    public boolean onCreate() {
        Context appContext = getContext();

        // If this check fails, mainHandler stays null and no callbacks are registered. onCreate
        // still returns true so that the provider loads.
        if (appContext != null && appContext.getApplicationContext() instanceof Application) {
            Application app = (Application) appContext.getApplicationContext();
            mainHandler = new Handler(appContext.getMainLooper());
            app.registerActivityLifecycleCallbacks(lifecycleCallbacks);

            return true;
        }
        Logging.w("Null or non-Application context; unable to analyze app lifecycle");
        return true;
    }

    @Override
    public Cursor query(Uri uri,
                        String[] projection,
                        String selection,
                        String[] selectionArgs,
                        String sortOrder) {
        // Unused
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Unused
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Unused
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Unused
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Unused
        return 0;
    }
}
