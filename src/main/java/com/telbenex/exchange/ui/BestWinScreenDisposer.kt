/*
 * Tears down the WebView screen when its Compose effect is disposed. It unregisters the lifecycle
 * observer and cancels any pending file upload. It then answers every permission request, confirm
 * and prompt still waiting, destroys the WebView, and clears the shared view references the
 * screen's other code reads.
 */
package com.telbenex.exchange.ui

import android.content.Context
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.telbenex.exchange.webview.SmartSwipeRefreshLayout

internal class BestWinScreenDisposer(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val showUploadSheet: MutableState<Boolean>,
    private val viewModel: BestWinViewModel,
    private val context: Context,
    private val pendingFileCallback: MutableState<ValueCallback<Array<Uri>>?>,
    private val pendingChooserParams: MutableState<WebChromeClient.FileChooserParams?>,
    private val pendingCameraUri: MutableState<Uri?>,
    private val pendingWebPermissionRequest: MutableState<PermissionRequest?>,
    private val pendingJsConfirm: MutableState<PendingJsConfirm?>,
    private val pendingJsPrompt: MutableState<PendingJsPrompt?>,
    private val webViewRef: MutableState<WebView?>,
    private val swipeRefreshRef: MutableState<SmartSwipeRefreshLayout?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed first, so lifecycle events no longer reach the screen while it
        // is being torn down.
        lifecycleOwner.lifecycle.removeObserver(observer)
        cancelPendingFileUpload(
            showUploadSheet = showUploadSheet,
            viewModel = viewModel,
            context = context,
            pendingFileCallback = pendingFileCallback,
            pendingChooserParams = pendingChooserParams,
            pendingCameraUri = pendingCameraUri,
        )
        // Resolve any dialogs or permission requests still waiting on the page
        pendingWebPermissionRequest.value?.deny()
        pendingWebPermissionRequest.value = null
        // Cancelling the JsResult answers the page's confirm as dismissed, so its script is not
        // left blocked waiting for a reply.
        pendingJsConfirm.value?.result?.cancel()
        pendingJsConfirm.value = null
        pendingJsPrompt.value?.result?.cancel()
        pendingJsPrompt.value = null

        // Loading is stopped and the screen's client handlers are detached before destroy, so late
        // callbacks no longer touch screen state.
        webViewRef.value?.apply {
            stopLoading()
            webChromeClient = null
            webViewClient = WebViewClient()
            destroy()
        }
        // Clearing these references drops the destroyed views, so no later code can reach them.
        webViewRef.value = null
        swipeRefreshRef.value = null
    }
}
