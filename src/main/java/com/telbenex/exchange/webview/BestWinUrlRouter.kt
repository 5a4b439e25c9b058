/*
 * Decides where a navigation URI goes and starts the ones that leave the WebView. classifyUrl
 * blocks a fixed set of schemes. It keeps http(s) links on PRIMARY_HOST or its subdomains in the
 * WebView and marks every other URI for external opening. launchExternal maps tel, mailto/sms and
 * other schemes to dial, send or view intents, and passes intent: URIs to handleIntentScheme,
 * which tries the parsed intent, then a browser_fallback_url extra, then a Play Store page. Every
 * launch goes through startSafely, which turns a missing handler or a SecurityException into
 * NoHandlerAvailable.
 */
package com.telbenex.exchange.webview

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import java.net.URISyntaxException

object BestWinUrlRouter {
    const val HOME_URL = "https://portal.example/"

    private const val PRIMARY_HOST = "portal.example"
    /**
     * These are checked before the http/https branch, so a URI with one of these schemes is
     * blocked and is not opened externally.
     */
    private val BLOCKED_SCHEMES = setOf("file", "javascript", "data", "content", "blob")
    private val PACKAGE_NAME_REGEX = Regex("^[a-zA-Z0-9._]+$")
    private val URL_OR_DOMAIN_REGEX = Regex(
        pattern = """(?i)(https?://[^\s"'<>]+|www\.[^\s"'<>]+|(?:[a-z0-9-]+\.)*portal\.example(?:/[^\s"'<>]*)?)"""
    )

    fun classifyUrl(uri: Uri?): UrlRouteDecision {
        if (uri == null) return UrlRouteDecision.Block

        val scheme = uri.scheme?.lowercase() ?: return UrlRouteDecision.Block
        if (scheme in BLOCKED_SCHEMES) return UrlRouteDecision.Block

        return when (scheme) {
            "http", "https" -> {
                if (isBestWinHost(uri.host)) {
                    UrlRouteDecision.LoadInWebView
                } else {
                    UrlRouteDecision.OpenExternal(uri)
                }
            }

            else -> UrlRouteDecision.OpenExternal(uri)
        }
    }

    fun isBestWinHost(host: String?): Boolean {
        // Lowercasing and dropping trailing dots lets "Portal.Example." match; the leading dot in
        // the suffix check stops "xportal.example" from counting as a subdomain.
        val normalizedHost = host?.lowercase()?.trimEnd('.') ?: return false
        return normalizedHost == PRIMARY_HOST || normalizedHost.endsWith(".$PRIMARY_HOST")
    }

    fun isTrustedWebOrigin(origin: Uri?): Boolean {
        if (origin == null) return false
        val scheme = origin.scheme?.lowercase() ?: return false
        // Unlike classifyUrl, which also loads plain http on the primary host, this accepts only
        // https origins.
        return scheme == "https" && isBestWinHost(origin.host)
    }

    fun sanitizeDomainFromText(rawMessage: String?, fallback: String): String {
        val message = rawMessage?.trim().orEmpty()
        if (message.isEmpty()) return fallback

        val stripped = message.replace(URL_OR_DOMAIN_REGEX, "Sample Portal")
            .replace(Regex("""\s{2,}"""), " ")
            .trim()

        return stripped.ifEmpty { fallback }
    }

    fun launchExternal(context: Context, uri: Uri): ExternalLaunchResult {
        // With no scheme, nothing is started and the result is reported as unhandled.
        val scheme = uri.scheme?.lowercase() ?: return ExternalLaunchResult.NoHandlerAvailable

        if (scheme == "intent") {
            return handleIntentScheme(context, uri.toString())
        }

        // tel opens the dialer rather than placing a call, mailto/sms/smsto use SENDTO, and any
        // other scheme becomes a browsable VIEW intent.
        val intent = when (scheme) {
            "tel" -> Intent(Intent.ACTION_DIAL, uri)
            "mailto", "sms", "smsto" -> Intent(Intent.ACTION_SENDTO, uri)
            else -> Intent(Intent.ACTION_VIEW, uri).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
            }
        }

        return startSafely(context, intent)
    }

    /**
     * The steps run in order, and each runs only if the earlier ones did not launch; the package
     * step runs only when no http(s) fallback URL is present.
     */
    private fun handleIntentScheme(context: Context, rawUrl: String): ExternalLaunchResult {
        val parsedIntent = try {
            Intent.parseUri(rawUrl, Intent.URI_INTENT_SCHEME)
        } catch (e: URISyntaxException) {
            // A malformed intent: URI is treated as unhandled.
            return ExternalLaunchResult.NoHandlerAvailable
        }

        // With component and selector cleared, the intent can only resolve implicitly. The
        // browsable category limits matches to activities that accept it, and no URI grant from
        // the page reaches them.
        parsedIntent.component = null
        parsedIntent.selector = null
        parsedIntent.removeFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
        )
        parsedIntent.addCategory(Intent.CATEGORY_BROWSABLE)

        val launchResult = startSafely(context, parsedIntent)
        if (launchResult == ExternalLaunchResult.Launched) {
            return launchResult
        }

        val fallbackUrl = parsedIntent.getStringExtra("browser_fallback_url")
        if (!fallbackUrl.isNullOrBlank()) {
            val fallbackUri = Uri.parse(fallbackUrl)
            val fallbackScheme = fallbackUri.scheme?.lowercase()
            if (fallbackScheme == "https" || fallbackScheme == "http") {
                // A fallback on the primary host is handed back for the WebView to load. Any other
                // http(s) fallback is opened externally, and that result is returned even if it
                // fails.
                return if (isBestWinHost(fallbackUri.host)) {
                    ExternalLaunchResult.FallbackToWebView(fallbackUrl)
                } else {
                    startSafely(
                        context,
                        Intent(Intent.ACTION_VIEW, fallbackUri).apply {
                            addCategory(Intent.CATEGORY_BROWSABLE)
                        }
                    )
                }
            }
        }

        val packageName = parsedIntent.`package`
        // The regex limits the id to letters, digits, dots and underscores before it goes into the
        // store query.
        if (!packageName.isNullOrBlank() && PACKAGE_NAME_REGEX.matches(packageName)) {
            val marketUri = Uri.Builder()
                .scheme("https")
                .authority("play.google.com")
                .path("/store/apps/details")
                .appendQueryParameter("id", packageName)
                .build()
            return startSafely(
                context,
                Intent(Intent.ACTION_VIEW, marketUri).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                }
            )
        }

        return ExternalLaunchResult.NoHandlerAvailable
    }

    private fun startSafely(context: Context, intent: Intent): ExternalLaunchResult {
        return try {
            // startActivity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK; the flag is
            // added to the caller's intent object itself.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            ExternalLaunchResult.Launched
        } catch (e: ActivityNotFoundException) {
            ExternalLaunchResult.NoHandlerAvailable
        } catch (e: SecurityException) {
            ExternalLaunchResult.NoHandlerAvailable
        }
    }
}
