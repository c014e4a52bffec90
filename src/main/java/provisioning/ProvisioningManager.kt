/*
 * Uses wireless ADB to install an app on a remote Android device and make it device owner, or to
 * remove its admin rights and uninstall it, reporting each stage to the bridge module. Both entry
 * points share the busy flag, the request id and the job handle, and refuse to start while a job
 * is in flight. Each launches a coroutine on the IO scope that runs a fixed sequence: start the
 * ADB server, optionally pair, connect, wait for the device, read its model and brand, then run
 * the install or uninstall commands. Any failing step throws. A single catch then kills the
 * server, clears state on the main dispatcher and sends a failure result.
 */
package provisioning

import adb.AdbNativeManager
import android.content.Context
import android.util.Log
import com.valdelia.bridge.EazLockBridgeModule
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProvisioningManager(
    private val context: Context,
    private val bridge: EazLockBridgeModule
) {
    /**
     * One ADB wrapper serves both flows. Its server is started at the start of each job and killed
     * on success, in the catch, and in cancelJob.
     */
    private val adb = AdbNativeManager(context)
    private var requestId: String? = null
    /**
     * Cleared only at the end of a job, inside the main-dispatcher block of either the success or
     * the failure path.
     */
    private var busy: Boolean = false
    private var job: Job? = null
    /**
     * The blocking adb calls run on this IO scope, off the caller's thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Coroutine cancellation is cooperative, so cancel does not interrupt a blocking adb call
     * already running. The coroutine sees the cancellation at its next suspension point, the
     * closing withContext. The catch then reports it as a failure.
     */
    fun cancelJob() {
        adb.killServer()
        job?.cancel()
    }

    /**
     * Results from runCommand are used as pairs: first is compared against zero as an exit status,
     * and second is searched as the command's text output.
     */
    fun startProvision(
        ip: String,
        pairingPort: Int,
        connectPort: Int,
        pairingCode: String,
        requestId: String
    ) {
        // A second start while busy is rejected at once with JOB_ALREADY_RUNNING, leaving the
        // running job's state untouched.
        if (busy) {
            bridge.sendProvisionResult(requestId, false, "A provisioning job is already running", "JOB_ALREADY_RUNNING")
            return
        }
        
        busy = true
        this.requestId = requestId

        // The handle is kept so cancelJob can cancel this coroutine.
        job = scope.launch {
            // Declared outside the try, so a failure result can still carry whatever model and
            // brand were read before the error.
            var deviceModel: String? = null
            var deviceBrand: String? = null
            try {
                bridge.sendProvisionProgress(requestId, "INITIALIZING", "STARTED", "Starting native provisioning process...")
                
                bridge.sendProvisionProgress(requestId, "SERVER", "STARTED", "Starting server...")
                adb.startServer()
                bridge.sendProvisionProgress(requestId, "SERVER", "SUCCESS", "Server is running.")

                // Step 2: Pair
                if (pairingPort != 0 && pairingCode.isNotEmpty()) {
                    bridge.sendProvisionProgress(requestId, "PAIRING", "STARTED", "Pairing with device...")
                    // The pairing code goes in on stdin, while the host and pairing port form one
                    // address argument.
                    val pairResult = adb.runCommandWithStdin(pairingCode, "pair", "$ip:$pairingPort")
                    // Both conditions must hold to fail. Exit 1 with "Successfully paired" in the
                    // output passes, while exit 1 without it throws, with the server log appended.
                    if (pairResult.first != 0 && !pairResult.second.contains("Successfully paired")) {
                        val logOutput = adb.getServerLog().toString()
                        throw Exception("Pairing failed: ${pairResult.second}\n\nServer Log:\n$logOutput")
                    }
                    bridge.sendProvisionProgress(requestId, "PAIRING", "SUCCESS", "Pairing successful.")
                }

                // Step 3: Connect
                bridge.sendProvisionProgress(requestId, "CONNECT", "STARTED", "Connecting to device...")
                val connectResult = adb.runCommand("connect", "$ip:$connectPort")
                // Text is checked as well as exit status. Exit 0 with "failed to connect" in the
                // output still throws. The match here is case-sensitive.
                if (connectResult.first != 0 || connectResult.second.contains("failed to connect") || connectResult.second.contains("cannot connect")) {
                    throw Exception("Connection failed: ${connectResult.second}")
                }
                bridge.sendProvisionProgress(requestId, "CONNECT", "SUCCESS", "Connected. Please accept the authorization prompt on the target device if it appears.")

                // Proactively check if the device has authorized us.
                val authorizeResult = adb.runCommand("-s", "$ip:$connectPort", "wait-for-device")
                // wait-for-device blocks until the device is online, so a non-zero exit is treated
                // as the authorization prompt being refused or timing out.
                if (authorizeResult.first != 0) {
                    throw Exception("Device authorization failed or timed out. Did you accept the prompt on the target device?")
                }

                // Best effort: only outputs from zero exits are kept, trimmed of surrounding
                // whitespace. Any exception is logged and leaves the values null instead of
                // failing the job.
                try {
                    val modelResult = adb.runCommand("-s", "$ip:$connectPort", "shell", "getprop", "ro.product.model")
                    if (modelResult.first == 0) {
                        deviceModel = modelResult.second.trim()
                    }
                    val brandResult = adb.runCommand("-s", "$ip:$connectPort", "shell", "getprop", "ro.product.brand")
                    if (brandResult.first == 0) {
                        deviceBrand = brandResult.second.trim()
                    }
                } catch (e: Exception) {
                    Log.w("ProvisioningManager", "Failed to get device info", e)
                }

                bridge.sendProvisionProgress(requestId, "APK_DOWNLOAD", "STARTED", "Downloading EazLock APK...")
                // Fixed name in the cache directory, so each run overwrites the previous download.
                // It is removed on the success path after install.
                val apkFile = File(context.cacheDir, "eazlock.apk")
                try {
                    // The source URL comes from a JVM system property, with a fixed default when
                    // the property is unset.
                    URL(System.getProperty("eazlock.apk.url", "https://downloads.example/app.apk")).openStream().use { input ->
                        FileOutputStream(apkFile).use { output ->
                            input.copyTo(output)
                        }
                    }
                } catch (e: Exception) {
                    // Rewrapped so the result message carries a prefix. The original exception is
                    // not attached as the cause.
                    throw Exception("APK download failed: ${e.message}")
                }
                bridge.sendProvisionProgress(requestId, "APK_DOWNLOAD", "SUCCESS", "APK downloaded.")

                // Step 5: Install APK
                bridge.sendProvisionProgress(requestId, "APK_INSTALL", "STARTED", "Installing EazLock APK...")
                val installResult = adb.runCommand("-s", "$ip:$connectPort", "install", "-r", apkFile.absolutePath)
                // install -r replaces an existing install. A zero exit still fails unless the
                // output contains "Success".
                if (installResult.first != 0 || !installResult.second.contains("Success")) {
                    throw Exception("APK installation failed: ${installResult.second}")
                }
                bridge.sendProvisionProgress(requestId, "APK_INSTALL", "SUCCESS", "APK installed.")

                // Step 6: Set Device Owner
                bridge.sendProvisionProgress(requestId, "DEVICE_OWNER", "STARTED", "Setting Device Owner...")
                val dpmResult = adb.runCommand("-s", "$ip:$connectPort", "shell", "dpm", "set-device-owner", "com.yupsis.eazlock/.device.admin.DeviceAdminHandler")

                // The output is scanned case-insensitively for Error or Exception, so a zero exit
                // that prints either word still fails.
                if (dpmResult.first != 0 || dpmResult.second.contains("Error", ignoreCase = true) || dpmResult.second.contains("Exception", ignoreCase = true)) {
                    // The message is a bare token so the receiver can tell this case apart. The
                    // error code sent stays PROVISIONING_FAILED.
                    if (dpmResult.second.contains("already set", ignoreCase = true)) {
                        throw Exception("DEVICE_OWNER_ALREADY_SET")
                    }
                    throw Exception("Setting device owner failed: ${dpmResult.second}")
                }
                bridge.sendProvisionProgress(requestId, "DEVICE_OWNER", "SUCCESS", "Device owner configured.")

                // The disconnect result is ignored. Cleanup finishes before success is reported.
                adb.runCommand("disconnect", "$ip:$connectPort")
                apkFile.delete()
                adb.killServer()
                
                // This block is not NonCancellable. If the job was cancelled, withContext throws
                // CancellationException, and the catch turns that into a failure result.
                withContext(Dispatchers.Main) {
                    busy = false
                    this@ProvisioningManager.requestId = null
                    bridge.sendProvisionResult(requestId, true, "EazLock installed successfully", null, deviceModel, deviceBrand)
                }

            } catch (e: Exception) {
                // CancellationException is also an Exception, so cancellation lands here too.
                Log.e("ProvisioningManager", "Provisioning failed", e)
                adb.killServer()
                // NonCancellable lets the reset and report run even inside a cancelled job, so
                // busy never stays true after a cancel.
                withContext(NonCancellable + Dispatchers.Main) {
                    busy = false
                    this@ProvisioningManager.requestId = null
                    bridge.sendProvisionResult(requestId, false, e.message ?: "Unknown error", "PROVISIONING_FAILED", deviceModel, deviceBrand)
                }
            }
        }
    }
    
    /**
     * Same sequence as startProvision, but the request id is the third parameter and the pairing
     * code may be null.
     */
    fun startUninstall(ip: String, connectPort: Int, requestId: String, pairingPort: Int, pairingCode: String?) {
        if (busy) {
            bridge.sendProvisionResult(requestId, false, "A job is already running", "JOB_ALREADY_RUNNING")
            return
        }

        busy = true
        this.requestId = requestId

        job = scope.launch {
            var deviceModel: String? = null
            var deviceBrand: String? = null
            try {
                bridge.sendProvisionProgress(requestId, "INITIALIZING", "STARTED", "Starting uninstallation process...")
                
                bridge.sendProvisionProgress(requestId, "SERVER", "STARTED", "Starting server...")
                adb.startServer()
                bridge.sendProvisionProgress(requestId, "SERVER", "SUCCESS", "Server is running.")

                // Step 2: Pair
                if (pairingPort != 0 && !pairingCode.isNullOrEmpty()) {
                    bridge.sendProvisionProgress(requestId, "PAIRING", "STARTED", "Pairing with device...")
                    // isNullOrEmpty lets the compiler treat pairingCode as non-null here.
                    val pairResult = adb.runCommandWithStdin(pairingCode, "pair", "$ip:$pairingPort")
                    if (pairResult.first != 0 && !pairResult.second.contains("Successfully paired")) {
                        val logOutput = adb.getServerLog().toString()
                        throw Exception("Pairing failed: ${pairResult.second}\n\nServer Log:\n$logOutput")
                    }
                    bridge.sendProvisionProgress(requestId, "PAIRING", "SUCCESS", "Pairing successful.")
                }

                // Step 3: Connect
                bridge.sendProvisionProgress(requestId, "CONNECT", "STARTED", "Connecting to device...")
                val connectResult = adb.runCommand("connect", "$ip:$connectPort")
                // Unlike the provisioning flow, these text checks ignore case.
                if (connectResult.first != 0 || connectResult.second.contains("failed to connect", ignoreCase = true) || connectResult.second.contains("cannot connect", ignoreCase = true)) {
                    throw Exception("Connection failed: ${connectResult.second}")
                }
                bridge.sendProvisionProgress(requestId, "CONNECT", "SUCCESS", "Connected. Please accept the authorization prompt on the target device if it appears.")

                // Device Authorization
                val authorizeResult = adb.runCommand("-s", "$ip:$connectPort", "wait-for-device")
                if (authorizeResult.first != 0) {
                    throw Exception("Device authorization failed or timed out. Did you accept the prompt on the target device?")
                }

                try {
                    val modelResult = adb.runCommand("-s", "$ip:$connectPort", "shell", "getprop", "ro.product.model")
                    if (modelResult.first == 0) {
                        deviceModel = modelResult.second.trim()
                    }
                    val brandResult = adb.runCommand("-s", "$ip:$connectPort", "shell", "getprop", "ro.product.brand")
                    if (brandResult.first == 0) {
                        deviceBrand = brandResult.second.trim()
                    }
                } catch (e: Exception) {
                    Log.w("ProvisioningManager", "Failed to get device info", e)
                }

                // Step 4: Remove Admin
                bridge.sendProvisionProgress(requestId, "REMOVE_ADMIN", "STARTED", "Removing device admin privileges...")
                // The result is kept past this step because the uninstall failure message reuses
                // it.
                val removeAdminResult = adb.runCommand("-s", "$ip:$connectPort", "shell", "dpm", "remove-active-admin", "com.yupsis.eazlock/.device.admin.DeviceAdminHandler")
                
                // A failed admin removal is only logged, and the uninstall still goes ahead.
                if (removeAdminResult.first != 0 || removeAdminResult.second.contains("Error", ignoreCase = true) || removeAdminResult.second.contains("Exception", ignoreCase = true)) {
                    // If it was not set as admin, this might fail, but we can proceed with uninstall.
                    Log.w("ProvisioningManager", "Failed to remove active admin via dpm (expected if admin was not set): ${removeAdminResult.second}")
                }
                // SUCCESS is sent whether or not the removal worked, as the wording says it was
                // only attempted.
                bridge.sendProvisionProgress(requestId, "REMOVE_ADMIN", "SUCCESS", "Admin privileges removal attempted.")

                // Step 5: Uninstall APK
                bridge.sendProvisionProgress(requestId, "APK_UNINSTALL", "STARTED", "Uninstalling EazLock...")
                val uninstallResult = adb.runCommand("-s", "$ip:$connectPort", "uninstall", "com.yupsis.eazlock")
                
                // Exit 0 with output lacking "Success" in any case still throws.
                if (uninstallResult.first != 0 || !uninstallResult.second.contains("Success", ignoreCase = true)) {
                    val errorMsg = uninstallResult.second.trim()
                    // Re-evaluates the admin-removal failure test so the thrown message also
                    // includes that output. An empty suffix is used when removal looked clean.
                    val removeAdminOut = if (removeAdminResult.first != 0 || removeAdminResult.second.contains("Error", ignoreCase = true) || removeAdminResult.second.contains("Exception", ignoreCase = true)) {
                        "\n[Note: Admin removal had issues: ${removeAdminResult.second.trim()}]"
                    } else ""
                    throw Exception("Uninstallation failed: $errorMsg$removeAdminOut")
                }

                bridge.sendProvisionProgress(requestId, "APK_UNINSTALL", "SUCCESS", "EazLock uninstalled successfully.")

                // No downloaded file exists in this flow, so cleanup is only disconnect and server
                // shutdown.
                adb.runCommand("disconnect", "$ip:$connectPort")
                adb.killServer()
                
                withContext(Dispatchers.Main) {
                    busy = false
                    this@ProvisioningManager.requestId = null
                    bridge.sendProvisionResult(requestId, true, "EazLock uninstalled successfully", null, deviceModel, deviceBrand)
                }

            } catch (e: Exception) {
                Log.e("ProvisioningManager", "Uninstallation failed", e)
                adb.killServer()
                // Same reset as provisioning, but the failure is reported with the
                // UNINSTALL_FAILED code.
                withContext(NonCancellable + Dispatchers.Main) {
                    busy = false
                    this@ProvisioningManager.requestId = null
                    bridge.sendProvisionResult(requestId, false, e.message ?: "Unknown error", "UNINSTALL_FAILED", deviceModel, deviceBrand)
                }
            }
        }
    }
}
