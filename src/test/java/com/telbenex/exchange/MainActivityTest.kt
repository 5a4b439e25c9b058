/*
 * Checks the activity around its lifecycle: how long the splash stays after the first page, which
 * runtime permissions are asked once it goes, the order of duties of the back button, and how
 * pause, resume and teardown reach the WebView and end pending page callbacks.
 */
package com.telbenex.exchange

import android.Manifest
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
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

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** A state change left unsettled at a test's end stalls the next test's Compose idling. */
    @After fun settle() = compose.waitForIdle()

    @Test
    fun startShowsSplashLoadsHomeAndDropsSplashAfterFirstPage() {
        val h = AppHarness()
        compose.onNodeWithTag("djex_splash_screen").assertExists()
        assertEquals(BestWinUrlRouter.HOME_URL, h.lastLoadedUrl())

        h.client.onPageFinished(h.web, BestWinUrlRouter.HOME_URL)
        // With the first page finished, the splash still shows at 1_000 ms and is gone by 1_500
        // ms.
        advance(1_000)
        compose.onNodeWithTag("djex_splash_screen").assertExists()
        advance(500)
        compose.onNodeWithTag("djex_splash_screen").assertDoesNotExist()
    }

    @Test
    fun afterSplashOnlyMissingPermissionsAreAsked() {
        // CAMERA is pre-granted, so only the notification permission is left; nothing is asked
        // before the splash passes.
        val h = AppHarness(true, Manifest.permission.CAMERA)
        compose.waitForIdle()
        assertNull(shadowOf(h.activity).lastRequestedPermission)

        h.passSplash()
        compose.waitForIdle()
        assertArrayEquals(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(h.activity).lastRequestedPermission.requestedPermissions,
        )
    }

    @Test
    fun nothingIsAskedWhenAllPermissionsAreHeld() {
        val h = AppHarness(true, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        h.passSplash()
        compose.waitForIdle()
        assertNull(shadowOf(h.activity).lastRequestedPermission)
    }

    @Test
    fun backClosesDialogThenGoesBackThenAsksBeforeFinishing() {
        val h = AppHarness()
        h.passSplash()
        val confirm = JsAnswer()
        // With a page dialog open, back goes to the dialog first and cancels it, so the page gets
        // an answer.
        h.chrome.onJsConfirm(h.web, BestWinUrlRouter.HOME_URL, "Leave the page?", confirm.result)
        compose.onNodeWithText("Leave the page?").assertExists()
        h.back()
        compose.onNodeWithText("Leave the page?").assertDoesNotExist()
        assertTrue(confirm.cancelled())

        shadowOf(h.web).setCanGoBack(true)
        h.back()
        // With history, back calls goBack once and the activity stays.
        assertEquals(1, shadowOf(h.web).goBackInvocations)

        shadowOf(h.web).setCanGoBack(false)
        h.back()
        // Without history the first back only warns; the second finishes the activity.
        compose.onNodeWithText("Press back again to exit").assertExists()
        assertFalse(h.activity.isFinishing)
        h.back()
        assertTrue(h.activity.isFinishing)
    }

    @Test
    fun pauseResumeAndLeavingTheScreenAnswersPendingCallbacks() {
        val h = AppHarness()
        h.passSplash()
        h.controller.pause()
        assertTrue(shadowOf(h.web).wasOnPauseCalled())
        h.controller.resume()
        assertTrue(shadowOf(h.web).wasOnResumeCalled())

        val confirm = JsAnswer()
        h.chrome.onJsConfirm(h.web, BestWinUrlRouter.HOME_URL, "Stay?", confirm.result)
        // Starts as an empty array, not null, so a null later proves the app answered the chooser
        // on teardown.
        var files: Array<Uri>? = arrayOf()
        h.chrome.onShowFileChooser(h.web, { files = it }, chooserParams())
        // Lets the chooser sheet come up, so teardown finds a pending chooser as well as the
        // confirm.
        compose.waitForIdle()

        h.controller.pause().stop().destroy()
        assertTrue(confirm.cancelled())
        assertNull(files)
        assertTrue(shadowOf(h.web).wasDestroyCalled())
    }
}
