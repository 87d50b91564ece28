package com.facebook.react.bridge;

import java.util.LinkedHashMap;

/** Stand-in for React Native's WritableMap. */
public class WritableMap extends LinkedHashMap<String, Object> {
    /**
     * React Native's WritableMap is an interface, not a LinkedHashMap.
     */
    public void putDouble(String key, double value) {
        put(key, value);
    }

    public void putInt(String key, int value) {
        put(key, value);
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    public void putArray(String key, WritableArray value) {
        put(key, value);
    }
}
