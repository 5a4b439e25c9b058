/*
 * Tracks whether the device has validated internet access and publishes it as a StateFlow of
 * snapshots. A system network callback keeps a set of networks that report both INTERNET and
 * VALIDATED. Every callback, as well as start and recheckNow, ends in publishState, which emits
 * only when the online flag flips. Call start to register the callback and stop to release it;
 * repeated calls to either do nothing, and every access to the set goes through one lock.
 */
package com.telbenex.exchange.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class NetworkStatusMonitor(
    context: Context
) {

    /**
     * The application context is used so the monitor does not keep an Activity alive.
     */
    private val connectivityManager: ConnectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val lock = Any()
    /**
     * Network callbacks may arrive on another thread, so this set is touched only while holding
     * lock.
     */
    private val validatedNetworks = linkedSetOf<Network>()
    private var isRegistered = false

    /**
     * This must stay below connectivityManager, because the initial value comes from a direct
     * system check made during construction, before any callback exists.
     */
    private val _status = MutableStateFlow(
        NetworkStatusSnapshot(
            isOnline = checkCurrentConnectivity(),
            transition = NetworkTransition.Initial
        )
    )
    val status: StateFlow<NetworkStatusSnapshot> = _status.asStateFlow()

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            val usable = capabilities.isUsableInternet()
            synchronized(lock) {
                // A network that is not yet validated is not added here; onCapabilitiesChanged
                // adds it once it gains VALIDATED.
                if (usable) validatedNetworks += network
            }
            publishState(notifyTransition = true)
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            synchronized(lock) {
                if (networkCapabilities.isUsableInternet()) {
                    validatedNetworks += network
                } else {
                    // A network that loses validation is removed even though it is still
                    // connected.
                    validatedNetworks -= network
                }
            }
            publishState(notifyTransition = true)
        }

        override fun onLost(network: Network) {
            synchronized(lock) {
                validatedNetworks -= network
            }
            publishState(notifyTransition = true)
        }

        override fun onUnavailable() {
            synchronized(lock) {
                validatedNetworks.clear()
            }
            publishState(notifyTransition = true)
        }
    }

    fun start() {
        synchronized(lock) {
            if (isRegistered) return

            // The set is seeded from the active network, so the state published below reflects it
            // without waiting for a callback.
            val activeNetwork = connectivityManager.activeNetwork
            val activeCapabilities = activeNetwork?.let(connectivityManager::getNetworkCapabilities)
            if (activeNetwork != null && activeCapabilities.isUsableInternet()) {
                validatedNetworks += activeNetwork
            }

            // The request requires only INTERNET, so unvalidated networks also reach the
            // callbacks, which filter on VALIDATED themselves.
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()

            // If registration fails, isRegistered stays false so a later start retries, and
            // publishState falls back to its direct check.
            try {
                connectivityManager.registerNetworkCallback(request, networkCallback)
                isRegistered = true
            } catch (_: SecurityException) {
                // Ignored when app has no network state permission.
            } catch (_: RuntimeException) {
                // Ignored where callbacks cannot be registered.
            }
        }

        // notifyTransition is false, so a change found at startup is tagged Initial instead of
        // Disconnected or Reconnected.
        publishState(notifyTransition = false)
    }

    fun stop() {
        synchronized(lock) {
            if (!isRegistered) return
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback)
            } catch (_: IllegalArgumentException) {
                // Ignore when the callback is not registered.
            }
            // The set is cleared so that a later start seeds it again from fresh state.
            validatedNetworks.clear()
            isRegistered = false
        }
    }

    fun recheckNow(): Boolean {
        // The system is queried directly, without relying on the set, so this works even when the
        // callbacks are stale or not registered.
        val usable = checkCurrentConnectivity()
        synchronized(lock) {
            val activeNetwork = connectivityManager.activeNetwork
            when {
                usable && activeNetwork != null -> validatedNetworks += activeNetwork
                // When the check fails every tracked network is dropped, not only the active one,
                // so the published state can go offline.
                !usable -> validatedNetworks.clear()
            }
        }
        publishState(notifyTransition = true)
        return usable
    }

    // The check and the write share lock, so an older value cannot overwrite a newer one.
    private fun publishState(notifyTransition: Boolean): Unit = synchronized(lock) {
        // Online if any tracked network is validated or the direct check passes; for example, an
        // empty set with a validated active network still gives true.
        val nextOnline = validatedNetworks.isNotEmpty() || checkCurrentConnectivity()
        val currentState = _status.value
        // Unchanged flags are not emitted, so repeated callbacks for the same state do not produce
        // a new transition.
        if (currentState.isOnline == nextOnline) return

        // Example: the last network is lost and the direct check fails, so nextOnline is false
        // with notify on, and the result is Disconnected.
        val transition = when {
            !notifyTransition -> NetworkTransition.Initial
            !nextOnline -> NetworkTransition.Disconnected
            else -> NetworkTransition.Reconnected
        }

        _status.value = NetworkStatusSnapshot(
            isOnline = nextOnline,
            transition = transition
        )
    }

    private fun checkCurrentConnectivity(): Boolean {
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        return capabilities.isUsableInternet()
    }

    /**
     * This is declared on a nullable receiver so the result of getNetworkCapabilities can be
     * passed straight in; null counts as unusable.
     */
    private fun NetworkCapabilities?.isUsableInternet(): Boolean {
        if (this == null) return false
        return hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
}
