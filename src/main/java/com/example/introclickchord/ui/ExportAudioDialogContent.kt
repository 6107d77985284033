/*
 * Draws the export choices as a plain rounded panel without its own dialog window, so the caller
 * decides how it is hosted and when it closes. ExportAudioDialogContent lays out a title, three
 * rows built by ExportOption and a Cancel button. It forwards each tap to one callback and
 * remembers nothing. ExportOption turns a title, subtitle, badge text and badge colour into one
 * clickable row, so adding a format means one more call with its own callback.
 */
package com.example.introclickchord.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.introclickchord.ui.theme.dawBorder
import com.example.introclickchord.ui.theme.dawOnBackground
import com.example.introclickchord.ui.theme.dawOnSurface
import com.example.introclickchord.ui.theme.dawSurface
import com.example.introclickchord.ui.theme.dawSurfaceVar
import com.example.introclickchord.ui.theme.dawAccent

// Content of the export audio dialog: one option per export format, then a cancel button.
@Composable
internal fun ExportAudioDialogContent(
    onExportStandardMp3: () -> Unit,
    onExportHighMp3: () -> Unit,
    onExportWav: () -> Unit,
    onDismiss: () -> Unit
) {
    // Clip comes before background so the fill follows the rounded corners, and the border reuses
    // the same shape so its outline matches. Padding comes last so it sits inside the border. The
    // dialog takes 80% of the available width.
    androidx.compose.foundation.layout.Box(
        modifier = Modifier
            .fillMaxWidth(0.8f)
            .clip(RoundedCornerShape(18.dp))
            .background(dawSurface)
            .border(1.dp, dawBorder, RoundedCornerShape(18.dp))
            .padding(horizontal = 24.dp, vertical = 20.dp)
    ) {
        // Together with the title's 6.dp bottom padding, the title and the first option end up
        // 12.dp apart.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The title is small, semi-bold and letter-spaced, styled like a section label rather
            // than a large heading.
            Text(
                text = "Export Audio",
                color = dawOnBackground,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.2.sp,
                modifier = Modifier.padding(bottom = 6.dp)
            )
            // The free option's badge uses the theme accent colour, while the two PRO rows share
            // one fixed colour.
            ExportOption(
                title = "MP3 128 kbps",
                subtitle = "Standard Quality",
                badge = "FREE",
                badgeColor = dawAccent,
                onClick = onExportStandardMp3
            )
            // The PRO badge only labels the row. Nothing here checks status, and the tap goes
            // straight to onExportHighMp3.
            ExportOption(
                title = "MP3 320 kbps",
                subtitle = "High Quality",
                badge = "PRO",
                badgeColor = Color(0xFFE8B84B),
                onClick = onExportHighMp3
            )
            // This row works the same way, routed to onExportWav.
            ExportOption(
                title = "WAV 16-bit PCM",
                subtitle = "Studio Quality",
                badge = "PRO",
                badgeColor = Color(0xFFE8B84B),
                onClick = onExportWav
            )
            // With the column's 6.dp spacing on each side, this leaves 6 + 4 + 6 = 16.dp between
            // the WAV option and Cancel.
            Spacer(Modifier.height(4.dp))
            // Cancel sits at the column's end edge and only calls onDismiss.
            TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
                // At 12.sp, Cancel stays smaller than the option titles at 13.sp.
                Text("Cancel", fontSize = 12.sp)
            }
        }
    }
}

/**
 * Builds one option row, with the labels at the start, the badge at the end and the whole row as a
 * single tap target. The badge has no handler of its own, so tapping it calls the row's onClick.
 */
@Composable
private fun ExportOption(title: String, subtitle: String, badge: String, badgeColor: Color, onClick: () -> Unit) {
    // The clip comes before background and clickable so the fill and ripple stay inside the
    // rounded corners. Padding comes after clickable, so the padded area is part of the touch
    // target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(dawSurfaceVar)
            .border(1.dp, dawBorder, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // SpaceBetween on the row pushes this label column to the start and the badge to the end.
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The title is 13.sp semi-bold and sits 2.dp above an 11.sp subtitle in the on-surface
            // colour.
            Text(title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = dawOnBackground)
            Text(subtitle, fontSize = 11.sp, color = dawOnSurface)
        }
        // A single color drives the badge: the fill is that color at 18% alpha and the border and
        // text use it at full strength.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(4.dp))
                .background(badgeColor.copy(alpha = 0.18f))
                .border(1.dp, badgeColor, RoundedCornerShape(4.dp))
                .padding(horizontal = 7.dp, vertical = 3.dp),
        ) {
            // The badge text is 10.sp with 0.8.sp letter spacing. The 7.dp and 3.dp padding above
            // sets the size of the pill around it.
            Text(badge, fontSize = 10.sp, fontWeight = FontWeight.Bold, color = badgeColor, letterSpacing = 0.8.sp)
        }
    }
}
