package com.example.introclickchord.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import com.example.introclickchord.ui.theme.dawAccent
import com.example.introclickchord.ui.theme.dawBorder
import com.example.introclickchord.ui.theme.dawOnBackground
import com.example.introclickchord.ui.theme.dawSurface

// Content of the export audio dialog: one option per export format, then a cancel button.
@Composable
private fun ExportAudioDialogContent(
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
            Text(
                text = "Export Audio",
                color = dawOnBackground,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.2.sp,
                modifier = Modifier.padding(bottom = 6.dp)
            )
            ExportOption(
                title = "MP3 128 kbps",
                subtitle = "Standard Quality",
                badge = "FREE",
                badgeColor = dawAccent,
                onClick = onExportStandardMp3
            )
            ExportOption(
                title = "MP3 320 kbps",
                subtitle = "High Quality",
                badge = "PRO",
                badgeColor = Color(0xFFE8B84B),
                onClick = onExportHighMp3
            )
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
                Text("Cancel", fontSize = 12.sp)
            }
        }
    }
}
