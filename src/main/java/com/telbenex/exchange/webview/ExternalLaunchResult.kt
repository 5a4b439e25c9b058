/*
 * Result of an external launch: started, unhandled, or a URL for the WebView.
 */
package com.telbenex.exchange.webview

sealed class ExternalLaunchResult {
    data object Launched : ExternalLaunchResult()
    data class FallbackToWebView(val url: String) : ExternalLaunchResult()
    data object NoHandlerAvailable : ExternalLaunchResult()
}
