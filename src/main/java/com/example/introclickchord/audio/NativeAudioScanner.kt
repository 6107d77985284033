/*
 * Estimates a track's tempo by running the native detector on three windows centred at a quarter,
 * a half and three quarters of the duration. A result is kept only when two of those windows
 * agree. Each window opens its own file descriptor. A failure returns 0, which the agreement step
 * ignores.
 */
package com.example.introclickchord.audio

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log
import kotlin.math.abs

object NativeAudioScanner {

    init {
        System.loadLibrary("introclickchord")
    }

    private external fun detectBpmNatively(
        fd: Int,
        fileLength: Long,
        signalStartMillis: Long,
        signalLimitMillis: Long
    ): Float

    private fun openAndDetect(context: Context, contentUri: Uri, startMs: Long, limitMs: Long): Float {
        return try {
            val pfd: ParcelFileDescriptor = context.contentResolver.openFileDescriptor(contentUri, "r")
                ?: return 0f

            val bpm = pfd.use { descriptor ->
                val size = descriptor.statSize
                // statSize is read before detachFd because it needs the descriptor still held.
                // After detaching, use no longer closes it.
                val detachedFd = descriptor.detachFd()
                detectBpmNatively(detachedFd, size, startMs, limitMs)
            }
            bpm
        } catch (e: Exception) {
            0f
        }
    }

    private fun consensus(b1: Float, b2: Float, b3: Float): Float {
        if (b1 <= 0f && b2 <= 0f && b3 <= 0f) return 0f

        val pairs = listOf(Pair(b1, b2), Pair(b2, b3), Pair(b1, b3))
            .filter { it.first > 0f && it.second > 0f }

        // Pairs are ranked by their difference relative to their mean. For 120, 122 and 60, the
        // pair (120, 122) differs by about 1.7%, and the result is 121.
        val best = pairs.minByOrNull { (a, b) -> abs(a - b) / ((a + b) / 2f) } ?: return 0f

        val (a, b) = best
        val relDiff = abs(a - b) / ((a + b) / 2f)

        return if (relDiff <= 0.10f) {
            (a + b) / 2f
        } else {
            0f
        }
    }

    fun detectBpmMultiRegion(context: Context, uri: Uri, windowMs: Long = 30_000L): Float {
        val durationMs = try {
            MediaMetadataRetriever().use { retriever ->
                retriever.setDataSource(context, uri)
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull()
                    ?: 0L
            }
        } catch (_: Exception) {
            0L
        }

        val halfWindowMs = windowMs / 2 // half window, so each region is centred on its point

        // With a 200000 ms track and a 30000 ms window, the 0.25 region starts at 35000. If the
        // duration is unknown (0), all three regions start at 0.
        fun regionStart(fraction: Double): Long =
            (durationMs * fraction).toLong().minus(halfWindowMs).coerceAtLeast(0L)

        val b25 = openAndDetect(context, uri, regionStart(0.25), windowMs)
        val b50 = openAndDetect(context, uri, regionStart(0.5), windowMs)
        val b75 = openAndDetect(context, uri, regionStart(0.75), windowMs)

        Log.d("BpmDetect", "regions: ${b25.toInt()} / ${b50.toInt()} / ${b75.toInt()} BPM")

        return consensus(b25, b50, b75)
    }
}
