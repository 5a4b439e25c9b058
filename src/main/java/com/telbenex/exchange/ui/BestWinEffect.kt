/*
 * Sealed set of four effects, so a `when` over them can be exhaustive: online or offline
 * notification, load a game URL, or stop and hide the web view.
 */
package com.telbenex.exchange.ui

sealed interface BestWinEffect {
    data object ShowOnlineSystemNotification : BestWinEffect
    data object ShowOfflineSystemNotification : BestWinEffect
    data class LoadGameUrl(val url: String) : BestWinEffect
    data object StopAndHideWebView : BestWinEffect
}
