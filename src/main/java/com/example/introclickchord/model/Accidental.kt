/*
 * Sharp or natural alteration of a key letter, with the text appended when displayed.
 */
package com.example.introclickchord.model

enum class Accidental(val symbol: String) {
    Natural(""),
    Sharp("#")
}
