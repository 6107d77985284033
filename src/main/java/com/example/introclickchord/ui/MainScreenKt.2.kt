package com.example.introclickchord.ui

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.introclickchord.model.ChordType
import com.example.introclickchord.model.ClickType
import com.example.introclickchord.model.MusicalKey
import com.example.introclickchord.model.TimeSignature
import com.example.introclickchord.viewmodel.MainViewModel

// Event handlers wired up by MainScreen.

private fun openSongPicker(launcher: ManagedActivityResultLauncher<String, Uri?>) {
    launcher.launch("audio/*")
}

private fun recordSongHeaderBounds(bounds: SnapshotStateMap<String, LayoutCoordinates>, coordinates: LayoutCoordinates) {
    bounds["song_header"] = coordinates
}

private fun onKeySelected(model: MainViewModel, key: MusicalKey) {
    model.setKey(key)
}

private fun onParallelToggled(model: MainViewModel) {
    model.toggleParallel()
}

private fun recordChordPanelBounds(bounds: SnapshotStateMap<String, LayoutCoordinates>, coordinates: LayoutCoordinates) {
    bounds["chord_panel"] = coordinates
}

private fun onTempoChanged(model: MainViewModel, tempo: Float) {
    model.setTempo(tempo)
}

private fun onTapTempo(model: MainViewModel) {
    model.onTapTempo()
}

private fun onTimeSignatureSelected(model: MainViewModel, timeSignature: TimeSignature) {
    model.setTimeSignature(timeSignature)
}

private fun onIntroMeasuresChanged(model: MainViewModel, measures: Int) {
    model.setIntroMeasures(measures)
}

private fun onModifyTempo(model: MainViewModel) {
    model.modifyTempo()
}

private fun recordTempoPanelBounds(bounds: SnapshotStateMap<String, LayoutCoordinates>, coordinates: LayoutCoordinates) {
    bounds["tempo_panel"] = coordinates
}

private fun shiftSongOffsetBackOneBeat(model: MainViewModel, uiState: State<UiState>) {
    model.setSongOffset(uiState.value.songOffsetBeats - 1.0f)
}

private fun shiftSongOffsetBack(model: MainViewModel, step: Float, uiState: State<UiState>) {
    model.setSongOffset(uiState.value.songOffsetBeats - step)
}

private fun shiftSongOffsetForward(model: MainViewModel, step: Float, uiState: State<UiState>) {
    model.setSongOffset(uiState.value.songOffsetBeats + step)
}

private fun shiftSongOffsetForwardOneBeat(model: MainViewModel, uiState: State<UiState>) {
    model.setSongOffset(uiState.value.songOffsetBeats + 1.0f)
}

private fun recordTimelineBounds(bounds: SnapshotStateMap<String, LayoutCoordinates>, coordinates: LayoutCoordinates) {
    bounds["timeline"] = coordinates
}

private fun onSongOffsetChanged(model: MainViewModel, offset: Float) {
    model.setSongOffset(offset)
}

private fun openSongPickerFromControls(launcher: ManagedActivityResultLauncher<String, Uri?>) {
    launcher.launch("audio/*")
}

private fun onPreviewClick(model: MainViewModel) {
    model.previewClick()
}

private fun onPreviewChord(model: MainViewModel) {
    model.previewChord()
}

private fun openClickVelocityEditor(showEditor: MutableState<Boolean>) {
    showEditor.value = true
}

private fun onChordTypeSelected(model: MainViewModel, chordType: ChordType) {
    model.setChordType(chordType)
}

private fun onClickTypeSelected(model: MainViewModel, clickType: ClickType) {
    model.setClickType(clickType)
}

// Remembers which user slot is being filled, then asks for the audio file.
private fun pickUserClickAudio(
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    pendingSlot: MutableState<Int>,
    slot: Int
) {
    pendingSlot.value = slot
    launcher.launch("audio/*")
}

private fun recordTypeBarBounds(bounds: SnapshotStateMap<String, LayoutCoordinates>, coordinates: LayoutCoordinates) {
    bounds["type_bar"] = coordinates
}

private fun onPlayPause(model: MainViewModel, uiState: State<UiState>) {
    if (uiState.value.isPlaying) {
        model.stop()
    } else {
        model.play()
    }
}

private fun openMixer(showMixer: MutableState<Boolean>) {
    showMixer.value = true
}

private fun openExportDialog(showExport: MutableState<Boolean>) {
    showExport.value = true
}

private fun openUnlockDialog(showUnlock: MutableState<Boolean>) {
    showUnlock.value = true
}

private fun toggleProUnlocked(context: Context, isPro: MutableState<Boolean>) {
    isPro.value = !isPro.value
    Toast.makeText(context, if (isPro.value) "Pro unlocked" else "Pro disabled", Toast.LENGTH_SHORT).show()
}

private fun onDisclaimerDontShowAgainChanged(dontShowAgain: MutableState<Boolean>, checked: Boolean) {
    dontShowAgain.value = checked
}

private fun dismissDetectionDisclaimer(
    preferences: SharedPreferences,
    dontShowAgain: MutableState<Boolean>,
    showDisclaimer: MutableState<Boolean>
) {
    if (dontShowAgain.value) {
        preferences.edit().putBoolean("detection_disclaimer_done", true).apply()
    }
    showDisclaimer.value = false
}

private fun closeExportDialog(showExport: MutableState<Boolean>) {
    showExport.value = false
}

private fun exportMp3Standard(
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    songName: String,
    showExport: MutableState<Boolean>,
    exportBitrate: MutableState<Int>
) {
    showExport.value = false
    exportBitrate.value = 128
    launcher.launch("$songName - Click & Chord.mp3")
}

// Pro users export right away; others get the unlock dialog, and the export runs once unlocked.
private fun exportMp3High(
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    songName: String,
    isPro: MutableState<Boolean>,
    showExport: MutableState<Boolean>,
    exportBitrate: MutableState<Int>,
    pendingAfterUnlock: MutableState<(() -> Unit)?>,
    showUnlock: MutableState<Boolean>
) {
    if (isPro.value) {
        showExport.value = false
        exportBitrate.value = 320
        launcher.launch("$songName - Click & Chord.mp3")
    } else {
        pendingAfterUnlock.value = {
            exportMp3HighAfterUnlock(launcher, songName, showExport, exportBitrate)
        }
        showUnlock.value = true
    }
}

private fun exportMp3HighAfterUnlock(
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    songName: String,
    showExport: MutableState<Boolean>,
    exportBitrate: MutableState<Int>
) {
    showExport.value = false
    exportBitrate.value = 320
    launcher.launch("$songName - Click & Chord.mp3")
}

private fun exportWav(
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    songName: String,
    isPro: MutableState<Boolean>,
    showExport: MutableState<Boolean>,
    pendingAfterUnlock: MutableState<(() -> Unit)?>,
    showUnlock: MutableState<Boolean>
) {
    if (isPro.value) {
        showExport.value = false
        launcher.launch("$songName - Click & Chord.wav")
    } else {
        pendingAfterUnlock.value = {
            exportWavAfterUnlock(launcher, songName, showExport)
        }
        showUnlock.value = true
    }
}

private fun exportWavAfterUnlock(
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    songName: String,
    showExport: MutableState<Boolean>
) {
    showExport.value = false
    launcher.launch("$songName - Click & Chord.wav")
}

private fun onProUnlocked(
    context: Context,
    isPro: MutableState<Boolean>,
    showUnlock: MutableState<Boolean>,
    pendingAfterUnlock: MutableState<(() -> Unit)?>
) {
    if (!isPro.value) {
        isPro.value = true
        Toast.makeText(context, "Pro unlocked", Toast.LENGTH_SHORT).show()
    }
    showUnlock.value = false
    pendingAfterUnlock.value?.invoke()
    pendingAfterUnlock.value = null
}

private fun dismissUnlockDialog(
    isPro: MutableState<Boolean>,
    showUnlock: MutableState<Boolean>,
    pendingAfterUnlock: MutableState<(() -> Unit)?>
) {
    isPro.value = false
    showUnlock.value = false
    pendingAfterUnlock.value = null
}

private fun onClickSliderChanged(model: MainViewModel, value: Float) {
    model.setClickSlider(value)
}

private fun onChordSliderChanged(model: MainViewModel, value: Float) {
    model.setChordSlider(value)
}

private fun onSongSliderChanged(model: MainViewModel, value: Float) {
    model.setSongSlider(value)
}

private fun closeMixer(showMixer: MutableState<Boolean>) {
    showMixer.value = false
}

private fun onClickVelocityChanged(model: MainViewModel, index: Int, velocity: Float) {
    model.setClickVelocity(index, velocity)
}

private fun closeClickVelocityEditor(showEditor: MutableState<Boolean>) {
    showEditor.value = false
}

private fun onCustomClickNameChanged(customName: MutableState<String>, name: String) {
    customName.value = name
}

private fun confirmUserClickSlot(
    model: MainViewModel,
    pendingSlot: MutableState<Int>,
    pendingUri: MutableState<Uri?>,
    customName: MutableState<String>
) {
    val slot = pendingSlot.value
    val uri = pendingUri.value!!
    model.setUserClickSlot(slot, uri, customName.value.ifBlank { "Custom" })
    pendingUri.value = null
}

private fun cancelUserClickSlot(pendingUri: MutableState<Uri?>) {
    pendingUri.value = null
}

private fun advanceTutorial(tutorialStep: MutableState<Int>, preferences: SharedPreferences) {
    if (tutorialStep.value < TUTORIAL_STEPS.lastIndex) {
        tutorialStep.value = tutorialStep.value + 1
    } else {
        finishTutorial(preferences, tutorialStep)
    }
}

private fun skipTutorial(preferences: SharedPreferences, tutorialStep: MutableState<Int>) {
    finishTutorial(preferences, tutorialStep)
}

private fun recordRootBounds(rootBounds: MutableState<LayoutCoordinates?>, coordinates: LayoutCoordinates) {
    rootBounds.value = coordinates
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExportAudioDialog(onDismiss: () -> Unit, onOption1: () -> Unit, onOption2: () -> Unit, onOption3: () -> Unit) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Box(
            modifier = Modifier.fillMaxWidth().padding(16.dp).clip(RoundedCornerShape(20.dp)).background(MaterialTheme.colorScheme.surface)
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Export Audio", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(16.dp))

                // MP3 128kbps
                Card(
                    onClick = onOption1,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(2.dp, Color(0xFF42A5F5)),
                    colors = CardDefaults.outlinedCardColors(containerColor = Color(0xFF42A5F5).copy(alpha = 0.05f))
                ) {
                    Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("MP3 128kbps", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = Color(0xFF42A5F5))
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
                    onClick = onOption2,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(2.dp, Color(0xFFAB47BC)),
                    colors = CardDefaults.outlinedCardColors(containerColor = Color(0xFFAB47BC).copy(alpha = 0.05f))
                ) {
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
                    onClick = onOption3,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(2.dp, Color(0xFF66BB6A)),
                    colors = CardDefaults.outlinedCardColors(containerColor = Color(0xFF66BB6A).copy(alpha = 0.05f))
                ) {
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
                TextButton(onClick = onDismiss) { Text("Cancel") }
            }
        }
    }
}
