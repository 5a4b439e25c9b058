/*
 * Plays the page's side of the WebView by calling the app's WebViewClient and WebChromeClient
 * directly, then checks what the app does. The areas covered are the progress pill, link routing,
 * popups, downloads, error shields, JS dialogs, the file chooser with its sheet and camera, and
 * web camera permission requests. Results are read from Robolectric shadows for started intents,
 * loaded URLs and permission requests, and from Compose nodes for what the user sees.
 */
package com.telbenex.exchange

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.webkit.PermissionRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.telbenex.exchange.webview.BestWinUrlRouter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs in which the web page calls the app: the page's part is played through the app's clients. */
@RunWith(RobolectricTestRunner::class)
class WebPageJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** A state change left unsettled at a test's end stalls the next test's Compose idling. */
    @After fun settle() = compose.waitForIdle()

    @Test
    fun progressPillShowsOnlyBetweenOneAndNinetyNineAfterSplash() {
        val h = AppHarness()
        // Before the splash passes, progress shows no pill, so the same 42 appears only after
        // passSplash.
        h.chrome.onProgressChanged(h.web, 42)
        compose.onNodeWithText("42%").assertDoesNotExist()
        h.passSplash()
        h.chrome.onProgressChanged(h.web, 42)
        compose.onNodeWithText("42%").assertExists()
        h.chrome.onProgressChanged(h.web, 100)
        compose.onNodeWithTag("top_percentage_loader").assertDoesNotExist()
    }

    @Test
    fun linksRouteInsideOutsideOrNowhere() {
        val h = AppHarness(true, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        h.passSplash()
        // A host the router keeps inside returns false, handing the load back to the WebView, and
        // starts nothing.
        assertFalse(h.client.shouldOverrideUrlLoading(h.web, request("https://m.portal.example/markets")))
        assertNull(h.nextStartedIntent())

        // An outside https link is claimed and handed to another app as an intent with the same
        // URI, with a notice.
        assertTrue(h.client.shouldOverrideUrlLoading(h.web, request("https://news.example/story")))
        assertEquals(Uri.parse("https://news.example/story"), h.nextStartedIntent()!!.data)
        compose.onNodeWithText("Opening in another app").assertExists()

        assertTrue(h.client.shouldOverrideUrlLoading(h.web, request("javascript:alert(1)")))
        assertNull(h.nextStartedIntent())

        // checkActivities makes unresolvable starts fail; no app takes mailto here, so the app
        // shows its no-app notice instead.
        shadowOf(h.app).checkActivities(true)
        assertTrue(h.client.shouldOverrideUrlLoading(h.web, request("mailto:desk@news.example")))
        compose.onNodeWithText("No app can open this link").assertExists()

        // Offline, even an outside link isn't sent out: routing checks the network and wipes the
        // page behind the shield.
        h.network.set(false)
        assertTrue(h.client.shouldOverrideUrlLoading(h.web, request("https://news.example/story")))
        assertNull(h.nextStartedIntent())
        assertTrue(h.wiped())
        compose.onNodeWithText("No internet connection").assertExists()
    }

    @Test
    fun popupsFirstNavigationGoesToMainWebViewOrOut() {
        val h = AppHarness(true, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        h.passSplash()
        // Opens a popup as WebView would: onCreateWindow gets a message whose obj is a
        // WebViewTransport, must place a new WebView in it, and returns true to accept.
        fun popup(): WebView {
            val transport = h.web.WebViewTransport()
            val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
            assertTrue(h.chrome.onCreateWindow(h.web, false, true, message))
            return transport.webView!!
        }
        val inside = popup()
        // The popup's first navigation to the app's own site is claimed, loaded in the main
        // WebView, and the popup is destroyed.
        assertTrue(shadowOf(inside).webViewClient.shouldOverrideUrlLoading(inside, request("https://portal.example/promo")))
        assertEquals("https://portal.example/promo", h.lastLoadedUrl())
        assertTrue(shadowOf(inside).wasDestroyCalled())

        val outside = popup()
        // An outside first navigation leaves as an intent; the main WebView's last URL is still
        // the earlier one, so nothing loaded inside.
        shadowOf(outside).webViewClient.shouldOverrideUrlLoading(outside, request("https://partner.example/"))
        assertEquals(Uri.parse("https://partner.example/"), h.nextStartedIntent()!!.data)
        assertEquals("https://portal.example/promo", h.lastLoadedUrl())
    }

    @Test
    fun httpDownloadsGoOutThroughTheRouter() {
        val h = AppHarness(true, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        h.passSplash()
        val downloads = shadowOf(h.web).downloadListener
        // A blob: download starts nothing; only the https one leaves, as ACTION_VIEW with its URL
        // as data.
        downloads.onDownloadStart("blob:https://portal.example/1", "ua", "attachment", "application/pdf", 10)
        assertNull(h.nextStartedIntent())
        downloads.onDownloadStart("https://files.example/report.pdf", "ua", "attachment", "application/pdf", 10)
        val intent = h.nextStartedIntent()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://files.example/report.pdf"), intent.data)
    }

    @Test
    fun onlyMainFrameErrorsAndGatewayStatusesRaiseTheShield() {
        val h = AppHarness()
        h.passSplash()
        val page = "https://portal.example/"
        // A subresource failure and the page's 404 and 501 statuses leave the page as it is.
        h.client.onReceivedError(h.web, request("$page/logo.png", mainFrame = false), null)
        h.client.onReceivedHttpError(h.web, request(page), WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null))
        h.client.onReceivedHttpError(h.web, request(page), WebResourceResponse("text/html", "utf-8", 501, "Not Implemented", null, null))
        compose.onNodeWithText("No internet connection").assertDoesNotExist()
        assertFalse(h.wiped())

        // 502, a gateway status, wipes the page and raises the shield with its interruption note.
        h.client.onReceivedHttpError(h.web, request(page), WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null))
        assertTrue(h.wiped())
        compose.onNodeWithText("No internet connection").assertExists()
        compose.onNodeWithText("Connection interrupted").assertExists()
    }

    @Test
    fun jsAlertConfirmPromptAndBeforeUnload() {
        val h = AppHarness()
        h.passSplash()
        val alert = JsAnswer()
        // An alert is confirmed at once and the call returns true; the shown text has the URL
        // replaced by a display name.
        assertTrue(h.chrome.onJsAlert(h.web, "", "Saved, see https://portal.example/account", alert.result))
        assertTrue(alert.confirmed)
        compose.onNodeWithText("Saved, see Sample Portal").assertExists()

        val confirm = JsAnswer()
        h.chrome.onJsConfirm(h.web, "", "Close the order?", confirm.result)
        compose.onNodeWithText("Close the order?").assertExists()
        // Buttons are found by tag, so the checks don't depend on their labels.
        compose.onNodeWithTag("js_confirm_ok_button").performClick()
        assertTrue(confirm.confirmed)
        compose.onNodeWithText("Close the order?").assertDoesNotExist()

        val cancelled = JsAnswer()
        h.chrome.onJsConfirm(h.web, "", "Really?", cancelled.result)
        compose.onNodeWithTag("js_confirm_cancel_button").performClick()
        assertTrue(cancelled.cancelled())

        val prompt = JsAnswer()
        // guest is the prompt's default; performTextReplacement replaces it whole, so Submit
        // returns only the new text.
        h.chrome.onJsPrompt(h.web, "", "Your nickname?", "guest", prompt.promptResult)
        compose.onNodeWithTag("js_prompt_input").performTextReplacement("trader7")
        compose.onNodeWithText("Submit").performClick()
        assertEquals("trader7", prompt.promptResult.stringResult)

        val unload = JsAnswer()
        // beforeunload is confirmed without a dialog, and true tells the WebView it was handled.
        assertTrue(h.chrome.onJsBeforeUnload(h.web, "", "Leave?", unload.result))
        assertTrue(unload.confirmed)
    }

    @Test
    fun fileInputOpensSheetAndChosenFilesReachThePage() {
        val h = AppHarness(true, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        h.passSplash()
        var files: Array<Uri>? = arrayOf()
        // The accept list mixes a MIME type and an extension, with multiple on; files starts
        // non-null so a later null is a real answer.
        h.chrome.onShowFileChooser(h.web, { files = it }, chooserParams("image/*", ".pdf", multiple = true))
        compose.onNodeWithText("Attach a file").assertExists()
        compose.onNodeWithText("Files").performClick()
        compose.onNodeWithText("Attach a file").assertDoesNotExist()

        // Files starts the system document picker; startedForResult skips any other intent started
        // for a result.
        val started = h.startedForResult(Intent.ACTION_OPEN_DOCUMENT)
        assertTrue(started.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        assertArrayEquals(arrayOf("image/*", "application/pdf"), started.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        val picked = Uri.parse("content://docs/statement.pdf")
        shadowOf(h.activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(picked))
        // A single pick comes back as the result's data and reaches the page as a one-element
        // array.
        assertArrayEquals(arrayOf(picked), files)
        compose.onNodeWithText("File attached").assertExists()

        h.chrome.onShowFileChooser(h.web, { files = it }, chooserParams())
        // Cancel answers the page with null; performScrollTo first, as the button sits below the
        // options.
        compose.onNodeWithText("Cancel").performScrollTo().performClick()
        assertNull(files)
    }

    @Test
    fun captureGoesStraightToCameraOrIsCancelledWhenDenied() {
        val h = AppHarness()
        h.passSplash()
        var files: Array<Uri>? = arrayOf()
        // capture with CAMERA not held asks for it at once and skips the sheet.
        h.chrome.onShowFileChooser(h.web, { files = it }, chooserParams("image/*", capture = true))
        val asked = shadowOf(h.activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
        // The system's reply is played by calling the activity with the same request code; denial
        // answers the page with null and says why.
        h.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNull(files)
        compose.onNodeWithText("Camera permission denied").assertExists()

        shadowOf(h.app).grantPermissions(Manifest.permission.CAMERA)
        // With CAMERA held, capture opens the camera straight away, without the sheet.
        h.chrome.onShowFileChooser(h.web, { files = it }, chooserParams("image/*", capture = true))
        compose.onNodeWithText("Attach a file").assertDoesNotExist()
        val camera = h.startedForResult(MediaStore.ACTION_IMAGE_CAPTURE)
        // The output URI comes from the app's FileProvider authority, and RESULT_OK with no data
        // intent still sends that URI to the page.
        val output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.telbenex.exchange.fileprovider", output.authority)
        shadowOf(h.activity).receiveResult(camera, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(output), files)
        compose.onNodeWithText("Photo attached").assertExists()
    }

    @Test
    fun webCameraOnlyForTrustedVideoRequests() {
        // No passSplash: the request is answered before the splash goes.
        val h = AppHarness(true, Manifest.permission.CAMERA)
        val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE
        val trusted = FakePermissionRequest("https://portal.example/", video, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        h.chrome.onPermissionRequest(trusted)
        // Video and audio were asked; only video is granted, audio is left out.
        assertEquals(listOf(video), trusted.granted)

        val foreign = FakePermissionRequest("https://other.example/", video)
        h.chrome.onPermissionRequest(foreign)
        val plainHttp = FakePermissionRequest("http://portal.example/", video)
        h.chrome.onPermissionRequest(plainHttp)
        val audioOnly = FakePermissionRequest("https://portal.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        h.chrome.onPermissionRequest(audioOnly)
        // Another host, plain http on the same host and an audio-only request are each denied
        // outright.
        assertTrue(foreign.denied && plainHttp.denied && audioOnly.denied)
    }

    @Test
    fun webCameraAsksForMissingPermissionFirst() {
        val h = AppHarness()
        h.passSplash()
        val request = FakePermissionRequest(BestWinUrlRouter.HOME_URL, PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        // CAMERA isn't held, so the request waits for the runtime permission; granted stays null
        // until then.
        h.chrome.onPermissionRequest(request)
        assertNull(request.granted)
        val asked = shadowOf(h.activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
        h.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Once CAMERA is granted, the waiting request gets video and the user sees a notice.
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), request.granted)
        compose.onNodeWithText("Camera enabled").assertExists()
    }
}
