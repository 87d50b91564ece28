/*
 * Writes one warning line to the Android log under a fixed tag.
 */
package com.amazonaws.ivs.broadcast;

import android.util.Log;

class Logging {
    static void w(String message) {
        Log.w("AmazonIVS", message);
    }
}
