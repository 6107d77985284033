/*
 * Runs chroma key detection on a PCM buffer and returns null after logging whenever detection
 * throws.
 */
package com.example.introclickchord.viewmodel

import android.util.Log

import com.example.introclickchord.audio.ChromaKeyDetector
import com.example.introclickchord.model.MusicalKey

suspend fun detectChromaKey(pcm: Pair<ShortArray, Int>, silence: Float): MusicalKey? {
    return try {
        ChromaKeyDetector.detect(pcm.first, pcm.second, silence)
    } catch (e: Exception) {
        // Only Exception is caught, so Error subclasses still propagate to the caller.
        Log.e("ChromaKey", "detect crashed: ${e::class.simpleName}: ${e.message}", e)
        null
    }
}
