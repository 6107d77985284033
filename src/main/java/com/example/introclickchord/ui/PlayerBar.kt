/*
 * Lays out the transport row as five PanelButtons in one horizontal line, each forwarding its tap
 * to a caller callback. Only the play and export labels read UiState, so the bar changes only when
 * the caller supplies a new state.
 */
package com.example.introclickchord.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.introclickchord.model.UiState

// Play/stop, mixer, export, and the PRO unlock and restore buttons.
@Composable
fun PlayerBar(
    state: UiState,
    onStartStop: () -> Unit,
    onMixerClicked: () -> Unit,
    onExportClicked: () -> Unit,
    onUpgradeClicked: () -> Unit,
    onRestorePurchases: () -> Unit,
    spacingBelowPlayer: Dp,
) {
    // spacingBelowPlayer is added under the row as extra bottom padding, separate from the fixed
    // 12.dp horizontal padding.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp).padding(bottom = spacingBelowPlayer),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // While playing, the button reads Stop and is drawn selected. The single onStartStop
        // callback handles both directions.
        PanelButton(if (state.isPlaying) "Stop" else "Play", selected = state.isPlaying, onClick = onStartStop)
        PanelButton("Mixer", onClick = onMixerClicked)
        // Only the label changes while exporting. The button stays clickable and still calls
        // onExportClicked.
        PanelButton(if (state.isExporting) "Exporting…" else "Export", onClick = onExportClicked)
        PanelButton("PRO", onClick = onUpgradeClicked)
        PanelButton("Restore", onClick = onRestorePurchases)
    }
}
