/*
 * Runs the bridge module end to end under Robolectric through ReactHost, against a process started
 * from stubs/adb on free local ports for each test. Each test calls a @ReactMethod, checks how its
 * promise settled, then reads the STARTED step events and the PROVISION_RESULT event that
 * awaitResult waits for. setUp points the APK download at a local file and waits until the connect
 * port accepts connections; tearDown destroys every process started.
 */
package com.valdelia.bridge

import com.facebook.react.bridge.WritableNativeMap
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EazLockBridgeTest {
    private val devices = mutableListOf<Process>()
    /**
     * JUnit builds a new instance per test, so each test gets fresh ports and its own device
     * process.
     */
    private val connectPort = freePort()
    private val pairingPort = freePort()

    @Before
    fun setUp() {
        System.setProperty("eazlock.apk.url", File("src/test/data/eazlock.apk").toURI().toString())
        // Requests that pair successfully use 482913, while 000000 fails; the two props come back
        // as deviceModel and deviceBrand.
        startDevice(connectPort, "--pair-port", "$pairingPort", "--code", "482913",
            "--prop", "ro.product.model=Pixel 7", "--prop", "ro.product.brand=google")
    }

    @After
    fun tearDown() = devices.forEach { it.destroy() }

    @Test
    fun provisionWithPairing() {
        val host = ReactHost()
        // The promise resolves with null at once; the outcome arrives later as a PROVISION_RESULT
        // event.
        assertEquals("resolved null", host.call("provisionDevice", request("r1", pairingCode = "482913")))
        val result = host.awaitResult()
        assertEquals(
            listOf("INITIALIZING", "SERVER", "PAIRING", "CONNECT", "APK_DOWNLOAD", "APK_INSTALL", "DEVICE_OWNER"),
            host.events.filter { it.getString("status") == "STARTED" }.map { it.getString("step") })
        assertEquals("r1", result.getString("requestId"))
        assertNull(result.getString("errorCode"))
        assertEquals("Pixel 7", result.getString("deviceModel"))
        assertEquals("google", result.getString("deviceBrand"))
    }

    @Test
    fun requestsWithoutRequiredInputAreRejected() {
        val host = ReactHost()
        val noIp = WritableNativeMap().apply { putString("requestId", "r1") }
        // Both rejections come straight through the promise, and neither emits any event.
        assertTrue(host.call("provisionDevice", noIp).startsWith("rejected INVALID_INPUT"))
        val noRequestId = WritableNativeMap().apply { putString("ip", "127.0.0.1") }
        assertTrue(host.call("uninstallDevice", noRequestId).startsWith("rejected INVALID_INPUT"))
        assertTrue(host.events.isEmpty())
    }

    @Test
    fun provisionFailuresAreReported() {
        val host = ReactHost()
        // These cases share one device and must stay in order: this pairing fails before any
        // pairing has succeeded, and owner-set depends on what first leaves behind.
        host.call("provisionDevice", request("wrong-code", pairingCode = "000000"))
        assertFailure("PROVISIONING_FAILED", "Pairing failed", host.awaitResult())

        // freePort gives a port with nothing listening, so the connect step fails.
        host.call("provisionDevice", request("closed-port", connectPort = freePort()))
        assertFailure("PROVISIONING_FAILED", "Connection failed", host.awaitResult())

        host.call("provisionDevice", request("first", pairingCode = "482913"))
        // The JOB_ALREADY_RUNNING result must already be in events when call returns; the empty
        // prefix accepts any message.
        host.call("provisionDevice", request("second"))
        assertFailure("JOB_ALREADY_RUNNING", "", host.events.single { it.getString("requestId") == "second" })
        // awaitResult skips results already seen, including second's, so it returns first's.
        assertEquals("first", host.awaitResult().getString("requestId"))

        // first already set the device owner, so this request ends with DEVICE_OWNER_ALREADY_SET.
        host.call("provisionDevice", request("owner-set"))
        assertFailure("PROVISIONING_FAILED", "DEVICE_OWNER_ALREADY_SET", host.awaitResult())
    }

    @Test
    fun uninstallAfterProvision() {
        val host = ReactHost()
        host.call("provisionDevice", request("p", pairingCode = "482913"))
        host.awaitResult()
        assertEquals("resolved null", host.call("uninstallDevice", request("u1")))
        val result = host.awaitResult()
        assertNull(result.getString("errorCode"))
        // Without a pairing code there is no PAIRING step, and the admin is removed before the APK
        // is uninstalled.
        assertEquals(listOf("INITIALIZING", "SERVER", "CONNECT", "REMOVE_ADMIN", "APK_UNINSTALL"),
            host.events.filter { it.getString("requestId") == "u1" && it.getString("status") == "STARTED" }
                .map { it.getString("step") })

        // u1 already removed the app, so a second uninstall is expected to fail.
        host.call("uninstallDevice", request("u2"))
        assertFailure("UNINSTALL_FAILED", "Uninstallation failed", host.awaitResult())
    }

    @Test
    fun hostDestroyCancelsTheJobAndKillsTheAdbServer() {
        // Stays null if the callback never fires, which also fails the assertEquals(false, ...)
        // check.
        var serverAnswers: Boolean? = null
        lateinit var host: ReactHost
        host = ReactHost { event ->
            if (event.getString("requestId") == "r1" && event.getString("step") == "SERVER" && event.getString("status") == "SUCCESS") {
                host.context.onHostDestroy()
                serverAnswers = answers(5038)
            }
        }
        host.call("provisionDevice", request("r1", pairingCode = "482913"))
        assertFailure("PROVISIONING_FAILED", "", host.awaitResult())
        assertEquals(false, serverAnswers)
        // A later request on the same host still succeeds, so the module keeps working after
        // destroy.
        host.call("provisionDevice", request("r2", pairingCode = "482913"))
        assertNull(host.awaitResult().getString("errorCode"))
    }

    /**
     * pairingPort and pairingCode are added only together, when a code is given.
     */
    private fun request(requestId: String, connectPort: Int = this.connectPort, pairingCode: String? = null) =
        WritableNativeMap().apply {
            putString("requestId", requestId)
            putString("ip", "127.0.0.1")
            putInt("connectPort", connectPort)
            if (pairingCode != null) {
                putInt("pairingPort", pairingPort)
                putString("pairingCode", pairingCode)
            }
        }

    private fun assertFailure(errorCode: String, messageStart: String, result: WritableNativeMap) {
        assertEquals("PROVISION_RESULT", result.getString("type"))
        assertEquals(errorCode, result.getString("errorCode"))
        // The message doubles as the assertion text; an empty messageStart matches any message.
        assertTrue(result.getString("message"), result.getString("message").startsWith(messageStart))
    }

    private fun startDevice(port: Int, vararg options: String) {
        devices += ProcessBuilder("stubs/adb", "device", "--port", "$port", *options)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        // Polls up to 100 times at 50 ms, about five seconds, before failing.
        repeat(100) {
            if (answers(port)) return
            Thread.sleep(50)
        }
        error("device stand-in did not start on port $port")
    }

    private fun answers(port: Int) = runCatching { Socket("127.0.0.1", port).close() }.isSuccess

    /**
     * Port 0 lets the OS choose a free port, read before the socket closes.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }
}
