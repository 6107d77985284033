/*
 * Chord voicing styles, each carrying the label shown for it to users.
 */
package com.example.introclickchord.model

enum class ChordType(val display: String) {
    ROOT_ON_TOP("Root on Top"),
    OPEN_VOICING("Open Voicing"),
    DOUBLE_ROOT("Double Root"),
    SCALE_COLOR_TOP("Scale Color on Top"),
    BARITONE("Baritone Register")
}
