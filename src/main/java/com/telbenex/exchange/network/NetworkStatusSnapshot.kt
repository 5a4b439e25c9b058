/*
 * Pairs the online flag with the kind of change that produced it.
 */
package com.telbenex.exchange.network

data class NetworkStatusSnapshot(
    val isOnline: Boolean,
    val transition: NetworkTransition = NetworkTransition.Initial
)
