/*
 * Shows two scrolling rows of choice buttons, one for the chord type and one for the click sound,
 * both read from UiState. Tapping a button hands its value to the caller, which stores the choice.
 * Click types that use a user slot take their label from state.userClickSlots. A slot with no
 * audio URI shows "+ Custom", and tapping it calls onPickSlot with the slot index instead of
 * selecting it.
 */
package com.example.introclickchord.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.introclickchord.model.ChordType
import com.example.introclickchord.model.ClickType
import com.example.introclickchord.model.UiState

// Chord voicing and click sound. An empty user slot asks for an audio file instead of being chosen.
@Composable
fun TypeBar(
    state: UiState,
    onSetChordType: (ChordType) -> Unit,
    onSetClickType: (ClickType) -> Unit,
    onPickSlot: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            PanelLabel("CHORD")
            ChordType.entries.forEach { type ->
                PanelButton(type.display, selected = type == state.chordType) { onSetChordType(type) }
            }
        }
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            PanelLabel("CLICK")
            // state.visibleClickTypes() decides which click types get a button and in what order.
            state.visibleClickTypes().forEach { type ->
                val slot = state.userClickSlots.getOrNull(type.userSlotIndex)
                // getOrNull gives null for an index past the end of the slot list, so a user-slot
                // type with no stored slot counts as empty, the same as a slot with a null URI.
                val empty = type.isUserSlot && slot?.uri == null
                // The cases are checked in order. An empty user slot shows "+ Custom", any other
                // type that finds a slot shows that slot's name, and the rest show their own
                // display text.
                val label = when {
                    empty -> "+ Custom"
                    slot != null -> slot.name
                    else -> type.display
                }
                // Selection only compares the type with state.clickType, so an empty slot could
                // still show as selected if the state already holds it.
                PanelButton(label, selected = type == state.clickType) {
                    // Tapping an empty slot leaves the click type unchanged and only asks for a
                    // file for slot userSlotIndex.
                    if (empty) onPickSlot(type.userSlotIndex) else onSetClickType(type)
                }
            }
        }
    }
}
