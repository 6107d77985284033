/*
 * An Application used only in tests. On each onCreate it clears AndroidViewModelFactory's static
 * instance by reflection, so every test builds its view models from its own Application.
 */
package com.example.introclickchord

import android.app.Application
import androidx.lifecycle.ViewModelProvider

// Host gap: the JVM outlives each test's Application, and AndroidViewModelFactory keeps the first
// one in a static field, so a later test's MainViewModel would read the earlier test's files and
// preferences. On a device a process has one Application; here each new one clears the field.
// Set in robolectric.properties.
class TestApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Sets the static field `_instance` to null. The next factory request then creates an
        // instance for the current Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}
