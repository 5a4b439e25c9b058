package com.telbenex.exchange.webview

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.ui.graphics.toArgb
import com.telbenex.exchange.ui.theme.DjexIceBackground

object BestWinWebViewFactory {
    fun create(
        context: Context,
        onDownloadRequested: (url: String) -> Unit
    ): WebView {
        val webView = WebView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(DjexIceBackground.toArgb())
            isVerticalScrollBarEnabled = true
            isHorizontalScrollBarEnabled = false
            scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
            overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
            isFocusable = true
            isFocusableInTouchMode = true
            // Hardware layer
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            // Consume long presses on links and images
            setOnLongClickListener {
                // Returning true consumes the long press, which suppresses the default handling
                // for links and images. Other targets still get it.
                val hitResult = (it as? WebView)?.hitTestResult
                hitResult?.type == WebView.HitTestResult.SRC_ANCHOR_TYPE ||
                hitResult?.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE ||
                hitResult?.type == WebView.HitTestResult.IMAGE_TYPE
            }
        }

        webView.settings.apply {
            // Enable JavaScript
            javaScriptEnabled = true
            // Enable DOM storage and database storage
            domStorageEnabled = true
            databaseEnabled = true
            // Default cache behaviour
            cacheMode = WebSettings.LOAD_DEFAULT
            // Allow mixed content in compatibility mode
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // Enable offscreen pre-rasterization
            offscreenPreRaster = true
            // Responsive layout handling
            useWideViewPort = true
            loadWithOverviewMode = true
            // Disable zoom
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            textZoom = 100
            // Support for media playback without user gesture
            mediaPlaybackRequiresUserGesture = false
            // Enable popup windows support
            javaScriptCanOpenWindowsAutomatically = true
            // window.open needs both this and javaScriptCanOpenWindowsAutomatically. New windows
            // only appear if the chrome client handles the create-window request.
            setSupportMultipleWindows(true)
            allowContentAccess = true
            // Block file access
            allowFileAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            // Strip the WebView marker from the user agent
            // This is a plain text replace. If the default string lacks "; wv)", it is left
            // unchanged.
            userAgentString = userAgentString.replace("; wv)", ")")
        }

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Allow third-party cookies
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        webView.setDownloadListener { url, _, _, _, _ ->
            val scheme = Uri.parse(url).scheme?.lowercase()
            // Only http(s) downloads reach the callback. Other schemes, such as blob or data, are
            // dropped without notice.
            if (scheme == "https" || scheme == "http") {
                onDownloadRequested(url)
            }
        }

        return webView
    }
}
