package com.facebook.react.bridge;

/** Stand-in for React Native's ReactContextBaseJavaModule. */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    /**
     * Public here; React Native declares it protected final.
     */
    public final ReactApplicationContext getReactApplicationContext() {
        return reactContext;
    }
}
