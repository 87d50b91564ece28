/*
 * Holds the video settings that a network test recommends: bitrates in bits per second, and the
 * frame size as a PointF whose x is the width and y the height.
 */
package com.amazonaws.ivs.broadcast;

import android.graphics.PointF;

public class BroadcastConfiguration {
    public static class Video {
        private final int initialBitrate;
        private final int minBitrate;
        private final int maxBitrate;
        private final PointF size;

        /**
         * Package-private, so only code in this package, such as BroadcastSessionTest, creates
         * these.
         */
        Video(int initialBitrate, int minBitrate, int maxBitrate, PointF size) {
            this.initialBitrate = initialBitrate;
            this.minBitrate = minBitrate;
            this.maxBitrate = maxBitrate;
            this.size = size;
        }

        public int getInitialBitrate() {
            return initialBitrate;
        }

        public int getMinBitrate() {
            return minBitrate;
        }

        public int getMaxBitrate() {
            return maxBitrate;
        }

        public PointF getSize() {
            return size;
        }
    }
}
