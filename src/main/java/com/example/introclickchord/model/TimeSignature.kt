/*
 * Supported meters, each with its beat count per measure and label.
 */
package com.example.introclickchord.model

enum class TimeSignature(val beatsPerMeasure: Int, val display: String) {
    TWO_FOUR(2, "2/4"),
    THREE_FOUR(3, "3/4"),
    FOUR_FOUR(4, "4/4"),
    SIX_EIGHT(6, "6/8")
}
