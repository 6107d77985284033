/*
 * Models a key as a letter, an optional sharp and a minor flag, and shifts it by semitones.
 * semitone maps letter and accidental to a pitch class 0..11, stepUp and stepDown move that by one
 * modulo 12, and fromSemitone maps back. Keys built by fromSemitone are spelled with sharps for
 * black keys and keep isMinor.
 */
package com.example.introclickchord.model

data class MusicalKey(
    val letter: String = "C",
    val accidental: Accidental = Accidental.Natural,
    val isMinor: Boolean = false
) {
    /**
     * For example F, Sharp and minor give "F#m".
     */
    val display: String get() = letter + accidental.symbol + (if (isMinor) "m" else "")

    fun semitone(): Int {
        // Unknown letters fall back to 0, the same as C.
        val base = when (letter) {
            "C" -> 0
            "D" -> 2
            "E" -> 4
            "F" -> 5
            "G" -> 7
            "A" -> 9
            "B" -> 11
            else -> 0
        }
        val adj = when (accidental) {
            Accidental.Sharp -> 1
            Accidental.Natural -> 0
        }
        // B sharp gives 12, which wraps to 0, the same pitch class as C.
        return (base + adj + 12) % 12
    }

    fun stepUp(): MusicalKey {
        val s = (semitone() + 1) % 12
        return fromSemitone(s, isMinor)
    }

    fun stepDown(): MusicalKey {
        // Adding 11 rather than subtracting 1 keeps the value non-negative, so C (0) steps down to
        // 11, B.
        val s = (semitone() + 11) % 12
        return fromSemitone(s, isMinor)
    }

    companion object {
        fun fromSemitone(semitone: Int, isMinor: Boolean = false): MusicalKey {
            // A negative input keeps a negative remainder and lands in the else branch, giving B.
            return when (semitone % 12) {
                0 -> MusicalKey("C", Accidental.Natural, isMinor)
                1 -> MusicalKey("C", Accidental.Sharp, isMinor)
                2 -> MusicalKey("D", Accidental.Natural, isMinor)
                3 -> MusicalKey("D", Accidental.Sharp, isMinor)
                4 -> MusicalKey("E", Accidental.Natural, isMinor)
                5 -> MusicalKey("F", Accidental.Natural, isMinor)
                6 -> MusicalKey("F", Accidental.Sharp, isMinor)
                7 -> MusicalKey("G", Accidental.Natural, isMinor)
                8 -> MusicalKey("G", Accidental.Sharp, isMinor)
                9 -> MusicalKey("A", Accidental.Natural, isMinor)
                10 -> MusicalKey("A", Accidental.Sharp, isMinor)
                11 -> MusicalKey("B", Accidental.Natural, isMinor)
                else -> MusicalKey("B", Accidental.Natural, isMinor)
            }
        }
    }
}
