/*
 * Hosts one WebView inside a pull-to-refresh layout as a single Compose screen driven by
 * BestWinViewModel. The live views and every in-flight page request (file chooser callback, camera
 * file target, web permission request, JS confirm and prompt) are kept in remembered states. These
 * states are handed to the page clients, answered by the activity-result launchers and dialogs,
 * and cleared by deliverFileUploadResult or the disposer. State flows from uiState into the views
 * through effects, and view events flow back through view model calls. Back presses, lifecycle
 * events, external links and the top progress bar are handled by the helpers below.
 */
package com.telbenex.exchange.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telbenex.exchange.R
import com.telbenex.exchange.network.NetworkNotificationHelper
import com.telbenex.exchange.ui.components.DjexCustomToast
import com.telbenex.exchange.ui.components.DjexJsConfirmDialog
import com.telbenex.exchange.ui.components.DjexJsPromptDialog
import com.telbenex.exchange.ui.components.DjexSplashOverlay
import com.telbenex.exchange.ui.components.DjexToastType
import com.telbenex.exchange.ui.components.FileUploadSheet
import com.telbenex.exchange.ui.components.OfflineEmojiOverlay
import com.telbenex.exchange.ui.components.ReconnectedStatusPill
import com.telbenex.exchange.ui.theme.DjexBorderSky
import com.telbenex.exchange.ui.theme.DjexCyanGlow
import com.telbenex.exchange.ui.theme.DjexElectricBlue
import com.telbenex.exchange.ui.theme.DjexFrostWhite
import com.telbenex.exchange.ui.theme.DjexSoftSky
import com.telbenex.exchange.webview.BestWinUrlRouter
import com.telbenex.exchange.webview.BestWinWebViewFactory
import com.telbenex.exchange.webview.ExternalLaunchResult
import com.telbenex.exchange.webview.FileUploadHelper
import com.telbenex.exchange.webview.SmartSwipeRefreshLayout

/**
 * Blank page loaded in place of real content while offline. The viewport tag makes it render at
 * device width without zoom, and the zero margin lets the solid background fill the whole view.
 */
private const val BLANK_SHIELD_HTML =
    "<html><head><meta name='viewport' content='width=device-width,initial-scale=1'></head>" +
        "<body style='margin:0;background:#EEF7FF;'></body></html>"

/**
 * Full-screen WebView shell with splash, pull-to-refresh, offline shield, file uploads,
 * camera, JS dialogs, external intent routing, and top-line progress.
 */
@Composable
fun BestWinScreen(viewModel: BestWinViewModel = viewModel()) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so the
    // screen stops reacting to state while it is in the background.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Null when the composable is hosted in a non-Activity context, in which case the double back
    // press cannot finish anything.
    val activity = context as? Activity
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on context so a new helper is built only if the context instance changes.
    val notificationHelper = remember(context) { NetworkNotificationHelper(context) }

    // Holds the WebView built in the AndroidView factory so effects, launchers, the back handler
    // and the disposer can reach it. It stays null until the factory runs.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    val swipeRefreshRef = remember { mutableStateOf<SmartSwipeRefreshLayout?>(null) }
    // Starts at 0, so the first back press that reaches the exit branch is always far more than
    // 2000 ms later and only shows the hint toast.
    val lastBackPressTimestamp = remember { mutableLongStateOf(0L) }
    // Guards the startup permission prompt so it is launched at most once for this remembered
    // state, even if showSplash toggles again.
    val hasRequestedStartupPermissions = remember { mutableStateOf(false) }

    // The WebView's file chooser callback waiting for an answer. It must be answered exactly once,
    // with URIs or with null, and is then cleared by deliverFileUploadResult.
    val pendingFileCallback = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    val pendingChooserParams = remember {
        mutableStateOf<WebChromeClient.FileChooserParams?>(null)
    }
    val showUploadSheet = remember { mutableStateOf(false) }
    // File URI handed to the camera app. It is kept here because the TakePicture result only
    // reports success, not where the photo went.
    val pendingCameraUri = remember { mutableStateOf<Uri?>(null) }
    // Web camera request parked while the runtime CAMERA permission dialog is shown.
    // cameraPermissionForWebLauncher grants or denies it.
    val pendingWebPermissionRequest = remember { mutableStateOf<PermissionRequest?>(null) }
    val pendingJsConfirm = remember { mutableStateOf<PendingJsConfirm?>(null) }
    val pendingJsPrompt = remember { mutableStateOf<PendingJsPrompt?>(null) }

    // The result is ignored: startup permissions are only asked up front, and later flows check
    // the permission again before using it.
    val startupPermissionsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { }

    // Keyed on showSplash, so it reruns when the splash state changes. Permissions are asked only
    // once the splash is gone, so the system dialog does not appear over it.
    LaunchedEffect(uiState.showSplash) {
        if (!uiState.showSplash && !hasRequestedStartupPermissions.value) {
            hasRequestedStartupPermissions.value = true
            val missing = buildList {
                if (
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.CAMERA,
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    add(Manifest.permission.CAMERA)
                }
                // POST_NOTIFICATIONS exists as a runtime permission only from API 33 (Tiramisu).
                // Older devices skip this check.
                if (
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.POST_NOTIFICATIONS,
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    add(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
            // Skips the launcher when nothing is missing, so no empty permission request is made.
            if (missing.isNotEmpty()) {
                startupPermissionsLauncher.launch(missing.toTypedArray())
            }
        }
    }

    // Result of the camera capture. A true result with a stored target URI attaches that one
    // photo. A false result, such as the user backing out, answers the chooser with null so the
    // page sees a cancel.
    val takePictureLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { saved ->
        val captured = pendingCameraUri.value
        if (saved && captured != null) {
            deliverFileUploadResult(
                viewModel = viewModel,
                context = context,
                pendingFileCallback = pendingFileCallback,
                pendingChooserParams = pendingChooserParams,
                pendingCameraUri = pendingCameraUri,
                uris = arrayOf(captured),
                successToastRes = R.string.toast_photo_attached,
            )
        } else {
            deliverFileUploadResult(
                viewModel = viewModel,
                context = context,
                pendingFileCallback = pendingFileCallback,
                pendingChooserParams = pendingChooserParams,
                pendingCameraUri = pendingCameraUri,
                uris = null,
            )
        }
    }

    // Used when the upload sheet's camera option is picked without CAMERA permission. If
    // permission is granted, capture starts. If it is refused, the file chooser is cancelled with
    // null so the page is not left waiting.
    val cameraPermissionForUploadLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            startCameraCapture(
                context = context,
                viewModel = viewModel,
                takePictureLauncher = takePictureLauncher,
                pendingFileCallback = pendingFileCallback,
                pendingChooserParams = pendingChooserParams,
                pendingCameraUri = pendingCameraUri,
            )
        } else {
            viewModel.showToast(
                message = context.getString(R.string.toast_camera_permission_denied),
                type = DjexToastType.Warning,
            )
            deliverFileUploadResult(
                viewModel = viewModel,
                context = context,
                pendingFileCallback = pendingFileCallback,
                pendingChooserParams = pendingChooserParams,
                pendingCameraUri = pendingCameraUri,
                uris = null,
            )
        }
    }

    // The pending request is read and cleared before branching, so it is answered only once even
    // if this callback runs again.
    val cameraPermissionForWebLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val request = pendingWebPermissionRequest.value
        pendingWebPermissionRequest.value = null
        if (request != null) {
            if (granted) {
                // Only the video capture resource is granted, even when the page asked for more.
                // For example, a request for video and audio is granted video only, and a request
                // for audio alone is denied here.
                val allowed = request.resources.filter {
                    it == PermissionRequest.RESOURCE_VIDEO_CAPTURE
                }.toTypedArray()
                if (allowed.isNotEmpty()) {
                    request.grant(allowed)
                    viewModel.showToast(
                        message = context.getString(R.string.toast_camera_enabled),
                        type = DjexToastType.Success,
                    )
                } else {
                    request.deny()
                }
            } else {
                request.deny()
                viewModel.showToast(
                    message = context.getString(R.string.toast_camera_permission_denied),
                    type = DjexToastType.Warning,
                )
            }
        }
    }

    // A null URI means the picker was closed without a choice, which is passed on as null, that is
    // a cancel.
    val singlePhotoPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        deliverFileUploadResult(
            viewModel = viewModel,
            context = context,
            pendingFileCallback = pendingFileCallback,
            pendingChooserParams = pendingChooserParams,
            pendingCameraUri = pendingCameraUri,
            uris = uri?.let { arrayOf(it) },
            successToastRes = R.string.toast_photo_attached,
        )
    }

    // An empty list is mapped to null so the WebView gets a cancel instead of an empty array, and
    // no success toast appears.
    val multiPhotoPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(),
    ) { uris ->
        deliverFileUploadResult(
            viewModel = viewModel,
            context = context,
            pendingFileCallback = pendingFileCallback,
            pendingChooserParams = pendingChooserParams,
            pendingCameraUri = pendingCameraUri,
            uris = uris.takeIf { it.isNotEmpty() }?.toTypedArray(),
            successToastRes = R.string.toast_photo_attached,
        )
    }

    // The document pickers work like the photo pickers but use the file attached toast.
    val singleDocumentLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        deliverFileUploadResult(
            viewModel = viewModel,
            context = context,
            pendingFileCallback = pendingFileCallback,
            pendingChooserParams = pendingChooserParams,
            pendingCameraUri = pendingCameraUri,
            uris = uri?.let { arrayOf(it) },
            successToastRes = R.string.toast_file_attached,
        )
    }

    val multiDocumentLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        deliverFileUploadResult(
            viewModel = viewModel,
            context = context,
            pendingFileCallback = pendingFileCallback,
            pendingChooserParams = pendingChooserParams,
            pendingCameraUri = pendingCameraUri,
            uris = uris.takeIf { it.isNotEmpty() }?.toTypedArray(),
            successToastRes = R.string.toast_file_attached,
        )
    }

    // Keyed on viewModel, so effects are collected for as long as this screen is composed with the
    // same view model. The collector gets the view refs to act on the live views.
    LaunchedEffect(viewModel) {
        viewModel.effects.collect(BestWinEffectCollector(notificationHelper, webViewRef, swipeRefreshRef))
    }

    // The AndroidView has no update block, so this effect keeps the views in step with state. It
    // hides the WebView under the offline shield, stops the spinner when state says refreshing
    // ended but the layout is still spinning, and turns pull-to-refresh off while offline.
    LaunchedEffect(uiState.shouldShowOfflineShield, uiState.isRefreshing) {
        webViewRef.value?.visibility = if (uiState.shouldShowOfflineShield) {
            View.INVISIBLE
        } else {
            View.VISIBLE
        }
        swipeRefreshRef.value?.let { swipeRefresh ->
            if (!uiState.isRefreshing && swipeRefresh.isRefreshing) {
                swipeRefresh.isRefreshing = false
            }
            swipeRefresh.isEnabled = !uiState.shouldShowOfflineShield
        }
    }

    // Keyed on lifecycleOwner, so the observer is moved to a new owner if that changes. WebView
    // resume and pause follow the host lifecycle.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> webViewRef.value?.onResume()
                Lifecycle.Event.ON_PAUSE -> {
                    webViewRef.value?.onPause()
                    // Writes in-memory cookies to persistent storage on pause, so session cookies
                    // survive if the process is killed in the background.
                    CookieManager.getInstance().flush()
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Answers every pending page callback, detaches the clients and destroys the WebView.
        BestWinScreenDisposer(
            lifecycleOwner = lifecycleOwner,
            observer = observer,
            showUploadSheet = showUploadSheet,
            viewModel = viewModel,
            context = context,
            pendingFileCallback = pendingFileCallback,
            pendingChooserParams = pendingChooserParams,
            pendingCameraUri = pendingCameraUri,
            pendingWebPermissionRequest = pendingWebPermissionRequest,
            pendingJsConfirm = pendingJsConfirm,
            pendingJsPrompt = pendingJsPrompt,
            webViewRef = webViewRef,
            swipeRefreshRef = swipeRefreshRef,
        )
    }

    // Priority order: an open JS confirm, then a JS prompt, then the upload sheet, then page
    // history, and only then the exit path. Each open dialog is cancelled so its JS result is
    // still answered.
    BackHandler(enabled = true) {
        when {
            pendingJsConfirm.value != null -> {
                pendingJsConfirm.value?.result?.cancel()
                pendingJsConfirm.value = null
            }
            pendingJsPrompt.value != null -> {
                pendingJsPrompt.value?.result?.cancel()
                pendingJsPrompt.value = null
            }
            showUploadSheet.value -> cancelPendingFileUpload(
                showUploadSheet = showUploadSheet,
                viewModel = viewModel,
                context = context,
                pendingFileCallback = pendingFileCallback,
                pendingChooserParams = pendingChooserParams,
                pendingCameraUri = pendingCameraUri,
            )
            // Page history is skipped while the offline shield is up, because the WebView then
            // shows the blank page and going back would load content behind the shield.
            !uiState.shouldShowOfflineShield &&
                webViewRef.value?.canGoBack() == true -> {
                webViewRef.value?.goBack()
            }
            else -> {
                // Double press to exit within 2000 ms. For example, a press at 10000 stores 10000
                // and shows the hint. A press at 11500 gives 1500 < 2000 and finishes. A press at
                // 12500 instead gives 2500, which stores the new time and shows the hint again.
                val now = System.currentTimeMillis()
                if (now - lastBackPressTimestamp.longValue < 2_000L) {
                    activity?.finish()
                } else {
                    lastBackPressTimestamp.longValue = now
                    val quitMsg = context.getString(R.string.toast_press_back_again)
                    viewModel.showToast(quitMsg, DjexToastType.Info, durationMs = 2000L)
                }
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        // Inset padding keeps the web content, loader, shield and toast clear of the system bars
        // and the keyboard. The splash below sits outside this box and covers the full screen.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding(),
        ) {
            // The factory runs once for this composition. uiState is read here only for the
            // initial visibility and the first load, and later changes come through the effect
            // above.
            AndroidView(
                factory = { viewContext ->
                    val swipeRefresh = SmartSwipeRefreshLayout(viewContext).apply {
                        setColorSchemeColors(
                            DjexElectricBlue.toArgb(),
                            DjexCyanGlow.toArgb(),
                        )
                        setProgressBackgroundColorSchemeColor(DjexFrostWhite.toArgb())
                        // Refresh is handled by the view model. The spinner is stopped by the
                        // WebViewClient's page callbacks or by the isRefreshing state.
                        setOnRefreshListener { viewModel.onPullToRefreshTriggered() }
                    }

                    val webView = BestWinWebViewFactory.create(viewContext) { downloadUrl ->
                        routeExternalUri(
                            viewModel = viewModel,
                            context = context,
                            webViewRef = webViewRef,
                            uri = Uri.parse(downloadUrl),
                        )
                    }
                    webView.visibility = if (uiState.shouldShowOfflineShield) {
                        View.INVISIBLE
                    } else {
                        View.VISIBLE
                    }
                    webView.webViewClient = BestWinWebViewClient(
                        viewModel = viewModel,
                        swipeLayout = swipeRefresh,
                        context = context,
                        webViewRef = webViewRef,
                    )
                    webView.webChromeClient = BestWinChromeClient(
                        viewModel = viewModel,
                        context = context,
                        pendingJsConfirm = pendingJsConfirm,
                        pendingJsPrompt = pendingJsPrompt,
                        pendingFileCallback = pendingFileCallback,
                        pendingChooserParams = pendingChooserParams,
                        cameraPermissionForUploadLauncher = cameraPermissionForUploadLauncher,
                        takePictureLauncher = takePictureLauncher,
                        pendingCameraUri = pendingCameraUri,
                        showUploadSheet = showUploadSheet,
                        cameraPermissionForWebLauncher = cameraPermissionForWebLauncher,
                        pendingWebPermissionRequest = pendingWebPermissionRequest,
                        viewContext = viewContext,
                        webViewRef = webViewRef,
                    )

                    swipeRefresh.addView(webView)
                    swipeRefresh.attachWebView(webView)
                    webViewRef.value = webView
                    swipeRefreshRef.value = swipeRefresh

                    if (uiState.isOnline) {
                        // Both clients are set before the first load starts, so the initial page
                        // load already goes through them. The refs are also stored first, so later
                        // callbacks can reach the view.
                        webView.loadUrl(BestWinUrlRouter.HOME_URL)
                    } else {
                        // Started offline: the blank page is shown instead of the home URL, so no
                        // stale content appears under the shield.
                        wipeWebViewImmediately(webView)
                    }

                    swipeRefresh
                },
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("djex_webview_container"),
            )

            // Shown only for real progress: values 0 and 100 hide the bar, as do the splash and
            // the offline shield.
            TopLinePercentageLoader(
                visible = !uiState.showSplash &&
                    !uiState.shouldShowOfflineShield &&
                    uiState.isLoading &&
                    uiState.loadingProgress in 1..99,
                progressPercent = uiState.loadingProgress,
                modifier = Modifier.align(Alignment.TopCenter),
            )

            // The shield overlay waits until the splash is gone, so the two overlays do not stack.
            if (!uiState.showSplash && uiState.shouldShowOfflineShield) {
                OfflineEmojiOverlay(
                    isReconnecting = uiState.isReconnecting,
                    onRetryClick = { viewModel.onRetryConnection() },
                    onOpenNetworkSettings = {
                        val panelIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY)
                        } else {
                            Intent(Settings.ACTION_WIRELESS_SETTINGS)
                        }
                        runCatching { context.startActivity(panelIntent) }
                            .getOrElse {
                                // If the preferred settings intent cannot be started, the general
                                // settings screen is opened instead.
                                context.startActivity(Intent(Settings.ACTION_SETTINGS))
                            }
                    },
                )
            }

            ReconnectedStatusPill(
                visible = !uiState.showSplash &&
                    uiState.showReconnectedToastBanner &&
                    !uiState.shouldShowOfflineShield,
                modifier = Modifier.align(Alignment.TopCenter),
            )

            if (!uiState.showSplash) {
                DjexCustomToast(
                    toast = uiState.toastMessage,
                    modifier = Modifier.align(Alignment.BottomCenter),
                )
            }
        }

        // Placed last in the outer Box, so the splash draws over everything. Its fade-out is
        // slower than its fade-in.
        AnimatedVisibility(
            visible = uiState.showSplash,
            enter = fadeIn(animationSpec = tween(durationMillis = 120)),
            exit = fadeOut(animationSpec = tween(durationMillis = 260)),
        ) {
            DjexSplashOverlay(modifier = Modifier.fillMaxSize())
        }
    }

    // The dialogs follow the pending states. Each button answers the JS result before clearing the
    // state, so the page script is always released.
    pendingJsConfirm.value?.let { confirm ->
        DjexJsConfirmDialog(
            message = confirm.message,
            onConfirm = {
                confirm.result.confirm()
                pendingJsConfirm.value = null
            },
            onDismiss = {
                confirm.result.cancel()
                pendingJsConfirm.value = null
            },
        )
    }

    pendingJsPrompt.value?.let { prompt ->
        DjexJsPromptDialog(
            message = prompt.message,
            defaultValue = prompt.defaultValue,
            onConfirm = { value ->
                prompt.result.confirm(value)
                pendingJsPrompt.value = null
            },
            onDismiss = {
                prompt.result.cancel()
                pendingJsPrompt.value = null
            },
        )
    }

    // Each option hides the sheet first and then hands the still-pending chooser callback to a
    // launcher. Dismissing answers it with null.
    if (showUploadSheet.value) {
        FileUploadSheet(
            onUseCamera = {
                showUploadSheet.value = false
                requestCameraForUpload(
                    context = context,
                    cameraPermissionForUploadLauncher = cameraPermissionForUploadLauncher,
                    viewModel = viewModel,
                    takePictureLauncher = takePictureLauncher,
                    pendingFileCallback = pendingFileCallback,
                    pendingChooserParams = pendingChooserParams,
                    pendingCameraUri = pendingCameraUri,
                )
            },
            onChoosePhoto = {
                showUploadSheet.value = false
                val request = PickVisualMediaRequest(
                    ActivityResultContracts.PickVisualMedia.ImageOnly,
                )
                if (FileUploadHelper.supportsMultipleFiles(pendingChooserParams.value)) {
                    multiPhotoPickerLauncher.launch(request)
                } else {
                    singlePhotoPickerLauncher.launch(request)
                }
            },
            onChooseFile = {
                showUploadSheet.value = false
                val mimeTypes = FileUploadHelper.resolveDocumentMimeTypes(pendingChooserParams.value)
                if (FileUploadHelper.supportsMultipleFiles(pendingChooserParams.value)) {
                    multiDocumentLauncher.launch(mimeTypes)
                } else {
                    singleDocumentLauncher.launch(mimeTypes)
                }
            },
            onDismiss = {
                cancelPendingFileUpload(
                    showUploadSheet = showUploadSheet,
                    viewModel = viewModel,
                    context = context,
                    pendingFileCallback = pendingFileCallback,
                    pendingChooserParams = pendingChooserParams,
                    pendingCameraUri = pendingCameraUri,
                )
            },
        )
    }
}

/** Hides the WebView and replaces its content with a blank page. */
internal fun wipeWebViewImmediately(target: WebView?) {
    // A null target does nothing, so callers can pass webViewRef.value before the view exists.
    if (target != null) {
        target.visibility = View.INVISIBLE
        // Loading stops before the blank page is loaded, so an in-flight page cannot finish
        // drawing over the blank content.
        target.stopLoading()
        target.loadDataWithBaseURL(null, BLANK_SHIELD_HTML, "text/html", "UTF-8", null)
    }
}

/**
 * Central exit for every file chooser path. It answers the pending callback, where null means
 * cancel, and resets all upload state so the next chooser starts clean. The success toast shows
 * only for a non-empty result with a toast resource. For example, a photo picker returning one URI
 * gives the photo attached toast, while a cancel gives no toast.
 */
private fun deliverFileUploadResult(
    viewModel: BestWinViewModel,
    context: Context,
    pendingFileCallback: MutableState<ValueCallback<Array<Uri>>?>,
    pendingChooserParams: MutableState<WebChromeClient.FileChooserParams?>,
    pendingCameraUri: MutableState<Uri?>,
    uris: Array<Uri>?,
    successToastRes: Int? = null,
) {
    pendingFileCallback.value?.onReceiveValue(uris)
    pendingFileCallback.value = null
    pendingChooserParams.value = null
    pendingCameraUri.value = null
    if (!uris.isNullOrEmpty() && successToastRes != null) {
        viewModel.showToast(
            message = context.getString(successToastRes),
            type = DjexToastType.Success,
        )
    }
}

/**
 * Hides the sheet and answers the chooser with null. Used by the back handler and the sheet's
 * dismiss, so the page is never left waiting for a result.
 */
internal fun cancelPendingFileUpload(
    showUploadSheet: MutableState<Boolean>,
    viewModel: BestWinViewModel,
    context: Context,
    pendingFileCallback: MutableState<ValueCallback<Array<Uri>>?>,
    pendingChooserParams: MutableState<WebChromeClient.FileChooserParams?>,
    pendingCameraUri: MutableState<Uri?>,
) {
    showUploadSheet.value = false
    deliverFileUploadResult(
        viewModel = viewModel,
        context = context,
        pendingFileCallback = pendingFileCallback,
        pendingChooserParams = pendingChooserParams,
        pendingCameraUri = pendingCameraUri,
        uris = null,
    )
}

/**
 * Creates a capture target and launches the camera. The URI is stored before launch because the
 * result callback reads it back. A null target, or a launch that throws such as when no camera app
 * exists, shows an error and cancels the chooser.
 */
private fun startCameraCapture(
    context: Context,
    viewModel: BestWinViewModel,
    takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingFileCallback: MutableState<ValueCallback<Array<Uri>>?>,
    pendingChooserParams: MutableState<WebChromeClient.FileChooserParams?>,
    pendingCameraUri: MutableState<Uri?>,
) {
    val uri = FileUploadHelper.createCameraCaptureUri(context)
    if (uri == null) {
        viewModel.showToast(
            message = context.getString(R.string.toast_camera_unavailable),
            type = DjexToastType.Error,
        )
        deliverFileUploadResult(
            viewModel = viewModel,
            context = context,
            pendingFileCallback = pendingFileCallback,
            pendingChooserParams = pendingChooserParams,
            pendingCameraUri = pendingCameraUri,
            uris = null,
        )
        return
    }
    pendingCameraUri.value = uri
    runCatching {
        takePictureLauncher.launch(uri)
    }.onFailure {
        viewModel.showToast(
            message = context.getString(R.string.toast_camera_unavailable),
            type = DjexToastType.Error,
        )
        deliverFileUploadResult(
            viewModel = viewModel,
            context = context,
            pendingFileCallback = pendingFileCallback,
            pendingChooserParams = pendingChooserParams,
            pendingCameraUri = pendingCameraUri,
            uris = null,
        )
    }
}

/**
 * Checks CAMERA at the moment of use, since startup permission results are ignored. When granted,
 * capture starts at once. Otherwise the permission launcher continues the flow in its result
 * callback.
 */
internal fun requestCameraForUpload(
    context: Context,
    cameraPermissionForUploadLauncher: ManagedActivityResultLauncher<String, Boolean>,
    viewModel: BestWinViewModel,
    takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingFileCallback: MutableState<ValueCallback<Array<Uri>>?>,
    pendingChooserParams: MutableState<WebChromeClient.FileChooserParams?>,
    pendingCameraUri: MutableState<Uri?>,
) {
    val hasCamera = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.CAMERA,
    ) == PackageManager.PERMISSION_GRANTED
    if (hasCamera) {
        startCameraCapture(
            context = context,
            viewModel = viewModel,
            takePictureLauncher = takePictureLauncher,
            pendingFileCallback = pendingFileCallback,
            pendingChooserParams = pendingChooserParams,
            pendingCameraUri = pendingCameraUri,
        )
    } else {
        cameraPermissionForUploadLauncher.launch(Manifest.permission.CAMERA)
    }
}

/**
 * Runs the online check first. When offline, the page is blanked and the view model is told at
 * once, so no external app is opened and no shield-hidden load is started.
 */
internal fun routeExternalUri(
    viewModel: BestWinViewModel,
    context: Context,
    webViewRef: MutableState<WebView?>,
    uri: Uri,
) {
    if (!viewModel.isCurrentlyOnline()) {
        wipeWebViewImmediately(webViewRef.value)
        viewModel.onInstantOfflineDetected()
        return
    }

    // Launched shows a short info toast. No handler shows a warning. A fallback result loads the
    // returned URL in the WebView instead of leaving the app.
    when (val result = BestWinUrlRouter.launchExternal(context, uri)) {
        ExternalLaunchResult.Launched -> {
            viewModel.showToast(
                message = context.getString(R.string.toast_opening_external),
                type = DjexToastType.Info,
                durationMs = 1800,
            )
        }
        ExternalLaunchResult.NoHandlerAvailable -> {
            viewModel.showToast(
                message = context.getString(R.string.toast_external_app_unavailable),
                type = DjexToastType.Warning,
            )
        }
        is ExternalLaunchResult.FallbackToWebView -> {
            webViewRef.value?.loadUrl(result.url)
        }
    }
}

@Composable
private fun TopLinePercentageLoader(
    visible: Boolean,
    progressPercent: Int,
    modifier: Modifier = Modifier,
) {
    // The value is clamped before it becomes a fraction, for example 45 gives 0.45 and 130 gives
    // 1.0. The percentage text and label still show the raw value.
    val targetFraction = progressPercent.coerceIn(0, 100) / 100f
    // The width animates over 140 ms, so jumps such as 20 to 80 grow smoothly instead of snapping.
    val animatedFraction by animateFloatAsState(
        targetValue = targetFraction,
        animationSpec = tween(durationMillis = 140),
        label = "webview_progress_fraction",
    )
    // Accessibility text built from the localized label plus the current percentage. It is set on
    // the container so screen readers announce the progress.
    val progressLabel = stringResource(
        R.string.cd_page_loading_progress,
    ) + ": $progressPercent%"
    AnimatedVisibility(
        visible = visible,
        modifier = modifier.fillMaxWidth(),
        enter = fadeIn(animationSpec = tween(durationMillis = 120)),
        exit = fadeOut(animationSpec = tween(durationMillis = 220)),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = progressLabel }
                .testTag("top_percentage_loader"),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.5.dp)
                    .background(DjexSoftSky.copy(alpha = 0.85f)),
            ) {
                // Fills the track from the left by the animated fraction, with a blue-to-cyan
                // gradient across the filled part only.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(animatedFraction)
                        .fillMaxHeight()
                        .background(
                            Brush.horizontalGradient(
                                listOf(DjexElectricBlue, DjexCyanGlow),
                            ),
                        ),
                )
            }

            // Rounded pill in the top-right corner that repeats the percentage as text next to the
            // bar.
            Surface(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 8.dp, end = 12.dp)
                    .border(
                        width = 1.dp,
                        color = DjexBorderSky.copy(alpha = 0.7f),
                        shape = RoundedCornerShape(50),
                    )
                    .testTag("top_loading_percentage_pill"),
                shape = RoundedCornerShape(50),
                color = DjexElectricBlue,
                shadowElevation = 4.dp,
            ) {
                Text(
                    text = "$progressPercent%",
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                    color = DjexFrostWhite,
                )
            }
        }
    }
}
