package com.amazonaws.ivs.broadcast;

import android.util.Log;

class Logging {
    private static final String TAG = "AmazonIVS";

    static void w(String message) {
        Log.w(TAG, message);
    }
}
