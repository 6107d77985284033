/*
 * Holds the app's single UiState in a StateFlow and turns each user action into a copy of that
 * state, with audio and file work pushed to coroutines in viewModelScope. PlaybackManager does the
 * audio: warmup and sampler loading start in init, previews and playback read a state snapshot,
 * and song loading feeds silence, duration and waveform back into the state before tempo and key
 * detection run. Each of playJob, previewJob and waveformJob holds one task, and starting a new
 * preview or waveform job cancels the previous one. Changing tempo, intro length, time signature
 * or song silence recomputes songOffsetBeats through autoSongOffset.
 */
package com.example.introclickchord.viewmodel

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.introclickchord.model.ChordType
import com.example.introclickchord.model.ClickType
import com.example.introclickchord.model.MusicalKey
import com.example.introclickchord.model.TimeSignature
import com.example.introclickchord.model.UiState
import com.example.introclickchord.model.UserClickSlot
import java.io.FileOutputStream
import java.io.OutputStream
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.example.introclickchord.audio.ChromaKeyDetector
import com.example.introclickchord.audio.PlaybackManager

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Every setter replaces the value through update with a copy, so collectors of state see each
     * change as a new UiState.
     */
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    internal val playbackManager = PlaybackManager()
    /**
     * Set by play and cancelled by stop; play starts a new one only while isPlaying is false.
     */
    private var playJob: Job? = null
    /**
     * Shared by previewClick and previewChord, so starting either preview cancels whichever one is
     * still running.
     */
    private var previewJob: Job? = null
    /**
     * Only the latest chord waveform computation survives, because a key or chord change cancels
     * the one in flight.
     */
    private var waveformJob: Job? = null
    /**
     * Tap timestamps in elapsedRealtime milliseconds, pruned on each tap to the last three
     * seconds.
     */
    private val tapTimes = mutableListOf<Long>()
    /**
     * Created on first use; it stores one display name per slot under the key slot_N_name.
     */
    private val prefs by lazy {
        getApplication<Application>().getSharedPreferences("user_clicks", Context.MODE_PRIVATE)
    }

    init {
        // Warm up the audio engine and load the samplers in the background
        viewModelScope.launch { playbackManager.warmup() }
        viewModelScope.launch(Dispatchers.Default) { warmUpChromaKeyDetector() }
        viewModelScope.launch {
            // The waveform is computed again once the piano samples load, because the call at the
            // end of init may run before loading finishes.
            if (playbackManager.pianoSampler.load(getApplication())) {
                Log.d("ICC", "Piano sampler ready")
                recomputeChordWaveform()
            }
        }
        viewModelScope.launch {
            if (playbackManager.clickSampler.load(getApplication())) {
                Log.d("ICC", "Click sampler ready")
            }
        }
        recomputeChordWaveform()
        restoreUserClickSlots()
    }

    // Internal storage path for user click slot N; the picked file is copied here.
    private fun userClickFile(index: Int): java.io.File =
        java.io.File(getApplication<Application>().filesDir, "user_clicks").also { it.mkdirs() }
            .let { java.io.File(it, "slot_$index") }

    /**
     * Restores three slots; a slot counts only when both its copied file and its saved name exist,
     * otherwise it stays empty.
     */
    private fun restoreUserClickSlots() {
        val slots = (0..2).map { i ->
            val file = userClickFile(i)
            val name = prefs.getString("slot_${i}_name", null)
            if (file.exists() && name != null) UserClickSlot(file.absolutePath, name)
            else UserClickSlot()
        }
        // With no slot restored, the state keeps its default slots and nothing is loaded.
        if (slots.all { it.uri == null }) return
        _state.update { it.copy(userClickSlots = slots) }
        val app = getApplication<Application>()
        slots.forEachIndexed { i, slot ->
            if (slot.uri != null) {
                // Each slot loads in its own IO coroutine, so a failure is logged for that slot
                // without stopping the others.
                viewModelScope.launch(Dispatchers.IO + CoroutineExceptionHandler { _, e ->
                    Log.e("ICC", "Failed to restore user click slot $i", e)
                }) {
                    playbackManager.loadUserClickSlot(i, Uri.fromFile(userClickFile(i)), app)
                }
            }
        }
    }

    // --- Tempo ---

    fun setTempo(bpm: Float) {
        // Same 30 to 300 BPM range that tap tempo and detected tempo use.
        val clamped = bpm.coerceIn(30f, 300f)
        _state.update { it.copy(tempo = clamped) }
    }

    fun onTapTempo() {
        val now = SystemClock.elapsedRealtime()
        // Taps more than 3 s older than this one are dropped, so a pause starts a fresh
        // measurement.
        tapTimes.removeAll { now - it > 3000L }
        tapTimes.add(now)
        if (tapTimes.size >= 2) {
            val intervals = (1 until tapTimes.size).map { tapTimes[it] - tapTimes[it - 1] }
            // Averages the gaps between consecutive taps: taps at 0, 500 and 1000 ms give 500 ms,
            // and 60000 / 500 = 120 BPM.
            val bpm = (60_000.0 / intervals.average()).toFloat()
                .coerceIn(30f, 300f)
            // Rounds to one decimal: 123.456 becomes 1234.56, rounds to 1235 and ends as 123.5.
            val rounded = (bpm * 10).roundToInt() / 10f
            _state.update { it.copy(tempo = rounded) }
        }
    }

    // --- Time signature ---

    fun setTimeSignature(ts: TimeSignature) {
        // The velocity list is resized to the new beat count: going from 4 to 6 beats keeps the
        // four existing values and adds 0.6 for beats 4 and 5, while shrinking drops the tail.
        _state.update { state ->
            val n = ts.beatsPerMeasure
            // Preserve per-beat velocities from the existing state; new beats get the default accent
            val newVelocities = List(n) { i ->
                state.clickVelocities.getOrElse(i) {
                    // Beat 0 gets the full accent only when the old list had no value for it.
                    if (i == 0) 1.0f else 0.6f
                }
            }
            // The new signature is passed explicitly because state still holds the old one.
            state.copy(timeSignature = ts, songOffsetBeats = autoSongOffset(state, timeSignature = ts), clickVelocities = newVelocities)
        }
    }

    fun setClickVelocity(beat: Int, velocity: Float) {
        _state.update { state ->
            val updated = state.clickVelocities.toMutableList()
            // An index outside the list leaves every velocity unchanged, though a copy is still
            // emitted.
            if (beat in updated.indices) updated[beat] = velocity.coerceIn(0f, 1f)
            state.copy(clickVelocities = updated)
        }
    }

    // --- Key ---

    fun setKey(key: MusicalKey) {
        _state.update { it.copy(key = key) }
        recomputeChordWaveform(key)
        previewChord()
    }

    fun toggleParallel() {
        val cur = _state.value.key
        // Worked values: minor semitone 9 becomes (9 + 3) % 12 = 0 major, and major semitone 0
        // becomes 9 minor.
        val offset = if (cur.isMinor) 3 else 9
        val parallel = MusicalKey.fromSemitone((cur.semitone() + offset) % 12, !cur.isMinor)
        _state.update { it.copy(key = parallel) }
        recomputeChordWaveform(parallel)
        previewChord()
    }

    // --- Chord ---

    fun modifyTempo() {
        val cur = _state.value.tempo
        val doubled = cur * 2f
        // Doubles unless the result passes 220: 100 becomes 200, while 120 would be 240, so it
        // halves to 60.
        setTempo(if (doubled > 220f) cur / 2f else doubled)
    }

    /**
     * Key and chord type are captured before launch, so the background work keeps these values
     * even if the state changes meanwhile.
     */
    private fun recomputeChordWaveform(
        key: MusicalKey = _state.value.key,
        chordType: ChordType = _state.value.chordType
    ) {
        waveformJob?.cancel()
        waveformJob = viewModelScope.launch(Dispatchers.Default) {
            // Delegates to the three-argument variant, which takes this view model, on the Default
            // dispatcher.
            recomputeChordWaveform(key, this@MainViewModel, chordType)
        }
    }

    // --- Intro ---

    fun setIntroMeasures(n: Int) {
        // The song offset follows the new intro length, since it counts the intro's beats.
        _state.update { state ->
            state.copy(introMeasures = n, songOffsetBeats = autoSongOffset(state, introMeasures = n))
        }
    }

    // --- Click type ---

    fun setClickType(type: ClickType) {
        _state.update { it.copy(clickType = type) }
        previewClick()
    }

    fun setUserClickSlot(index: Int, uri: Uri, name: String) {
        // Only indices 0 to 2 exist; any other index is ignored.
        if (index !in 0 until 3) return
        val app = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO + CoroutineExceptionHandler { _, e ->
            Log.e("ICC", "Failed to set user click slot $index", e)
        }) {
            // Copy to internal storage
            val dest = userClickFile(index)
            // The file is copied before the name is saved, so a restore finds both; an exception
            // here skips the later steps and goes to the handler's log.
            app.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(dest).use { out -> input.copyTo(out) }
            }
            prefs.edit().putString("slot_${index}_name", name).apply()
            _state.update { state ->
                val slots = state.userClickSlots.toMutableList()
                slots[index] = UserClickSlot(dest.absolutePath, name)
                state.copy(userClickSlots = slots)
            }
            // Loads from the internal copy rather than the picked uri, so this load and later
            // restores read the same file.
            playbackManager.loadUserClickSlot(index, Uri.fromFile(dest), app)
        }
    }

    fun previewClick() {
        previewJob?.cancel()
        previewJob = viewModelScope.launch(Dispatchers.Default) {
            // Reads the state when the coroutine runs, after the setter's update.
            playbackManager.playClickPreview(_state.value)
        }
    }

    fun setChordType(type: ChordType) {
        _state.update { it.copy(chordType = type) }
        recomputeChordWaveform(chordType = type)
        previewChord()
    }

    fun previewChord() {
        previewJob?.cancel()
        previewJob = viewModelScope.launch(Dispatchers.Default) {
            playbackManager.playChordPreview(_state.value)
        }
    }

    fun setClickSlider(position: Float) {
        _state.update { it.copy(clickSlider = position) }
    }

    fun setChordSlider(position: Float) {
        _state.update { it.copy(chordSlider = position) }
    }

    fun setSongSlider(position: Float) {
        _state.update { it.copy(songSlider = position) }
    }

    fun setSongOffset(beats: Float) {
        _state.update { it.copy(songOffsetBeats = beats) }
    }

    fun loadSong(uri: Uri, displayName: String) {
        // Show loading indicator immediately, before the file is actually decoded
        _state.update { it.copy(isSongLoading = true, songWaveform = null) }
        viewModelScope.launch {
            val success = playbackManager.loadSong(getApplication(), uri)
            // On failure silence and duration stay 0 and the waveform stays null.
            val silenceSec = if (success) playbackManager.getSongSilenceSeconds() else 0f
            val durationSec = if (success) playbackManager.getSongDurationSeconds() else 0f
            val waveform = if (success) withContext(Dispatchers.Default) { playbackManager.computeSongWaveform() } else null
            // isDetectingTempo turns on only after a successful load, so its indicator covers BPM
            // detection.
            _state.update { state ->
                val next = state.copy(
                    songUri = if (success) uri.toString() else null,
                    songName = if (success) displayName else "Load failed",
                    isSongLoading = false,
                    isDetectingTempo = success,
                    songSilenceSeconds = silenceSec,
                    songDurationSeconds = durationSec,
                    songWaveform = waveform
                )
                // The offset is taken from next so it uses the newly measured silence.
                next.copy(songOffsetBeats = autoSongOffset(next))
            }
            if (!success) return@launch

            // A key from the file's tags takes precedence over audio analysis
            val tagKey = withContext(Dispatchers.IO) { readTagKey(this@MainViewModel, uri) }
            if (tagKey != null) {
                _state.update { it.copy(key = tagKey) }
                recomputeChordWaveform(tagKey)
            }

            val detectedBpm = withContext(Dispatchers.IO) { detectSongBpm(this@MainViewModel, uri) }
            // isDetectingTempo is cleared in every case; a result of zero or below keeps the
            // current tempo.
            _state.update { state ->
                val cleared = state.copy(isDetectingTempo = false)
                if (detectedBpm > 0f) {
                    val bpm = detectedBpm.coerceIn(30f, 300f)
                    Log.d("BpmDetect", "Applying detected BPM: $bpm")
                    // The offset is recomputed because the leading silence in beats depends on
                    // tempo.
                    cleared.copy(tempo = bpm, songOffsetBeats = autoSongOffset(cleared, tempo = bpm))
                } else cleared
            }
            if (tagKey != null) return@launch

            // Without samples the coroutine ends here and isDetectingKey is never set.
            val samples = playbackManager.getSamplesForAnalysis() ?: return@launch
            _state.update { it.copy(isDetectingKey = true) }
            val analysisStart = System.currentTimeMillis()
            val leadingSilence = state.value.songSilenceSeconds
            val detectedKey = withContext(Dispatchers.Default) {
                detectChromaKey(samples, leadingSilence)
            }

            // Keep the analyzing indicator visible for at least 500 ms
            val elapsed = System.currentTimeMillis() - analysisStart
            // An analysis that took 120 ms waits 380 ms more before the indicator clears.
            if (elapsed < 500L) delay(500L - elapsed)

            _state.update { state ->
                val cleared = state.copy(isDetectingKey = false)
                if (detectedKey != null) cleared.copy(key = detectedKey) else cleared
            }
            if (detectedKey != null) {
                recomputeChordWaveform(detectedKey)
            }
        }
    }

    // --- Playback ---

    fun play() {
        // A second play while playing is ignored.
        if (_state.value.isPlaying) return
        // Any running preview is stopped first so it does not overlap playback.
        previewJob?.cancel(); previewJob = null
        playbackManager.stopPreview()
        // Playback uses this snapshot, so later state edits do not change a running play.
        val snapshot = _state.value
        // -1 marks a play that has not yet started; onStarted replaces it with the real start
        // time.
        _state.update { it.copy(isPlaying = true, playStartUptimeMs = -1L) }
        playJob = viewModelScope.launch {
            playbackManager.play(
                state = snapshot,
                onStarted = { startAtMs -> _state.update { it.copy(playStartUptimeMs = startAtMs) } },
                onFinished = { _state.update { it.copy(isPlaying = false, playStartUptimeMs = -1L) } }
            )
        }
    }

    fun stop() {
        // The job is cancelled first, then the manager stops, then the state clears isPlaying and
        // the start time.
        playJob?.cancel()
        playJob = null
        playbackManager.stop()
        _state.update { it.copy(isPlaying = false, playStartUptimeMs = -1L) }
    }

    fun restart() {
        // stop clears isPlaying synchronously, so the guard in play lets the new play start.
        stop()
        play()
    }

    fun exportWav(outputStream: OutputStream) {
        // isExporting is shared by both exports, so only one export runs at a time.
        if (_state.value.isExporting) return
        val snapshot = _state.value
        _state.update { it.copy(isExporting = true) }
        viewModelScope.launch {
            var exportSuccess = true
            try {
                playbackManager.exportWav(snapshot, outputStream)
            } catch (e: Exception) {
                Log.e("ICC", "Export failed: ${e.message}", e)
                exportSuccess = false
            } finally {
                // The stream is closed on success and failure alike, with close errors ignored,
                // and the flag is cleared either way.
                try { outputStream.close() } catch (_: Exception) {}
                _state.update { it.copy(isExporting = false) }
            }
            if (exportSuccess) {
                // The toast appears only after a successful export.
                Toast.makeText(getApplication(), "File saved", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun exportMp3(outputStream: OutputStream, bitrate: Int = 320) {
        if (_state.value.isExporting) return
        val snapshot = _state.value
        _state.update { it.copy(isExporting = true) }
        viewModelScope.launch {
            var exportSuccess = true
            try {
                // The bitrate, 320 by default, is passed straight to the manager.
                playbackManager.exportMp3(snapshot, outputStream, bitrate)
            } catch (e: Exception) {
                Log.e("ICC", "MP3 export failed: ${e.message}", e)
                exportSuccess = false
            } finally {
                try { outputStream.close() } catch (_: Exception) {}
                _state.update { it.copy(isExporting = false) }
            }
            if (exportSuccess) {
                Toast.makeText(getApplication(), "File saved", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Beats of intro minus leading silence in beats: 2 measures of 4 beats give 8, and 1.5 s of
     * silence at 120 BPM is 3 beats, so the offset is 5.
     */
    private fun autoSongOffset(
        state: UiState,
        tempo: Float = state.tempo,
        introMeasures: Int = state.introMeasures,
        timeSignature: TimeSignature = state.timeSignature
    ): Float =
        introMeasures * timeSignature.beatsPerMeasure - state.songSilenceSeconds * tempo / 60f

    override fun onCleared() {
        super.onCleared()
        // Releases the manager's audio resources once the view model is cleared.
        playbackManager.release()
    }
}
