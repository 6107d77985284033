package com.example.introclickchord.audio

/** Decoded interleaved PCM16 at 44100Hz. */
data class DecodedAudio(val samples: ShortArray, val channelCount: Int)
