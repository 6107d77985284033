/*
 * Suspending wrapper that starts the chroma key detector's warmup routine.
 */
package com.example.introclickchord.viewmodel

import com.example.introclickchord.audio.ChromaKeyDetector

suspend fun warmUpChromaKeyDetector() {
    ChromaKeyDetector.warmup()
}
