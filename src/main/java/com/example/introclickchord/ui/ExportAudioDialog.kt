/*
 * Shows a Material dialog with three export choices, each an outlined clickable card, followed by
 * a Cancel text button. Each card forwards its tap to exactly one callback. Cancel, back press and
 * a tap outside all call onDismiss. The dialog keeps no state and never closes itself after a
 * choice, so the caller must stop composing it. Each option has its own fixed colour, used at full
 * strength for the border and title and at 5% alpha for the fill. The remaining colours come from
 * MaterialTheme.
 */
package com.example.introclickchord.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Takes one callback per export option plus onDismiss. Choosing an option calls only that option's
 * callback and never onDismiss.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExportAudioDialog(onDismiss: () -> Unit, onMp3Standard: () -> Unit, onMp3High: () -> Unit, onWav: () -> Unit) {
    // With the platform default width turned off, the Box below fills the window width minus its
    // 16.dp padding instead of being held to the platform's dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Padding comes before clip and background, so the 16.dp margin stays outside the rounded
        // surface. The fill uses the theme's surface colour.
        Box(
            modifier = Modifier.fillMaxWidth().padding(16.dp).clip(RoundedCornerShape(20.dp)).background(MaterialTheme.colorScheme.surface)
        ) {
            // The inner padding is 24.dp. The cards fill the width, so horizontal centring only
            // moves the title and the Cancel button.
            Column(modifier = Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // The title uses theme typography, so its size follows the app's type scale and
                // the system font scale.
                Text("Export Audio", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                // This column has no spacedBy arrangement, so every gap comes from an explicit
                // Spacer: 16.dp under the title and 10.dp between the following items.
                Spacer(Modifier.height(16.dp))

                // MP3 128kbps
                Card(
                    onClick = onMp3Standard,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(2.dp, Color(0xFF42A5F5)),
                    colors = CardDefaults.outlinedCardColors(containerColor = Color(0xFF42A5F5).copy(alpha = 0.05f))
                ) {
                    // Each card body stacks a title row with a badge above a one-line description,
                    // 4.dp apart.
                    Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("MP3 128kbps", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = Color(0xFF42A5F5))
                            // The Surface is transparent with no border, so the badge appears as
                            // bold text on the card's own tinted fill.
                            Surface(shape = RoundedCornerShape(8.dp), color = Color.Transparent) {
                                Text("WATCH AD", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                            }
                        }
                        Spacer(Modifier.height(4.dp))
                        Text("Good sound, smallest file", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }

                Spacer(Modifier.height(10.dp))

                // MP3 320kbps
                Card(
                    onClick = onMp3High,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(2.dp, Color(0xFFAB47BC)),
                    colors = CardDefaults.outlinedCardColors(containerColor = Color(0xFFAB47BC).copy(alpha = 0.05f))
                ) {
                    // This card uses the same layout as the first; only the colour, labels and
                    // callback differ. The PRO badge is text only, and nothing here checks status
                    // before calling onMp3High.
                    Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("MP3 320kbps", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = Color(0xFFAB47BC))
                            Surface(shape = RoundedCornerShape(8.dp), color = Color.Transparent) {
                                Text("PRO", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                            }
                        }
                        Spacer(Modifier.height(4.dp))
                        Text("Best sound", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }

                Spacer(Modifier.height(10.dp))

                // WAV
                Card(
                    onClick = onWav,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(2.dp, Color(0xFF66BB6A)),
                    colors = CardDefaults.outlinedCardColors(containerColor = Color(0xFF66BB6A).copy(alpha = 0.05f))
                ) {
                    // This card repeats the same layout for WAV, and its tap goes to onWav.
                    Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("WAV", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = Color(0xFF66BB6A))
                            Surface(shape = RoundedCornerShape(8.dp), color = Color.Transparent) {
                                Text("PRO", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                            }
                        }
                        Spacer(Modifier.height(4.dp))
                        Text("Lossless, largest file", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }

                Spacer(Modifier.height(10.dp))
                // Cancel calls the same onDismiss as a back press or a tap outside.
                TextButton(onClick = onDismiss) { Text("Cancel") }
            }
        }
    }
}
