/*
 * Shows a modal bottom sheet in which a page's file input picks its source: camera, gallery or any
 * file. The sheet keeps no state and closes nothing by itself. Each row just calls the caller's
 * callback, so the caller must both remove the sheet and answer the page. UploadOption draws each
 * tappable row from an icon and two string resource ids.
 */
package com.telbenex.exchange.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telbenex.exchange.R
import com.telbenex.exchange.ui.theme.DjexDeepNavy
import com.telbenex.exchange.ui.theme.DjexElectricBlue
import com.telbenex.exchange.ui.theme.DjexFrostWhite
import com.telbenex.exchange.ui.theme.DjexSoftSky

/**
 * Upload chooser for a page's file input. Each option calls its callback; Cancel, a back press
 * or a swipe down calls onDismiss.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FileUploadSheet(
    onUseCamera: () -> Unit,
    onChoosePhoto: () -> Unit,
    onChooseFile: () -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded opens the sheet at full height in one step, so no half-open stop hides
    // the lower rows.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = DjexFrostWhite,
    ) {
        // navigationBarsPadding sits outside the scroll, so the rows never slide under the system
        // navigation bar, while the inner padding scrolls with the content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                // Scrolls on short screens, so Cancel and every option stay reachable.
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = stringResource(R.string.upload_sheet_title),
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.SemiBold),
                color = DjexDeepNavy,
            )
            Text(
                text = stringResource(R.string.upload_sheet_subtitle),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Adds to the column's 10 dp spacing on both sides, so the gap between subtitle and
            // first option is 10 + 4 + 10 = 24 dp, wider than the 10 dp between rows.
            Spacer(modifier = Modifier.height(4.dp))
            // Rows keep a fixed order: camera, gallery, files. Each passes its callback on
            // untouched, so one tap calls it once and the sheet stays up until the caller takes it
            // away.
            UploadOption(Icons.Rounded.PhotoCamera, R.string.upload_option_camera, R.string.upload_option_camera_desc, onUseCamera)
            UploadOption(Icons.Rounded.Image, R.string.upload_option_gallery, R.string.upload_option_gallery_desc, onChoosePhoto)
            UploadOption(Icons.Rounded.AttachFile, R.string.upload_option_files, R.string.upload_option_files_desc, onChooseFile)
            // Only this button is centered; the option rows fill the width.
            TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text(stringResource(R.string.upload_cancel))
            }
        }
    }
}

/**
 * Draws one option: a tinted icon in a 40 dp circle, then the title over its description, both
 * read from the given string resource ids; the whole row is the tap target.
 */
@Composable
private fun UploadOption(icon: ImageVector, titleRes: Int, descriptionRes: Int, onClick: () -> Unit) {
    // Modifier order matters here: clip before clickable keeps the press ripple inside the 16 dp
    // corners, and padding comes last so it insets only the content while the tap area and fill
    // cover the whole row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .background(DjexSoftSky.copy(alpha = 0.5f))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative: the title beside it names the option.
        Box(
            modifier = Modifier.size(40.dp).clip(CircleShape).background(DjexSoftSky),
            contentAlignment = Alignment.Center,
        ) {
            Icon(imageVector = icon, contentDescription = null, tint = DjexElectricBlue)
        }
        Spacer(modifier = Modifier.width(14.dp))
        Column {
            Text(
                text = stringResource(titleRes),
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
                color = DjexDeepNavy,
            )
            // Takes the theme's onSurfaceVariant rather than a palette constant, unlike the title.
            Text(
                text = stringResource(descriptionRes),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
