package com.example.introclickchord.ui.theme

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Not referenced in this file; kept for the screens that draw the timeline.
 */
val dawBackground = Color(0xFF1A1A1E)
val dawSurface = Color(0xFF252528)
val dawSurfaceVar = Color(0xFF2F2F34)
val dawBorder = Color(0xFF3D3D42)
val dawPrimary = Color(0xFF4A90D9)
val dawTempoAccent = Color(0xFF3DC9B0)
val dawAccent = Color(0xFF5AA87A)
val dawChordAccent = Color(0xFFCC77BB)
val dawOnSurface = Color(0xFFCCCCCC)
val dawOnBackground = Color(0xFFE0E0E0)
val dawCyan = Color(0xFF4FC3F7)
val MutedBlue = Color(0xFF3A5F8A)

/** Upper bound of the font scale inside dialogs. */
const val MAX_DIALOG_FONT_SCALE = 1.3f
/** Dialog text never grows by more than the window's font scale divided by this ratio. */
const val MIN_DIALOG_SCALE_RATIO = 1f

val ChordBlockColor = Color(0xFF3D2648)
/**
 * Same value as dawChordAccent.
 */
val ChordWaveformColor = Color(0xFFCC77BB)

val SongBlockColor = Color(0xFF2E5240)

val WaveformColor = Color(0xFF7ABFA0)
val PlayheadColor = Color(0xFFFF4444)
val BeatLineColor = Color(0xFF404044)
val MeasureLineColor = Color(0xFF606065)
val MainBeatDot = Color(0xFFFFFFFF)
val OffBeatDot = Color(0xFF777777)
val RulerText = Color(0xFF999999)

/**
 * Only a dark scheme exists. Roles not listed keep the darkColorScheme defaults.
 */
private val AppColorScheme = darkColorScheme(
    primary = dawPrimary,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF1E3A5F),
    background = dawBackground,
    onBackground = dawOnBackground,
    surface = dawSurface,
    onSurface = dawOnSurface,
    surfaceVariant = dawSurfaceVar,
    outline = dawBorder,
)

@Composable
fun CountInStudioTheme(content: @Composable () -> Unit) {
    // Content sits in a full-size Surface painted dawBackground, so uncovered areas show the app
    // background.
    MaterialTheme(
        colorScheme = AppColorScheme,
        content = { Surface(modifier = Modifier.fillMaxSize(), color = dawBackground, content = content) },
    )
}
