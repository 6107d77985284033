package com.example.introclickchord.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.edit
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.introclickchord.viewmodel.MainViewModel

@Composable
fun MainScreen(
    modifier: Modifier = Modifier,
    model: MainViewModel = viewModel()
) {
    val uiState   = model.state.collectAsState()
    val context   = LocalContext.current

    var showSongPicker   by remember { mutableStateOf(false) }
    var showKeyDialog    by remember { mutableStateOf(false) }
    var showTempoDialog  by remember { mutableStateOf(false) }
    var showExportOptions by remember { mutableStateOf(false) }
    var detectionResult by remember { mutableStateOf<String?>(null) }
    var showHelpDialog   by remember { mutableStateOf(false) }
    var mp3Bitrate   by remember { mutableStateOf(128) }
    // Which slot the picked file should be assigned to (0=SetA, 1=SetB, 2=Requested)
    var pendingIndex by remember { mutableStateOf(-1) }
    var pickedUri    by remember { mutableStateOf<Uri?>(null) }
    var pickedName   by remember { mutableStateOf("") }

    // The disclaimer flag lives in "prefs", separate from the "tutorial" store, so restarting the
    // tutorial never resets it.
    val prefs = remember { context.getSharedPreferences("prefs", Context.MODE_PRIVATE) }
    var showDisclaimer     by remember { mutableStateOf(false) }
    var disclaimerDontShow by remember { mutableStateOf(false) }
    // track the end of a detection to show the disclaimer until it is dismissed for good
    var wasDetecting by remember { mutableStateOf(false) }
    // Song loading, tempo detection and key detection all count as detecting for the disclaimer
    // trigger.
    val nowDetecting = uiState.value.isSongLoading || uiState.value.isDetectingTempo || uiState.value.isDetectingKey
    // This runs each time nowDetecting flips. The disclaimer opens only on a true-to-false edge,
    // meaning a detection just ended, and only while the persisted flag is unset. wasDetecting is
    // updated after the check, so on first composition it is still false and nothing shows even if
    // no detection is running.
    LaunchedEffect(nowDetecting) {
        if (wasDetecting && !nowDetecting && !prefs.getBoolean("detection_disclaimer_done", false)) {
            disclaimerDontShow = false; showDisclaimer = true
        }
        wasDetecting = nowDetecting
    }

    // --- Step-by-step tutorial state (persisted across launches) ---
    val tutorialPrefs = remember { context.getSharedPreferences("tutorial", Context.MODE_PRIVATE) }
    // -1 means the tutorial is hidden; 0 and up index TUTORIAL_STEPS. The persisted "done" flag is
    // read only once, when this state is first remembered.
    var tutorialStep by remember { mutableStateOf(if (tutorialPrefs.getBoolean("done", false)) -1 else 0) }
    val targetBounds = remember { mutableStateMapOf<String, LayoutCoordinates>() }
    var rootCoords by remember { mutableStateOf<LayoutCoordinates?>(null) }
    // The spotlight is null when the step is out of range, the step has no targetKey, the target
    // has not reported its coordinates yet, or the root is unknown. The box is measured relative
    // to the root, so it matches the full-screen overlay drawn in the same BoxWithConstraints.
    val highlightRect: Rect? = if (tutorialStep in TUTORIAL_STEPS.indices) {
        val key = TUTORIAL_STEPS[tutorialStep].targetKey
        key?.let { k ->
            val coords = targetBounds[k] ?: return@let null
            val root = rootCoords
            root?.let { r ->
                try { r.localBoundingBoxOf(coords, false) } catch (e: Exception) { null }
            }
        }
    } else null

    // The result callback reads pendingIndex, pickedUri and pickedName when the picker returns.
    // Each pick handler must set them before calling launch, or the file goes to the wrong slot.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri -> onPickedFile(pendingIndex, pickedUri, pickedName, uri) }
    // Launcher for loading an audio file to detect its key (dedicated picker)
    val audioPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri -> onAudioPicked(context, model, uri) }

    // Export chords as MP3 — user picks destination
    val mp3SaveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("audio/mpeg")
    ) { uri -> onMp3Created(context, model, mp3Bitrate, uri) }
    // Export chords as WAV — user picks destination
    val wavSaveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("audio/wav")
    ) { uri -> onWavCreated(context, model, uri) }

    BoxWithConstraints(modifier = Modifier.fillMaxSize().then(modifier)) {
        // 600dp of available width is the breakpoint for the roomier tablet spacing.
        val isTablet = this.maxWidth >= 600.dp

        val outerPadding = when {
            isTablet -> 24.dp
            else     -> 16.dp
        }

        val sectionSpacing = when {
            isTablet -> 20.dp
            else     -> 16.dp
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(outerPadding),
            verticalArrangement = Arrangement.spacedBy(sectionSpacing)
        ) {
            TopBar(
                onExportMp3 = { showExportOptions = true }
            )

            FilesCard(
                fileA           = uiState.value.sets[0].name,
                fileB           = uiState.value.sets[1].name,
                reqName         = uiState.value.requestedName,
                onPickSetA      = {
                    pendingIndex = 0
                    pickedUri    = null
                    pickedName   = if (uiState.value.sets[0].name != "—") uiState.value.sets[0].name else ""
                    launcher.launch("audio/*")
                },
                onPickSetB      = {
                    pendingIndex = 1
                    pickedUri    = null
                    pickedName   = if (uiState.value.sets[1].name != "—") uiState.value.sets[1].name else ""
                    launcher.launch("audio/*")
                },
                onPickRequested = {
                    pendingIndex = 2
                    pickedUri    = null
                    pickedName   = if (uiState.value.requestedName != "—") uiState.value.requestedName else ""
                    launcher.launch("audio/*")
                }
            )

            AudioControlsRow(
                isPlaying      = uiState.value.isPlaying,
                chordEnabled   = uiState.value.chordEnabled,
                mainRecording  = uiState.value.mainBtnRecording,
                onPlayPause    = model::togglePlay,
                onSeek         = model::seekTo,
                onChordToggle  = model::toggleChord,
                onMainLongClick = model::mainLongClick,
                onToggleRecording = model::toggleRecording
            )

            SlotsCard(
                slot1 = uiState.value.sets[0].songName,
                slot2 = uiState.value.sets[1].songName,
                slot3 = uiState.value.requestedName,
                matchingSong = uiState.value.matchingSong,
                onSelectSlot = model::selectSlot
            )

            LaneButtonsRow(
                activeLane      = uiState.value.activeLane,
                laneOn          = uiState.value.laneOn,
                bpmSource       = uiState.value.bpmSource,
                isDetectingTempo = uiState.value.isDetectingTempo,
                onLaneClick     = model::laneClick,
                onLaneLongClick = model::laneLongClick,
                onPickContinuous  = { showSongPicker = true },
                onQuickTempoClick = { showTempoDialog = true }
            )

            StatusDataRow(
                tools   = uiState.value.tools,
                evtTime = uiState.value.evtTime,
                evtLane = uiState.value.evtLane
            )

            // Ultimo riconoscimento chiavi
            KeyDetectionResultCard(
                result    = detectionResult,
                onDismiss = { detectionResult = null }
            )

            VolumesRow(
                sets         = uiState.value.sets,
                timeshift    = uiState.value.timeshiftSteps,
                isBackingMode = uiState.value.activeLane == model.ML.Backing,
                onSetVol     = model::setSetVol,
                onSetTs      = model::setSetTs,
                onTsDelta    = { idx: Int, d: Int -> model.updateTimeshift(idx, d) }
            )

            LogCard(model.logState)

            Spacer(modifier = Modifier.height(8.dp))
        }

        // ▸ FAB guida passo-passo (sopra il contenuto)
        if (tutorialStep < 0) {
            // The button is shown only while the tutorial is not running, so it never sits under
            // the overlay.
            FloatingActionButton(
                onClick = {
                    tutorialStep = 0
                    tutorialPrefs.edit { remove("done") }
                },
                containerColor = MutedBlue,
                contentColor   = Color.White,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 16.dp, bottom = 16.dp)
            ) { Text("TUTORIAL", fontWeight = FontWeight.SemiBold, fontSize = 13.sp) }
        }

        // ▸ Overlay tutorial (full-screen, sopra tutto)
        if (tutorialStep >= 0 && tutorialStep < TUTORIAL_STEPS.size) {
            TutorialOverlay(
                stepIndex  = tutorialStep,
                highlight  = highlightRect,
                onNext     = {
                    if (tutorialStep >= TUTORIAL_STEPS.size - 1) {
                        tutorialStep = -1
                        tutorialPrefs.edit { putBoolean("done", true) }
                    } else tutorialStep++
                },
                onPrev     = { if (tutorialStep > 0) tutorialStep-- },
                onSkip     = {
                    tutorialStep = -1
                    tutorialPrefs.edit { putBoolean("done", true) }
                },
                onFinish   = {
                    tutorialStep = -1
                    tutorialPrefs.edit { putBoolean("done", true) }
                }
            )
        }

        // This is recomputed only when songsDb changes. Only entries whose id carries the prefix
        // are offered in the quick-tempo picker.
        val lloydSongs = remember(uiState.value.songsDb) {
            uiState.value.songsDb.filter { it.id.startsWith("lloyd_") }
        }
        // The dialogs below read from this one snapshot of the state, taken during this
        // composition.
        val currentState = uiState.value

        // ── Confronto chiavi (originale vs rilevata) ─────────────────────────────
        KeyCompareConfirmDialog(
            show               = currentState.keyDetection.showConfirmationDialog,
            originalKey        = currentState.keyDetection.originalKey,
            originalKeyType    = currentState.keyDetection.originalKeyType,
            detectedKey        = currentState.keyDetection.detectedKey,
            detectedKeyType    = currentState.keyDetection.detectedKeyType,
            canTranspose       = currentState.keyDetection.hasResult,
            onDismiss          = { model.dismissKeyDialog() },
            onConfirmOriginal  = { model.confirmCurrentKey() },
            onTransposeDetected = { model.confirmDetectedKey() }
        )

        // ── Diagnostica chiavi ────────────────────────────────────────────────────
        if (currentState.keyDetection.showDiagnosticsDialog) {
            AlertDialog(
                onDismissRequest = { model.closeDiagnostics() },
                title = { Text("🔍 Diagnostica chiavi MP3") },
                text = {
                    Column(
                        modifier = Modifier.verticalScroll(rememberScrollState())
                    ) {
                        val diag = currentState.keyDetection.keyDiagnostics
                        // With no diagnostics, only an info text and a single Close button are
                        // shown. With data, the confirm slot becomes Reset and Close moves to the
                        // dismiss slot.
                        if (diag.isEmpty()) {
                            Text("ℹ️ Nessun dato di diagnostica disponibile.", fontSize = 12.sp)
                            Text("Carica un MP3 e premi 'Check chiave'", fontSize = 10.sp, color = Color.Gray)
                        } else {
                            diag.forEach { (songName, info) ->
                                Text(
                                    "📄 $songName",
                                    fontWeight = FontWeight.SemiBold,
                                    fontSize = 12.sp,
                                    color = MutedBlue
                                )
                                Text(info.keyName, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                Column(modifier = Modifier.padding(start = 8.dp)) {
                                    Text("• ${info.source}", fontSize = 10.sp, color = Color.Gray)
                                    Text("• Confidenza: ${info.confidence}", fontSize = 10.sp, color = Color.Gray)
                                    Text("• Metodo: ${info.method}", fontSize = 10.sp, color = Color.Gray)
                                    // The original key line appears only when the entry carries
                                    // one.
                                    if (info.originalKey != null) {
                                        Text("• Chiave originale: ${info.originalKey}", fontSize = 10.sp, color = VibrantRed)
                                    }
                                }
                                Spacer(modifier = Modifier.height(8.dp))
                                HorizontalDivider()
                            }
                        }
                    }
                },
                confirmButton = {
                    if (currentState.keyDetection.keyDiagnostics.isNotEmpty()) {
                        Button(
                            onClick = { model.clearDiagnostics() },
                            colors = ButtonDefaults.buttonColors(containerColor = VibrantRed)
                        ) {
                            Text("Resetta diagnostica")
                        }
                    } else {
                        Button(onClick = { model.closeDiagnostics() }) {
                            Text("Chiudi")
                        }
                    }
                },
                dismissButton = {
                    if (currentState.keyDetection.keyDiagnostics.isNotEmpty()) {
                        OutlinedButton(onClick = { model.closeDiagnostics() }) {
                            Text("Chiudi")
                        }
                    }
                }
            )
        }

        // ── Selezione canzone ─────────────────────────────────────────────────────
        if (showSongPicker) {
            AlertDialog(
                onDismissRequest = { showSongPicker = false },
                title = { Text("🎵 Quick-tempo da canzone") },
                text = {
                    Column(modifier = Modifier.verticalScroll(androidx.compose.foundation.rememberScrollState())) {
                        Text("ℹ️ Seleziona una canzone per imparare il tempo e vedere gli accordi",
                            fontSize = 11.sp, color = Color.Gray)
                        Spacer(modifier = Modifier.height(8.dp))
                        
                        lloydSongs.forEach { item ->
                            TextButton(
                                onClick  = {
                                    model.useSongAsQuickTempo(item.id)
                                    showSongPicker = false
                                },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                // The existing prefix is stripped before being added again, so
                                // names stored with the emoji are not shown with it twice.
                                Text("🎵 ${item.name.removePrefix("🎵 ")}", fontWeight = FontWeight.Medium,
                                    style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                        // The empty-list notice is shown instead of leaving the scrollable column
                        // blank.
                        if (lloydSongs.isEmpty()) {
                            Text("⚠️ Nessuna canzone disponibile", fontSize = 10.sp,
                                 color = Color.Gray, modifier = Modifier.padding(8.dp))
                        }
                    }
                },
                confirmButton = {
                    Button(onClick = { showSongPicker = false },
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
                        Text("Chiudi")
                    }
                },
                dismissButton = {}
            )
        }

        // ── Dialog tapping tempo ──────────────────────────────────────────────────
        if (showTempoDialog) {
            QuickTempoDialog(
                onDismiss      = { showTempoDialog = false },
                onAnalyzeAudio = { model.analyzeTempoFromPickedAudio() },
                onTest167      = { model.analyzeTempo167() },
                onStartTapping = { model.startSyncTapping() },
                onTapBeat      = { model.onTap() },
                onResetTapping = { model.resetTap() },
                onLoadManual   = { model.loadTappingAsQuickTempo() },
                onTapToShiftAccept = { model.acceptTapToShift() },
                onTapToShiftReject = { model.rejectTapToShift() }
            )
        }

        // ── Opzioni esportazione ──────────────────────────────────────────────────
        ExportOptionsSheet(
            show             = showExportOptions,
            onDismiss        = { showExportOptions = false },
            onSaveOgg        = { model.saveChordSetAsOgg() },
            currentMp3Bitrate = mp3Bitrate,
            onMp3BitrateChange = { mp3Bitrate = it },
            onSaveMp3        = { mp3SaveLauncher.launch("accordi_${System.currentTimeMillis()}.mp3") },
            onSaveWav        = { wavSaveLauncher.launch("accordi_${System.currentTimeMillis()}.wav") }
        )

        // ── Finestra completa: Rileva Tonalità ───────────────────────────────────
        com.example.introclickchord.ui.KeyDetectionScreen(
            isVisible        = uiState.value.isKeyDetectionOpen,
            onClose          = { model.closeKeyDetection() },
            onLoadAudioChord = model::loadAudioChordPattern,
            onPickAudio      = { audioPickerLauncher.launch("audio/*") },
            state            = uiState.value.keyDetection,
            onDetect         = { model.detectKey() },
            onAcceptDetected = { model.confirmDetectedKey() },
            onRejectDetected = { model.dismissKeyDialog() },
            songName         = uiState.value.audio.let {
                // A non-null name is passed only once audio is loaded; otherwise the screen gets
                // null.
                if (it.loaded) "Set attivo" else null
            }
        )

        // ── Disclaimer riconoscimento nota ──────────────────────────────────
        if (showDisclaimer) {
            AlertDialog(
                onDismissRequest = { showDisclaimer = false },
                title = { Text("⚠️ Riconoscimento di nota — informazioni importanti", fontWeight = FontWeight.Bold, fontSize = 15.sp) },
                text = {
                    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                        Text(
                            "Questa applicazione utilizza il sito Sample Chord Archive (chords.example) " +
                            "per il riconoscimento e il calcolo della tonalità.",
                            fontSize = 13.sp
                        )
                        Spacer(Modifier.height(10.dp))
                        Text(
                            "Non è prevista alcuna assunzione di responsabilità in merito alla correttezza dei dati " +
                            "trasmessi dal suddetto sito internet.",
                            fontSize = 13.sp
                        )
                        Spacer(Modifier.height(14.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(checked = disclaimerDontShow,
                                onCheckedChange = { disclaimerDontShow = it })
                            Text("Questi disclaimer non saranno più visualizzati", fontSize = 12.sp)
                        }
                    }
                },
                confirmButton = {
                    Button(onClick = {
                        prefs.edit {
                            // This writes the checkbox value as it stands, so confirming without
                            // ticking stores false and the disclaimer returns after the next
                            // detection. Dismissing by tapping outside writes nothing, with the
                            // same result.
                            putBoolean("detection_disclaimer_done", disclaimerDontShow)
                        }
                        showDisclaimer = false
                    }) { Text("Ok, ho capito") }
                }
            )
        }
    }
}
