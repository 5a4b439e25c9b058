/*
 * Client for the throwaway pop-up WebView, which handles only the pop-up's first navigation
 * instead of loading it. BestWinUrlRouter classifies the URL. In-app URLs load in the main WebView
 * from webViewRef, external ones go to routeExternalUri, and blocked ones are dropped, after which
 * the pop-up is destroyed.
 */
package com.telbenex.exchange.ui

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import com.telbenex.exchange.webview.BestWinUrlRouter
import com.telbenex.exchange.webview.UrlRouteDecision

class BestWinPopupWebViewClient(
    private val webViewRef: MutableState<WebView?>,
    private val viewModel: BestWinViewModel,
    private val context: Context
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(popupView: WebView?, request: WebResourceRequest?): Boolean {
        // A request with no URL is swallowed, and returning true keeps the pop-up from loading
        // anything.
        val targetUri = request?.url ?: return true

        when (val decision = BestWinUrlRouter.classifyUrl(targetUri)) {

            UrlRouteDecision.LoadInWebView -> {
                webViewRef.value?.loadUrl(targetUri.toString())
            }

            is UrlRouteDecision.OpenExternal -> {
                routeExternalUri(viewModel, context, webViewRef, decision.uri)
            }

            // A blocked URL is ignored here, but the pop-up is still destroyed below.
            UrlRouteDecision.Block -> {}
        }

        // The pop-up view only intercepts the first navigation, so it is destroyed right away
        popupView?.destroy()

        // The result is always true, because the pop-up view never loads a page itself.
        return true
    }
}
