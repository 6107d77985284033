/*
 * Gives Robolectric's AudioTrack a working write for 16-bit samples. It packs the requested shorts
 * into little-endian bytes and sends them through the existing byte-write path, then converts the
 * byte count it gets back into a short count.
 */
package com.example.introclickchord

import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

// Host gap: Robolectric's AudioTrack takes byte and ByteBuffer writes only; write(short[]) reaches
// an unshadowed native that writes nothing. As on a device, the shorts go out as 16-bit PCM bytes,
// so ShadowAudioTrack's data listeners see them. Set in robolectric.properties.
@Implements(AudioTrack::class)
class ShadowShortWritingAudioTrack : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, isBlocking: Boolean): Int {
        // Each short becomes 2 bytes, little-endian as 16-bit PCM is laid out.
        val bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN)
        bytes.asShortBuffer().put(data, offset, size)
        val n = native_write_byte(bytes.array(), 0, size * 2, format, isBlocking)
        // Negative error codes pass through unchanged. A byte count converts to shorts: 1764 bytes
        // written returns 882.
        return if (n < 0) n else n / 2
    }
}
