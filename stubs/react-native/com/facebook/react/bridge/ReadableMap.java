// Stand-in for React Native's Android bridge (the module's host), see README: only the members this project calls.
package com.facebook.react.bridge;

public interface ReadableMap {
    boolean hasKey(String name);

    boolean isNull(String name);

    /** Null when the key is absent. */
    String getString(String name);

    int getInt(String name);
}
