// Stand-in for React Native's Android bridge (the module's host), see README: only the members this project calls.
package com.facebook.react.uimanager;

public abstract class ViewManager<T, C> {
}
