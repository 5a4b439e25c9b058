/*
 * The main WebView client checks connectivity on each navigation and page start, and sends
 * navigations through BestWinUrlRouter. When the device is offline, when the main frame fails to
 * load, or when the main frame gets an HTTP status of 502 or higher, it wipes the WebView, stops
 * the pull-to-refresh spinner and tells the view model, so no broken page stays visible. When a
 * page finishes, cookies are flushed to storage before the spinner stops and the view model gets
 * the URL.
 */
package com.telbenex.exchange.ui

import android.content.Context
import android.graphics.Bitmap
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import com.telbenex.exchange.webview.BestWinUrlRouter
import com.telbenex.exchange.webview.SmartSwipeRefreshLayout
import com.telbenex.exchange.webview.UrlRouteDecision

/**
 * Synchroniczny stop WebView przy offline w `onPageStarted` i `shouldOverrideUrlLoading`.
 */
class BestWinWebViewClient(
    private val viewModel: BestWinViewModel,
    private val swipeLayout: SmartSwipeRefreshLayout,
    private val context: Context,
    private val webViewRef: MutableState<WebView?>,
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // The offline check runs before routing, so even external links are cancelled while
        // offline.
        if (!viewModel.isCurrentlyOnline()) {
            wipeWebViewImmediately(view)
            swipeLayout.isRefreshing = false
            viewModel.onInstantOfflineDetected()
            return true
        }
        // A missing URL returns false and leaves the load to WebView. LoadInWebView also returns
        // false so the WebView loads the page itself, while OpenExternal and Block return true to
        // cancel the load.
        return when (val decision = BestWinUrlRouter.classifyUrl(request?.url ?: return false)) {
            is UrlRouteDecision.LoadInWebView -> false
            is UrlRouteDecision.OpenExternal -> {
                routeExternalUri(viewModel, context, webViewRef, decision.uri)
                true
            }
            UrlRouteDecision.Block -> true
        }
    }

    override fun onPageStarted(
        view: WebView?,
        url: String?,
        favicon: Bitmap?,
    ) {
        super.onPageStarted(view, url, favicon)
        // A null URL or about:blank is exempt, so a blank page started while offline is not
        // treated as a failed navigation and still reaches viewModel.onPageStarted.
        if (url != null && !url.equals("about:blank", ignoreCase = true) && !viewModel.isCurrentlyOnline()) {
            wipeWebViewImmediately(view)
            swipeLayout.isRefreshing = false
            viewModel.onInstantOfflineDetected()
            // Returning early keeps viewModel.onPageStarted from seeing a page that was just
            // wiped.
            return
        }
        viewModel.onPageStarted(url)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Flushing writes in-memory cookies to persistent storage, so a session survives the
        // process being killed.
        CookieManager.getInstance().flush()
        swipeLayout.isRefreshing = false
        viewModel.onPageFinished(url)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Sub-resource failures, such as an image or script, are ignored, and only a main-document
        // failure clears the page.
        if (request?.isForMainFrame == true) {
            wipeWebViewImmediately(view)
            swipeLayout.isRefreshing = false
            viewModel.onMainFrameError()
        }
    }

    /**
     * WebView only calls this older overload for main-resource errors, so it clears the page
     * without a frame check.
     */
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        wipeWebViewImmediately(view)
        swipeLayout.isRefreshing = false
        viewModel.onMainFrameError()
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        // A missing response counts as status 0 and never triggers. For example, 404 or 500 leave
        // the page showing, while 502, 503 or 504 wipe it.
        if (request?.isForMainFrame == true && (errorResponse?.statusCode ?: 0) >= 502) {
            wipeWebViewImmediately(view)
            swipeLayout.isRefreshing = false
            viewModel.onMainFrameError()
        }
    }

}
