package com.facebook.react.bridge;

/** Stand-in for React Native's LifecycleEventListener. */
public interface LifecycleEventListener {
    void onHostResume();

    void onHostPause();

    void onHostDestroy();
}
