/*
 * Shows a modal mixer panel with one level slider each for the song, the click and the chord.
 * MixerDialog reads the current positions from UiState and gives each row to MixerChannel, which
 * pairs a fixed-width label with a Slider. No slider value is stored here: each drag reports
 * through that row's own callback, and the thumb moves only once the caller writes the new value
 * back into UiState. The Material3 Slider used here has a default range of 0f to 1f.
 */
package com.example.introclickchord.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.introclickchord.model.UiState
import com.example.introclickchord.ui.theme.dawBorder
import com.example.introclickchord.ui.theme.dawChordAccent
import com.example.introclickchord.ui.theme.dawOnBackground
import com.example.introclickchord.ui.theme.dawOnSurface
import com.example.introclickchord.ui.theme.dawPrimary
import com.example.introclickchord.ui.theme.dawSurface

@Composable
fun MixerDialog(
    state: UiState,
    onClickSlider: (Float) -> Unit,
    onChordSlider: (Float) -> Unit,
    onSongSlider: (Float) -> Unit,
    onDismiss: () -> Unit,
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Modifier order matters: clip comes before background so the fill gets rounded corners.
        // The border reuses the same shape so the outline matches. Padding comes last so the
        // content sits inside the border.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.72f)
                .clip(RoundedCornerShape(18.dp))
                .background(dawSurface)
                .border(1.dp, dawBorder, RoundedCornerShape(18.dp))
                .padding(horizontal = 28.dp, vertical = 22.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "Mixer",
                    modifier = Modifier.padding(bottom = 4.dp),
                    color = dawOnBackground,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.2.sp,
                )
                // Rows show as Song, Click, Chord, which is not the order of the callback
                // parameters, so check each label-callback pair when editing; only Chord uses the
                // accent colour.
                MixerChannel("Song", state.songSlider, dawPrimary, onSongSlider)
                MixerChannel("Click", state.clickSlider, dawPrimary, onClickSlider)
                MixerChannel("Chord", state.chordSlider, dawChordAccent, onChordSlider)
            }
        }
    }
}

@Composable
private fun MixerChannel(label: String, sliderValue: Float, trackColor: Color, onSliderChange: (Float) -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The fixed 44 dp label width makes every slider start at the same x position, whatever
        // the label length.
        Text(label, fontSize = 12.sp, fontWeight = FontWeight.Medium,
            color = dawOnSurface, modifier = Modifier.width(44.dp))
        // weight(1f) from RowScope gives the slider all the width left after the label and the
        // spacing.
        Slider(
            value = sliderValue, onValueChange = onSliderChange,
            modifier = Modifier.weight(1f),
            colors = SliderDefaults.colors(
                thumbColor = trackColor,
                activeTrackColor = trackColor,
                inactiveTrackColor = dawBorder,
            ),
        )
    }
}
