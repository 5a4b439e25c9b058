package com.telbenex.exchange.webview

import android.net.Uri

/**
 * Routing decision for a URL.
 */
sealed class UrlRouteDecision {
    /** Load inside the WebView. */
    data object LoadInWebView : UrlRouteDecision()

    /** Open the URI outside the WebView. */
    data class OpenExternal(val uri: Uri) : UrlRouteDecision()

    /** Drop the request. */
    data object Block : UrlRouteDecision()
}
