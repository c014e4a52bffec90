/*
 * Checks that AdbNativeManager reports a missing bundled adb binary: command runs return (-1, "ADB
 * binary not found") instead of throwing, while startServer throws an exception naming libadb.so.
 */
package adb

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdbNativeManagerTest {
    @Test
    fun missingBinaryIsReported() {
        val app = RuntimeEnvironment.getApplication()
        // Points the native library folder at a folder that was never created, so the adb binary
        // cannot be found there.
        app.applicationInfo.nativeLibraryDir = File(app.filesDir, "no-lib").absolutePath
        val adb = AdbNativeManager(app)
        assertEquals(kotlin.Pair(-1, "ADB binary not found"), adb.runCommand("devices"))
        assertEquals(kotlin.Pair(-1, "ADB binary not found"), adb.runCommandWithStdin("123456", "pair", "127.0.0.1:1"))
        val error = runCatching { adb.startServer() }.exceptionOrNull()
        assertTrue("$error", error?.message.orEmpty().contains("libadb.so) not found"))
    }
}
