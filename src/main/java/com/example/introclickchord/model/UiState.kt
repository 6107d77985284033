/*
 * UiState is one immutable snapshot of the screen's settings, song details, busy flags, waveforms,
 * preview volumes and user click slots; as a data class it offers copy for deriving changed
 * snapshots. visibleClickTypes derives the selectable clicks from userClickSlots. equals and
 * hashCode are written by hand so that the two FloatArray waveforms count by their contents, and
 * the two must list the same fields to stay consistent.
 */
package com.example.introclickchord.model

data class UiState(
    val tempo: Float = 120f,
    val timeSignature: TimeSignature = TimeSignature.FOUR_FOUR,
    val key: MusicalKey = MusicalKey(),
    val introMeasures: Int = 1,
    val clickType: ClickType = ClickType.HIHAT_1,
    val chordType: ChordType = ChordType.ROOT_ON_TOP,
    val songUri: String? = null,
    val songName: String = "No song loaded",
    val songOffsetBeats: Float = 4f,
    /** Explicit playback flag. */
    val isPlaying: Boolean = false,
    /** uptimeMillis when the current play session began, -1 when unknown. */
    val playStartUptimeMs: Long = -1L,
    val isSongLoading: Boolean = false,
    val isDetectingTempo: Boolean = false,
    val isDetectingKey: Boolean = false,
    val isExporting: Boolean = false,
    /** Silence at the start of the original song, in seconds. */
    val songSilenceSeconds: Float = 0f,
    /** Total duration of the original song file, in seconds. */
    val songDurationSeconds: Float = 0f,
    val chordWaveform: FloatArray? = null,
    val songWaveform: FloatArray? = null,
    /** Preview volumes. */
    val clickSlider: Float = 0.8f,
    val chordSlider: Float = 0.8f,
    val songSlider: Float = 1.0f,
    /** Per-beat click loudness for the intro. Index 0 = beat 1. */
    val clickVelocities: List<Float> = listOf(1.0f, 0.6f, 0.6f, 0.6f),
    /** User-imported click samples, one slot per USER_ click type.
     *  uri == null marks an empty slot. */
    val userClickSlots: List<UserClickSlot> = listOf(
        UserClickSlot(), UserClickSlot(), UserClickSlot(),
    ),
) {
    /** Built-ins plus the user clicks whose slot holds a sample, and the
     *  first empty slot. */
    fun visibleClickTypes(): List<ClickType> {
        // Index of the first empty slot, or -1 when every slot is filled; at most one empty slot
        // is offered, as the place for the next import.
        val importingIndex = userClickSlots.indexOfFirst { it.uri == null }
        // USER_1..3 line up with slot indexes 0..2. With slots [filled, empty, empty],
        // importingIndex is 1, so the result is builtIns + USER_1 + USER_2. With all three filled
        // it is builtIns plus all three user types, and with all empty it is builtIns + USER_1.
        // getOrNull treats a missing slot as empty, and such a slot is never shown because
        // importingIndex can't point to it.
        return ClickType.builtIns +
            listOf(ClickType.USER_1, ClickType.USER_2, ClickType.USER_3).filterIndexed { index, _ ->
                userClickSlots.getOrNull(index)?.uri != null || index == importingIndex
            }
    }

    /** Compares the waveforms by content instead of by reference. */
    override fun equals(other: Any?): Boolean {
        // Identity shortcut: the same instance is equal without comparing every field.
        if (this === other) return true
        if (other !is UiState) return false
        // The generated data-class equals would compare the FloatArray fields by reference, so two
        // states with identical waveforms would differ. contentEquals compares element by element
        // and treats two nulls as equal.
        return tempo == other.tempo &&
            timeSignature == other.timeSignature &&
            key == other.key &&
            introMeasures == other.introMeasures &&
            clickType == other.clickType &&
            chordType == other.chordType &&
            songUri == other.songUri &&
            songName == other.songName &&
            songOffsetBeats == other.songOffsetBeats &&
            isPlaying == other.isPlaying &&
            playStartUptimeMs == other.playStartUptimeMs &&
            isSongLoading == other.isSongLoading &&
            isDetectingTempo == other.isDetectingTempo &&
            isDetectingKey == other.isDetectingKey &&
            isExporting == other.isExporting &&
            songSilenceSeconds == other.songSilenceSeconds &&
            songDurationSeconds == other.songDurationSeconds &&
            chordWaveform.contentEquals(other.chordWaveform) &&
            songWaveform.contentEquals(other.songWaveform) &&
            clickSlider == other.clickSlider &&
            chordSlider == other.chordSlider &&
            songSlider == other.songSlider &&
            clickVelocities == other.clickVelocities &&
            userClickSlots == other.userClickSlots
    }

    /**
     * Uses exactly the fields equals compares, so equal states hash alike. Each step multiplies
     * the running value by 31 and adds the next field's hash.
     */
    override fun hashCode(): Int {
        var result = tempo.hashCode()
        result = 31 * result + timeSignature.hashCode()
        result = 31 * result + key.hashCode()
        // An Int serves as its own hash, so it is added directly.
        result = 31 * result + introMeasures
        result = 31 * result + clickType.hashCode()
        result = 31 * result + chordType.hashCode()
        // A null songUri contributes 0.
        result = 31 * result + (songUri?.hashCode() ?: 0)
        result = 31 * result + songName.hashCode()
        result = 31 * result + songOffsetBeats.hashCode()
        result = 31 * result + isPlaying.hashCode()
        result = 31 * result + playStartUptimeMs.hashCode()
        result = 31 * result + isSongLoading.hashCode()
        result = 31 * result + isDetectingTempo.hashCode()
        result = 31 * result + isDetectingKey.hashCode()
        result = 31 * result + isExporting.hashCode()
        result = 31 * result + songSilenceSeconds.hashCode()
        result = 31 * result + songDurationSeconds.hashCode()
        // contentHashCode matches contentEquals in equals: equal waveform contents give equal
        // hashes, and a null array contributes 0.
        result = 31 * result + (chordWaveform?.contentHashCode() ?: 0)
        result = 31 * result + (songWaveform?.contentHashCode() ?: 0)
        result = 31 * result + clickSlider.hashCode()
        result = 31 * result + chordSlider.hashCode()
        result = 31 * result + songSlider.hashCode()
        result = 31 * result + clickVelocities.hashCode()
        result = 31 * result + userClickSlots.hashCode()
        return result
    }
}
