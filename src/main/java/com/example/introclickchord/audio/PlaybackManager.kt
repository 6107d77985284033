/*
 * Builds a count-in of chord and clicks, lays a decoded song under it, and either streams the
 * result live or exports it as WAV or MP3. Audio flows from buildIntroMono through monoToStereo
 * and mixIntroWithSong. buildSongTail then yields the part of the song after the intro ends.
 * loadSong and loadUserClickSlot fill decodedSong, songContentStart and userClickBuffers, which
 * the builders read on later calls. The volatile playing flag is the stop signal that streamWrite
 * checks between chunks. Chord and click previews run on their own static track, apart from the
 * stream.
 */
package com.example.introclickchord.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import com.example.introclickchord.model.UiState
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * All PCM here is 16-bit at sampleRate, and stereo arrays interleave left and right, so a stereo
 * array holds two shorts per frame.
 */
class PlaybackManager {

    private val sampleRate = 44100

    val pianoSampler = PianoSampler()
    val clickSampler = ClickSampler()

    /**
     * Three mono click slots filled by loadUserClickSlot; an empty slot makes the intro and the
     * click preview fall back to SynthEngine.generatePing.
     */
    private val userClickBuffers = arrayOfNulls<ShortArray>(3)

    private var decodedSong: DecodedAudio? = null
    /**
     * Stored as a sample index (frame times channelCount), so getSongSilenceSeconds divides by
     * channelCount before converting to seconds.
     */
    private var songContentStart: Int = 0

    /**
     * Volatile because stop() may be called from another thread while streamWrite loops on the IO
     * dispatcher.
     */
    @Volatile private var playing = false
    private var streamTrack: AudioTrack? = null
    private var warmupTrack: AudioTrack? = null
    @Volatile private var previewTrack: AudioTrack? = null

    suspend fun loadSong(context: Context, uri: Uri): Boolean =
        withContext(Dispatchers.IO) {
            // A failed decode returns false and leaves any previously loaded song and its content
            // start in place.
            val audio = AudioDecoder.decode(context, uri) ?: return@withContext false
            decodedSong = audio
            songContentStart = findContentStart(audio.samples, audio.channelCount)
            true
        }

    // Index of the first frame (in samples) where any channel reaches the threshold.
    private fun findContentStart(samples: ShortArray, channelCount: Int): Int {
        val threshold = 328
        val totalFrames = samples.size / channelCount
        for (frame in 0 until totalFrames) {
            for (ch in 0 until channelCount) {
                if (Math.abs(samples[frame * channelCount + ch].toInt()) >= threshold) {
                    // Returns the start of the frame, not the loud sample: in stereo, a loud right
                    // channel at frame 10 gives 20.
                    return frame * channelCount
                }
            }
        }
        // An empty or entirely quiet song counts as starting at 0, so no leading silence is
        // reported.
        return 0
    }

    suspend fun loadUserClickSlot(index: Int, uri: Uri, context: Context): Unit =
        withContext(Dispatchers.IO) {
            try {
                val audio = AudioDecoder.decode(context, uri) ?: return@withContext
                val maxSamples = audio.samples.size / audio.channelCount
                // Downmix to mono by keeping the louder of the first two channels.
                userClickBuffers[index] = ShortArray(maxSamples) { i ->
                    if (audio.channelCount == 1) audio.samples[i]
                    else {
                        val l = audio.samples[i * 2]
                        val r = audio.samples[i * 2 + 1]
                        // Ties keep the left channel.
                        if (Math.abs(l.toInt()) >= Math.abs(r.toInt())) l else r
                    }
                }
            } catch (e: Exception) {
                Log.e("PlaybackManager", "loadUserClickSlot $index failed: ${e.message}")
                // A failed slot is cleared, so the intro uses the generated ping instead of a
                // stale buffer.
                userClickBuffers[index] = null
            }
        }

    fun hasSong(): Boolean = decodedSong != null

    fun getSamplesForAnalysis(): Pair<ShortArray, Int>? {
        val song = decodedSong ?: return null
        // The pair holds the same array that decodedSong holds, so writing into it changes later
        // playback and exports.
        return Pair(song.samples, song.channelCount)
    }

    fun computeSongWaveform(numBars: Int = 40000): FloatArray? {
        val song = decodedSong ?: return null
        val ch = song.channelCount
        val totalFrames = song.samples.size / ch
        // Frames per bar are rounded down: 3,000,000 frames over 40000 bars gives 75, so bar 2
        // scans stereo samples 300 to 449. When the song is shorter than numBars frames, bars past
        // the end have an empty range and stay 0.
        val framesPerBar = (totalFrames / numBars).coerceAtLeast(1)
        return FloatArray(numBars) { bar ->
            val start = bar * framesPerBar * ch
            val end = minOf((bar + 1) * framesPerBar * ch, song.samples.size)
            var peak = 0
            for (s in start until end) {
                val a = Math.abs(song.samples[s].toInt())
                if (a > peak) peak = a
            }
            // The peak is divided by full scale to give a value from 0 to 1.
            peak / 32767f
        }
    }

    fun getSongDurationSeconds(): Float {
        val song = decodedSong ?: return 0f
        // The decoded data is taken to be at sampleRate: 2,646,000 stereo samples give 30 seconds.
        return song.samples.size.toFloat() / song.channelCount / sampleRate
    }

    fun getSongSilenceSeconds(): Float {
        val song = decodedSong ?: return 0f
        return (songContentStart / song.channelCount).toFloat() / sampleRate
    }

    suspend fun warmup() {
        withContext(Dispatchers.Default) {
            try {
                // A tenth of a second (4410 frames) of silence looped without end keeps a track
                // playing until release() stops it.
                val loopFrames = sampleRate / 10
                warmupTrack = buildStreamTrack().also { track ->
                    track.setLoopPoints(0, loopFrames, -1)
                    track.write(ShortArray(loopFrames * 2), 0, loopFrames * 2)
                    track.play()
                }
            } catch (_: Exception) {}
        }
    }

    suspend fun play(
        state: UiState,
        onStarted: (startAtMs: Long) -> Unit,
        onFinished: () -> Unit
    ) {
        withContext(Dispatchers.IO) {
            // The flag is set before the buffers are built, so a stop() during building makes
            // streamWrite write nothing.
            playing = true
            val introMono   = buildIntroMono(state)
            val introStereo = monoToStereo(introMono)
            val introWithSong = mixIntroWithSong(introStereo, state)
            val songTail = buildSongTail(introStereo.size, state)
            val track = buildStreamTrack()
            streamTrack = track
            track.play()
            // Twenty milliseconds of silence, 882 frames or 1764 shorts, are primed before any
            // content. That gives prerollMs of 20.
            val warmupSamples = (sampleRate / 50) * 2
            track.write(ShortArray(warmupSamples), 0, warmupSamples)
            val prerollMs = (warmupSamples / 2) * 1000L / sampleRate
            // Converts the minimum buffer from bytes to milliseconds at four bytes per frame:
            // 14112 bytes gives 80 ms.
            val outputLatencyMs = AudioTrack.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT
            ) * 1000L / (sampleRate.toLong() * 4L)
            // Uses the uptimeMillis clock, so onStarted receivers must compare against
            // SystemClock.uptimeMillis.
            val targetStartMs = SystemClock.uptimeMillis() + prerollMs + outputLatencyMs
            // A cancel while the start time is handed on still stops and releases the track.
            try {
                // Runs on Main before the intro is written, so the start time reaches the UI ahead
                // of the audio.
                withContext(Dispatchers.Main) { onStarted(targetStartMs) }
                streamWrite(track, introWithSong)
                // With no song, one measure of silence is added so the last chord can ring: 120
                // BPM in 4 beats gives 88200 frames. A loaded song that ends inside the intro has
                // a null tail, and nothing is added.
                if (playing && songTail != null) {
                    streamWrite(track, songTail)
                } else if (playing && decodedSong == null) {
                    val sustainSamples = (sampleRate * 60f / state.tempo * state.timeSignature.beatsPerMeasure).toInt()
                    streamWrite(track, ShortArray(sustainSamples * 2))
                }
            } finally {
                // A track that stop() has already stopped is not stopped again, but release always
                // runs.
                if (playing) track.stop()
                track.release()
                streamTrack = null
                playing = false
            }
            // Skipped when the coroutine was cancelled.
            if (isActive) withContext(Dispatchers.Main) { onFinished() }
        }
    }

    suspend fun exportWav(state: UiState, outputStream: OutputStream): Unit =
        withContext(Dispatchers.IO) {
            val introMono   = buildIntroMono(state)
            val introStereo = monoToStereo(introMono)
            val introWithSong = mixIntroWithSong(introStereo, state)
            val songTail = buildSongTail(introStereo.size, state)
            // Fifty milliseconds of stereo silence, 2205 frames or 4410 shorts, go before the
            // audio in both export formats.
            val silence  = ShortArray((sampleRate / 20) * 2)
            if (songTail != null) {
                WavWriter.write(outputStream, sampleRate, 2, silence, introWithSong, songTail)
            } else {
                WavWriter.write(outputStream, sampleRate, 2, silence, introWithSong)
            }
        }

    suspend fun exportMp3(state: UiState, outputStream: OutputStream, bitrate: Int = 320): Unit =
        withContext(Dispatchers.IO) {
            val introMono   = buildIntroMono(state)
            val introStereo = monoToStereo(introMono)
            val introWithSong = mixIntroWithSong(introStereo, state)
            val songTail = buildSongTail(introStereo.size, state)
            val silence  = ShortArray((sampleRate / 20) * 2)
            // Joins the parts into one array for the encoder, so the whole export is held in
            // memory at once.
            val combined = when {
                songTail != null -> silence + introWithSong + songTail
                else             -> silence + introWithSong
            }
            Mp3Encoder.encode(combined, sampleRate, bitrate, outputStream)
        }

    fun playChordPreview(state: UiState) {
        stopPreview()
        // Caps the preview at three seconds, 132300 mono samples.
        val mono3s = sampleRate * 3

        val mono = if (pianoSampler.isLoaded) {
            pianoSampler.generateChord(state.key, state.chordType, 3000)
        } else {
            SynthEngine.generateChord(state.key, state.chordType, 3000)
        }.let { if (it.size > mono3s) it.copyOf(mono3s) else it }

        val stereo = ShortArray(mono.size * 2) { i -> mono[i / 2] }
        try {
            // In static mode the whole clip is written once before play. mono.size * 4 bytes is
            // two channels of two bytes each, which fits the clip exactly.
            val track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(sampleRate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                        .build()
                )
                .setBufferSizeInBytes(mono.size * 4)
                .setTransferMode(AudioTrack.MODE_STATIC)
                .build()
            track.write(stereo, 0, stereo.size)
            track.play()
            // Kept so the next preview or stopPreview can stop and release it; any failure while
            // building leaves no preview playing.
            previewTrack = track
        } catch (_: Exception) {}
    }

    fun playClickPreview(state: UiState) {
        stopPreview()
        // At 120 BPM a beat is 22050 samples, and the click is capped to that length.
        val beatLengthSamples = (sampleRate * 60.0 / state.tempo).toInt()
        val rawMono = if (state.clickType.isUserSlot) {
            userClickBuffers[state.clickType.userSlotIndex] ?: SynthEngine.generatePing()
        } else if (clickSampler.isLoaded()) {
            clickSampler.getMonoBuffer(state.clickType)
                ?: SynthEngine.generateClick(state.clickType, 1.0f)
        } else {
            SynthEngine.generateClick(state.clickType, 1.0f)
        }
        val mono = SynthEngine.capClickToBeat(rawMono, beatLengthSamples)
        val stereo = ShortArray(mono.size * 2) { i -> mono[i / 2] }
        try {
            val track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(sampleRate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                        .build()
                )
                .setBufferSizeInBytes(mono.size * 4)
                .setTransferMode(AudioTrack.MODE_STATIC)
                .build()
            track.write(stereo, 0, stereo.size)
            track.play()
            previewTrack = track
        } catch (_: Exception) {}
    }

    fun stopPreview() {
        try { previewTrack?.stop(); previewTrack?.release() } catch (_: Exception) {}
        previewTrack = null
    }

    /**
     * Only stops the stream; the finally block in play releases the track and clears streamTrack.
     */
    fun stop() {
        playing = false
        try { streamTrack?.stop() } catch (_: Exception) {}
    }

    fun release() {
        stop()
        stopPreview()
        streamTrack?.release()
        streamTrack = null
        try { warmupTrack?.stop(); warmupTrack?.release() } catch (_: Exception) {}
        warmupTrack = null
    }

    private fun mixIntroWithSong(introStereo: ShortArray, state: UiState): ShortArray {
        val song = decodedSong ?: return introStereo
        val songVol = songVolume(state.songSlider)
        val samplesPerBeat = sampleRate * 60.0 / state.tempo
        // Offset in stereo shorts: at 120 BPM an offset of 2 beats is 44100 frames, or 88200
        // shorts. Intro samples before that point get no song added.
        val songStartSample = ((state.songOffsetBeats * samplesPerBeat).toInt()) * 2

        val out = ShortArray(introStereo.size)
        for (i in introStereo.indices) {
            val intro = introStereo[i]
            val songSampleIdx = i - songStartSample

            val songSample = if (songSampleIdx < 0) {
                0
            } else {
                val songFrame = songSampleIdx / 2
                val channel = songSampleIdx % 2

                // A mono song feeds the same sample to both channels.
                val srcIdx = songFrame * song.channelCount +
                        if (song.channelCount == 1) 0 else channel

                if (srcIdx < song.samples.size) {
                    (song.samples[srcIdx] * songVol).toInt()
                } else {
                    0
                }
            }

            // Summing can exceed 16-bit range, so the sum is soft-clipped instead of wrapping.
            out[i] = softClip(intro + songSample)
        }
        return out
    }

    private fun buildSongTail(introStereoLen: Int, state: UiState): ShortArray? {
        val song = decodedSong ?: return null
        val songVol = songVolume(state.songSlider)
        val samplesPerBeat = sampleRate * 60.0 / state.tempo
        val songStartSample = (state.songOffsetBeats * samplesPerBeat).toInt() * 2
        // The stereo position in the song where the intro ends. An 8-second intro (705600 shorts)
        // with the song starting at 88200 gives 617400, which is source frame 308700.
        val sourceOffset = introStereoLen - songStartSample
        val songStereoLen = song.samples.size / song.channelCount * 2
        // Null when the intro already covers the whole song.
        if (sourceOffset >= songStereoLen) return null
        if (sourceOffset < 0) {
            // A negative offset means the song starts after the intro ends, so zeros fill the gap
            // before its first sample.
            val zeroCount = -sourceOffset
            val stereo = toStereo(song, 0, songVol)
            return ShortArray(zeroCount) + stereo
        }
        val fromSample = (sourceOffset / 2) * song.channelCount
        return toStereo(song, fromSample, songVol)
    }

    private fun buildIntroMono(state: UiState): ShortArray {
        // Truncated to whole milliseconds: 90 BPM gives 666.
        val beatDurationMs = (60000f / state.tempo).toInt()

        val chordVol = clickChordVolume(state.chordSlider)
        val clickVol = clickChordVolume(state.clickSlider)

        val chord = if (pianoSampler.isLoaded) {
            pianoSampler.generateChord(state.key, state.chordType, beatDurationMs)
        } else {
            SynthEngine.generateChord(state.key, state.chordType, beatDurationMs)
        }.scale(chordVol)

        val singleClick = if (state.clickType.isUserSlot) {
            val userBuf = userClickBuffers[state.clickType.userSlotIndex]
            (userBuf ?: SynthEngine.generatePing()).scale(clickVol)
        } else if (clickSampler.isLoaded()) {
            // The sampler takes the volume directly, while the fallbacks are generated at unit
            // velocity and then scaled.
            clickSampler.getMonoBuffer(state.clickType, clickVol)
                ?: SynthEngine.generateClick(state.clickType, 1.0f).scale(clickVol)
        } else {
            SynthEngine.generateClick(state.clickType, 1.0f).scale(clickVol)
        }

        return SynthEngine.mixChordWithClicks(
            chord, state.tempo, state.timeSignature.beatsPerMeasure, state.introMeasures, state.clickType,
            clickVelocities = state.clickVelocities,
            clickOverride = singleClick,
        )
    }

    private fun ShortArray.scale(vol: Float): ShortArray {
        // Unity gain returns the same array with no copy.
        if (vol == 1.0f) return this
        return ShortArray(size) { (this[it] * vol).toInt().coerceIn(-32768, 32767).toShort() }
    }

    // Maps the slider to a gain between -30 dB and 0 dB, reaching full volume at 0.8.
    private fun clickChordVolume(slider: Float): Float {
        // Anything below 0.01 is mute. A slider of 0.4 gives -15 dB, about 0.178, and 0.8 or
        // higher gives 1.0.
        if (slider < 0.01f) return 0.0f
        val dbSpan = 30f
        val dB = -dbSpan * (1f - minOf(slider / 0.8f, 1f))
        return Math.pow(10.0, (dB / 20.0)).toFloat()
    }

    private fun songVolume(slider: Float): Float =
        Math.pow(10.0, ((slider - 1.0f) * 6.0 / 20.0)).toFloat()

    // Passes values up to 85% of full scale unchanged and compresses the rest with tanh.
    private fun softClip(x: Int): Short {
        val limit = 32767f * 0.85f
        val ax = Math.abs(x).toFloat()
        if (ax <= limit) return x.toShort()
        val overage = ax - limit
        val ceiling = 32767f - limit
        // For an input of 40000, the overage of 12148 over a ceiling of 4915 squashes to about
        // 32697; tanh stays below 1, so the output never passes full scale.
        val squashed = limit + ceiling * Math.tanh((overage / ceiling).toDouble()).toFloat()
        return (if (x < 0) -squashed else squashed).toInt().toShort()
    }

    private fun monoToStereo(mono: ShortArray): ShortArray =
        ShortArray(mono.size * 2) { i -> mono[i / 2] }

    private fun toStereo(
        audio: DecodedAudio,
        fromSample: Int = 0,
        scale: Float = 1.0f
    ): ShortArray {
        // fromSample counts source samples. A stereo source is copied from there, and a mono
        // source has each sample duplicated into both channels.
        val len = audio.samples.size - fromSample
        if (audio.channelCount == 2) {
            return ShortArray(len) { i ->
                (audio.samples[fromSample + i] * scale).toInt()
                    .coerceIn(-32768, 32767).toShort()
            }
        }
        return ShortArray(len * 2) { i ->
            (audio.samples[fromSample + i / 2] * scale).toInt()
                .coerceIn(-32768, 32767).toShort()
        }
    }

    private fun streamWrite(
        track: AudioTrack,
        buffer: ShortArray,
        onFrame: ((Int) -> Unit)? = null
    ) {
        var offset = 0
        while (playing && offset < buffer.size) {
            // Chunks of 1024 shorts (512 frames) let a stop() be noticed between writes; a zero or
            // negative return ends the loop.
            val n = track.write(buffer, offset, minOf(1024, buffer.size - offset))
            if (n <= 0) break
            offset += n
            onFrame?.invoke(offset / 2)
        }
    }

    private fun buildStreamTrack(): AudioTrack {
        val minBuf = AudioTrack.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT
        )
        return AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .build()
            )
            .setBufferSizeInBytes(maxOf(minBuf * 4, sampleRate * 4))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
    }
}
