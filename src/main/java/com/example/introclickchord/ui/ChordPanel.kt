/*
 * Draws the key controls for the chord panel and defines the small label and button composables
 * that the other panels reuse. ChordPanel keeps no state of its own. It reads the current key from
 * the UiState it is given and reports every change through callbacks, so the shown key moves only
 * when the caller passes back a new state. PanelButton is the shared building block. Its selected
 * flag lets the same button act as a toggle in other rows.
 */
package com.example.introclickchord.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.introclickchord.model.MusicalKey
import com.example.introclickchord.model.UiState
import com.example.introclickchord.ui.theme.dawBorder
import com.example.introclickchord.ui.theme.dawChordAccent
import com.example.introclickchord.ui.theme.dawOnBackground
import com.example.introclickchord.ui.theme.dawOnSurface
import com.example.introclickchord.ui.theme.dawPrimary
import com.example.introclickchord.ui.theme.dawSurfaceVar

// Key of the intro chord: one semitone down or up, and the major/minor switch.
@Composable
fun ChordPanel(
    state: UiState,
    onKeyChange: (MusicalKey) -> Unit,
    onToggleParallel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The column centres its items horizontally, so the label, the arrow row and the mode button
    // stack on one vertical axis 8.dp apart.
    Column(
        modifier = modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        PanelLabel("KEY")
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The next key is worked out from the current state at tap time and handed to
            // onKeyChange. Nothing here stores it, so a second tap before the caller updates state
            // sends the same key again.
            PanelButton("◀") { onKeyChange(state.key.stepDown()) }
            // The key name is the only text read from state, and it uses the accent colour at
            // 22.sp so it stands out between the two arrows.
            Text(state.key.display, color = dawChordAccent, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            PanelButton("▶") { onKeyChange(state.key.stepUp()) }
        }
        // Unlike the arrows, this passes no key. The caller derives the switched key from its own
        // state.
        PanelButton("Major / minor", onClick = onToggleParallel)
    }
}

/**
 * Small label text at 11.sp with 1.2.sp letter spacing, shown above a group of controls such as
 * the key row.
 */
@Composable
internal fun PanelLabel(text: String) {
    Text(text, color = dawOnSurface, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp)
}

// A plain rounded button; a selected one is drawn in the primary colour.
@Composable
internal fun PanelButton(label: String, selected: Boolean = false, onClick: () -> Unit) {
    // Clip comes before background and border so both follow the 7.dp corners. Padding comes after
    // clickable, so the padded area is part of the touch target. The selected flag changes fill,
    // border and text colour together. When it is false, which is the default, the plain surface
    // colours are used.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(7.dp))
            .background(if (selected) dawPrimary.copy(alpha = 0.3f) else dawSurfaceVar)
            .border(1.dp, if (selected) dawPrimary else dawBorder, RoundedCornerShape(7.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // maxLines = 1 stops a longer label from wrapping, so a label change does not alter the
        // button's height.
        Text(
            label,
            color = if (selected) dawOnBackground else dawOnSurface,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}
