/*
 * Gives Robolectric's ParcelFileDescriptor a working detachFd. It reads the raw int inside the
 * descriptor's java.io.FileDescriptor by reflection, returns it, and overwrites it with -1 so the
 * descriptor no longer holds that fd.
 */
package com.example.introclickchord

import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowParcelFileDescriptor

// Host gap: Robolectric's ParcelFileDescriptor cannot detachFd (it needs libcore's FileDescriptor
// owner ids, which the JVM lacks). As on a device, the raw fd is handed over and the descriptor
// forgets it, so its close() leaves the fd to whoever took it. Set in robolectric.properties.
@Implements(ParcelFileDescriptor::class)
class ShadowDetachableParcelFileDescriptor : ShadowParcelFileDescriptor() {
    @Implementation
    protected fun detachFd(): Int {
        val field = FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }
        val descriptor = fileDescriptor
        // Reads the fd before setting -1, so the caller receives the original number.
        return field.getInt(descriptor).also { field.setInt(descriptor, -1) }
    }
}
