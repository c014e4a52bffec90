/*
 * Exposes device provisioning and uninstallation to React Native JavaScript as the native module
 * "EazLockNative". A ProvisioningManager is built once the module initializes and is handed this
 * module, and is cancelled when the host is destroyed. The two @ReactMethod entry points validate
 * the request map, pass the work to the manager and resolve their promises right away. Progress
 * and outcome reach JavaScript later as "ProvisionEvent" events carrying the caller's requestId,
 * emitted through sendProvisionProgress and sendProvisionResult.
 */
package com.valdelia.bridge

import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import provisioning.ProvisioningManager

class EazLockBridgeModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), LifecycleEventListener {

    /**
     * Stays null until initialize runs, and the safe calls below do nothing while it is null.
     */
    private var provisioningManager: ProvisioningManager? = null

    init {
        // Registering as a lifecycle listener is what lets onHostDestroy cancel a running job.
        reactContext.addLifecycleEventListener(this)
    }

    /**
     * Emits an event to the JS layer via RCTDeviceEventEmitter.
     */
    private fun sendEvent(eventName: String, params: WritableNativeMap) {
        // Events are dropped rather than queued when no JavaScript runtime is active.
        if (reactApplicationContext.hasActiveCatalystInstance()) {
            reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, params)
        }
    }

    override fun getName(): String {
        // JavaScript looks the module up under this name in NativeModules.
        return "EazLockNative"
    }

    override fun initialize() {
        super.initialize()
        // Hands this module to the manager.
        provisioningManager = ProvisioningManager(reactApplicationContext, this)
    }

    override fun onHostResume() {}
    override fun onHostPause() {}
    override fun onHostDestroy() {
        provisioningManager?.cancelJob()
    }

    @ReactMethod
    fun provisionDevice(request: ReadableMap, promise: Promise) {
        val requestId = request.getString("requestId") ?: ""
        val ip = request.getString("ip")
        // Optional numbers are checked with hasKey and isNull first because ReadableMap.getInt
        // throws on a missing or null key; if absent, pairingPort is 0 and connectPort is 5555.
        val pairingPort = if (request.hasKey("pairingPort") && !request.isNull("pairingPort")) request.getInt("pairingPort") else 0
        val connectPort = if (request.hasKey("connectPort") && !request.isNull("connectPort")) request.getInt("connectPort") else 5555
        val pairingCode = if (request.hasKey("pairingCode") && !request.isNull("pairingCode")) request.getString("pairingCode") ?: "" else ""

        // Only ip is required here, and a missing requestId becomes an empty string.
        if (ip == null) {
            promise.reject("INVALID_INPUT", "Missing required provisioning parameter: ip")
            return
        }

        provisioningManager?.startProvision(ip, pairingPort, connectPort, pairingCode, requestId)
        // Resolving only confirms the hand-off, and the outcome arrives later as a
        // PROVISION_RESULT event.
        promise.resolve(null)
    }

    fun sendProvisionProgress(requestId: String, step: String, status: String, message: String) {
        // Progress and result events share one event name, so listeners tell them apart by "type"
        // and match them to a request by "requestId".
        val params = WritableNativeMap().apply {
            putString("type", "PROVISION_PROGRESS")
            putString("requestId", requestId)
            putString("step", step)
            putString("status", status)
            putString("message", message)
        }
        sendEvent("ProvisionEvent", params)
    }

    fun sendProvisionResult(
        requestId: String, 
        success: Boolean, 
        message: String, 
        errorCode: String?,
        deviceModel: String? = null,
        deviceBrand: String? = null
    ) {
        val params = WritableNativeMap().apply {
            putString("type", "PROVISION_RESULT")
            putString("requestId", requestId)
            putBoolean("success", success)
            putString("message", message)
            // Null optional fields are left out of the map entirely, so JavaScript reads them as
            // undefined.
            if (errorCode != null) putString("errorCode", errorCode)
            if (deviceModel != null) putString("deviceModel", deviceModel)
            if (deviceBrand != null) putString("deviceBrand", deviceBrand)
        }
        sendEvent("ProvisionEvent", params)
    }

    @ReactMethod
    fun uninstallDevice(request: ReadableMap, promise: Promise) {
        val requestId = request.getString("requestId")
        val ip = request.getString("ip")
        val connectPort = if (request.hasKey("connectPort") && !request.isNull("connectPort")) request.getInt("connectPort") else 5555
        val pairingPort = if (request.hasKey("pairingPort") && !request.isNull("pairingPort")) request.getInt("pairingPort") else 0
        // Unlike provisionDevice, an absent pairingCode stays null instead of becoming an empty
        // string.
        val pairingCode = if (request.hasKey("pairingCode")) request.getString("pairingCode") else null

        // Uninstallation requires both ip and requestId, so a missing requestId rejects here.
        if (requestId == null || ip == null) {
            promise.reject("INVALID_INPUT", "Missing required uninstallation parameters (ip, requestId)")
            return
        }

        // Argument order differs from startProvision, with connectPort and requestId before the
        // pairing values.
        provisioningManager?.startUninstall(ip, connectPort, requestId, pairingPort, pairingCode)
        promise.resolve(null)
    }
}
