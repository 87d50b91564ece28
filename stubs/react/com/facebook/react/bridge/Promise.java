package com.facebook.react.bridge;

/** Stand-in for React Native's Promise, settled once by a module for JavaScript. */
public interface Promise {
    void resolve(Object value);

    void reject(String code, Throwable throwable);
}
