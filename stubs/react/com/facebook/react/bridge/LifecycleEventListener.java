package com.facebook.react.bridge;

/** Stand-in for React Native's LifecycleEventListener: told of the host's lifecycle. */
public interface LifecycleEventListener {
    void onHostResume();

    void onHostPause();

    void onHostDestroy();
}
