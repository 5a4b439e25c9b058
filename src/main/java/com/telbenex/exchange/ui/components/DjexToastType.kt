/*
 * Lists the four toast kinds, and a message uses Info unless told otherwise.
 */
package com.telbenex.exchange.ui.components

enum class DjexToastType {
    Info,
    Success,
    Warning,
    Error
}
