package com.example.introclickchord.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import com.example.introclickchord.model.UiState

// ── Touch tap on click-VELOCITIES track and on empty song row ───────
/**
 * Two-track tap model:
 *  - Tap on click-VELOCITIES row → [onClickVelocitiesTap].
 *  - Tap on the song row → if no song is loaded or loading, [onLoadSong].
 *  - Otherwise do nothing.
 */
internal suspend fun PointerInputScope.detectSongClickGestures(
    clickTrackY: Float,
    clickH: Float,
    onClickVelocitiesTap: () -> Unit,
    songTrackY: Float,
    songH: Float,
    state: UiState,
    onLoadSong: () -> Unit,
) {
    detectTapGestures { pos: Offset ->
        if (pos.y in (clickTrackY - 8f)..(clickTrackY + clickH + 8f)) {
            // Checked first, so where the padded click and song bands overlap, the click row wins.
            onClickVelocitiesTap()
        } else if (pos.y in (songTrackY - 8f)..(songTrackY + songH + 8f)) {
            // A tap on a loaded song or one still loading does nothing, so repeat taps never start
            // a second load.
            if (state.songUri == null && !state.isSongLoading) onLoadSong()
        }
    }
}
