// Stand-in for React Native's Android bridge (the module's host), see README: only the members this project calls.
package com.facebook.react.bridge;

public interface LifecycleEventListener {
    void onHostResume();

    void onHostPause();

    void onHostDestroy();
}
