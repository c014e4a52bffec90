package com.valdelia.bridge

import android.os.Looper
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays React Native's part for the example and the tests: the app's bundled adb (stubs/adb as
 * libadb.so), a JavaScript side that receives the events, and the module loaded from its package.
 */
class ReactHost(onEvent: (WritableNativeMap) -> Unit = {}) {
    val events = CopyOnWriteArrayList<WritableNativeMap>()
    val context: ReactApplicationContext
    val module: NativeModule

    init {
        val app = RuntimeEnvironment.getApplication()
        val libDir = File(app.filesDir.parentFile, "lib").apply { mkdirs() }
        File("stubs/adb").copyTo(File(libDir, "libadb.so"), overwrite = true).setExecutable(true)
        app.applicationInfo.nativeLibraryDir = libDir.absolutePath
        context = ReactApplicationContext(app)
        context.attachJavaScript(DeviceEventManagerModule.RCTDeviceEventEmitter { name, data ->
            check(name == "ProvisionEvent") { "unexpected event $name" }
            events += data as WritableNativeMap
            onEvent(data)
        })
        module = EazLockBridgePackage().createNativeModules(context).first { it.name == "EazLockNative" }
        module.initialize()
    }

    /** Calls a @ReactMethod by name as the bridge does; returns how the promise settled. */
    fun call(method: String, request: WritableNativeMap): String {
        var settled = "unsettled"
        val promise = object : Promise {
            override fun resolve(value: Any?) { settled = "resolved $value" }
            override fun reject(code: String, message: String) { settled = "rejected $code: $message" }
        }
        module.javaClass.methods.single { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
            .invoke(module, request, promise)
        return settled
    }

    /** Runs the main looper, where results are delivered, until the next PROVISION_RESULT. */
    fun awaitResult(): WritableNativeMap {
        fun results() = events.filter { it.getString("type") == "PROVISION_RESULT" }
        val seen = results().size
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            results().getOrNull(seen)?.let { return it }
            Thread.sleep(20)
        }
        error("no PROVISION_RESULT within 60 s")
    }
}
