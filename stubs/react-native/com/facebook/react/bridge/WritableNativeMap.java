// Stand-in for React Native's Android bridge (the module's host), see README: only the members this project calls.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements ReadableMap {
    /**
     * Values sit in a Java map here, whereas React Native's class holds them in native memory.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putString(String name, String value) {
        values.put(name, value);
    }

    public void putBoolean(String name, boolean value) {
        values.put(name, value);
    }

    public void putInt(String name, int value) {
        values.put(name, value);
    }

    @Override
    public boolean hasKey(String name) {
        return values.containsKey(name);
    }

    @Override
    public boolean isNull(String name) {
        return values.get(name) == null;
    }

    @Override
    public String getString(String name) {
        return (String) values.get(name);
    }

    @Override
    public int getInt(String name) {
        return ((Number) values.get(name)).intValue();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
