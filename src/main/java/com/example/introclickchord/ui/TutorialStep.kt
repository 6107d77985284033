package com.example.introclickchord.ui

/**
 * One step of the tutorial walkthrough: the text shown, an optional key of the
 * control it points at, and whether a drag hint is shown.
 */
data class TutorialStep(
    val text: String,
    val targetKey: String? = null,
    val showDragHint: Boolean = false,
)
