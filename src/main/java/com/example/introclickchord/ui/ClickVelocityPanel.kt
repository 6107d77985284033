/*
 * Shows a modal dialog with one vertical slider per entry in the velocities list, side by side,
 * under a title. The dialog keeps no state of its own: each slider turns a touch into a fraction
 * from 0 to 1 and reports it through onVelocityChange with the slider's index. A slider only moves
 * once the caller updates the list and recomposes. The first slider is drawn with the accent
 * treatment and the others are dimmed.
 */
package com.example.introclickchord.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.introclickchord.ui.theme.dawBorder
import com.example.introclickchord.ui.theme.dawOnBackground
import com.example.introclickchord.ui.theme.dawOnSurface
import com.example.introclickchord.ui.theme.dawSurface
import com.example.introclickchord.ui.theme.dawTempoAccent

// ─────────────────────────────────────────────────────────────
// Dialog — vertical velocity sliders, one per click, modal.
// ─────────────────────────────────────────────────────────────

@Composable
fun ClickVelocityDialog(
    velocities: List<Float>,
    onVelocityChange: (Int, Float) -> Unit,
    onDismiss: () -> Unit
) {
    // Turning off the platform default width lets the dialog shrink or grow to fit the row of
    // sliders, and any outside dismissal goes only to onDismiss.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Box(
            contentAlignment = Alignment.TopStart,
            modifier = Modifier
                .clip(RoundedCornerShape(18.dp))
                .background(dawSurface)
                .border(1.dp, dawBorder, RoundedCornerShape(18.dp))
                .padding(horizontal = 28.dp, vertical = 20.dp)
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Text(
                    "Click Velocities",
                    color      = dawOnBackground,
                    fontSize   = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.2.sp
                )

                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment     = Alignment.Bottom
                ) {
                    // Each slider's callback captures its own index, so a change on the third
                    // slider arrives as index 2. Its visible label is one-based, and an empty list
                    // leaves only the title.
                    velocities.forEachIndexed { idx, velocity ->
                        VerticalVelocitySlider(
                            velocity  = velocity,
                            label     = (idx + 1).toString(),
                            accentOn  = idx == 0,
                            onChange  = { onVelocityChange(idx, it) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Single vertical velocity slider with a value label at top and
 * an index label below the track.
 */
@Composable
private fun VerticalVelocitySlider(
    velocity: Float,
    label: String,
    accentOn: Boolean,
    onChange: (Float) -> Unit
) {
    // Only the accented slider uses the full accent colour; the others use it at 65% opacity.
    val activeColor = if (accentOn) dawTempoAccent else dawTempoAccent.copy(alpha = 0.65f)
    val trackColor  = Color(0xFF2A2A3A)
    val trackWidth  = 36.dp
    val trackHeight = 140.dp

    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The value reads as a whole percentage, truncated rather than rounded, so 0.678 shows as
        // 67.
        Text(
            text       = (velocity * 100).toInt().toString(),
            color      = activeColor,
            fontSize   = 10.sp,
            fontWeight = FontWeight.Medium
        )

        Box(
            contentAlignment = Alignment.TopStart,
            modifier = Modifier
                .width(trackWidth)
                .height(trackHeight)
                .pointerInput(Unit) {
                    // Height is measured downward in pixels, so the touch height is flipped: the
                    // top edge gives 1 and the bottom gives 0. For example, y = 35 on a 140 px box
                    // gives 1 - 0.25 = 0.75. Clamping keeps drags that leave the box within 0 to
                    // 1.
                    detectDragGestures(
                        onDragStart = { offset ->
                            onChange((1f - offset.y / size.height).coerceIn(0f, 1f))
                        },
                        onDrag = { change, _ ->
                            val frac = (1f - change.position.y / size.height).coerceIn(0f, 1f)
                            onChange(frac)
                        }
                    )
                }
                .pointerInput(Unit) {
                    // A separate tap detector lets a single touch without movement set the value
                    // using the same mapping as dragging.
                    detectTapGestures { offset ->
                        onChange((1f - offset.y / size.height).coerceIn(0f, 1f))
                    }
                }
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                val cx     = size.width / 2f
                // The track ends are inset by 10 px from the top and bottom of the box.
                val top    = 10f
                val bottom = size.height - 10f
                // Velocity 1 puts the knob at the top inset and 0 at the bottom inset. With a 140
                // px canvas, top is 10 and bottom is 130, so velocity 0.25 gives 10 + 120 × 0.75 =
                // 100.
                val knobY  = top + (bottom - top) * (1f - velocity)

                drawLine(
                    color       = trackColor,
                    start       = Offset(cx, top),
                    end         = Offset(cx, bottom),
                    strokeWidth = 8f,
                    cap         = StrokeCap.Round
                )
                // The coloured fill runs from the knob down to the bottom and is skipped at zero,
                // leaving only the grey track and knob.
                if (velocity > 0f) {
                    drawLine(
                        color       = activeColor,
                        start       = Offset(cx, knobY),
                        end         = Offset(cx, bottom),
                        strokeWidth = 8f,
                        cap         = StrokeCap.Round
                    )
                }
                // A light 11 px disc sits behind a 7 px disc in the slider colour, so the knob
                // shows as a ring around a coloured core.
                drawCircle(color = Color(0xFFDDDDEE), radius = 11f, center = Offset(cx, knobY))
                drawCircle(color = activeColor, radius = 7f, center = Offset(cx, knobY))
            }
        }

        // The index label is bold and brighter only on the accented slider, matching its
        // full-strength colour.
        Text(
            text       = label,
            color      = if (accentOn) dawOnBackground else dawOnSurface,
            fontSize   = 11.sp,
            fontWeight = if (accentOn) FontWeight.Bold else FontWeight.Normal
        )
    }
}
