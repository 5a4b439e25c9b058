/*
 * Pairs a page's confirm text with the JsResult that must answer it.
 */
package com.telbenex.exchange.ui

import android.webkit.JsResult

internal data class PendingJsConfirm(
    val message: String,
    val result: JsResult,
)
