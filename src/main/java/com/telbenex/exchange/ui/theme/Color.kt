/*
 * Defines the app's fixed palette as ARGB color constants; the theme and components import them by
 * name, so changing a value here recolors every place that uses it.
 */
package com.telbenex.exchange.ui.theme

import androidx.compose.ui.graphics.Color

val DjexElectricBlue = Color(0xFF1E6BFF)
val DjexCyanGlow = Color(0xFF22C7E8)
val DjexDeepNavy = Color(0xFF0B1E3F)
val DjexFrostWhite = Color(0xFFFAFDFF)
val DjexIceBackground = Color(0xFFEEF7FF)
val DjexSoftSky = Color(0xFFD6E9FF)
val DjexBorderSky = Color(0xFFB3D3F5)
val DjexSuccessGreen = Color(0xFF15803D)
val DjexSuccessContainer = Color(0xFFDCFCE7)
val DjexOfflineWarning = Color(0xFFC2410C)
val DjexOfflineWarningContainer = Color(0xFFFFEDD5)
val DjexCoralError = Color(0xFFDC2626)
val DjexCoralContainer = Color(0xFFFFE4E1)
