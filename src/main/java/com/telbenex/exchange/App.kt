/*
 * Applies the app's light Material 3 color scheme, built from the shared palette, around the
 * single WebView screen, so every Material component inside reads its colors from these roles.
 */
package com.telbenex.exchange

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import com.telbenex.exchange.ui.BestWinScreen
import com.telbenex.exchange.ui.theme.DjexCoralError
import com.telbenex.exchange.ui.theme.DjexDeepNavy
import com.telbenex.exchange.ui.theme.DjexElectricBlue
import com.telbenex.exchange.ui.theme.DjexFrostWhite
import com.telbenex.exchange.ui.theme.DjexIceBackground
import com.telbenex.exchange.ui.theme.DjexSoftSky

/** The app's root: its Material theme around the WebView screen. */
@Composable
fun app() {
    // Only these roles are set; every role left out, such as onSurfaceVariant, keeps
    // lightColorScheme's default, so components that use it don't follow the palette.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = DjexElectricBlue,
            onPrimary = DjexFrostWhite,
            primaryContainer = DjexSoftSky,
            onPrimaryContainer = DjexDeepNavy,
            background = DjexIceBackground,
            onBackground = DjexDeepNavy,
            surface = DjexFrostWhite,
            onSurface = DjexDeepNavy,
            error = DjexCoralError,
        ),
    ) {
        BestWinScreen()
    }
}
