/*
 * Holds one immutable snapshot of the web screen's state: last valid URL, splash, loading,
 * connectivity, refresh and toast.
 */
package com.telbenex.exchange.ui

import com.telbenex.exchange.ui.components.DjexToastMessage
import com.telbenex.exchange.webview.BestWinUrlRouter

data class BestWinUiState(
    val lastValidUrl: String = BestWinUrlRouter.HOME_URL,
    val showSplash: Boolean = true,
    val loadingProgress: Int = 0,
    val isLoading: Boolean = false,
    val isOnline: Boolean = true,
    val hasLoadError: Boolean = false,
    val isReconnecting: Boolean = false,
    val isRefreshing: Boolean = false,
    val showReconnectedToastBanner: Boolean = false,
    val toastMessage: DjexToastMessage? = null,
) {
    /**
     * The shield shows whenever any one of these holds, even when online: for example, isOnline
     * true with hasLoadError true still shows it.
     */
    val shouldShowOfflineShield: Boolean
        get() = !isOnline || hasLoadError || isReconnecting
}
