/*
 * Connects WebView chrome events to Compose state and the view model. Progress goes to the view
 * model, and JS alerts become toasts. Confirm and prompt dialogs are stored in MutableState
 * holders for the UI to answer later. A file chooser request either starts the camera flow
 * directly or raises an upload sheet, and the WebView callback stays in shared state until a
 * result is delivered. Page camera requests are granted only for trusted origins that ask for
 * video capture, and a request is held while the OS CAMERA permission is asked for. Pop-up windows
 * get a throwaway WebView whose client reroutes their first navigation.
 */
package com.telbenex.exchange.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Message
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.telbenex.exchange.R
import com.telbenex.exchange.ui.components.DjexToastType
import com.telbenex.exchange.webview.BestWinUrlRouter
import com.telbenex.exchange.webview.FileUploadHelper

/**
 * Each MutableState passed in is shared with the Compose UI, which settles the stored JsResult,
 * file callback or permission request. This class stores them and settles any earlier one it
 * replaces.
 */
internal class BestWinChromeClient(
    private val viewModel: BestWinViewModel,
    private val context: Context,
    private val pendingJsConfirm: MutableState<PendingJsConfirm?>,
    private val pendingJsPrompt: MutableState<PendingJsPrompt?>,
    private val pendingFileCallback: MutableState<ValueCallback<Array<Uri>>?>,
    private val pendingChooserParams: MutableState<WebChromeClient.FileChooserParams?>,
    private val cameraPermissionForUploadLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val pendingCameraUri: MutableState<Uri?>,
    private val showUploadSheet: MutableState<Boolean>,
    private val cameraPermissionForWebLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val pendingWebPermissionRequest: MutableState<PermissionRequest?>,
    private val viewContext: Context,
    private val webViewRef: MutableState<WebView?>
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        viewModel.onProgressChanged(newProgress)
    }

    /**
     * The alert is confirmed at once so page script continues without waiting. Its text is shown
     * as a 3000 ms info toast, and returning true suppresses WebView's own dialog.
     */
    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        result?.confirm()
        // The page message goes through the router's sanitizeDomainFromText together with a
        // default string resource.
        val unifiedToastText = BestWinUrlRouter.sanitizeDomainFromText(message, context.getString(R.string.toast_action_completed))
        viewModel.showToast(unifiedToastText, DjexToastType.Info, 3000L)
        return true
    }

    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        // With no result to answer later, returning false leaves the dialog to WebView's default
        // handling.
        if (result == null) return false
        // Only one confirm is kept at a time. An earlier unanswered one is cancelled so its page
        // script is not left waiting before it is overwritten.
        pendingJsConfirm.value?.result?.cancel()
        
        val unifiedMessage = BestWinUrlRouter.sanitizeDomainFromText(message, context.getString(R.string.dialog_confirm_default))
        pendingJsConfirm.value = PendingJsConfirm(unifiedMessage, result)
        return true
    }

    override fun onJsPrompt(
        view: WebView?,
        url: String?,
        message: String?,
        defaultValue: String?,
        result: JsPromptResult?
    ): Boolean {
        if (result == null) return false
        pendingJsPrompt.value?.result?.cancel()
        
        val unifiedMessage = BestWinUrlRouter.sanitizeDomainFromText(message, context.getString(R.string.dialog_prompt_default))
        // A null defaultValue becomes an empty string, so the stored prompt always has non-null
        // input text.
        pendingJsPrompt.value = PendingJsPrompt(unifiedMessage, defaultValue.orEmpty(), result)
        return true
    }

    /**
     * Leaving or reloading a page is always allowed without asking the user.
     */
    override fun onJsBeforeUnload(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        result?.confirm()
        return true
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // A chooser that is still waiting receives null, which cancels it, before its callback is
        // overwritten.
        pendingFileCallback.value?.onReceiveValue(null)
        // The callback and params are stored before either branch, so the camera flow and the
        // upload sheet can both find them later.
        pendingFileCallback.value = filePathCallback
        pendingChooserParams.value = fileChooserParams

        // Direct camera capture skips the sheet, and requestCameraForUpload receives the launchers
        // and shared state it needs to carry the upload on.
        if (FileUploadHelper.isDirectCameraRequested(fileChooserParams)) {
            requestCameraForUpload(
                context,
                cameraPermissionForUploadLauncher,
                viewModel,
                takePictureLauncher,
                pendingFileCallback,
                pendingChooserParams,
                pendingCameraUri
            )
        } else {
            showUploadSheet.value = true
        }
        // Returning true tells WebView the chooser is handled and the callback will be answered
        // later.
        return true
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        val incomingRequest = request ?: return

        // An origin that fails the router's trust check is denied before its resources are
        // examined.
        if (!BestWinUrlRouter.isTrustedWebOrigin(incomingRequest.origin)) {
            incomingRequest.deny()
            return
        }

        val requestedResources = incomingRequest.resources
        // Only video capture is ever granted. A request for audio alone is denied, and a request
        // for audio plus video gets video only, because the grant array holds just
        // RESOURCE_VIDEO_CAPTURE.
        val isRequestingVideo = requestedResources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)

        if (!isRequestingVideo) {
            incomingRequest.deny()
            return
        }

        // The page can only get the camera once the app itself holds the CAMERA runtime
        // permission.
        val hasCameraHardwarePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        
        if (hasCameraHardwarePermission) {
            incomingRequest.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        } else {
            // A page request that is already waiting is denied, so only the newest one is kept in
            // pendingWebPermissionRequest while the system permission dialog runs.
            pendingWebPermissionRequest.value?.deny()
            pendingWebPermissionRequest.value = incomingRequest
            cameraPermissionForWebLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    override fun onPermissionRequestCanceled(request: PermissionRequest?) {
        // The stored request is cleared only when it is the one being cancelled, so a newer
        // pending request is not lost.
        if (pendingWebPermissionRequest.value == request) {
            pendingWebPermissionRequest.value = null
        }
    }

    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        // Without a WebViewTransport in the message there is nowhere to hand a new view, so the
        // window is refused.
        val webViewTransport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
        
        // The pop-up view is built with viewContext and never added to a layout. Its client
        // handles the first navigation and then destroys the view.
        val popupWebView = WebView(viewContext).apply {
            webViewClient = BestWinPopupWebViewClient(webViewRef, viewModel, context)
        }
        webViewTransport.webView = popupWebView
        // Sending the message hands the new view back to WebView, which then starts the pop-up's
        // navigation in it.
        resultMsg?.sendToTarget()
        return true
    }
}
