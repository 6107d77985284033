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
val DawBackground = Color(0xFF1A1A1E)
val DawSurface = Color(0xFF252528)
val DawSurfaceVar = Color(0xFF2F2F34)
val DawBorder = Color(0xFF3D3D42)
val DawPrimary = Color(0xFF4A90D9)
val DawTempoAccent = Color(0xFF3DC9B0)
val DawAccent = Color(0xFF5AA87A)
val DawChordAccent = Color(0xFFCC77BB)
val DawOnSurface = Color(0xFFCCCCCC)
val DawOnBackground = Color(0xFFE0E0E0)

val ChordBlockColor = Color(0xFF3D2648)
/**
 * Same value as DawChordAccent.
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
    primary = DawPrimary,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF1E3A5F),
    background = DawBackground,
    onBackground = DawOnBackground,
    surface = DawSurface,
    onSurface = DawOnSurface,
    surfaceVariant = DawSurfaceVar,
    outline = DawBorder,
)

@Composable
fun CountInStudioTheme(content: @Composable () -> Unit) {
    // Content sits in a full-size Surface painted DawBackground, so uncovered areas show the app
    // background.
    MaterialTheme(
        colorScheme = AppColorScheme,
        content = { Surface(modifier = Modifier.fillMaxSize(), color = DawBackground, content = content) },
    )
}
