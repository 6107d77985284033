package com.example.introclickchord.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

// ── Touch-drag edit of song offset ─────────────────────────────────────────────────
/**
 * Drag gesture on the song track:
 *  - Starting inside [songTrackY - 8, songTrackY + songH + 8] and no further left
 *    than 24 px before the song start → dragging reports a new song offset
 *    (in beats) through [latestCallback].
 *  - Starting anywhere else → the drag is ignored.
 *
 * [dragRef] holds the start beat under the finger, the song offset at drag start
 * and an "active" flag (1f while dragging the song).
 */
internal suspend fun PointerInputScope.detectSongDragGestures(
    songTrackY: Float,
    songH: Float,
    dragRef: FloatArray,
    latestPxPerBeat: State<Float>,
    latestMidX: State<Float>,
    latestTotalIntroBeats: State<Float>,
    latestSongOffset: State<Float>,
    latestCallback: State<(Float) -> Unit>,
) {
    detectDragGestures(
        onDragStart = { pos ->
            val pxB = latestPxPerBeat.value
            val midX = latestMidX.value
            val totalBeats = latestTotalIntroBeats.value
            val songStartPx = midX + (latestSongOffset.value - totalBeats) * pxB
            if (pos.y in (songTrackY - 8f)..(songTrackY + songH + 8f) && pos.x >= songStartPx - 24f) {
                // Stored in beats, not pixels, so onDrag can subtract it from the finger's current
                // beat.
                dragRef[0] = pos.x / pxB
                dragRef[1] = latestSongOffset.value
                dragRef[2] = 1f
            } else {
                // Cleared so a drag starting off the song never reuses the active flag from an
                // earlier drag.
                dragRef[2] = 0f
            }
        },
        onDragEnd = { dragRef[2] = 0f },
        onDragCancel = { dragRef[2] = 0f },
        onDrag = { change, _ ->
            if (dragRef[2] == 1f) {
                val pxB = latestPxPerBeat.value
                // The offset moves by the beats the finger has travelled. Example: pxB 20, drag
                // started at x 100 (beat 5) with offset 2; at x 160 (beat 8) the new offset is 5.
                val newOff = dragRef[1] + ((change.position.x / pxB) - dragRef[0])
                latestCallback.value(newOff)
            }
        },
    )
}
