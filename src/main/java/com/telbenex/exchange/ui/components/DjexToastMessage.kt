/*
 * Holds one toast's text and kind, with an id defaulting to System.nanoTime().
 */
package com.telbenex.exchange.ui.components

data class DjexToastMessage(
    val id: Long = System.nanoTime(),
    val text: String,
    val type: DjexToastType = DjexToastType.Info,
)
