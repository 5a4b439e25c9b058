/*
 * Exercises BestWinViewModel under Robolectric with virtual time. Each view model is built after
 * the fake network is set, and idle() and advance() step its coroutines so that splash, toast and
 * banner timers can be checked to the millisecond. State is read from uiState, and one-off
 * commands are collected from effects into a list that the tests compare in order. Page callbacks
 * (started, progress, finished, main-frame error, pull to refresh) combine with network loss and
 * return to drive the offline shield, reloads and notifications.
 */
package com.telbenex.exchange.ui

import androidx.lifecycle.viewModelScope
import com.telbenex.exchange.FakeNetwork
import com.telbenex.exchange.advance
import com.telbenex.exchange.idle
import com.telbenex.exchange.ui.components.DjexToastType
import com.telbenex.exchange.webview.BestWinUrlRouter
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BestWinViewModelTest {
    private val net = FakeNetwork()
    private val markets = "https://portal.example/markets"

    /**
     * Sets the network before construction so the view model sees that state on its first read,
     * then idles to run its start-up work.
     */
    private fun viewModel(online: Boolean = true): BestWinViewModel {
        net.set(online)
        return BestWinViewModel(net.app).also { idle() }
    }

    /**
     * Collects effects in viewModelScope into a list. The idle() call lets the collector start
     * before the test acts, so early effects are captured.
     */
    private fun BestWinViewModel.effectsLog() = mutableListOf<BestWinEffect>().also { log ->
        viewModelScope.launch { effects.collect { log += it } }
        idle()
    }

    private val BestWinViewModel.state get() = uiState.value

    @Test
    fun splashStaysAtLeastMinimumAndAtMostTheLongerWaitOnline() {
        // Online with the page already finished, the splash still lasts the 1,500 ms minimum: it
        // is visible at 1,499 and gone at 1,500.
        val pageEarly = viewModel()
        pageEarly.onPageFinished(markets)
        advance(1_499)
        assertTrue(pageEarly.state.showSplash)
        advance(1)
        assertFalse(pageEarly.state.showSplash)

        // Offline, the splash also ends at 1,500 ms.
        val offline = viewModel(online = false)
        advance(1_500)
        assertFalse(offline.state.showSplash)

        // Online with no finished page, the splash is still up at 2,000 ms and drops as soon as
        // the page finishes. With no page at all, it drops at 2,600 ms.
        val noPage = viewModel()
        advance(2_000)
        assertTrue(noPage.state.showSplash)
        noPage.onPageFinished(markets)
        assertFalse(noPage.state.showSplash)

        val slowPage = viewModel()
        advance(2_599)
        assertTrue(slowPage.state.showSplash)
        advance(1)
        assertFalse(slowPage.state.showSplash)
    }

    @Test
    fun aNewToastReplacesTheOldAndKeepsItsOwnTimer() {
        val vm = viewModel()
        // The first toast is replaced at 2,000 ms. The new one has its domain sanitized, takes the
        // given type and lasts its own 2,600 ms, so it is still shown at 4,599 and cleared at
        // 4,600, unaffected by the first toast's timer.
        vm.showToast("First")
        advance(2_000)
        vm.showToast("Go to www.portal.example now", DjexToastType.Success, 2_600)
        assertEquals("Go to Sample Portal now", vm.state.toastMessage!!.text)
        assertEquals(DjexToastType.Success, vm.state.toastMessage!!.type)
        advance(2_599)
        assertEquals("Go to Sample Portal now", vm.state.toastMessage!!.text)
        advance(1)
        assertNull(vm.state.toastMessage)
        // Blank text falls back to the default message.
        vm.showToast(" ")
        assertEquals("Action completed", vm.state.toastMessage!!.text)
    }

    @Test
    fun disconnectThenReconnectSetsStateAndEffects() {
        val vm = viewModel()
        val effects = vm.effectsLog()
        vm.onPageStarted(markets)
        vm.onProgressChanged(40)
        // Losing the network while a page loads at 40 resets progress to 0, clears loading and
        // raises the shield with a warning toast. It emits stop-and-hide before the offline
        // notification.
        net.lose()
        with(vm.state) {
            assertFalse(isOnline || isLoading || showReconnectedToastBanner)
            assertEquals(0, loadingProgress)
            assertTrue(shouldShowOfflineShield)
            assertEquals(DjexToastType.Warning, toastMessage!!.type)
        }
        assertEquals(listOf(BestWinEffect.StopAndHideWebView, BestWinEffect.ShowOfflineSystemNotification), effects)

        effects.clear()
        // On return, the shield stays up while reconnecting. The online notification comes before
        // the reload of the last page, and only the page finishing lowers the shield; the
        // reconnected banner clears 2,800 ms later.
        net.regain()
        assertTrue(vm.state.isReconnecting && vm.state.showReconnectedToastBanner && vm.state.shouldShowOfflineShield)
        assertEquals(listOf(BestWinEffect.ShowOnlineSystemNotification, BestWinEffect.LoadGameUrl(markets)), effects)
        vm.onPageFinished(markets)
        assertFalse(vm.state.shouldShowOfflineShield)
        assertTrue(vm.state.showReconnectedToastBanner)
        advance(2_800)
        assertFalse(vm.state.showReconnectedToastBanner)
    }

    @Test
    fun progressIsClampedAndIgnoredUnderTheShield() {
        val vm = viewModel()
        // 140 is clamped to 100, and full progress counts as not loading.
        vm.onProgressChanged(140)
        assertEquals(100, vm.state.loadingProgress)
        assertFalse(vm.state.isLoading)
        vm.onProgressChanged(42)
        assertTrue(vm.state.isLoading)
        // Once offline, progress updates are ignored and progress stays at 0.
        net.lose()
        vm.onProgressChanged(60)
        assertEquals(0, vm.state.loadingProgress)
    }

    @Test
    fun onlyHttpPagesBecomeTheLastValidUrl() {
        val vm = viewModel()
        assertEquals(BestWinUrlRouter.HOME_URL, vm.state.lastValidUrl)
        // about: and tel: pages do not replace the last valid URL; an http(s) page does and also
        // marks loading.
        vm.onPageStarted("about:blank")
        vm.onPageStarted("tel:+123")
        assertEquals(BestWinUrlRouter.HOME_URL, vm.state.lastValidUrl)
        vm.onPageStarted(markets)
        assertEquals(markets, vm.state.lastValidUrl)
        assertTrue(vm.state.isLoading)
    }

    @Test
    fun mainFrameErrorOfflineAndOfflineRefreshRaiseTheShieldWithoutReload() {
        val vm = viewModel()
        val effects = vm.effectsLog()
        // A main-frame error while offline sets the load error and shows the offline toast. Pull
        // to refresh then neither clears the error, starts refreshing nor emits a reload.
        net.set(false)
        vm.onMainFrameError()
        assertTrue(vm.state.hasLoadError && !vm.state.isOnline)
        assertEquals("You are offline", vm.state.toastMessage!!.text)

        vm.onPullToRefreshTriggered()
        assertTrue(vm.state.hasLoadError)
        assertFalse(vm.state.isRefreshing)
        assertTrue(effects.none { it is BestWinEffect.LoadGameUrl })
    }
}
