/*
 * Checks BestWinUrlRouter's URL decisions, host and origin checks, text sanitizing and external
 * launches against the Robolectric application and package manager. classifyUrl decides whether a
 * link stays in the WebView, goes to another app or is blocked. launchExternal turns an external
 * Uri into an Intent and reports whether it started, fell back to the WebView or found no handler.
 * Started activities are read back with nextStartedActivity so the built Intent can be inspected.
 */
package com.telbenex.exchange.webview

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BestWinUrlRouterTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Parses the string before classifying but keeps null as null, so the null case is covered
     * too.
     */
    private fun classify(url: String?) = BestWinUrlRouter.classifyUrl(url?.let(Uri::parse))

    /** Only a browser for https pages can be started; anything else has no handler. */
    private fun onlyBrowserInstalled() {
        // checkActivities(true) makes startActivity fail when no activity resolves the Intent, so
        // only VIEW intents for https that match this filter can start.
        shadowOf(app).checkActivities(true)
        val browser = ComponentName("org.browser", "org.browser.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            browser,
            IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addCategory(Intent.CATEGORY_BROWSABLE)
                addDataScheme("https")
            },
        )
    }

    @Test
    fun classifyKeepsOwnHostsOpensOthersAndBlocksUnsafeSchemes() {
        // Own hosts match regardless of case and with a trailing dot. A host that merely ends in
        // the same letters without a dot boundary goes external, as do tel: links. Local file,
        // script, data, content, blob, schemeless and null URLs are blocked, and each input is
        // passed as the failure message.
        assertEquals(UrlRouteDecision.LoadInWebView, classify("https://portal.example/"))
        assertEquals(UrlRouteDecision.LoadInWebView, classify("http://Trade.Portal.Example./x"))
        assertEquals(UrlRouteDecision.OpenExternal(Uri.parse("https://evilportal.example/")), classify("https://evilportal.example/"))
        assertEquals(UrlRouteDecision.OpenExternal(Uri.parse("tel:+123")), classify("tel:+123"))
        listOf("file:///sdcard/a", "javascript:alert(1)", "data:text/html,x", "content://a/b", "blob:https://portal.example/1", "no-scheme", null)
            .forEach { assertEquals(it, UrlRouteDecision.Block, classify(it)) }
    }

    @Test
    fun hostAndOriginChecks() {
        // Subdomains count as own hosts, but the own domain followed by another label does not.
        // Trusted origins also require https.
        assertTrue(BestWinUrlRouter.isBestWinHost("a.b.portal.example"))
        assertFalse(BestWinUrlRouter.isBestWinHost("portal.example.evil"))
        assertFalse(BestWinUrlRouter.isBestWinHost(null))
        assertTrue(BestWinUrlRouter.isTrustedWebOrigin(Uri.parse("https://m.portal.example")))
        assertFalse(BestWinUrlRouter.isTrustedWebOrigin(Uri.parse("http://portal.example")))
        assertFalse(BestWinUrlRouter.isTrustedWebOrigin(null))
    }

    @Test
    fun sanitizeReplacesUrlsAndDomainsAndFallsBackWhenEmpty() {
        // Full URLs and www domains are replaced and the double space collapses. A bare host with
        // a path is replaced as a whole, and blank or null text gives the fallback.
        assertEquals(
            "Go to Sample Portal or Sample Portal now",
            BestWinUrlRouter.sanitizeDomainFromText("Go to  https://x.example/a?b=1 or www.y.example now", "fb"),
        )
        assertEquals("Sample Portal", BestWinUrlRouter.sanitizeDomainFromText("m.portal.example/deposit", "fb"))
        assertEquals("fb", BestWinUrlRouter.sanitizeDomainFromText("   ", "fb"))
        assertEquals("fb", BestWinUrlRouter.sanitizeDomainFromText(null, "fb"))
    }

    @Test
    fun launchExternalPicksTheIntentForEachScheme() {
        // tel: dials and mailto: composes. Web links open as browsable VIEW intents with NEW_TASK,
        // which starting from an application context requires.
        assertEquals(ExternalLaunchResult.Launched, BestWinUrlRouter.launchExternal(app, Uri.parse("tel:+123")))
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).nextStartedActivity.action)
        BestWinUrlRouter.launchExternal(app, Uri.parse("mailto:desk@news.example"))
        assertEquals(Intent.ACTION_SENDTO, shadowOf(app).nextStartedActivity.action)
        BestWinUrlRouter.launchExternal(app, Uri.parse("https://news.example/"))
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertTrue(view.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // For intent: URLs, the explicit component is dropped while the package stays and
        // BROWSABLE is added.
        val intentUrl = "intent://scan/#Intent;scheme=zxing;package=com.scanner.app;component=com.scanner.app/.Secret;end"
        assertEquals(ExternalLaunchResult.Launched, BestWinUrlRouter.launchExternal(app, Uri.parse(intentUrl)))
        val parsed = shadowOf(app).nextStartedActivity
        assertEquals(null, parsed.component)
        assertEquals("com.scanner.app", parsed.`package`)
        assertTrue(parsed.hasCategory(Intent.CATEGORY_BROWSABLE))
    }

    @Test
    fun unresolvedIntentUrlsFallBackToPageThenStoreThenNothing() {
        onlyBrowserInstalled()
        fun launch(extras: String) = BestWinUrlRouter.launchExternal(app, Uri.parse("intent://scan/#Intent;scheme=zxing;${extras}end"))

        // An own-host fallback is handed back to the WebView, while a foreign one opens in the
        // browser. A package alone opens a page whose id query parameter is that package. An
        // invalid package, nothing to fall back on, a malformed intent: URL or sms: with no
        // matching app all yield no handler.
        val ownFallback = "https://portal.example/help"
        assertEquals(
            ExternalLaunchResult.FallbackToWebView(ownFallback),
            launch("S.browser_fallback_url=${Uri.encode(ownFallback)};"),
        )
        assertEquals(ExternalLaunchResult.Launched, launch("S.browser_fallback_url=${Uri.encode("https://scanner.example/")};"))
        assertEquals(Uri.parse("https://scanner.example/"), shadowOf(app).nextStartedActivity.data)

        assertEquals(ExternalLaunchResult.Launched, launch("package=com.scanner.app;"))
        assertEquals("com.scanner.app", shadowOf(app).nextStartedActivity.data!!.getQueryParameter("id"))

        assertEquals(ExternalLaunchResult.NoHandlerAvailable, launch("package=bad/name;"))
        assertEquals(ExternalLaunchResult.NoHandlerAvailable, launch(""))
        assertEquals(ExternalLaunchResult.NoHandlerAvailable, BestWinUrlRouter.launchExternal(app, Uri.parse("intent:#Intent;bogus=1;end")))
        assertEquals(ExternalLaunchResult.NoHandlerAvailable, BestWinUrlRouter.launchExternal(app, Uri.parse("sms:+123")))
    }
}
