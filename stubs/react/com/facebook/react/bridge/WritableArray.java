package com.facebook.react.bridge;

import java.util.ArrayList;

/** Stand-in for React Native's WritableArray. */
public class WritableArray extends ArrayList<Object> {
    public void pushMap(WritableMap map) {
        add(map);
    }
}
