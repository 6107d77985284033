/*
 * Draws the tempo, time signature and intro controls from one UiState snapshot. It reports every
 * tap through the callbacks and holds no state of its own, so the new values show only when the
 * caller puts them into the next UiState. The ± buttons send the shown tempo plus or minus one.
 * The metre and intro buttons send the value they stand for. Tap tempo and ×2/÷2 send nothing, so
 * the caller works out those tempos.
 */
package com.example.introclickchord.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.introclickchord.model.TimeSignature
import com.example.introclickchord.model.UiState
import com.example.introclickchord.ui.theme.dawTempoAccent

// Tempo (−/+ one BPM, tap on the number to tap it, ×2/÷2), time signature and intro length.
@Composable
fun TempoPanel(
    state: UiState,
    onTempoChange: (Float) -> Unit,
    onTapTempo: () -> Unit,
    onSetTimeSignature: (TimeSignature) -> Unit,
    onSetIntroMeasures: (Int) -> Unit,
    onModifyTempo: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val tempo = state.tempo
    // Whole tempos drop the decimals and the rest keep one place: 120f shows "120" and 59.5f shows
    // "59.5".
    val tempoText = if (tempo % 1f == 0f) tempo.toInt().toString() else "%.1f".format(tempo)
    Column(
        modifier = modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        PanelLabel("TEMPO")
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The new tempo is passed as is; this panel sets no lower or upper bound.
            PanelButton("−") { onTempoChange(tempo - 1f) }
            // The number itself is the tap-tempo target: each tap calls onTapTempo, which must
            // time the taps, since the panel passes no value.
            Text(
                "$tempoText BPM",
                color = dawTempoAccent,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable(onClick = onTapTempo),
            )
            PanelButton("+") { onTempoChange(tempo + 1f) }
        }
        // The panel does not choose between doubling and halving; onModifyTempo decides and writes
        // the new tempo into the state.
        PanelButton("×2 / ÷2", onClick = onModifyTempo)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // One button per TimeSignature entry, in declaration order; the button equal to
            // state.timeSignature shows as selected.
            TimeSignature.entries.forEach { ts ->
                PanelButton(ts.display, selected = ts == state.timeSignature) { onSetTimeSignature(ts) }
            }
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            PanelLabel("INTRO")
            (1..4).forEach { n ->
                PanelButton("$n", selected = n == state.introMeasures) { onSetIntroMeasures(n) }
            }
        }
    }
}
