// Stand-in for React Native's Android bridge (the module's host), see README: only the members this project calls.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {
    private final List<LifecycleEventListener> listeners = new CopyOnWriteArrayList<>();
    private volatile RCTDeviceEventEmitter javaScript;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    /** The host attaches its JavaScript side here; events go nowhere until then. */
    public void attachJavaScript(RCTDeviceEventEmitter javaScript) {
        this.javaScript = javaScript;
    }

    public boolean hasActiveCatalystInstance() {
        return javaScript != null;
    }

    @SuppressWarnings("unchecked")
    public <T> T getJSModule(Class<T> moduleInterface) {
        if (moduleInterface != RCTDeviceEventEmitter.class || javaScript == null) {
            throw new IllegalStateException("No JavaScript module " + moduleInterface.getName());
        }
        return (T) javaScript;
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        listeners.add(listener);
    }

    public void onHostDestroy() {
        for (LifecycleEventListener listener : listeners) {
            listener.onHostDestroy();
        }
    }
}
