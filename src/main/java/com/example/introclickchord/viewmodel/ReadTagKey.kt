/*
 * Passes the view model's application context and the song URI to KeyTagReader and returns its
 * nullable key.
 */
package com.example.introclickchord.viewmodel

import android.net.Uri

import com.example.introclickchord.audio.KeyTagReader
import com.example.introclickchord.model.MusicalKey

suspend fun readTagKey(model: MainViewModel, uri: Uri): MusicalKey? =
    KeyTagReader.readKey(model.getApplication(), uri)
