/*
 * Gets a song's BPM from the native audio scanner, passing the view model's application context
 * and the song URI.
 */
package com.example.introclickchord.viewmodel

import android.net.Uri

import com.example.introclickchord.audio.NativeAudioScanner

suspend fun detectSongBpm(model: MainViewModel, uri: Uri): Float {
    return NativeAudioScanner.detectBpmMultiRegion(
        model.getApplication(),
        uri,
    )
}
