/*
 * Draws a transient status toast card plus confirm and prompt dialogs, all in the app's own
 * colors. The toast takes a nullable message: a non-null value slides the card in, and null slides
 * it out. A remembered copy of the last message keeps the card filled while it leaves. The message
 * type picks an icon, tint, badge fill and border color through one destructured Quad. Neither
 * dialog decides when it appears or closes; the caller shows each one and must stop composing it
 * from onConfirm or onDismiss.
 */
package com.telbenex.exchange.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.WifiOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telbenex.exchange.ui.theme.DjexBorderSky
import com.telbenex.exchange.ui.theme.DjexCoralContainer
import com.telbenex.exchange.ui.theme.DjexCoralError
import com.telbenex.exchange.ui.theme.DjexDeepNavy
import com.telbenex.exchange.ui.theme.DjexElectricBlue
import com.telbenex.exchange.ui.theme.DjexFrostWhite
import com.telbenex.exchange.ui.theme.DjexOfflineWarning
import com.telbenex.exchange.ui.theme.DjexOfflineWarningContainer
import com.telbenex.exchange.ui.theme.DjexSoftSky
import com.telbenex.exchange.ui.theme.DjexSuccessContainer
import com.telbenex.exchange.ui.theme.DjexSuccessGreen

/**
 * Nothing here hides the toast after a delay, so it stays on screen until the caller passes null.
 * Any timing has to come from the caller.
 */
@Composable
fun DjexCustomToast(
    toast: DjexToastMessage?,
    modifier: Modifier = Modifier
) {
    // The last shown toast stays on screen while the exit animation runs after toast turns null.
    var lastToast by remember { mutableStateOf(toast) }
    // If a new toast replaces the old one with no null in between, visible stays true. lastToast
    // updates in place, so the card swaps its content without replaying the enter animation.
    if (toast != null) lastToast = toast

    // Both slides move by half the card's own height, and both fades end before the slides do. For
    // example, a 60 px tall card enters from 30 px below its resting place over 180 ms, and it
    // reaches full opacity at 160 ms. Exit mirrors this by sliding downward.
    AnimatedVisibility(
        visible = toast != null,
        modifier = modifier.padding(horizontal = 20.dp, vertical = 18.dp),
        enter = slideInVertically(
            animationSpec = tween(durationMillis = 180),
            initialOffsetY = { it / 2 }
        ) + fadeIn(animationSpec = tween(durationMillis = 160)),
        exit = slideOutVertically(
            animationSpec = tween(durationMillis = 180),
            targetOffsetY = { it / 2 }
        ) + fadeOut(animationSpec = tween(durationMillis = 160))
    ) {
        // AnimatedVisibility keeps this content composed while the exit animation runs after toast
        // turns null, so it shows the last toast instead.
        val currentToast = lastToast ?: return@AnimatedVisibility

        // Because this when is an expression with no else branch, a new DjexToastType value won't
        // compile until it gets a branch here.
        val (icon, iconTint, containerColor, borderColor) = when (currentToast.type) {
            // Success and Error derive their border from the tint at 45% alpha. Warning uses 50%.
            DjexToastType.Success -> Quad(
                first = Icons.Rounded.CheckCircle,
                second = DjexSuccessGreen,
                third = DjexSuccessContainer,
                fourth = DjexSuccessGreen.copy(alpha = 0.45f)
            )

            // Warning always uses the offline icon, whatever the message text says.
            DjexToastType.Warning -> Quad(
                first = Icons.Rounded.WifiOff,
                second = DjexOfflineWarning,
                third = DjexOfflineWarningContainer,
                fourth = DjexOfflineWarning.copy(alpha = 0.50f)
            )

            DjexToastType.Error -> Quad(
                first = Icons.Rounded.ErrorOutline,
                second = DjexCoralError,
                third = DjexCoralContainer,
                fourth = DjexCoralError.copy(alpha = 0.45f)
            )

            // Info is the only type whose border is a fixed theme color rather than a faded copy
            // of its tint.
            DjexToastType.Info -> Quad(
                first = Icons.Rounded.Info,
                second = DjexElectricBlue,
                third = DjexSoftSky,
                fourth = DjexBorderSky
            )
        }

        val toastShape = RoundedCornerShape(18.dp)
        // The border and the Surface share toastShape, so the border follows the clipped edge.
        // Width stays between 180 and 380 dp whatever the text length.
        Surface(
            modifier = Modifier
                .widthIn(min = 180.dp, max = 380.dp)
                .border(
                    width = 1.25.dp,
                    color = borderColor,
                    shape = toastShape
                )
                .testTag("djex_custom_toast"),
            shape = toastShape,
            color = DjexFrostWhite,
            tonalElevation = 4.dp,
            shadowElevation = 10.dp
        ) {
            // The padding sits inside the Surface, so it adds to the card's measured width within
            // the 180 to 380 dp bounds.
            Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The badge is clipped before the background is drawn, so the fill is a circle
                // rather than a square.
                Box(
                    modifier = Modifier
                        .size(30.dp)
                        .clip(CircleShape)
                        .background(containerColor),
                    contentAlignment = Alignment.Center
                ) {
                    // The 18 dp icon sits inside the 30 dp badge, leaving 6 dp on each side. Its
                    // null contentDescription makes it decorative, so accessibility services read
                    // only the text.
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = iconTint
                    )
                }

                // This 10 dp gap separates the badge from the text.
                Spacer(modifier = Modifier.width(10.dp))

                // Text beyond three lines is cut with an ellipsis. Because the card's width is
                // capped at 380 dp, a long message is truncated rather than making the card
                // taller.
                Text(
                    text = currentToast.text,
                    color = DjexDeepNavy,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontWeight = FontWeight.SemiBold
                    )
                )
            }
        }
    }
}

/**
 * Only the OK button calls onConfirm. Cancel, the back button and a tap outside all call
 * onDismiss, so the caller can't tell these three apart.
 */
@Composable
fun DjexJsConfirmDialog(
    message: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // The AlertDialog calls onDismissRequest for a back press or an outside tap, but it does not
    // remove itself. It stays open until the caller stops composing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = "Confirm",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)
            )
        },
        text = {
            Text(
                text = message,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        },
        shape = RoundedCornerShape(24.dp),
        containerColor = DjexFrostWhite,
        titleContentColor = DjexDeepNavy,
        textContentColor = DjexDeepNavy,
        confirmButton = {
            Button(
                modifier = Modifier.testTag("js_confirm_ok_button"),
                onClick = onConfirm,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = DjexElectricBlue,
                    contentColor = DjexFrostWhite
                )
            ) { Text("OK") }
        },
        dismissButton = {
            TextButton(
                modifier = Modifier.testTag("js_confirm_cancel_button"),
                onClick = onDismiss
            ) { Text("Cancel") }
        }
    )
}

/**
 * This works like the confirm dialog but adds an editable single-line field. onConfirm receives
 * the field's current text.
 */
@Composable
fun DjexJsPromptDialog(
    message: String,
    defaultValue: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // The state is keyed on defaultValue, so if the caller passes a different default while the
    // dialog is open, the typed text is replaced by that default. Plain remember keeps edits
    // across recompositions but not across activity recreation.
    var inputValue by remember(defaultValue) { mutableStateOf(defaultValue) }

    // Only Submit hands text back. It sends the field exactly as it stands, which may be an empty
    // string if the user cleared it. Dismiss paths send nothing.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = "Prompt",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)
            )
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The message is shown above the field and takes the on-surface-variant color from
                // the theme.
                Text(
                    text = message,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                // This 12 dp gap separates the message from the input field.
                Spacer(modifier = Modifier.height(12.dp))
                // With singleLine set, the Enter key does not insert a newline, so the value
                // passed to onConfirm holds no line breaks typed by the user.
                OutlinedTextField(
                    value = inputValue,
                    onValueChange = { inputValue = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("js_prompt_input"),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
            }
        },
        shape = RoundedCornerShape(24.dp),
        containerColor = DjexFrostWhite,
        titleContentColor = DjexDeepNavy,
        textContentColor = DjexDeepNavy,
        confirmButton = {
            Button(
                modifier = Modifier.testTag("js_prompt_ok_button"),
                onClick = { onConfirm(inputValue) },
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = DjexElectricBlue,
                    contentColor = DjexFrostWhite
                )
            ) { Text("Submit") }
        },
        dismissButton = {
            TextButton(
                modifier = Modifier.testTag("js_prompt_cancel_button"),
                onClick = onDismiss
            ) { Text("Cancel") }
        }
    )
}

/** Four values destructured at once: the toast's icon, icon tint, badge background and border. */
private data class Quad<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)
