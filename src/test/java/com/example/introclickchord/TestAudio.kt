/*
 * Shared audio helpers for the tests. clickTrack builds a song made of ticks, and writeWav stores
 * PCM as a WAV file. hostDecodes registers that PCM with Robolectric's MediaExtractor and adds a
 * pass-through decoder. loadSongFromHeader and answerPicker drive the app's pickers the way a user
 * would. awaitUntil keeps the paused main looper running while background work finishes.
 * recordTrackWrites and stereo give tests the exact samples the app writes, in the interleaved
 * stereo layout it plays.
 */
package com.example.introclickchord

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaCrypto
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.view.Surface
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.example.introclickchord.viewmodel.MainViewModel
import com.example.introclickchord.audio.WavWriter
import java.io.File
import java.time.Duration
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

// Audio made by the tests, and the host's part of decoding it: Android's media framework is
// Robolectric's here, so a test tells its MediaExtractor which PCM a file holds, and a plain
// pass-through codec hands it on. AudioDecoder's own loop does the rest.
object TestAudio {
    /**
     * All generated and expected audio uses this sample rate, in frames per second.
     */
    const val RATE = 44100

    /** A 1 kHz tick of 30 ms on every beat, after [leadSilenceSec] of silence. */
    fun clickTrack(bpm: Double, seconds: Double, channels: Int = 1, leadSilenceSec: Double = 0.0): ShortArray {
        // The track length in frames. Each frame has one short per channel, interleaved.
        val frames = (seconds * RATE).toInt()
        val out = ShortArray(frames * channels)
        val lead = (leadSilenceSec * RATE).toInt()
        // Frames per beat as a Double, so rounding does not add up over many beats. Each start is
        // truncated on its own.
        val beat = 60.0 / bpm * RATE
        var b = 0
        while (true) {
            // For example, at 120 BPM after 0.5 s of lead, ticks start at frames 22050, 44100,
            // 66150 and so on.
            val start = lead + (b++ * beat).toInt()
            if (start >= frames) break
            // A tick is 1323 frames (30 ms), shortened if it would run past the end. It is a 1 kHz
            // sine at amplitude 20000 that decays by a factor of e every 300 frames.
            for (i in 0 until minOf(RATE * 3 / 100, frames - start)) {
                val v = (sin(2 * PI * 1000.0 * i / RATE) * exp(-i / 300.0) * 20000).toInt().toShort()
                for (c in 0 until channels) out[(start + i) * channels + c] = v
            }
        }
        return out
    }

    fun writeWav(file: File, pcm: ShortArray, channels: Int, rate: Int = RATE): Uri {
        file.parentFile?.mkdirs()
        // mkdirs above lets the file sit in a folder that does not exist yet, such as a slot
        // folder.
        file.outputStream().use { WavWriter.write(it, rate, channels, pcm) }
        return Uri.fromFile(file)
    }

    /** Makes the host's extractor and decoder give [pcm] for [uri]. The track may declare another
     *  rate or channel count than the decoder's output has, as HE-AAC's SBR and parametric stereo do. */
    fun hostDecodes(context: Context, uri: Uri, pcm: ShortArray, channels: Int, rate: Int = RATE,
                    trackRate: Int = rate, trackChannels: Int = channels) {
        // The raw track bytes: the PCM as little-endian 16-bit samples, which the extractor hands
        // out as the sample data.
        val bytes = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        bytes.asShortBuffer().put(pcm)
        // Ties this PCM to the file behind uri. The track's format may declare trackRate and
        // trackChannels.
        ShadowMediaExtractor.addTrack(
            DataSource.toDataSource(context, uri, null),
            MediaFormat.createAudioFormat("audio/raw", trackRate, trackChannels),
            bytes.array(),
        )
        // Registers a pass-through decoder for "audio/raw" with 8192-byte buffers. onConfigured
        // sets the output format to the PCM's real rate and channel count, so a decoder can see an
        // output format that differs from what the track declares.
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(8192, 8192, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) { output.put(input) }
            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                format.setInteger(MediaFormat.KEY_SAMPLE_RATE, rate)
                format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels)
            }
        }))
    }

    /** Lets the main looper's clock run (a paused Robolectric looper only moves when told) until [done]. */
    fun awaitUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
        // A wall-clock timeout, 30 s by default. Each round runs 50 ms of looper time and sleeps
        // 10 ms of real time so background threads can make progress.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** Loads [pcm] as the song [name] as a user does: taps the header, answers the picker and
     *  waits until the load and its detections end. */
    fun loadSongFromHeader(rule: AndroidComposeTestRule<*, MainActivity>, name: String, pcm: ShortArray, channels: Int) {
        // The file goes in the activity's cache. Decoding is registered for the same uri the
        // picker returns.
        val uri = writeWav(File(rule.activity.cacheDir, name), pcm, channels)
        hostDecodes(rule.activity, uri, pcm, channels)
        rule.onNodeWithText("— Tap to load song —").performClick()
        answerPicker(rule.activity, uri)
        val state = ViewModelProvider(rule.activity)[MainViewModel::class.java].state
        // Waits until the song is loaded and both tempo detection and key detection have finished.
        awaitUntil { state.value.songUri != null && !state.value.isDetectingTempo && !state.value.isDetectingKey }
    }

    /** Answers the GetContent picker that the last tap started with [uri]. */
    fun answerPicker(activity: Activity, uri: Uri) {
        // Takes the last started picker off the queue and delivers RESULT_OK with uri as its data.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** From now on, collects what the app writes to its AudioTracks: the 16-bit samples of each write. */
    fun recordTrackWrites(): MutableList<ShortArray> {
        // A thread-safe list, because writes arrive on the audio thread while the test reads on
        // its own thread. Each entry is one write, decoded as little-endian shorts. The
        // interleaved copy is stereo(mono), where output index i takes mono[i / 2].
        val writes = java.util.concurrent.CopyOnWriteArrayList<ShortArray>()
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ ->
            writes.add(ShortArray(bytes.size / 2).also { ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) })
        }
        return writes
    }

    /** Interleaved stereo with [mono] on both sides, as the app plays it. */
    fun stereo(mono: ShortArray) = ShortArray(mono.size * 2) { mono[it / 2] }
}
