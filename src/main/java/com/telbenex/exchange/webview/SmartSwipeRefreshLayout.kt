package com.telbenex.exchange.webview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlin.math.abs

/**
 * SwipeRefreshLayout tuned for a WebView child:
 *  - child-can-scroll-up check used to lock pull-to-refresh as soon as the
 *    page is scrolled;
 *  - swipe-direction gating so that horizontal and upward drags are passed
 *    through to the inner WebView instead of being intercepted.
 */
class SmartSwipeRefreshLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : SwipeRefreshLayout(context, attrs) {

    private var boundWebView: WebView? = null
    private val touchSlop: Int = ViewConfiguration.get(context).scaledTouchSlop
    private var initialDownX: Float = 0f
    private var initialDownY: Float = 0f
    private var isHorizontalDrag: Boolean = false

    fun attachWebView(webView: WebView) {
        boundWebView = webView
        // Either signal marks the page as scrolled, which keeps refresh locked.
        setOnChildScrollUpCallback { _, _ ->
            webView.scrollY > 0 || webView.canScrollVertically(-1)
        }
    }

    override fun canChildScrollUp(): Boolean {
        // With no WebView attached, the default child check applies.
        val webView = boundWebView ?: return super.canChildScrollUp()
        return webView.scrollY > 0 || webView.canScrollVertically(-1)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                initialDownX = event.x
                initialDownY = event.y
                isHorizontalDrag = false
            }
            MotionEvent.ACTION_MOVE -> {
                // Once a gesture is classed as horizontal it stays so until the next ACTION_DOWN,
                // so later vertical drift cannot start a refresh.
                if (isHorizontalDrag) {
                    return false
                }
                val dx = abs(event.x - initialDownX)
                val dy = event.y - initialDownY
                // A drag counts as horizontal once its sideways travel passes the touch slop and
                // exceeds vertical travel; with a slop of 8, dx 20 and dy -5 qualifies.
                if (dx > touchSlop && dx > abs(dy)) {
                    isHorizontalDrag = true
                    return false
                }
                val webView = boundWebView
                // Upward drags, or any drag while the page is scrolled, belong to the WebView.
                if (dy < 0f || (webView != null && (webView.scrollY > 0 || webView.canScrollVertically(-1)))) {
                    return false
                }
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                isHorizontalDrag = false
            }
        }
        // ACTION_DOWN always reaches super, so it can track the gesture it may later intercept.
        return super.onInterceptTouchEvent(event)
    }
}
