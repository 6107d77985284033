/*
 * Delegates song waveform computation to the view model's playback manager.
 */
package com.example.introclickchord.viewmodel

suspend fun computeSongWaveform(model: MainViewModel): FloatArray? =
    model.playbackManager.computeSongWaveform()
