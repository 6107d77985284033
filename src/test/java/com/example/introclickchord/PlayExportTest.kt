/*
 * Drives the whole app through its Compose UI to check playback and export. Playback streams a 20
 * ms pre-roll of silence, the count-in intro and then the song to an AudioTrack, and Stop can cut
 * it short. Export writes MP3 (128 kbps free, 320 kbps for PRO) or WAV, with a 50 ms lead of
 * silence, to a CreateDocument target. The getters below derive the expected frame counts from the
 * live view-model state, so the assertions follow whatever tempo and metre the app holds. Purchase
 * results come from ProBilling's test switch, and every test resets it to unpaid.
 */
package com.example.introclickchord

import android.content.Intent
import android.media.AudioTrack
import android.net.Uri
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.example.introclickchord.billing.ProBilling
import com.example.introclickchord.viewmodel.MainViewModel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowToast

// Jobs 14–17: play/stop through AudioTrack, MP3 export (free), WAV and MP3 320 behind the PRO check.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class PlayExportTest {
    /**
     * Launches MainActivity for each test. `model` is the activity's own MainViewModel, so it sees
     * exactly the state the screen shows.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val model get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]
    private val state get() = model.state.value
    // A 4 s stereo click track at 120 BPM after 0.5 s of silence: its first click lands on the
    // downbeat after the one-measure intro.
    private val song = TestAudio.clickTrack(120.0, 4.0, 2, 0.5)
    /**
     * The intro's length in frames: measures × beats per measure × frames per beat. At 120 BPM
     * with one 4/4 measure, that is 1 × 4 × 22050 = 88200.
     */
    private val introFrames get() = state.introMeasures * state.timeSignature.beatsPerMeasure * beatFrames
    /**
     * Frames per beat at 44.1 kHz, truncated. At 120 BPM this is 44100 × 60 / 120 = 22050. Used
     * for tailFrames too: song frames (stereo shorts / 2) minus the part of the song the intro
     * covers after the song's beat offset.
     */
    private val beatFrames get() = (44100 * 60.0 / state.tempo).toInt()
    // Song frames after the intro: the song plays from its offset, so the intro covers part of it.
    private val tailFrames get() =
        song.size / 2 - (introFrames - (state.songOffsetBeats * 44100 * 60.0 / state.tempo).toInt())

    /**
     * Checks that Play streams the pre-roll, the intro and then the song, and that Stop ends the
     * stream part-way through.
     */
    @Test
    fun playStreamsIntroThenSong_stopEndsIt() {
        start(withSong = true)
        val written = ByteArrayOutputStream()
        val tracks = mutableListOf<AudioTrack>()
        val atIntro = CountDownLatch(1)
        val hold = CountDownLatch(1)
        // Runs on the thread that writes to the AudioTrack, so `written` is guarded. The 3528
        // bytes are the pre-roll: 20 ms is 882 frames × 2 channels × 2 bytes. Past that, the first
        // pass blocks here until the test releases `hold`, which pins playback inside the intro.
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { track, bytes, _ ->
            synchronized(written) { written.write(bytes); if (track !in tracks) tracks += track }
            // Holds the first pass at its first intro write, after the 20 ms pre-roll of silence.
            if (written.size() > 3528 && hold.count > 0) { atIntro.countDown(); hold.await(10, TimeUnit.SECONDS) }
        }
        // The listener is registered globally, so the finally block removes it and later tests do
        // not receive these writes.
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            val clickedAt = SystemClock.uptimeMillis()
            rule.onNodeWithText("Play").performClick()
            // Waits until the writer is parked at the intro and the view model has stamped when
            // playback started.
            TestAudio.awaitUntil { atIntro.count == 0L && state.playStartUptimeMs >= 0 }
            assertTrue(state.isPlaying && state.playStartUptimeMs >= clickedAt)
            // The running playhead asks for every frame, so Compose is never idle while playing.
            rule.mainClock.autoAdvance = false
            // Advances exactly one frame so the Play button has recomposed into Stop before the
            // click.
            rule.mainClock.advanceTimeByFrame()
            rule.onNodeWithText("Stop").performClick()
            // Releases the blocked write, so the playback loop can return, notice the stop and
            // release its track.
            hold.countDown()
            rule.mainClock.autoAdvance = true
            // A released AudioTrack reports STATE_UNINITIALIZED. This is how the test knows the
            // first pass has fully ended.
            TestAudio.awaitUntil { tracks[0].state == AudioTrack.STATE_UNINITIALIZED }
            rule.onNodeWithText("Play").assertExists()
            assertEquals(-1L, state.playStartUptimeMs)
            // Each stereo frame is 4 bytes. Writing less than the pre-roll plus the whole intro
            // shows that Stop cut the intro short.
            assertTrue(written.size() < 3528 + introFrames * 4)

            // A second pass runs to the end: pre-roll, intro, then the rest of the song.
            written.reset()
            // This run is not held, so it plays to the end and clears isPlaying by itself.
            rule.onNodeWithText("Play").performClick()
            TestAudio.awaitUntil { !state.isPlaying }
            assertEquals(-1L, state.playStartUptimeMs)
            rule.onNodeWithText("Play").assertExists()
            val pcm = shorts(written.toByteArray())
            // Sizes are in shorts: 1764 for the pre-roll, then 2 for each stereo frame of the
            // intro and the remaining song.
            assertEquals(1764 + (introFrames + tailFrames) * 2, pcm.size)
            assertTrue(pcm.take(1764).all { it == 0.toShort() })
            // The chord sounds through beat 1; each beat starts with a click at its velocity
            // (1.0 on the downbeat, 0.6 after), and the click dies away before the next beat.
            val beat = List(4) { b -> 1764 + b * beatFrames * 2 }
            // The window from beatFrames to 2 × beatFrames shorts after a beat's start is the
            // second half of that beat. The chord is still loud there on beat 1. On beat 3 it is
            // near silence: no chord, and the click has died away.
            assertTrue(peak(pcm, beat[0] + beatFrames, beat[0] + beatFrames * 2) > 500)
            assertTrue(peak(pcm, beat[2] + beatFrames, beat[2] + beatFrames * 2) < 100)
            // 4410 shorts are the first 50 ms of a beat. The ratio of the click peaks on beat 3
            // and beat 1 should match the velocity ratio, 0.6 / 1.0.
            val ratio = peak(pcm, beat[2], beat[2] + 4410).toDouble() / peak(pcm, beat[0], beat[0] + 4410)
            assertEquals(0.6, ratio, 0.03)
            // After the intro the stream is the song itself, from where the intro left it.
            val tail = pcm.copyOfRange(1764 + introFrames * 2, pcm.size)
            // The stream's tail must be exactly the song's last tailFrames frames, sample for
            // sample.
            assertArrayEquals(song.copyOfRange(song.size - tailFrames * 2, song.size), tail)
        } finally {
            hold.countDown()
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
    }

    @Test
    fun exportMp3StandardWritesA128kbpsMp3() {
        start(withSong = false)
        rule.onNodeWithText("Export").performClick()
        rule.onNodeWithText("MP3 128 kbps").performClick()
        // The file name joins the song title, or "No song loaded" when there is none, with the app
        // name. answerSave checks that name and then answers the picker with a cache file.
        val file = answerSave("No song loaded - Click & Chord.mp3")
        TestAudio.awaitUntil { !state.isExporting }
        assertEquals("File saved", ShadowToast.getTextOfLatestToast())
        // 50 ms of silence and the intro, in whole 1152-sample frames plus the encoder's delay.
        val frames = mp3Frames(file.readBytes(), 128)
        assertTrue("$frames frames", frames * 1152 in 2205 + introFrames..2205 + introFrames + 3 * 1152)
    }

    @Test
    fun unpaidPurchaseAndRestoreKeepWavAndMp3HighLocked() {
        start(withSong = false)
        rule.onNodeWithText("Export").performClick()
        rule.onNodeWithText("MP3 320 kbps").performClick()
        // By default ProBilling reports the purchase as unpaid.
        rule.onNodeWithText("$0.99 — Purchase").performClick()
        assertEquals("Purchase not completed: PRO stays locked", ShadowToast.getTextOfLatestToast())
        // Two Cancel buttons are on screen. The last node is the purchase dialog's, opened above
        // the export dialog, and the next Cancel then closes the export dialog.
        rule.onAllNodesWithText("Cancel").onLast().performClick()
        rule.onNodeWithText("$0.99 — Purchase").assertDoesNotExist()
        rule.onNodeWithText("Cancel").performClick()

        rule.onNodeWithText("Restore").performClick()
        assertEquals("No purchase to restore: PRO stays locked", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("Export").performClick()
        rule.onNodeWithText("WAV 16-bit PCM").performClick()
        rule.onNodeWithText("$0.99 — Purchase").assertExists()
        // No CreateDocument was started, so the locked export never ran.
        assertNull(shadowOf(rule.activity).nextStartedActivityForResult)
    }

    @Test
    fun paidPurchaseRunsThePendingWavExport() {
        start(withSong = true)
        rule.onNodeWithText("Export").performClick()
        rule.onNodeWithText("WAV 16-bit PCM").performClick()
        // Makes the purchase succeed. The finally block restores the unpaid default even if the
        // click fails.
        ProBilling.answerPaidForTest(true)
        try {
            rule.onNodeWithText("$0.99 — Purchase").performClick()
        } finally {
            ProBilling.answerPaidForTest(false)
        }
        assertEquals("Pro unlocked", ShadowToast.getTextOfLatestToast())
        // The export dialog has closed, and the WAV export that was waiting on the purchase goes
        // straight to the save picker.
        rule.onNodeWithText("Export Audio").assertDoesNotExist()
        val file = answerSave("take - Click & Chord.wav")
        TestAudio.awaitUntil { !state.isExporting }
        val bytes = file.readBytes()
        // The data section holds 50 ms of silence (2205 frames), the intro and the song's tail, at
        // 4 bytes per stereo 16-bit frame.
        val dataSize = (2205 + introFrames + tailFrames) * 4
        // The standard 44-byte PCM WAV header. Its fields are: the RIFF size (36 + data), a
        // 16-byte fmt chunk, format 1 (PCM), 2 channels, 44100 Hz, 176400 bytes per second (44100
        // × 4), a 4-byte block and 16 bits per sample.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + dataSize)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(2).putInt(44100).putInt(176400)
            .putShort(4).putShort(16).put("data".toByteArray()).putInt(dataSize).array()
        assertArrayEquals(header, bytes.copyOf(44))
        assertEquals(44 + dataSize, bytes.size)
        val pcm = shorts(bytes.copyOfRange(44, bytes.size))
        // 4410 shorts are the 2205 stereo frames of leading silence.
        assertTrue(pcm.take(4410).all { it == 0.toShort() })
        assertArrayEquals(song.copyOfRange(song.size - tailFrames * 2, song.size), pcm.copyOfRange(pcm.size - tailFrames * 2, pcm.size))
    }

    // Cancel drops the pending export; a later unlock (a paid restore) then starts none. Once PRO,
    // exports start at once, dismissing the unlock dialog keeps PRO, and MP3 320 is 320 kbps.
    @Test
    fun cancelClearsPendingExport_proExportsDirectlyAt320() {
        start(withSong = false)
        rule.onNodeWithText("Export").performClick()
        rule.onNodeWithText("WAV 16-bit PCM").performClick()
        // Closes the purchase dialog, then the export dialog, so no export is waiting any more.
        rule.onAllNodesWithText("Cancel").onLast().performClick()
        rule.onNodeWithText("Cancel").performClick()
        // A paid restore unlocks PRO. Because the pending export was cleared, no picker follows.
        ProBilling.answerPaidForTest(true)
        try {
            rule.onNodeWithText("Restore").performClick()
        } finally {
            ProBilling.answerPaidForTest(false)
        }
        assertEquals("Pro unlocked", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(rule.activity).nextStartedActivityForResult)

        // The PRO control opens its dialog. Cancel dismisses it, and PRO stays unlocked.
        rule.onNodeWithText("PRO").performClick()
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Export").performClick()
        rule.onNodeWithText("MP3 320 kbps").performClick()
        val file = answerSave("No song loaded - Click & Chord.mp3")
        TestAudio.awaitUntil { !state.isExporting }
        // mp3Frames checks every frame header for the 320 kbps index.
        assertTrue(mp3Frames(file.readBytes(), 320) > 0)
    }

    // One export at a time: a second one while the first runs is dropped (its stream untouched);
    // a failing export closes its stream, shows no "File saved" and frees the next export.
    @Test
    fun secondExportWhileOneRunsIsDropped_failedExportFreesTheGuard() {
        start(withSong = false)
        val first = ByteArrayOutputStream()
        val dropped = ClosingStream()
        // Calling the view model directly skips the pickers. The WAV export starts while the MP3
        // export still holds the one-export guard.
        model.exportMp3(first, 128)
        model.exportWav(dropped)
        TestAudio.awaitUntil { !state.isExporting }
        assertTrue(mp3Frames(first.toByteArray(), 128) > 0)
        // The dropped export never wrote to or closed its stream.
        assertTrue(dropped.size() == 0 && !dropped.closed)
        // Only the first export's "File saved" toast was shown.
        assertEquals(1, ShadowToast.shownToastCount())

        val failing = ClosingStream(fail = true)
        // Every array write throws, so this export fails partway through.
        model.exportWav(failing)
        TestAudio.awaitUntil { !state.isExporting }
        // The failed export still closes its stream, and the toast count stays at 1.
        assertTrue(failing.closed)
        assertEquals(1, ShadowToast.shownToastCount())
        val next = ByteArrayOutputStream()
        model.exportWav(next)
        TestAudio.awaitUntil { !state.isExporting }
        // With no song, a WAV is the 44-byte header plus 2205 + introFrames frames of 4 bytes. The
        // guard was freed, so this export ran.
        assertEquals(44 + (2205 + introFrames) * 4, next.size())
        assertEquals(2, ShadowToast.shownToastCount())
    }

    /**
     * An in-memory stream that records close() instead of closing. With fail set, every array
     * write throws IOException.
     */
    private class ClosingStream(val fail: Boolean = false) : ByteArrayOutputStream() {
        var closed = false
        override fun write(b: ByteArray, off: Int, len: Int) = if (fail) throw IOException("disk full") else super.write(b, off, len)
        override fun close() { closed = true }
    }

    /**
     * Dismisses the first-launch tutorial, which otherwise covers the main screen. With withSong,
     * it also loads the test song through the header.
     */
    private fun start(withSong: Boolean) {
        rule.onNodeWithText("Skip all").performClick()
        if (withSong) TestAudio.loadSongFromHeader(rule, "take.wav", song, 2)
    }

    /** Checks the CreateDocument the last tap started asks for [title]; answers it with a cache file. */
    private fun answerSave(title: String): File {
        // peekNextStartedActivityForResult leaves the intent in place, so answerPicker can still
        // take it with nextStartedActivityForResult.
        val intent = shadowOf(rule.activity).peekNextStartedActivityForResult().intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, intent.action)
        assertEquals(title, intent.getStringExtra(Intent.EXTRA_TITLE))
        val file = File(rule.activity.cacheDir, "out-$title")
        TestAudio.answerPicker(rule.activity, Uri.fromFile(file))
        return file
    }

    /** Walks every frame: each must be MPEG-1 Layer III, 44.1 kHz, at [kbps]. Returns the frame count. */
    private fun mp3Frames(bytes: ByteArray, kbps: Int): Int {
        // The position of kbps in this MPEG-1 Layer III bitrate list is the value of the header's
        // 4-bit bitrate field. For example, 128 is at index 9 and 320 at index 14.
        val index = listOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320).indexOf(kbps)
        var pos = 0
        var count = 0
        while (pos + 4 <= bytes.size) {
            val header = ByteBuffer.wrap(bytes, pos, 4).int
            // The mask keeps the 11 sync bits, the version, the layer, the bitrate and the
            // sample-rate fields. It drops the protection, padding, private, mode and later bits.
            // The expected value means MPEG-1, Layer III and 44.1 kHz, with the bitrate index
            // placed at bits 12..15.
            assertEquals("frame $count", 0xFFFA0000.toInt() or (index shl 12), header and 0xFFFEFC00.toInt())
            // An MPEG-1 Layer III frame is 144000 × kbps / 44100 bytes, plus 1 when the padding
            // bit (bit 9) is set. At 128 kbps this is 417 or 418 bytes.
            pos += 144_000 * kbps / 44100 + (header shr 9 and 1)
            count++
        }
        // The last frame must end exactly at the end of the file, with no partial frame or
        // trailing bytes.
        assertEquals(bytes.size, pos)
        return count
    }

    /**
     * Reads the bytes as little-endian 16-bit samples. A trailing odd byte is ignored.
     */
    private fun shorts(bytes: ByteArray): ShortArray =
        ShortArray(bytes.size / 2).also { ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }

    /**
     * The largest absolute sample in the half-open range [from, to).
     */
    private fun peak(pcm: ShortArray, from: Int, to: Int): Int = (from until to).maxOf { Math.abs(pcm[it].toInt()) }
}
