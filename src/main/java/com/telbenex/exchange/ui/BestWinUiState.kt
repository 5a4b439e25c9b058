package com.telbenex.exchange.ui

import com.telbenex.exchange.ui.components.DjexToastMessage

data class BestWinUiState(
    val lastValidUrl: String = "https://app.example/",
    val showSplash: Boolean = true,
    val loadingProgress: Int = 0,
    val isPageLoading: Boolean = false,
    val isOnline: Boolean = true,
    val hasLoadError: Boolean = false,
    val isReconnecting: Boolean = false,
    val isPullRefreshing: Boolean = false,
    val showReconnectedToastBanner: Boolean = false,
    val activeToast: DjexToastMessage? = null,
) {
    /**
     * True if any one of offline, a failed load, or reconnecting holds.
     */
    val shouldShowOfflineShield: Boolean
        get() = !isOnline || hasLoadError || isReconnecting
}
