/*
 * Draws a full-screen splash: a cropped background image, with a circular loading spinner pinned
 * near the bottom edge above the navigation bar. The root and the spinner badge both carry test
 * tags so UI tests can locate them. The badge also exposes a localized content description for
 * accessibility.
 */
package com.telbenex.exchange.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.telbenex.exchange.R
import com.telbenex.exchange.ui.theme.DjexBorderSky
import com.telbenex.exchange.ui.theme.DjexElectricBlue
import com.telbenex.exchange.ui.theme.DjexFrostWhite
import com.telbenex.exchange.ui.theme.DjexSoftSky

@Composable
fun DjexSplashOverlay(modifier: Modifier = Modifier) {
    // Read here, outside the Box, so it can key the remember below, which rebuilds the semantics
    // lambda only when the localized text changes.
    val loaderDescription = stringResource(R.string.cd_splash_loader)

    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("djex_splash_screen"),
        contentAlignment = Alignment.TopStart
    ) {
        // Crop fills the whole screen without distortion and cuts off whatever overflows the
        // image's aspect ratio.
        Image(
            painter = painterResource(id = R.drawable.djex_splash_bg),
            contentDescription = stringResource(R.string.cd_splash_background),
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // Remembering the block keeps the same lambda instance across recompositions for an
        // unchanged description.
        val loaderSemantics: SemanticsPropertyReceiver.() -> Unit = remember(loaderDescription) {
            { contentDescription = loaderDescription }
        }

        // Order matters here: insets and padding come before size, so the 62dp circle sits 36dp
        // above the navigation bar. The shadow comes before clip, and the border is drawn over the
        // translucent white fill.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 36.dp)
                .size(62.dp)
                .shadow(elevation = 10.dp, shape = CircleShape)
                .clip(CircleShape)
                .background(DjexFrostWhite.copy(alpha = 0.92f))
                .border(width = 1.5.dp, color = DjexBorderSky, shape = CircleShape)
                .semantics(properties = loaderSemantics)
                .testTag("djex_splash_preloader"),
            contentAlignment = Alignment.Center
        ) {
            // With no progress value it spins indefinitely, and at 36dp it leaves a 13dp white
            // ring on each side inside the 62dp badge.
            CircularProgressIndicator(
                modifier = Modifier.size(36.dp),
                color = DjexElectricBlue,
                strokeWidth = 4.dp,
                trackColor = DjexSoftSky,
                strokeCap = StrokeCap.Round
            )
        }
    }
}
