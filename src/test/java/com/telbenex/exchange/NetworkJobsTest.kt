/*
 * Checks the app's reactions to the network. Losing it wipes the page and raises the shield, a
 * toast and a notification. Regaining it reloads the last page and shows a short back-online
 * notice. The shield's buttons and pull-to-refresh act on the current state.
 */
package com.telbenex.exchange

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.provider.Settings
import android.view.View
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs in which the network changes: its part is played through the ConnectivityManager shadow. */
@RunWith(RobolectricTestRunner::class)
class NetworkJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** A state change left unsettled at a test's end stalls the next test's Compose idling. */
    @After fun settle() = compose.waitForIdle()

    /**
     * A page other than home, so a reload of the last page can be told apart from loading home.
     */
    private val markets = "https://portal.example/markets"

    /**
     * Both permissions are granted, so no startup permission request comes up; one page then
     * starts and finishes, giving the app a last page.
     */
    private fun started(): AppHarness = AppHarness(true, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS).apply {
        passSplash()
        client.onPageStarted(web, markets, null)
        client.onPageFinished(web, markets)
    }

    /**
     * Reads the title of the newest notification, the one the latest network change posted.
     */
    private fun AppHarness.lastNotificationTitle() =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
            .extras.getString(Notification.EXTRA_TITLE)

    @Test
    fun goingOfflineWipesPageShowsShieldToastAndNotification() {
        val h = started()
        h.network.lose()
        assertTrue(h.wiped())
        compose.onNodeWithText("No internet connection").assertExists()
        compose.onNodeWithText("You are offline").assertExists()
        assertEquals("Connection lost", h.lastNotificationTitle())
    }

    @Test
    fun backOnlineReloadsLastPageThenShowsPillUntilItTimesOut() {
        val h = started()
        h.network.lose()
        h.network.regain()
        // Regaining calls the callbacks, which reload the last page and show Reconnecting until it
        // finishes.
        compose.onNodeWithText("Reconnecting…").assertExists()
        assertEquals(markets, h.lastLoadedUrl())
        assertEquals("Connection restored", h.lastNotificationTitle())
        compose.onAllNodesWithText("Back online").assertCountEquals(1)

        h.client.onPageFinished(h.web, markets)
        compose.onNodeWithText("Reconnecting…").assertDoesNotExist()
        assertEquals(View.VISIBLE, h.web.visibility)
        // Once the reload finishes a second back-online text joins the first, and 2_800 ms later
        // both are gone.
        compose.onAllNodesWithText("Back online").assertCountEquals(2)
        advance(2_800)
        compose.onAllNodesWithText("Back online").assertCountEquals(0)
    }

    @Test
    fun overlayRetryAndNetworkSettingsButtons() {
        val h = started()
        h.network.lose()
        advance(2_600) // the offline toast covers the lower buttons until it hides
        // performScrollTo first, because the shield's buttons may lie below the visible area.
        compose.onNodeWithText("Network settings").performScrollTo().performClick()
        assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, h.nextStartedIntent()!!.action)
        // Retry while still offline reports it and stays on the shield.
        compose.onNodeWithText("Retry").performScrollTo().performClick()
        compose.onNodeWithText("Still offline").assertExists()

        // set changes the reported capabilities without firing callbacks, so only Retry notices
        // the network is back.
        h.network.set(true)
        compose.onNodeWithText("Retry").performScrollTo().performClick()
        compose.onAllNodesWithText("Reconnecting…")[0].assertExists()
        assertEquals(markets, h.lastLoadedUrl())
    }

    @Test
    fun pullToRefreshReloadsOnlineAndShieldsOffline() {
        val h = started()
        // Online, a pull reloads the current page and the spinner stays on until the page
        // finishes.
        h.pullToRefresh()
        compose.onNodeWithText("Refreshing").assertExists()
        assertEquals(markets, h.lastLoadedUrl())
        assertTrue(h.swipe.isRefreshing)
        h.client.onPageFinished(h.web, markets)
        assertFalse(h.swipe.isRefreshing)

        // Offline again without callbacks, so the pull itself checks the network: it raises the
        // shield, stops the spinner and disables the layout.
        h.network.set(false)
        h.pullToRefresh()
        compose.onNodeWithText("No internet connection").assertExists()
        assertFalse(h.swipe.isRefreshing)
        assertFalse(h.swipe.isEnabled)
    }
}
