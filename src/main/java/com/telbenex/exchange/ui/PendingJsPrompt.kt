/*
 * Holds a page's prompt text, its default input and its pending answer.
 */
package com.telbenex.exchange.ui

import android.webkit.JsPromptResult

internal data class PendingJsPrompt(
    val message: String,
    val defaultValue: String,
    val result: JsPromptResult,
)
