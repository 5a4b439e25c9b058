/*
 * Drives NetworkStatusMonitor through the fake connectivity layer and checks the
 * NetworkStatusSnapshot it publishes in status. Each test sets the network state, builds the
 * monitor on the fake's application, and calls start(), which registers exactly one callback. The
 * transition reads Initial on start, Disconnected on loss and Reconnected when validated internet
 * returns.
 */
package com.telbenex.exchange.network

import android.net.NetworkCapabilities
import com.telbenex.exchange.FakeNetwork
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NetworkStatusMonitorTest {
    private val net = FakeNetwork()

    @Test
    fun startSeedsWithInitialEvenWhenStateChangedBeforeIt() {
        // The state changes between construction and start(). The first snapshot reads offline,
        // and start() re-reads the live state as online but still labels it Initial rather than
        // Reconnected.
        net.set(false)
        val monitor = NetworkStatusMonitor(net.app)
        assertEquals(NetworkStatusSnapshot(false, NetworkTransition.Initial), monitor.status.value)
        net.set(true)
        monitor.start()
        assertEquals(NetworkStatusSnapshot(true, NetworkTransition.Initial), monitor.status.value)
    }

    @Test
    fun callbacksFlipBetweenDisconnectedAndReconnectedOnlyForValidatedInternet() {
        net.set(true)
        val monitor = NetworkStatusMonitor(net.app).apply { start() }
        net.lose()
        assertEquals(NetworkStatusSnapshot(false, NetworkTransition.Disconnected), monitor.status.value)

        // A network that has internet but lacks the validated capability does not count as online.
        net.regain(validated = false)
        assertFalse(monitor.status.value.isOnline)
        net.regain()
        assertEquals(NetworkStatusSnapshot(true, NetworkTransition.Reconnected), monitor.status.value)

        // Capabilities that repeat the already-online, validated state must not publish a new
        // snapshot, so assertSame checks that the very same object is still held.
        val unchanged = monitor.status.value
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        net.callbacks().forEach { it.onCapabilitiesChanged(net.network, capabilities) }
        assertSame(unchanged, monitor.status.value)
    }

    @Test
    fun recheckNowReportsAndPublishesTheActiveNetwork() {
        net.set(true)
        val monitor = NetworkStatusMonitor(net.app).apply { start() }
        // After the state drops to offline and onUnavailable fires, recheckNow reads the active
        // network, returns false and leaves status at Disconnected. Once the network is online
        // again, it returns true and publishes Reconnected.
        net.set(false)
        net.callbacks().forEach { it.onUnavailable() }
        assertFalse(monitor.recheckNow())
        assertEquals(NetworkTransition.Disconnected, monitor.status.value.transition)
        net.set(true)
        assertTrue(monitor.recheckNow())
        assertEquals(NetworkStatusSnapshot(true, NetworkTransition.Reconnected), monitor.status.value)
    }

    @Test
    fun stopUnregistersAndKeepsTheLastStatus() {
        net.set(true)
        val monitor = NetworkStatusMonitor(net.app).apply { start() }
        assertEquals(1, net.callbacks().size)
        // stop() removes the single registered callback but leaves status at its last value
        // instead of resetting it.
        monitor.stop()
        assertTrue(net.callbacks().isEmpty())
        assertTrue(monitor.status.value.isOnline)
    }
}
