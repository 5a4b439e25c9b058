/*
 * Drives MainActivity under Robolectric so tests can play both the network and the web page.
 * FakeNetwork rewrites the connectivity shadow's capabilities and, when asked, calls the app's
 * registered network callbacks. AppHarness prepares FileProvider, permissions and network before
 * building the activity, then finds its WebView so tests call the app's clients directly. Effects
 * the app posts to the main looper only show after idle or advance runs them.
 */
package com.telbenex.exchange

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.core.app.ApplicationProvider
import com.telbenex.exchange.webview.BestWinUrlRouter
import com.telbenex.exchange.webview.SmartSwipeRefreshLayout
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowJsResult
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** Plays the network's part through the ConnectivityManager shadow and the app's callbacks. */
class FakeNetwork {
    val app: Application = ApplicationProvider.getApplicationContext()
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
    val network = connectivity.activeNetwork!!

    /** Sets what the active network reports, without telling the app. */
    fun set(online: Boolean, validated: Boolean = online) {
        // Starts from an empty capability set on each call, so nothing from an earlier state
        // survives; validated defaults to online, so set(false) clears both flags.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
    }

    fun lose() {
        set(false)
        // Iterates a copy of the registered callbacks, so a callback that registers or unregisters
        // while handling onLost can't disturb the loop.
        shadowOf(connectivity).networkCallbacks.toList().forEach { it.onLost(network) }
        idle()
    }

    /**
     * Capabilities change before onAvailable fires, so callbacks that read them see the new state;
     * validated false gives an online but unvalidated network.
     */
    fun regain(validated: Boolean = true) {
        set(true, validated)
        shadowOf(connectivity).networkCallbacks.toList().forEach { it.onAvailable(network) }
        idle()
    }

    fun callbacks() = shadowOf(connectivity).networkCallbacks
}

/**
 * FileProvider caches each authority's roots in a static map, while Robolectric gives every test a
 * new cache folder: forget the roots, as a new process would.
 */
fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Moves the main looper's clock forward and runs each task that comes due, so advance(1_500)
 * releases anything posted with up to 1.5 s of delay.
 */
fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Starts MainActivity under Robolectric; the page's part is played by calling the clients the app set. */
class AppHarness(online: Boolean = true, vararg granted: String) {
    val network = FakeNetwork()
    val app = network.app

    // Runs before controller below, since Kotlin initializes properties and init blocks in order:
    // roots, permissions and network must be in place when MainActivity starts.
    init {
        forgetFileProviderRoots()
        shadowOf(app).grantPermissions(*granted)
        network.set(online)
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    // Searches the view tree depth first, once, and fails if no WebView is attached by then.
    val web: WebView = views(activity.window.decorView).filterIsInstance<WebView>().first()
    val swipe = web.parent as SmartSwipeRefreshLayout
    // Getters, so each use returns the clients the app set most recently.
    val client get() = shadowOf(web).webViewClient
    val chrome get() = shadowOf(web).webChromeClient

    /** The first page finishes and the minimum splash time passes. */
    fun passSplash() {
        client.onPageFinished(web, BestWinUrlRouter.HOME_URL)
        advance(1_500)
    }

    /** What a user's pull does: the layout shows its spinner and calls its listener. */
    fun pullToRefresh() {
        // The listener is private and the layout calls it only on a drag, so reflection stands in
        // for the gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        // The spinner turns on before the listener runs, as in a real pull, so the app must turn
        // it off itself.
        swipe.isRefreshing = true
        listener.onRefresh()
        idle()
    }

    // Goes through the dispatcher, so the app's back callbacks run as for a real back press.
    fun back() = activity.onBackPressedDispatcher.onBackPressed()

    // Each call takes the next started intent off the shadow's queue, returning null once none are
    // left.
    fun nextStartedIntent(): Intent? = shadowOf(app).nextStartedActivity

    /** The app's own request among those started for a result (the startup permission request may come between). */
    fun startedForResult(action: String): Intent =
        generateSequence { shadowOf(activity).nextStartedActivityForResult }.map { it.intent }.first { it.action == action }

    fun lastLoadedUrl(): String? = shadowOf(web).lastLoadedUrl

    // Both must hold: the last HTML loaded as data has a body tag and the WebView is invisible.
    fun wiped() = shadowOf(web).lastLoadDataWithBaseURL?.data?.contains("<body") == true && web.visibility == View.INVISIBLE

    private fun views(v: View): Sequence<View> = sequenceOf(v) +
        if (v is ViewGroup) (0 until v.childCount).asSequence().flatMap { views(v.getChildAt(it)) } else emptySequence()
}

fun request(url: String, mainFrame: Boolean = true): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Records how the app answered a page's JS dialog (Robolectric's JsResult shadow records a cancel). */
class JsAnswer : JsResult.ResultReceiver {
    var confirmed = false
    /**
     * Both results report to this receiver, so confirmed turns true when either is answered
     * through it.
     */
    val result = JsResult(this)
    val promptResult = JsPromptResult(this)
    override fun onJsResultComplete(result: JsResult) {
        confirmed = true
    }
    fun cancelled() = Shadow.extract<ShadowJsResult>(result).wasCancelled() ||
        Shadow.extract<ShadowJsResult>(promptResult).wasCancelled()
}

fun chooserParams(vararg accept: String, multiple: Boolean = false, capture: Boolean = false) =
    object : WebChromeClient.FileChooserParams() {
        override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
        override fun getAcceptTypes() = arrayOf(*accept)
        override fun isCaptureEnabled() = capture
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }

/**
 * Records the app's answer: granted holds exactly what was passed to grant and stays null until
 * then; denied turns true on deny.
 */
class FakePermissionRequest(private val originUrl: String, private vararg val asked: String) : PermissionRequest() {
    var granted: List<String>? = null
    var denied = false
    override fun getOrigin(): Uri = Uri.parse(originUrl)
    override fun getResources() = arrayOf(*asked)
    override fun grant(resources: Array<String>) {
        granted = resources.toList()
    }
    override fun deny() {
        denied = true
    }
}
