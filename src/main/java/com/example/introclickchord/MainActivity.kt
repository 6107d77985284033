/*
 * Starts the app: the activity turns on edge-to-edge drawing, then hosts a Compose tree in which
 * CountInStudioTheme wraps MainScreen.
 */
package com.example.introclickchord

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import com.example.introclickchord.ui.MainScreen
import com.example.introclickchord.ui.theme.CountInStudioTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the content lays out behind the system bars.
        enableEdgeToEdge()
        setContent { IntroClickChordApp() }
    }
}

@Composable
fun IntroClickChordApp() {
    CountInStudioTheme { MainScreen() }
}
