/*
 * Draws an editing timeline in Compose: a label column beside a canvas that holds a bar ruler and
 * Song, Click and Chord tracks, with zoom buttons on top. Every horizontal position comes from
 * beatX, which pins the intro end at the middle of the track area and scales beats by beatPx
 * (track width over twice the intro beats, times zoom). A LaunchedEffect recomputes livePlayhead
 * on each frame from the play start time and tempo, and the canvas reads it to draw the playhead.
 * A drag that starts on the song block reports new offsets through onSongOffsetChange, and taps on
 * the song or click track call their callbacks. The drag detector keeps its coroutine across
 * recompositions, so it reads geometry through rememberUpdatedState holders.
 */
package com.example.introclickchord.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.introclickchord.R
import com.example.introclickchord.model.UiState
import com.example.introclickchord.ui.theme.BeatLineColor
import com.example.introclickchord.ui.theme.ChordBlockColor
import com.example.introclickchord.ui.theme.ChordWaveformColor
import com.example.introclickchord.ui.theme.dawBackground
import com.example.introclickchord.ui.theme.dawSurface
import com.example.introclickchord.ui.theme.MainBeatDot
import com.example.introclickchord.ui.theme.MeasureLineColor
import com.example.introclickchord.ui.theme.OffBeatDot
import com.example.introclickchord.ui.theme.PlayheadColor
import com.example.introclickchord.ui.theme.RulerText
import com.example.introclickchord.ui.theme.SongBlockColor
import com.example.introclickchord.ui.theme.WaveformColor
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Width of the label column; the canvas box gets the rest of the row, so canvas x 0 is the first
 * pixel right of the labels.
 */
private val LABEL_WIDTH = 68.dp
/**
 * Top band for bar numbers; the label column starts with a spacer of this height and songTop
 * equals it in pixels, which keeps labels level with their tracks.
 */
private val RULER_HEIGHT = 26.dp

/** 3 tracks: Song (waveform) / Click (beat velocities) / Chord (intro block), under a bar ruler.
 *  The intro fills the left half of the track area; the song block starts at the song offset (in beats)
 *  and can be dragged horizontally to change it. */
@Composable
fun TimelineView(
    state: UiState,
    modifier: Modifier = Modifier,
    showHints: Boolean = true,
    onSongOffsetChange: (beats: Float) -> Unit,
    onSongClick: () -> Unit = {},
    onClickClick: () -> Unit = {},
    onChordClick: () -> Unit = {},
    onClickTrackTap: () -> Unit = {},
) {
    val context = LocalContext.current
    // Decoded once thanks to remember; a null result only means the faint logo below the tracks is
    // skipped.
    val bgBitmap = remember {
        BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher_playstore)?.asImageBitmap()
    }
    val density = LocalDensity.current
    val beatsPerBar = state.timeSignature.beatsPerMeasure
    // For example 2 measures of 4/4 give 8 intro beats; this count sets the beat scale and the
    // length of the chord block and click bars.
    val introBeats = state.introMeasures * beatsPerBar

    // One measurer is shared by the ruler numbers, key label, song name and the load prompt.
    val textMeasurer = rememberTextMeasurer()

    // + / − zoom of the timeline (pure view scaling).
    var zoom by remember { mutableStateOf(1f) }
    // Drag scratch: [0] = 1 while the song block is dragged, [1] = offset at drag start, [2] = accumulated x.
    val dragState = remember { floatArrayOf(0f, 0f, 0f) }
    // rememberUpdatedState: the pointerInput lambda is stable (Unit key), so it must hold a fresh ref.
    val currentOffset by rememberUpdatedState(state.songOffsetBeats)
    // Used by the drag detector, whose pointerInput is keyed by Unit and would otherwise keep
    // calling the callback from the first composition.
    val currentOnOffsetChange by rememberUpdatedState(onSongOffsetChange)
    // Live playhead in beats, -1 when hidden; updated per frame by the playback effect.
    var livePlayhead by remember { mutableStateOf(-1f) }
    // Read inside the frame loop, so a tempo change during playback takes effect without
    // restarting the effect.
    val latestTempo by rememberUpdatedState(state.tempo)
    val latestIntroBeats by rememberUpdatedState(introBeats)

    // During playback, derive the elapsed beats from the play start time on every frame.
    val isPlaying = state.isPlaying
    // A new start time restarts the effect below, so the playhead measures from beat 0 again.
    val playStartMs = state.playStartUptimeMs

    // When either key changes, the running coroutine is cancelled, which is the only way the
    // endless frame loop below ends.
    LaunchedEffect(isPlaying, playStartMs) {
        // Stopped playback or a negative start time hides the playhead and leaves no loop running.
        if (!state.isPlaying || state.playStartUptimeMs < 0L) {
            livePlayhead = -1f
            return@LaunchedEffect
        }
        val startMs = state.playStartUptimeMs
        while (true) {
            // Suspends until the next frame, so the loop runs once per frame. Example: at 120 BPM,
            // 1500 ms after the start gives 1.5 s × 2 beats/s = 3 beats; with 8 intro beats the
            // playhead disappears after beat 16, which is 8 s.
            withFrameMillis { ms ->
                val beats = (ms - startMs) / 1000f * (latestTempo / 60f)
                // Hide the playhead once it has run past the intro and its mirrored half.
                livePlayhead = if (beats <= latestIntroBeats * 2f) beats else -1f
            }
        }
    }

    // The constraints give maxWidth and maxHeight, from which both the track heights and the beat
    // scale are derived.
    BoxWithConstraints(modifier = modifier) {
        // Track heights: Song and Click take fixed shares of the space below the ruler, Chord the rest.
        val availableH = (maxHeight - RULER_HEIGHT).coerceAtLeast(0.dp)
        // Example: maxHeight 326dp leaves 300dp, giving Song 144dp, Click 78dp and Chord the
        // remaining 78dp. When space is small the minimums win, so the three heights can add up to
        // more than availableH.
        val songH = (availableH.value * 0.48f).dp.coerceAtLeast(24.dp)
        val clickH = (availableH.value * 0.26f).dp.coerceAtLeast(20.dp)
        val chordH = (availableH - songH - clickH).coerceAtLeast(20.dp)

        // Pixel geometry, y of track boundaries
        val rulerPx = with(density) { RULER_HEIGHT.toPx() }
        val songPx  = with(density) { songH.toPx() }
        val clickPx = with(density) { clickH.toPx() }
        val chordPx = with(density) { chordH.toPx() }
        // Tracks are stacked in pixels below the ruler; chordBot is the bottom of the last track,
        // and the space under it is left for the logo.
        val songTop  = rulerPx
        val clickTop = songTop + songPx
        val chordTop = clickTop + clickPx
        val chordBot = chordTop + chordPx

        // Horizontal geometry: the end of the intro sits in the middle of the track area.
        val trackAreaPx = with(density) { (maxWidth - LABEL_WIDTH).toPx() }
        val introEndX = trackAreaPx / 2f
        // Example: an 800 px track area with 8 intro beats at zoom 1 gives 800 / 16 = 50 px per
        // beat, so the intro fills the left half and the right half shows the next 8 beats; zoom 2
        // gives 100 px per beat.
        val beatPx = trackAreaPx / (introBeats.toFloat() * 2) * zoom      // px per beat
        // These holders let the Unit-keyed drag detector see the current zoom and layout rather
        // than the values from its first composition.
        val latestBeatPx by rememberUpdatedState(beatPx)
        val latestIntroEndX by rememberUpdatedState(introEndX)
        val latestIntroBeatsF by rememberUpdatedState(introBeats.toFloat())
        val latestSongTop by rememberUpdatedState(songTop)
        val latestSongPx by rememberUpdatedState(songPx)
        // Maps a beat to canvas x, with the intro end pinned at introEndX. At zoom 1 beat 0 lands
        // at x = 0. At zoom 2 it lands at -introEndX, so the view keeps the intro end centred and
        // crops its start.
        fun beatX(beats: Float) = introEndX + (beats - introBeats) * beatPx

        // Labels on the left, the canvas and zoom buttons filling the rest of the width.
        Row(modifier = Modifier.fillMaxSize()) {
            // The column is only as tall as the three tracks plus the ruler, so the label
            // backgrounds end where the tracks end.
            Column(
                modifier = Modifier
                    .width(LABEL_WIDTH)
                    .height(with(density) { chordBot.toDp() })
                    .background(Color(0xFF1A1A1E)),
            ) {
                Spacer(modifier = Modifier.height(RULER_HEIGHT))
                // Song gets no onClick, so its label is not clickable and uses the dimmer text
                // colour; loading a song goes through a tap on the song track instead.
                TrackLabel(label = "Song",  height = songH)
                TrackLabel(label = "Click", height = clickH, onClick = onClickClick)
                TrackLabel(label = "Chord", height = chordH, onClick = onChordClick)
            }

            // The weight gives this box all width left after the labels, and the zoom row is
            // aligned inside it.
            Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                Canvas(
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(Unit) {
                            // Positions here are in canvas pixels. A drag that did not start on
                            // the song block leaves dragState[0] at 0, and its moves are ignored.
                            detectDragGestures(
                                onDragStart = { pos ->
                                    // Only a drag that starts on the song block moves it.
                                    val blockX = latestIntroEndX + (currentOffset - latestIntroBeatsF) * latestBeatPx
                                    dragState[0] = if (pos.y in latestSongTop..(latestSongTop + latestSongPx) && pos.x >= blockX) 1f else 0f
                                    dragState[1] = currentOffset
                                    dragState[2] = 0f
                                },
                                onDrag = { change, drag ->
                                    if (dragState[0] != 0f) {
                                        // Marks the move as used, so other gesture detectors on
                                        // the same pointer see it as handled.
                                        change.consume()
                                        // Deltas add up to a total since drag start, so each
                                        // callback computes from the fixed start offset instead of
                                        // compounding rounded values.
                                        dragState[2] += drag.x
                                        // Example: start offset 8 beats, beatPx 50, total drag 125
                                        // px right gives 8 + 2.5 = 10.5 beats. No clamp is applied
                                        // here.
                                        currentOnOffsetChange(dragState[1] + dragState[2] / latestBeatPx)
                                    }
                                },
                            )
                        }
                        .pointerInput(state.songUri, state.isSongLoading, songPx, clickPx) {
                            // Keyed by the song state and track heights, so the tap lambda is
                            // rebuilt with current values; taps on the ruler or the chord track do
                            // nothing. The ranges are inclusive, so a tap exactly on clickTop
                            // counts for the song track.
                            detectTapGestures(onTap = { pos ->
                                if (pos.y in songTop..(songTop + songPx)) {
                                    // Loading is offered only while the track is empty and no load
                                    // is under way.
                                    if (state.songUri == null && !state.isSongLoading) onSongClick()
                                } else if (pos.y in clickTop..(clickTop + clickPx)) {
                                    onClickTrackTap()
                                }
                            })
                        },
                ) {
                    // Skips drawing while the canvas has no area.
                    if (size.width <= 0f || size.height <= 0f) return@Canvas
                    val w = size.width
                    val h = size.height
                    // Everything below, including the arrows and text boxes, is clipped to the
                    // canvas.
                    clipRect(0f, 0f, w, h) {
                        // Track / ruler background
                        drawRect(dawBackground)
                        // Track backgrounds over the base colour, then a darker strip behind the
                        // ruler.
                        drawRect(dawSurface, topLeft = Offset(0f, songTop), size = Size(w, songPx))
                        drawRect(dawSurface, topLeft = Offset(0f, clickTop), size = Size(w, clickPx))
                        drawRect(dawSurface, topLeft = Offset(0f, chordTop), size = Size(w, chordPx))
                        drawRect(Color(0xFF111114), size = Size(w, rulerPx))

                        // Beat and measure lines across all tracks
                        val firstBeat = maxOf(0, ((0f - introEndX) / beatPx + introBeats).toInt())
                        // Both bounds invert beatX, b = (x − introEndX) / beatPx + introBeats.
                        // Example: w 800, introEndX 400, beatPx 100, 8 intro beats give firstBeat
                        // 4 and lastBeat 12 + 1 = 13; the +1 covers the truncation toward zero.
                        val lastBeat = ((w - introEndX) / beatPx + introBeats).toInt() + 1
                        for (b in firstBeat..lastBeat) {
                            val x = beatX(b.toFloat())
                            // The bounds are approximate, so beats that still fall off the canvas
                            // are skipped here.
                            if (x < 0f || x > w) continue
                            // Beats count from 0, so every multiple of beatsPerBar starts a measure and
                            // gets the heavier line.
                            val isBar = b % beatsPerBar == 0
                            drawLine(
                                if (isBar) MeasureLineColor else BeatLineColor,
                                Offset(x, rulerPx), Offset(x, chordBot),
                                strokeWidth = if (isBar) 1.4f else 0.7f,
                            )
                        }

                        // Ruler: a tick and a 1-based bar number per measure
                        var bar = maxOf(0, firstBeat / beatsPerBar)
                        // Starts at the measure holding firstBeat and stops at the first measure
                        // whose start lies past the right edge.
                        while (true) {
                            val x = beatX((bar * beatsPerBar).toFloat())
                            if (x > w) break
                            // The first measure can start left of the view; its tick and number
                            // are skipped.
                            if (x >= 0f) {
                                drawLine(MeasureLineColor, Offset(x, 0f), Offset(x, rulerPx), strokeWidth = 1f)
                                val textX = x + 4f
                                // The number is left out when less than 20 px remain before the
                                // right edge; beat 0 is labelled "1" because bars count from 0.
                                if (textX + 20f < w) {
                                    drawText(
                                        textMeasurer = textMeasurer,
                                        text = (bar + 1).toString(),
                                        topLeft = Offset(textX, 4f),
                                        style = TextStyle(color = RulerText, fontSize = 11.sp, fontFamily = FontFamily.Monospace),
                                        size = Size((w - x - 4f).coerceAtLeast(0f), (size.height - 4f).coerceAtLeast(0f)),
                                    )
                                }
                            }
                            // Advances to the next measure start, which is beatsPerBar beats
                            // further right.
                            bar++
                        }

                        // Chord block spanning the intro
                        val introW = introBeats * beatPx
                        // Equals introEndX − introBeats × beatPx, so it is 0 at zoom 1 and
                        // negative when zoomed in; chordX clamps it to the visible left edge.
                        val introStartX = beatX(0f)
                        val chordX = introStartX.coerceAtLeast(0f)
                        // The block runs from chordX to 4 px before the intro end, and is never
                        // narrower than 8 px.
                        val chordW = (introEndX - chordX - 4f).coerceAtLeast(8f)
                        // Inset by 2 px horizontally and 4 px vertically inside the chord track.
                        drawRoundRect(
                            ChordBlockColor,
                            topLeft = Offset(chordX + 2f, chordTop + 4f),
                            size = Size(chordW, chordPx - 8f),
                            cornerRadius = CornerRadius(4f),
                        )
                        // The chord waveform is optional; without it only the block and key text
                        // are drawn.
                        val chordWaveform = state.chordWaveform
                        if (chordWaveform != null) {
                            // 8 px margins top and bottom; a sample of 1 reaches halfH above and
                            // below midY.
                            val halfH = (chordPx - 16f) / 2f
                            val midY = chordTop + 8f + halfH
                            var x = chordX + 4f
                            // Keeps the bars inside the block and left of the intro line.
                            clipRect(x, chordTop, introEndX - 2f, chordTop + chordPx) {
                                while (x < introEndX - 4f) {
                                    // The index uses the position across the whole intro, visible
                                    // or not. Example: introW 800, introStartX −400, x 0 gives
                                    // fraction 0.5, so 101 samples read index 50; zooming in
                                    // therefore shows the later part of the waveform.
                                    val amp = chordWaveform[(((x - introStartX) / introW).coerceIn(0f, 1f) * (chordWaveform.size - 1)).toInt()] * halfH
                                    drawLine(ChordWaveformColor, Offset(x, midY - amp), Offset(x, midY + amp), strokeWidth = 1.5f)
                                    // One bar every 3 px.
                                    x += 3f
                                }
                            }
                        }
                        val keyY = chordTop + 10f
                        // The key name is drawn only if about 14 px of it fit above the canvas
                        // bottom.
                        if (keyY + 14f < size.height) {
                            drawText(
                                textMeasurer = textMeasurer,
                                text = state.key.display,
                                topLeft = Offset(chordX + 8f, keyY),
                                style = TextStyle(color = Color(0xFFAAC8E8), fontSize = 12.sp, fontWeight = FontWeight.Bold),
                                size = Size((w - chordX - 8f).coerceAtLeast(0f), (size.height - chordTop - 10f).coerceAtLeast(0f)),
                            )
                        }

                        // Click track: one bar per intro beat, height = that beat's velocity
                        val clickW = beatPx * 0.1f
                        // Clipped to the click track left of the intro end, so no bar crosses the
                        // midline; each bar is 10% of a beat wide.
                        clipRect(0f, clickTop, introEndX, clickTop + clickPx) {
                            for (b in 0 until introBeats) {
                                val x = beatX(b.toFloat())
                                // Beats left of the view are skipped, and since x grows with b the
                                // loop can stop at the first beat on the intro end.
                                if (x < 0f) continue
                                if (x >= introEndX) break
                                val beatInBar = b % beatsPerBar
                                // Velocities are indexed by position within the bar, so every
                                // measure repeats the same pattern; a missing entry counts as full
                                // height. Example: [1, 0.5, 0.5, 0.5] with clickPx 80 gives bars
                                // of 80, 40, 40 and 40 px.
                                val barH = state.clickVelocities.getOrElse(beatInBar) { 1f } * clickPx
                                // A velocity of 0 draws nothing for that beat.
                                if (barH > 0f) {
                                    // The first beat of each bar uses the main-beat colour.
                                    drawRect(
                                        if (beatInBar == 0) MainBeatDot else OffBeatDot,
                                        topLeft = Offset(x, clickTop + (clickPx - barH)),
                                        size = Size(clickW, barH),
                                    )
                                }
                            }
                        }

                        // Song block from the song offset to the right edge
                        val songX = beatX(state.songOffsetBeats)
                        // songX can be negative when the offset lies left of the view; songStartX
                        // clamps it for text and waveform starts.
                        val songStartX = songX.coerceAtLeast(0f)
                        val hasSong = state.songUri != null
                        // Width reaches to 4 px before the right edge; it is 0 when the block
                        // starts past that, and then nothing is drawn.
                        val songW = (w - songX - 4f).coerceAtLeast(0f)
                        if (songW > 0f) {
                            // Drawn from songX, so a block starting off-canvas is cut by the clip;
                            // an empty track gets a darker fill.
                            drawRoundRect(
                                if (hasSong) SongBlockColor else Color(0xFF1E2A22),
                                topLeft = Offset(songX + 2f, songTop + 4f),
                                size = Size(songW, songPx - 8f),
                                cornerRadius = CornerRadius(4f),
                            )
                        }
                        // The placeholder shows only for an empty, idle track whose start is on
                        // screen.
                        if (!hasSong && !state.isSongLoading && songStartX < w) {
                            // showHints gates only the fake waveform; the load prompt below is
                            // drawn either way.
                            if (showHints) {
                                // Decorative placeholder waveform
                                val halfH = (songPx - 20f) / 2f
                                val midY = songTop + 10f + halfH
                                // The first 8dp after the block start stay flat at 2 px.
                                val ramp = 8.dp.toPx()
                                var x = songStartX + 4f
                                val right = w - 4f
                                clipRect(x, songTop + 4f, right, songTop + songPx - 4f) {
                                    while (x < right) {
                                        val d = x - songX
                                        // d is measured from the block start, so the pattern moves
                                        // with the block when it is dragged.
                                        val amp = if (d < ramp) {
                                            2f
                                        } else {
                                            // The three sines sum to between −1.8 and 1.8; adding
                                            // 1.8 and dividing by 3.6 maps that to 0..1, and 0.93
                                            // keeps peaks just under halfH.
                                            0.93f * halfH * ((sin(0.07f * d) + sin(0.031f * d) * 0.5f + sin(d * 0.013f) * 0.3f + 1.8f) / 3.6f).coerceIn(0f, 1f)
                                        }
                                        drawLine(WaveformColor, Offset(x, midY - amp), Offset(x, midY + amp), strokeWidth = 1.5f)
                                        // One line every 2 px.
                                        x += 2f
                                    }
                                }
                            }
                            // The prompt sits 8 px above the track centre.
                            val halfSong = songPx / 2f
                            drawText(
                                textMeasurer = textMeasurer,
                                text = "Tap to load song",
                                topLeft = Offset(songStartX + 12f, songTop + halfSong - 8f),
                                style = TextStyle(color = Color(0xFF445544), fontSize = 12.sp, fontFamily = FontFamily.Monospace),
                                size = Size((w - songStartX - 12f).coerceAtLeast(0f), (size.height - songTop - halfSong + 8f).coerceAtLeast(0f)),
                            )
                        }
                        // The real waveform is drawn only once a song URI is set.
                        if (hasSong) {
                            // Song waveform, flat during the leading silence
                            val halfH = (songPx - 20f) / 2f
                            val midY = songTop + 10f + halfH
                            // Seconds times beats per second times pixels per beat. Example: 2 s
                            // of silence at 120 BPM with beatPx 50 gives 2 × 2 × 50 = 200 px.
                            val silencePx = state.songSilenceSeconds * beatPx * state.tempo / 60f
                            val peaks = state.songWaveform
                            val duration = state.songDurationSeconds
                            val left = songStartX + 4f
                            val right = w - 4f
                            var x = left
                            while (x < right) {
                                val d = x - songX
                                val amp = if (d < silencePx) {
                                    2f
                                } else if (peaks != null && duration > 0f) {
                                    // Converts pixels to beats, beats to seconds, then seconds to
                                    // a share of the duration. Example: d 500, beatPx 50, 120 BPM
                                    // gives 10 beats, 5 s; with 200 s and 1000 peaks that is index
                                    // 25. d counts from the song start, silence included, and the
                                    // clamp repeats the last peak past the end.
                                    peaks[(d / beatPx / (state.tempo / 60f) / duration * peaks.size).toInt().coerceIn(0, peaks.size - 1)] * halfH
                                } else {
                                    // Without peaks or with a duration of 0 the amplitude is 0, so
                                    // nothing is drawn.
                                    0f
                                }
                                if (amp > 0f) {
                                    drawLine(WaveformColor, Offset(x, midY - amp), Offset(x, midY + amp), strokeWidth = 1.5f)
                                }
                                x += 2f
                            }
                            // The name is clipped to the visible block and the song track height.
                            clipRect(left, songTop, right, min(songTop + songPx, size.height)) {
                                drawText(
                                    textMeasurer = textMeasurer,
                                    text = state.songName,
                                    topLeft = Offset(songStartX + 8f, songTop + 5f),
                                    style = TextStyle(color = Color(0xFFCCEECC), fontSize = 11.sp, fontWeight = FontWeight.SemiBold),
                                    size = Size((w - songStartX - 8f).coerceAtLeast(0f), (size.height - songTop - 5f).coerceAtLeast(0f)),
                                )
                            }
                        }

                        // End of the intro
                        drawLine(
                            Color(0xFF88AA88).copy(alpha = 0.9f),
                            Offset(introEndX, 0f), Offset(introEndX, chordBot),
                            strokeWidth = 2f,
                        )

                        // Left/right drag hint over the empty song track
                        if (!hasSong && !state.isSongLoading && showHints) {
                            // A double-headed arrow centred on the intro line: a 144dp shaft with
                            // heads 38dp long and 60dp tall.
                            val arrowColor = Color.White.copy(alpha = 0.85f)
                            val midY = songTop + songPx / 2f
                            val headH = 60.dp.toPx()
                            val headW = 38.dp.toPx()
                            val reach = 72.dp.toPx()
                            val stroke = 7.dp.toPx()
                            // The left head opens rightwards from its tip, and the right head
                            // mirrors it.
                            val leftTip = introEndX - reach
                            val leftBase = leftTip + headW
                            val halfHead = headH / 2f
                            val upperY = midY - halfHead
                            drawLine(arrowColor, Offset(leftBase, upperY), Offset(leftTip, midY), strokeWidth = stroke, cap = StrokeCap.Round)
                            val lowerY = midY + halfHead
                            drawLine(arrowColor, Offset(leftBase, lowerY), Offset(leftTip, midY), strokeWidth = stroke, cap = StrokeCap.Round)
                            val rightTip = introEndX + reach
                            val rightBase = rightTip - headW
                            drawLine(arrowColor, Offset(rightBase, upperY), Offset(rightTip, midY), strokeWidth = stroke, cap = StrokeCap.Round)
                            drawLine(arrowColor, Offset(rightBase, lowerY), Offset(rightTip, midY), strokeWidth = stroke, cap = StrokeCap.Round)
                            // The shaft joins both tips.
                            drawLine(arrowColor, Offset(leftTip, midY), Offset(rightTip, midY), strokeWidth = stroke, cap = StrokeCap.Round)
                        }

                        // Faint logo in the free space below the tracks
                        val freeH = size.height - chordBot
                        // The logo appears only when it was decoded and more than 200 px are free
                        // below the tracks.
                        if (bgBitmap != null && freeH > 200f) {
                            // Example: freeH 400 and w 800 give min(248, 384) = 248 px square.
                            val side = (0.62f * freeH).coerceAtMost(0.48f * w)
                            val halfSide = side / 2f
                            // Centred horizontally and within the free space, at 11% opacity.
                            drawImage(
                                image = bgBitmap,
                                srcOffset = IntOffset.Zero,
                                srcSize = IntSize(bgBitmap.width, bgBitmap.height),
                                dstOffset = IntOffset((w / 2f - halfSide).toInt(), (chordBot + freeH / 2f - halfSide).toInt()),
                                dstSize = IntSize(side.toInt(), side.toInt()),
                                alpha = 0.11f,
                                filterQuality = FilterQuality.Medium,
                            )
                        }

                        // Playhead (over everything)
                        if (livePlayhead >= 0f) {
                            // Clamped to the canvas, so a beat outside the view pins the line to
                            // the nearest edge.
                            val headX = beatX(livePlayhead).coerceIn(0f, w)
                            drawLine(PlayheadColor, Offset(headX, 0f), Offset(headX, chordBot), strokeWidth = 2f)
                            // The marker dot sits in the middle of the ruler.
                            drawCircle(PlayheadColor, radius = 5.5f, center = Offset(headX, rulerPx / 2f))
                        }
                    }
                }

                // Zoom buttons, right end, vertically centred on the Chord track. Rendered after the
                // Canvas so they paint on top.
                Row(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = RULER_HEIGHT + songH + clickH + (chordH - 30.dp) / 2f, end = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Zoom out divides by 1.5 down to 1; from 8 the steps are 5.33, 3.56, 2.37,
                    // 1.58, 1.05, then 1.
                    ZoomButton(zoomIn = false) { zoom = (zoom / 1.5f).coerceAtLeast(1f) }
                    // Zoom in multiplies by 1.5 up to 8: 1, 1.5, 2.25, 3.38, 5.06, 7.59, then 8,
                    // so the two directions stop on different values.
                    ZoomButton(zoomIn = true) { zoom = (zoom * 1.5f).coerceAtMost(8f) }
                }
            }
        }
    }
}

/**
 * Draws a 30dp rounded, bordered button whose whole area calls onClick, holding a magnifier glyph
 * drawn on a small canvas.
 */
@Composable
private fun ZoomButton(zoomIn: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(30.dp)
            .clip(RoundedCornerShape(7.dp))
            .background(Color(0xFF1E1E26))
            .border(1.dp, Color(0xFF333344), RoundedCornerShape(7.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Magnifier glyph: "−" for zoom out, a larger "+" for zoom in.
        Canvas(modifier = Modifier.size(if (zoomIn) 20.dp else 16.dp)) {
            // Stroke width in pixels; the handle is drawn 0.5 px thicker and the sign 0.2 px
            // thinner.
            val sw = 1.8f.dp.toPx()
            val tint = Color(0xFF8899BB)
            // The zoom-in glyph uses a larger canvas and a slightly larger ring share.
            val r = size.width * if (zoomIn) 0.33f else 0.3f
            // The ring sits up and left of centre, leaving room for the handle.
            val cx = size.width * 0.4f
            val cy = size.height * 0.4f
            drawCircle(tint, radius = r, center = Offset(cx, cy), style = Stroke(sw))
            // handle, lower-right at 45° from the ring
            val hx = cx + r * cos(PI / 4).toFloat()
            // The handle starts on the ring at 45° and runs 32% of the glyph width along the same
            // diagonal.
            val hy = cy + r * sin(PI / 4).toFloat()
            val handle = size.width * 0.32f
            drawLine(tint, Offset(hx, hy), Offset(hx + handle * cos(PI / 4).toFloat(), hy + handle * sin(PI / 4).toFloat()), strokeWidth = sw + 0.5f, cap = StrokeCap.Round)
            // minus bar
            val arm = r * 0.45f
            // The bar spans 45% of the radius each side of the ring centre; zoom-in adds a
            // matching vertical bar to make a plus.
            drawLine(tint, Offset(cx - arm, cy), Offset(cx + arm, cy), strokeWidth = sw - 0.2f, cap = StrokeCap.Round)
            // plus vertical
            if (zoomIn) drawLine(tint, Offset(cx, cy - arm), Offset(cx, cy + arm), strokeWidth = sw - 0.2f, cap = StrokeCap.Round)
        }
    }
}

/**
 * Draws a fixed-width label row of the given height; it is clickable only when onClick is given.
 */
@Composable
private fun TrackLabel(
    label: String,
    height: Dp,
    onClick: (() -> Unit)? = null,
) {
    Box(
        modifier = Modifier
            .width(LABEL_WIDTH)
            .height(height)
            .background(Color(0xFF1E1E22))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Clickable labels get the brighter text colour, so the colour signals which ones respond
        // to taps.
        Text(
            text = label,
            color = if (onClick != null) Color(0xFFAABBAA) else Color(0xFF888899),
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(start = 10.dp),
        )
    }
}
