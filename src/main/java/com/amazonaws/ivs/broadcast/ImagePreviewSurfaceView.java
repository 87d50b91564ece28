/*
 * Shows an image device's preview in a SurfaceView by passing each surface lifecycle event to
 * native code, together with the device handle. The inner callback remembers the current Surface,
 * so native code learns whether a change replaced the surface or only resized it. Detaching from
 * the window reports a destroy first if a surface is still live, and then a detach. release zeroes
 * the handle and removes the callback.
 */
package com.amazonaws.ivs.broadcast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A SurfaceView for displaying ImageDevice previews.
 */
@SuppressLint("ViewConstructor")
public class ImagePreviewSurfaceView extends SurfaceView {
    private final SurfaceHolderCallback surfaceHolderCallback = new SurfaceHolderCallback();
    /**
     * Passed to every native call; release sets it to 0.
     */
    private long handle;

    public ImagePreviewSurfaceView(Context context, long imageDeviceHandle) {
        super(context);

        this.handle = imageDeviceHandle;

        getHolder().addCallback(surfaceHolderCallback);
    }

    public void setMirrored(boolean mirror) {
        setMirroredImpl(handle, mirror);
    }

    @Override
    public void setLayerPaint(Paint paint) {
        super.setLayerPaint(paint);

        if (paint != null) {
            // The paint is still applied by super before the throw; passing null is allowed and
            // does not throw.
            throw new IllegalStateException("SurfaceView does not support setLayerPaint, please obtain a TextureView using getPreviewTextureView");
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // A surface still being tracked means no destroy was reported, so native code is told
        // about the destroy before the detach.
        if (surfaceHolderCallback.mLastSurface != null) {
            surfaceHolderCallback.surfaceDestroyed(getHolder());
        }

        surfaceDetachedImpl(handle);
    }

    public synchronized void release() {
        this.handle = 0; // make sure we're not calling in to JNI anymore

        final SurfaceHolder holder = getHolder();
        holder.removeCallback(surfaceHolderCallback);
    }

    private native void setMirroredImpl(long handle, boolean mirror);
    private native void surfaceCreatedOrChangedImpl(long handle, Surface surface, boolean hasSurfaceChanged, int width, int height);
    private native void surfaceDestroyedImpl(long handle);
    private native void surfaceDetachedImpl(long handle);

    /**
     * By being a non-static inner class we can call the enclosing ImagePreviewSurfaceView's native methods.
     */
    public final class SurfaceHolderCallback implements SurfaceHolder.Callback {
        // Tracks identity of the last surface seen, so surfaceChanged can tell whether the
        // surface itself was replaced.
        public Surface mLastSurface;

        /**
         * Private, so only the enclosing view creates the callback, which it does once, at field
         * initialisation.
         */
        private SurfaceHolderCallback() {
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mLastSurface = holder.getSurface();
            final Rect frame = holder.getSurfaceFrame();
            // A new surface always counts as changed, and its size is taken from the frame's right
            // and bottom edges.
            surfaceCreatedOrChangedImpl(handle, mLastSurface, true, frame.right, frame.bottom);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            final Surface surface = holder.getSurface();
            // This is a reference comparison: resizing the same Surface gives false, and a
            // replaced Surface gives true.
            final boolean hasSurfaceChanged = (mLastSurface != surface);
            mLastSurface = surface;

            surfaceCreatedOrChangedImpl(handle, surface, hasSurfaceChanged, width, height);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Cleared so that onDetachedFromWindow does not report a second destroy.
            mLastSurface = null;

            surfaceDestroyedImpl(handle);
        }
    }
}
