package com.facebook.react.bridge;

/** Stand-in for React Native's Promise. */
public interface Promise {
    void resolve(Object value);

    void reject(String code, Throwable throwable);
}
