/*
 * Applies the view model's one-shot effects as they are collected. Network changes become system
 * notifications through NetworkNotificationHelper, and a game URL is loaded into the current
 * WebView. A stop effect wipes that WebView and ends any refresh spinner. The WebView and the
 * refresh layout are read from shared state at emit time, so an effect that arrives while they are
 * null changes nothing on screen.
 */
package com.telbenex.exchange.ui

import android.webkit.WebView
import androidx.compose.runtime.MutableState
import com.telbenex.exchange.network.NetworkNotificationHelper
import com.telbenex.exchange.webview.SmartSwipeRefreshLayout
import kotlinx.coroutines.flow.FlowCollector

internal class BestWinEffectCollector(
    private val notificationHelper: NetworkNotificationHelper,
    private val webViewRef: MutableState<WebView?>,
    private val swipeRefreshRef: MutableState<SmartSwipeRefreshLayout?>
) : FlowCollector<BestWinEffect> {
    override suspend fun emit(value: BestWinEffect) {
        when (value) {
            BestWinEffect.ShowOnlineSystemNotification -> {
                notificationHelper.showOnlineRestoredNotification()
            }
            BestWinEffect.ShowOfflineSystemNotification -> {
                notificationHelper.showOfflineNotification()
            }
            is BestWinEffect.LoadGameUrl -> {
                webViewRef.value?.loadUrl(value.url)
            }
            BestWinEffect.StopAndHideWebView -> {
                wipeWebViewImmediately(webViewRef.value)
                swipeRefreshRef.value?.isRefreshing = false
            }
        }
    }
}
