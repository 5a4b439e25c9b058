/*
 * Drives the state of a web-content screen: network status, splash visibility, page loading
 * progress, toasts and a "reconnected" banner, all exposed through one StateFlow.
 * NetworkStatusMonitor's status flow is collected from init and turned into state changes plus
 * one-shot effects on a shared flow, which the UI is expected to act on (stop the web view, load a
 * URL, post system notifications). Web view callbacks (page started, progress, finished,
 * main-frame error) and user actions (pull-to-refresh, retry) update the same state. Two Job
 * fields make the toast and banner timers restartable, and two booleans coordinate when the splash
 * may close. The monitor is started in init and stopped in onCleared.
 */
package com.telbenex.exchange.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telbenex.exchange.R
import com.telbenex.exchange.network.NetworkStatusMonitor
import com.telbenex.exchange.network.NetworkTransition
import com.telbenex.exchange.ui.components.DjexToastMessage
import com.telbenex.exchange.ui.components.DjexToastType
import com.telbenex.exchange.webview.BestWinUrlRouter
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Every state change goes through MutableStateFlow.update, so each copy is built from the latest
 * state rather than a stale snapshot.
 */
class BestWinViewModel(
    application: Application
) : AndroidViewModel(application) {

    private val appContext = application.applicationContext
    /**
     * Owned by this ViewModel: started in init and stopped in onCleared, so its lifetime matches
     * the ViewModel's.
     */
    private val networkMonitor = NetworkStatusMonitor(application)

    /**
     * Property initializers run before the init block, so this reads the monitor's current value
     * before start() is called.
     */
    private val _uiState = MutableStateFlow(
        BestWinUiState(
            isOnline = networkMonitor.status.value.isOnline
        )
    )
    val uiState: StateFlow<BestWinUiState> = _uiState.asStateFlow()

    /**
     * Results of tryEmit are ignored. With no replay, effects emitted while nothing is collecting
     * are dropped. With a collector, up to 12 effects can wait before tryEmit returns false.
     */
    private val _effects = MutableSharedFlow<BestWinEffect>(extraBufferCapacity = 12)
    val effects = _effects.asSharedFlow()

    /**
     * Each timer is cancelled before being relaunched, so only the newest toast or banner decides
     * when it clears.
     */
    private var hideToastJob: Job? = null
    private var hideBannerJob: Job? = null

    /**
     * Splash gate: it closes once 1500 ms have passed and either the first real page has finished
     * or the device is offline. Otherwise it closes at 2600 ms at the latest.
     */
    private var minSplashElapsed = false
    private var initialPageReady = false

    init {
        networkMonitor.start()
        observeNetworkStatus()
        startSplashTimer()
    }

    /**
     * Asks the monitor for a fresh check rather than reading uiState, which may lag behind.
     */
    fun isCurrentlyOnline(): Boolean = networkMonitor.recheckNow()

    fun showToast(
        message: String,
        type: DjexToastType = DjexToastType.Info,
        durationMs: Long = 2600L
    ) {
        // The text passes through the router's sanitizer, with the "action completed" string as
        // its fallback, before reaching the UI.
        val safeMessage = BestWinUrlRouter.sanitizeDomainFromText(
            rawMessage = message,
            fallback = appContext.getString(R.string.toast_action_completed)
        )
        // Without this cancel, an older timer could clear a newer toast early. For example, toast
        // A at 0 ms (2600 ms) and toast B at 2000 ms: A's job would clear B at 2600 ms.
        hideToastJob?.cancel()

        _uiState.update {
            it.copy(
                toastMessage = DjexToastMessage(
                    text = safeMessage,
                    type = type
                )
            )
        }

        hideToastJob = viewModelScope.launch {
            delay(durationMs)

            _uiState.update { currentState ->
                currentState.copy(
                    toastMessage = null
                )
            }
        }
    }

    /**
     * Timeline: at 1500 ms the splash closes if the page is already finished or the state is
     * offline. Otherwise it waits another 1100 ms and closes anyway, at 2600 ms in total. If
     * onPageFinished arrives after 1500 ms, it closes the splash sooner itself.
     */
    private fun startSplashTimer() {
        viewModelScope.launch {
            delay(1500L)

            minSplashElapsed = true

            if (initialPageReady || !_uiState.value.isOnline) {
                dismissSplash()
                return@launch
            }

            delay(1100L)
            dismissSplash()
        }
    }

    /**
     * Safe to call more than once: if the splash is already hidden, the same state object is
     * returned and nothing new is emitted.
     */
    private fun dismissSplash() {
        _uiState.update { currentState ->
            if (!currentState.showSplash) {
                currentState
            } else {
                currentState.copy(showSplash = false)
            }
        }
    }

    private fun observeNetworkStatus() {
        viewModelScope.launch {
            networkMonitor.status.collect { snapshot ->
                when (snapshot.transition) {
                    // The first snapshot only syncs isOnline, with no toast or effects.
                    NetworkTransition.Initial -> {
                        _uiState.update { currentState ->
                            currentState.copy(
                                isOnline = snapshot.isOnline
                            )
                        }
                    }

                    // Cancels the banner timer so a pending reconnect countdown cannot act after
                    // going offline. Loading and refresh flags are cleared, but hasLoadError is
                    // left as it is.
                    NetworkTransition.Disconnected -> {
                        hideBannerJob?.cancel()

                        _uiState.update { currentState ->
                            currentState.copy(
                                isOnline = false,
                                isLoading = false,
                                loadingProgress = 0,
                                isReconnecting = false,
                                showReconnectedToastBanner = false,
                                isRefreshing = false
                            )
                        }

                        _effects.tryEmit(BestWinEffect.StopAndHideWebView)
                        _effects.tryEmit(BestWinEffect.ShowOfflineSystemNotification)
                        showToast(
                            message = appContext.getString(R.string.toast_offline_detected),
                            type = DjexToastType.Warning
                        )
                    }

                    // The URL is read before the update, falling back to HOME_URL when none has
                    // been recorded yet.
                    NetworkTransition.Reconnected -> {
                        val safeUrl = _uiState.value.lastValidUrl
                            .takeIf { it.isNotBlank() }
                            ?: BestWinUrlRouter.HOME_URL

                        _uiState.update { currentState ->
                            currentState.copy(
                                isOnline = true,
                                hasLoadError = false,
                                isReconnecting = true,
                                showReconnectedToastBanner = true
                            )
                        }

                        _effects.tryEmit(BestWinEffect.ShowOnlineSystemNotification)
                        _effects.tryEmit(BestWinEffect.LoadGameUrl(safeUrl))

                        showToast(
                            message = appContext.getString(R.string.online_banner_message),
                            type = DjexToastType.Success
                        )

                        // Restarts the 2800 ms countdown for the banner that was just switched on
                        // above.
                        scheduleHideReconnectedBanner()
                    }
                }
            }
        }
    }

    private fun scheduleHideReconnectedBanner() {
        hideBannerJob?.cancel()
        // The reconnected banner clears 2800 ms after the last reconnect, and a new reconnect
        // restarts the countdown.
        hideBannerJob = viewModelScope.launch {
            delay(2800L)

            _uiState.update { currentState ->
                currentState.copy(
                    showReconnectedToastBanner = false
                )
            }
        }
    }

    /**
     * Same reset as the Disconnected transition, but it also sets hasLoadError and posts no system
     * notification; only the web view stop effect and a toast are sent.
     */
    fun onInstantOfflineDetected() {
        hideBannerJob?.cancel()

        _uiState.update { currentState ->
            currentState.copy(
                isOnline = false,
                isLoading = false,
                loadingProgress = 0,
                hasLoadError = true,
                isReconnecting = false,
                showReconnectedToastBanner = false,
                isRefreshing = false
            )
        }

        _effects.tryEmit(BestWinEffect.StopAndHideWebView)

        showToast(
            message = appContext.getString(R.string.toast_offline_detected),
            type = DjexToastType.Warning
        )
    }

    /**
     * Null, blank and about:blank URLs are ignored, and non-http(s) URLs leave state unchanged.
     * Only http(s) URLs are recorded as lastValidUrl.
     */
    fun onPageStarted(url: String?) {
        if (url.isNullOrBlank() || url.equals("about:blank", ignoreCase = true)) {
            return
        }

        if (url.isHttpUrl()) {
            // Progress is clamped into 5..95 so the bar shows a partial load: 0 becomes 5, and a
            // leftover 100 becomes 95.
            _uiState.update { currentState ->
                currentState.copy(
                    isLoading = true,
                    loadingProgress = currentState.loadingProgress.coerceIn(5, 95),
                    lastValidUrl = url
                )
            }
        }
    }

    private fun String.isHttpUrl(): Boolean =
        startsWith("https://", ignoreCase = true) || startsWith("http://", ignoreCase = true)

    /**
     * Values outside 0..100 are clamped, for example 150 becomes 100. Updates are ignored while
     * the state's shouldShowOfflineShield is true.
     */
    fun onProgressChanged(progress: Int) {
        val safeProgress = progress.coerceIn(0, 100)

        _uiState.update { currentState ->
            if (currentState.shouldShowOfflineShield) {
                currentState
            } else {
                // Only 1..99 counts as loading, so both 0 and 100 clear isLoading.
                currentState.copy(
                    loadingProgress = safeProgress,
                    isLoading = safeProgress in 1..99
                )
            }
        }
    }

    /**
     * A blank or about:blank finish only clears the loading flags. It neither marks the page ready
     * nor closes the splash.
     */
    fun onPageFinished(url: String?) {
        if (url.isNullOrBlank() || url.equals("about:blank", ignoreCase = true)) {
            _uiState.update { currentState ->
                currentState.copy(
                    isLoading = false,
                    isRefreshing = false
                )
            }
            return
        }

        // Recorded for the splash timer. If the 1500 ms minimum has not passed yet, the timer
        // closes the splash instead.
        initialPageReady = true

        if (minSplashElapsed) {
            dismissSplash()
        }

        // When offline or after an error, progress and hasLoadError are kept so the error view
        // stays. Otherwise the load is marked complete.
        _uiState.update { currentState ->
            if (!currentState.isOnline || currentState.hasLoadError) {
                currentState.copy(
                    isLoading = false,
                    isReconnecting = false,
                    isRefreshing = false
                )
            } else {
                currentState.copy(
                    isLoading = false,
                    loadingProgress = 100,
                    hasLoadError = false,
                    isReconnecting = false,
                    isRefreshing = false,
                    lastValidUrl = url.takeIf { it.isHttpUrl() } ?: currentState.lastValidUrl
                )
            }
        }
    }

    /**
     * A fresh check decides both isOnline and the message: "connection interrupted" if still
     * online, "offline detected" if not.
     */
    fun onMainFrameError() {
        val onlineNow = networkMonitor.recheckNow()

        _uiState.update { currentState ->
            currentState.copy(
                isOnline = onlineNow,
                isLoading = false,
                loadingProgress = 0,
                hasLoadError = true,
                isReconnecting = false,
                isRefreshing = false
            )
        }

        _effects.tryEmit(BestWinEffect.StopAndHideWebView)

        showToast(
            message = if (onlineNow) {
                appContext.getString(R.string.toast_connection_interrupted)
            } else {
                appContext.getString(R.string.toast_offline_detected)
            },
            type = DjexToastType.Warning
        )
    }

    /**
     * When the check finds the device offline, this takes the same path as an instant offline
     * detection, so no reload is attempted.
     */
    fun onPullToRefreshTriggered() {
        val onlineNow = networkMonitor.recheckNow()

        if (!onlineNow) {
            onInstantOfflineDetected()
            return
        }

        // Progress starts at 10 so the bar shows immediately, before the first progress callback.
        _uiState.update { currentState ->
            currentState.copy(
                isLoading = true,
                loadingProgress = 10,
                hasLoadError = false,
                isRefreshing = true
            )
        }

        showToast(
            message = appContext.getString(R.string.toast_refreshing),
            type = DjexToastType.Info,
            durationMs = 1800L
        )

        // Reads lastValidUrl after the update above, which leaves that field unchanged.
        _effects.tryEmit(BestWinEffect.LoadGameUrl(_uiState.value.lastValidUrl))
    }

    /**
     * When online, it mirrors the Reconnected transition (URL fallback, banner, reload), but shows
     * the "reconnecting" text. When offline, it only clears the loading flags and warns.
     */
    fun onRetryConnection() {
        val onlineNow = networkMonitor.recheckNow()

        if (onlineNow) {
            val safeUrl = _uiState.value.lastValidUrl
                .takeIf { it.isNotBlank() }
                ?: BestWinUrlRouter.HOME_URL

            _uiState.update { currentState ->
                currentState.copy(
                    isOnline = true,
                    hasLoadError = false,
                    isReconnecting = true,
                    showReconnectedToastBanner = true
                )
            }

            showToast(
                message = appContext.getString(R.string.offline_reconnecting),
                type = DjexToastType.Info
            )

            _effects.tryEmit(BestWinEffect.LoadGameUrl(safeUrl))
            scheduleHideReconnectedBanner()
        } else {
            _uiState.update { currentState ->
                currentState.copy(
                    isOnline = false,
                    isLoading = false,
                    isReconnecting = false,
                    isRefreshing = false
                )
            }

            showToast(
                message = appContext.getString(R.string.toast_still_offline),
                type = DjexToastType.Warning
            )
        }
    }

    /**
     * Stops the monitor before the base cleanup; viewModelScope's collectors are cancelled as part
     * of clearing.
     */
    override fun onCleared() {
        networkMonitor.stop()
        super.onCleared()
    }
}
