package com.valdelia.bridge

import com.facebook.react.bridge.WritableNativeMap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Does a React Native host's part for one request (see README):
 * mvn -q test -Dtest=ProvisionExample -Daction=provision|uninstall -DrequestId=r1 -Dip=127.0.0.1
 *     -DconnectPort=N [-DpairingPort=P -DpairingCode=C] -Deazlock.apk.url=URL
 */
@RunWith(RobolectricTestRunner::class)
class ProvisionExample {
    @Test
    fun run() {
        val host = ReactHost { println("ProvisionEvent $it") }
        val request = WritableNativeMap()
        for (key in listOf("requestId", "ip", "pairingCode")) {
            System.getProperty(key)?.let { request.putString(key, it) }
        }
        for (key in listOf("connectPort", "pairingPort")) {
            System.getProperty(key)?.let { request.putInt(key, it.toInt()) }
        }
        val settled = host.call(System.getProperty("action", "provision") + "Device", request)
        println("Promise $settled")
        if (settled.startsWith("resolved")) host.awaitResult()
        host.context.onHostDestroy()
    }
}
