/*
 * Initial marks the startup state; the other two values name the direction of a flip.
 */
package com.telbenex.exchange.network

enum class NetworkTransition {
    Initial,
    Disconnected,
    Reconnected
}
