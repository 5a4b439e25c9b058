/*
 * Draws a full-screen offline notice and a small "back online" pill, and keeps no connection state
 * of its own. The caller owns `isReconnecting` and `visible` and passes them in; the only state
 * remembered here is the scroll position. The overlay stacks a gradient backdrop with two radial
 * glows, then a centred card. The card holds an icon, a badge, a title, a subtitle and two
 * buttons. The buttons only forward clicks to the caller's callbacks. Test tags mark the overlay
 * and both buttons.
 */
package com.telbenex.exchange.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.WifiOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbenex.exchange.R
import com.telbenex.exchange.ui.theme.DjexBorderSky
import com.telbenex.exchange.ui.theme.DjexCyanGlow
import com.telbenex.exchange.ui.theme.DjexDeepNavy
import com.telbenex.exchange.ui.theme.DjexElectricBlue
import com.telbenex.exchange.ui.theme.DjexFrostWhite
import com.telbenex.exchange.ui.theme.DjexIceBackground
import com.telbenex.exchange.ui.theme.DjexSoftSky

@Composable
fun OfflineEmojiOverlay(
    isReconnecting: Boolean,
    onRetryClick: () -> Unit,
    onOpenNetworkSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Fades top to bottom from soft sky through ice to frost white, and fills the whole overlay
    // behind the glows.
    val background =
        Brush.verticalGradient(
            colors = listOf(DjexSoftSky, DjexIceBackground, DjexFrostWhite),
        )

    // Background and `drawBehind` come before `verticalScroll`, so they fill the full box and stay
    // fixed while the card scrolls. The padding comes after the scroll, so it insets the scrolling
    // content rather than the backdrop.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(background)
            // Two soft radial glows, top-right and bottom-left
            .drawBehind {
                // Each glow's gradient radius matches the drawn circle's radius, so the colour
                // fades to fully transparent exactly at the circle's edge with no hard rim. For a
                // 400 by 800 px box, this glow centres at (340, 112) with radius 260, starting at
                // 22% cyan.
                drawCircle(
                    brush =
                        Brush.radialGradient(
                            colors = listOf(DjexCyanGlow.copy(alpha = 0.22f), DjexIceBackground.copy(alpha = 0f)),
                            center = Offset(size.width * 0.85f, size.height * 0.14f),
                            radius = size.width * 0.65f,
                        ),
                    radius = size.width * 0.65f,
                    center = Offset(size.width * 0.85f, size.height * 0.14f),
                )
                // Same technique for the bottom-left glow: on a 400 by 800 px box it centres at
                // (60, 704) with radius 240, starting at a fainter 14% blue.
                drawCircle(
                    brush =
                        Brush.radialGradient(
                            colors = listOf(DjexElectricBlue.copy(alpha = 0.14f), DjexIceBackground.copy(alpha = 0f)),
                            center = Offset(size.width * 0.15f, size.height * 0.88f),
                            radius = size.width * 0.6f,
                        ),
                    radius = size.width * 0.6f,
                    center = Offset(size.width * 0.15f, size.height * 0.88f),
                )
            }
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 32.dp)
            .testTag("offline_notice_overlay"),
        contentAlignment = Alignment.Center,
    ) {
        // The shadow, clip and border all use the same 28 dp rounded shape, so the elevation, the
        // white fill and the 1.5 dp outline follow one outline. The padding is applied last, so it
        // insets the content inside the border.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 420.dp)
                .shadow(
                    elevation = 16.dp,
                    shape = RoundedCornerShape(28.dp),
                )
                .clip(RoundedCornerShape(28.dp))
                .background(DjexFrostWhite)
                .border(
                    width = 1.5.dp,
                    color = DjexBorderSky,
                    shape = RoundedCornerShape(28.dp),
                )
                .padding(horizontal = 24.dp, vertical = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // This 104 dp box is larger than the 92 dp ring inside it, which leaves room for the
            // logo anchored at its bottom-end corner to overlap the ring's edge.
            Box(
                modifier = Modifier.size(104.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The ring is built by clipping, painting the gradient, padding by 3 dp, then
                // clipping again and painting white. The result is a 3 dp blue-to-cyan ring around
                // an 86 dp white disc.
                Box(
                    modifier = Modifier
                        .size(92.dp)
                        .clip(CircleShape)
                        .background(
                            Brush.linearGradient(
                                listOf(DjexElectricBlue, DjexCyanGlow),
                            ),
                        )
                        .padding(3.dp)
                        .clip(CircleShape)
                        .background(DjexFrostWhite),
                    contentAlignment = Alignment.Center,
                ) {
                    // Shows a spinner while the caller reports a reconnect in progress, and the
                    // Wi-Fi-off icon otherwise. The content swaps on each recomposition, with no
                    // transition animation.
                    if (isReconnecting) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(40.dp),
                            color = DjexElectricBlue,
                            strokeWidth = 4.dp,
                            trackColor = DjexSoftSky,
                            strokeCap = StrokeCap.Round,
                        )
                    } else {
                        // `contentDescription` is null, so accessibility services skip this icon
                        // as decorative. The logo beside it and the title text carry the meaning.
                        Icon(
                            imageVector = Icons.Rounded.WifiOff,
                            contentDescription = null,
                            modifier = Modifier.size(44.dp),
                            tint = DjexElectricBlue,
                        )
                    }
                }
                // Declared after the ring, so it draws on top of it. The crop fills the circle,
                // and the 2 dp white border separates the logo from the gradient ring behind it.
                Image(
                    painter = painterResource(R.drawable.djex_app_icon),
                    contentDescription = stringResource(R.string.cd_offline_logo),
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(34.dp)
                        .clip(CircleShape)
                        .border(2.dp, DjexFrostWhite, CircleShape),
                    contentScale = ContentScale.Crop,
                )
            }

            Spacer(modifier = Modifier.height(18.dp))

            // `RoundedCornerShape(50)` takes a percentage, so the corners are half the height and
            // the badge has fully round ends whatever its text length.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(DjexSoftSky)
                    .padding(horizontal = 14.dp, vertical = 5.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    text = stringResource(R.string.offline_badge),
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.1.sp,
                    ),
                    color = DjexElectricBlue,
                )
            }

            Spacer(modifier = Modifier.height(14.dp))

            // Only the title reacts to `isReconnecting`; the subtitle and badge below stay the
            // same in both states.
            Text(
                text =
                    if (isReconnecting) {
                        stringResource(R.string.offline_reconnecting)
                    } else {
                        stringResource(R.string.offline_title)
                    },
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center,
                color = DjexDeepNavy,
            )

            Spacer(modifier = Modifier.height(10.dp))

            // Uses the theme's `onSurfaceVariant` rather than one of the fixed palette colours
            // used elsewhere, so its colour follows the active theme.
            Text(
                text = stringResource(R.string.offline_subtitle),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            Spacer(modifier = Modifier.height(26.dp))

            // Hands the click straight to `onRetryClick`; any reconnect work and the switch to
            // `isReconnecting` happen in the caller. The `offline_retry_button` test tag lets UI
            // tests find it.
            Button(
                onClick = onRetryClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .testTag("offline_retry_button"),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = DjexElectricBlue,
                    contentColor = DjexFrostWhite,
                ),
            ) {
                Text(
                    text = stringResource(R.string.offline_retry),
                    style = MaterialTheme.typography.labelLarge,
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            // The secondary action uses the theme's default outlined-button colours and is 48 dp
            // tall against the primary button's 52 dp, which keeps the retry action visually
            // dominant.
            OutlinedButton(
                onClick = onOpenNetworkSettings,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .testTag("offline_settings_button"),
                shape = RoundedCornerShape(16.dp),
            ) {
                Text(
                    text = stringResource(R.string.offline_network_settings),
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

/**
 * Shows a gradient pill with the "online" message, and animates it in and out whenever `visible`
 * changes. The caller decides where it sits and when to hide it.
 */
@Composable
fun ReconnectedStatusPill(
    visible: Boolean,
    modifier: Modifier = Modifier,
) {
    // In `slideInVertically { -it }`, the lambda receives the pill's full height and returns its
    // negative. A 40 px tall pill therefore starts 40 px above its slot and slides down while
    // fading in. The exit reverses this path while fading out.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = slideInVertically { -it } + fadeIn(),
        exit = slideOutVertically { -it } + fadeOut(),
    ) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(
                    Brush.horizontalGradient(
                        listOf(DjexElectricBlue, DjexCyanGlow),
                    ),
                )
                .padding(horizontal = 14.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // White text sits on the blue-to-cyan gradient, which matches the retry button's
            // white-on-blue colouring in the overlay.
            Text(
                text = stringResource(R.string.online_banner_message),
                style = MaterialTheme.typography.labelLarge,
                color = DjexFrostWhite,
            )
        }
    }
}
