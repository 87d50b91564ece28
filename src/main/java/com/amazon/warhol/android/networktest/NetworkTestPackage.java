/*
 * Gives React Native one native module, NetworkTest, built on the host's context; the tests find
 * it among these modules by the name RNTNetworkTest.
 */
package com.amazon.warhol.android.networktest;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/**
 * Registers the network test module with the React Native host.
 */
public class NetworkTestPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return List.of(new NetworkTest(reactContext));
    }
}
