package com.example.introclickchord.ui

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColor
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.edit
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.introclickchord.billing.ProBilling
import com.example.introclickchord.model.ChordType
import com.example.introclickchord.model.ClickType
import com.example.introclickchord.model.MusicalKey
import com.example.introclickchord.model.TimeSignature
import com.example.introclickchord.model.UiState
import com.example.introclickchord.ui.theme.dawBorder
import com.example.introclickchord.ui.theme.dawOnSurface
import com.example.introclickchord.ui.theme.dawPrimary
import com.example.introclickchord.ui.theme.dawSurfaceVar
import com.example.introclickchord.ui.theme.dawBackground
import com.example.introclickchord.ui.theme.MutedBlue
import com.example.introclickchord.viewmodel.MainViewModel

/**
 * 时间轴区域的高度比例。
 */
private const val TIMELINE_HEIGHT_FRACTION = 0.3f

/** Scale of the offset step buttons, provided by mainScreenContent from the window size. */
private val LocalBtnScale = compositionLocalOf { 1f }

@Composable
fun MainScreen(
    modifier: Modifier = Modifier,
    model: MainViewModel = viewModel()
) {
    val uiState   = model.state.collectAsState()
    val context   = LocalContext.current

    val showExportOptions = remember { mutableStateOf(false) }
    val showMixer         = remember { mutableStateOf(false) }
    val showVelocities    = remember { mutableStateOf(false) }
    val showUnlock        = remember { mutableStateOf(false) }
    val isPro             = remember { mutableStateOf(false) }
    val pendingAfterUnlock = remember { mutableStateOf<(() -> Unit)?>(null) }
    val mp3Bitrate   = remember { mutableStateOf(128) }
    // Which user slot the picked file should be assigned to (0..2 = USER_1..USER_3)
    val pendingIndex = remember { mutableStateOf(-1) }
    val pickedUri    = remember { mutableStateOf<Uri?>(null) }
    val pickedName   = remember { mutableStateOf("") }

    // The disclaimer flag lives in "prefs", separate from the "tutorial" store, so restarting the
    // tutorial never resets it.
    val prefs = remember { context.getSharedPreferences("prefs", Context.MODE_PRIVATE) }
    val showDisclaimerState     = remember { mutableStateOf(false) }
    val disclaimerDontShowState = remember { mutableStateOf(false) }
    var showDisclaimer     by showDisclaimerState
    var disclaimerDontShow by disclaimerDontShowState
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
    val tutorialStepState = remember { mutableStateOf(if (tutorialPrefs.getBoolean("done", false)) -1 else 0) }
    var tutorialStep by tutorialStepState
    val targetBounds = remember { mutableStateMapOf<String, LayoutCoordinates>() }
    val rootCoordsState = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val rootCoords by rootCoordsState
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
    ) { uri -> onUserClickFilePicked(pendingIndex, pickedUri, pickedName, uri) }
    // Launcher for loading an audio file to detect its key (dedicated picker)
    val audioPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri -> loadSongFromUri(context, model, uri) }

    // Export chords as MP3 — user picks destination
    val mp3SaveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("audio/mpeg")
    ) { uri -> exportMp3To(context, model, mp3Bitrate, uri) }
    // Export chords as WAV — user picks destination
    val wavSaveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("audio/wav")
    ) { uri -> exportWavTo(context, model, uri) }

    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().then(modifier).onGloballyPositioned { recordRootBounds(rootCoordsState, it) }
    ) {
        mainScreenContent(
            highlightRect, tutorialPrefs, audioPickerLauncher, model, launcher, uiState, context, prefs, mp3SaveLauncher, wavSaveLauncher,
            targetBounds, tutorialStepState, showVelocities, pendingIndex, showMixer, showExportOptions, showUnlock, isPro,
            showDisclaimerState, disclaimerDontShowState, mp3Bitrate, pendingAfterUnlock, pickedUri, pickedName,
        )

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
    }
}

private fun finishTutorial(prefs: SharedPreferences, tutorialStepState: MutableState<Int>) {
    // apply() writes the flag asynchronously. The step is reset right away without waiting for the
    // write.
    prefs.edit().putBoolean("done", true).apply()
    tutorialStepState.value = -1
}

// ── Layout ───────────────────────────────────────────────────────────────────

@Composable
private fun BoxWithConstraintsScope.mainScreenContent(
    highlightRect: Rect?,
    tutorialPrefs: SharedPreferences,
    songPicker: ManagedActivityResultLauncher<String, Uri?>,
    model: MainViewModel,
    slotPicker: ManagedActivityResultLauncher<String, Uri?>,
    uiState: State<UiState>,
    context: Context,
    prefs: SharedPreferences,
    saveMp3Launcher: ManagedActivityResultLauncher<String, Uri?>,
    saveWavLauncher: ManagedActivityResultLauncher<String, Uri?>,
    sectionBounds: SnapshotStateMap<String, LayoutCoordinates>,
    tutorialStep: MutableState<Int>,
    showVelocities: MutableState<Boolean>,
    pendingSlotIndex: MutableState<Int>,
    showMixer: MutableState<Boolean>,
    showExport: MutableState<Boolean>,
    showUnlock: MutableState<Boolean>,
    isPro: MutableState<Boolean>,
    showDisclaimer: MutableState<Boolean>,
    disclaimerDontShow: MutableState<Boolean>,
    exportBitrate: MutableState<Int>,
    pendingAfterUnlock: MutableState<(() -> Unit)?>,
    pickedUri: MutableState<Uri?>,
    pickedName: MutableState<String>,
) {
    // Extra spacing that grows with the height above 550dp, kept between 0dp and 20dp.
    val spread = ((maxHeight - 550.dp) / 30f).coerceIn(0.dp, 20.dp)
    // Square button size: 30% of the height, at least 150dp.
    val squareSz = (maxHeight * 0.3f).coerceAtLeast(150.dp)
    // Button scale: 1.0 on narrow windows, otherwise derived from the remaining height.
    val btnScale = if (maxWidth >= 550.dp)
                       ((maxHeight - squareSz - 200.dp) / 300.dp).coerceIn(0.65f, 2.0f)
                   else 1.0f
    // Only enlargement counts. At 900dp tall and wide, squareSz is 270dp, btnScale is
    // (900-270-200)/300 ≈ 1.43 and scaleDelta ≈ 0.43. A scale below 1.0 gives 0.
    val scaleDelta = (btnScale - 1f).coerceAtLeast(0f)
    // Descendants read btnScale through LocalBtnScale rather than as a parameter.
    CompositionLocalProvider(LocalBtnScale provides btnScale) {
        MainScreenContent(highlightRect, tutorialPrefs, songPicker, scaleDelta, spread, model, slotPicker, uiState, context,
            prefs, saveMp3Launcher, saveWavLauncher, sectionBounds, tutorialStep, showVelocities, pendingSlotIndex,
            showMixer, showExport, showUnlock, isPro, showDisclaimer, disclaimerDontShow, exportBitrate,
            pendingAfterUnlock, pickedUri, pickedName)
    }
}

// ── File picker and export callbacks ─────────────────────────────────────────

private fun onUserClickFilePicked(
    pendingSlotIndex: MutableState<Int>,
    pickedUri: MutableState<Uri?>,
    pickedName: MutableState<String>,
    uri: Uri?
) {
    // A null URI from a cancelled picker, or no selected song slot (negative index), leaves the
    // current pick unchanged.
    if (uri != null && pendingSlotIndex.value >= 0) {
        pickedUri.value = uri
        // Any earlier name is cleared so it is never shown alongside a different URI.
        pickedName.value = ""
    }
}

private fun loadSongFromUri(
    context: Context,
    model: MainViewModel,
    uri: Uri?
) {
    if (uri == null) return
    val cr = context.contentResolver
    // The name comes from the provider's display name, then the URI's last path segment, then
    // "Song". The fallbacks also cover a null cursor.
    val name = cr.query(uri, null, null, null, null)?.use { c ->
        val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        c.moveToFirst()
        if (ni >= 0) c.getString(ni) else uri.lastPathSegment ?: "Song"
    } ?: uri.lastPathSegment ?: "Song"
    model.loadSong(uri, name)
}

private fun exportMp3To(
    context: Context,
    model: MainViewModel,
    chosenBitrate: MutableState<Int>,
    uri: Uri?
) {
    if (uri == null) return
    try {
        // A null stream from the resolver skips the export without logging. This function never
        // closes the stream itself.
        context.contentResolver.openOutputStream(uri)?.let {
            model.exportMp3(it, chosenBitrate.value)
        }
    } catch (e: Exception) {
        Log.e("ICC", "MP3 export: could not open output stream: ${e.message}", e)
    }
}

private fun exportWavTo(
    context: Context,
    model: MainViewModel,
    uri: Uri?
) {
    if (uri == null) return
    try {
        context.contentResolver.openOutputStream(uri)?.let {
            model.exportWav(it)
        }
    } catch (e: Exception) {
        Log.e("ICC", "Export: could not open output stream: ${e.message}", e)
    }
}

// ── Offset −/+ button ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun OffsetStepButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    // s scales the size, corner radius and font, but the border stays 1.dp. For example, s = 1.5
    // gives 96×78 dp, 10.5 dp corners and 24 sp text.
    val s = LocalBtnScale.current
    // Disabled buttons are drawn faded
    val alpha = if (enabled) 1f else 0.35f
    // Clipping comes before background and clickable so the fill and ripple stay inside the
    // rounded corners. When enabled is false, clickable ignores taps.
    Box(
        modifier = Modifier
            .size(width = 64.dp * s, height = 52.dp * s)
            .clip(RoundedCornerShape(7.dp * s))
            .background(dawSurfaceVar.copy(alpha = alpha))
            .border(1.dp, dawBorder.copy(alpha = alpha), RoundedCornerShape(7.dp * s))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = dawOnSurface.copy(alpha = alpha), fontSize = (16f * s).sp, fontWeight = FontWeight.Medium)
    }
}

// Main screen content: header, chord and tempo panels, offset step row, timeline,
// type bar, player bar and dialogs, with the tutorial overlay drawn on top.
@Composable
private fun MainScreenContent(
    tutorialTargetBounds: Rect?,
    tutorialPrefs: SharedPreferences,
    songPicker: ManagedActivityResultLauncher<String, Uri?>,
    headerScale: Float,
    sectionSpacing: Dp,
    model: MainViewModel,
    slotPicker: ManagedActivityResultLauncher<String, Uri?>,
    uiState: State<UiState>,
    context: Context,
    disclaimerPrefs: SharedPreferences,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    wavExportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    sectionBounds: SnapshotStateMap<String, LayoutCoordinates>,
    tutorialIndex: MutableState<Int>,
    showClickVelocityDialog: MutableState<Boolean>,
    slotPickerTarget: MutableState<Int>,
    showMixerDialog: MutableState<Boolean>,
    showExportDialog: MutableState<Boolean>,
    showPurchaseDialog: MutableState<Boolean>,
    isPro: MutableState<Boolean>,
    showDisclaimerDialog: MutableState<Boolean>,
    disclaimerDontShowAgain: MutableState<Boolean>,
    exportBitrate: MutableState<Int>,
    pendingAfterUnlock: MutableState<(() -> Unit)?>,
    pendingSlotUri: MutableState<Uri?>,
    slotNameText: MutableState<String>,
) {

    // While decoding or either detection runs, the header cannot be clicked to load another song.
    // The header also shows a spinner instead of the song name.
    val editBlocked = uiState.value.isSongLoading || uiState.value.isDetectingTempo || uiState.value.isDetectingKey
    // The song name is shown only once a URI exists. Until then, the prompt is shown.
    val headerLabel = if (uiState.value.songUri != null) uiState.value.songName else "— Tap to load song —"

    Column(
        Modifier
            .fillMaxSize()
            .background(dawBackground),
        verticalArrangement   = Arrangement.Top,
        horizontalAlignment   = Alignment.Start,
    ) {
        // The glow animation runs continuously and reverses every 1800 ms. It only colours the
        // label while no song is loaded.
        val inf = rememberInfiniteTransition(label = "headerGlow")
        val glowColor by inf.animateColor(
            initialValue = Color(0xFF555566),
            targetValue  = Color(0xFFAABBCC),
            animationSpec = infiniteRepeatable(tween(1800), RepeatMode.Reverse),
            label = "headerGlow",
        )

        // The vertical padding grows with headerScale: at scale 0 it is 7 dp, and at scale 1 it is
        // 10.5 dp. The label font grows from 16 sp to 24 sp over the same range.
        Box(
            Modifier
                .fillMaxWidth()
                .background(Color(0xFF36363F))
                .clickable(
                    enabled           = !editBlocked,
                    onClick           = { openSongPicker(songPicker) },
                )
                .padding(horizontal = 16.dp, vertical = (7f + 3.5f * headerScale).dp)
                .onGloballyPositioned { c ->
                    recordSongHeaderBounds(sectionBounds, c)
                },
            contentAlignment = Alignment.Center,
        ) {
            if (editBlocked) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment     = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        modifier      = Modifier.size(14.dp),
                        color         = dawPrimary,
                        strokeWidth   = 2.dp,
                    )
                    Text(
                        text = when {
                            // The order of these checks decides which label wins when several are
                            // true: decoding, then tempo, then key. The else branch is only
                            // reached with isDetectingKey set, because editBlocked is true here.
                            uiState.value.isSongLoading    -> "Decoding…"
                            uiState.value.isDetectingTempo -> "Detecting tempo…"
                            else                           -> "Detecting key…"
                        },
                        color      = dawOnSurface,
                        fontSize   = (14f + 7f * headerScale).sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            } else {
                // A loaded song shows a fixed colour. The pulsing glow is used only for the load
                // prompt.
                Text(
                    text      = headerLabel,
                    color     = if (uiState.value.songUri != null) Color(0xFFCCDDCC) else glowColor,
                    fontSize  = (16f + 8f * headerScale).sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow  = TextOverflow.Ellipsis,
                    softWrap  = false,
                    maxLines  = 1,
                )
            }
        }

        Box(Modifier.fillMaxWidth().height(1.dp).background(dawBorder))
        Spacer(Modifier.height(sectionSpacing))

        // Min intrinsic height makes the row as tall as the taller panel. That lets the 1 dp
        // divider's fillMaxHeight span the full height.
        Row(
            Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment     = Alignment.Top,
        ) {
            ChordPanel(
                uiState.value,
                { onKeySelected(model, it) },
                { onParallelToggled(model) },
                Modifier.weight(1f).onGloballyPositioned { c ->
                    recordChordPanelBounds(sectionBounds, c)
                },
            )
            Box(Modifier.width(1.dp).fillMaxHeight().background(dawBorder))
            TempoPanel(
                state              = uiState.value,
                onTempoChange        = { onTempoChanged(model, it) },
                onTapTempo           = { onTapTempo(model) },
                onSetTimeSignature   = { onTimeSignatureSelected(model, it) },
                onSetIntroMeasures   = { onIntroMeasuresChanged(model, it) },
                onModifyTempo        = { onModifyTempo(model) },
                modifier             = Modifier.weight(1f).onGloballyPositioned { c ->
                    recordTempoPanelBounds(sectionBounds, c)
                },
            )
        }

        Box(Modifier.fillMaxWidth().height(1.dp).background(dawBorder))

        Spacer(Modifier.height(sectionSpacing))

        // Offset step controls, enabled whenever a song is loaded.
        val stepEnabled = uiState.value.songUri != null
        Row(
            Modifier
                .fillMaxWidth()
                .background(Color(0xFF131316))
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment     = Alignment.CenterVertically,
        ) {
            // The step size passed to the tenth-beat buttons is tempo × 10 / 60000. For example, a
            // tempo of 120 gives 120 × 10 / 60000 = 0.02, and a tempo of 90 gives 0.015. It is
            // recomputed on every recomposition, so it follows tempo changes.
            val tenMsInBeats = uiState.value.tempo * 10f / 60000f
            // The offset is read from the state at click time, not at composition time, so each
            // step starts from the current offset.
            OffsetStepButton("«", stepEnabled) { shiftSongOffsetBackOneBeat(model, uiState) }
            Spacer(Modifier.width(4.dp))
            OffsetStepButton("‹", stepEnabled) { shiftSongOffsetBack(model, tenMsInBeats, uiState) }
            Spacer(Modifier.width(20.dp))
            OffsetStepButton("›", stepEnabled) { shiftSongOffsetForward(model, tenMsInBeats, uiState) }
            Spacer(Modifier.width(4.dp))
            OffsetStepButton("»", stepEnabled) { shiftSongOffsetForwardOneBeat(model, uiState) }
        }

        Box(Modifier.fillMaxWidth().height(1.dp).background(dawBorder))

        // Timeline — only section with weight(1f)
        TimelineView(
            state                    = uiState.value,
            modifier                 = Modifier.fillMaxWidth().weight(1f).onGloballyPositioned { c ->
                recordTimelineBounds(sectionBounds, c)
            },
            // Hints stay off during the tutorial steps that do not ask for them.
            showHints                = TUTORIAL_STEPS.getOrNull(tutorialIndex.value)?.showDragHint ?: true,
            onSongOffsetChange       = { onSongOffsetChanged(model, it) },
            onSongClick              = { openSongPickerFromControls(songPicker) },
            onClickClick             = { onPreviewClick(model) },
            onChordClick             = { onPreviewChord(model) },
            onClickTrackTap          = { openClickVelocityEditor(showClickVelocityDialog) },
        )

        Box(Modifier.fillMaxWidth().height(1.dp).background(dawBorder))
        Spacer(Modifier.height(sectionSpacing))

        TypeBar(
            uiState.value,
            onSetChordType = { onChordTypeSelected(model, it) },
            onSetClickType = { onClickTypeSelected(model, it) },
            onPickSlot = { slotIndex ->
                pickUserClickAudio(slotPicker, slotPickerTarget, slotIndex)
            },
            modifier = Modifier
                .onGloballyPositioned { c ->
                    recordTypeBarBounds(sectionBounds, c)
                },
        )
        Box(Modifier.fillMaxWidth().height(1.dp).background(dawBorder))
        Spacer(Modifier.height(sectionSpacing))
        // Play or stop is decided from the state at the moment of the click.
        PlayerBar(
            state                    = uiState.value,
            onStartStop              = { onPlayPause(model, uiState) },
            onMixerClicked           = { openMixer(showMixerDialog) },
            onExportClicked          = { openExportDialog(showExportDialog) },
            onUpgradeClicked         = { openUnlockDialog(showPurchaseDialog) },
            onRestorePurchases       = { restoreProPurchases(context, isPro, showPurchaseDialog, pendingAfterUnlock) },
            spacingBelowPlayer       = sectionSpacing,
        )

        // Each dialog below is shown only while its flag is true. Every dismiss path sets that
        // flag back to false.
        if (showDisclaimerDialog.value) {
            Dialog(onDismissRequest = { dismissDetectionDisclaimer(disclaimerPrefs, disclaimerDontShowAgain, showDisclaimerDialog) }) {
                DetectionDisclaimerDialogContent(
                    onToggleDontShow = { onDisclaimerDontShowAgainChanged(disclaimerDontShowAgain, it) },
                    dontShowAgain    = disclaimerDontShowAgain.value,
                    onDismiss        = { dismissDetectionDisclaimer(disclaimerPrefs, disclaimerDontShowAgain, showDisclaimerDialog) },
                )
            }
        }

        if (showExportDialog.value) {
            // This drops only the text after the last dot, so "my.take.mp3" becomes "my.take". A
            // name with no dot is kept whole. A blank result, such as an empty song name or
            // ".wav", falls back to "intro_session".
            val defaultFilename = uiState.value.songName.substringBeforeLast(".")
                .ifBlank { "intro_session" }
            Dialog(
                onDismissRequest = { closeExportDialog(showExportDialog) },
                properties = DialogProperties(usePlatformDefaultWidth = false),
            ) {
                ExportAudioDialogContent(
                    onExportStandardMp3 = { exportMp3Standard(exportLauncher, defaultFilename, showExportDialog, exportBitrate) },
                    onExportHighMp3     = {
                        exportMp3High(exportLauncher, defaultFilename, isPro, showExportDialog, exportBitrate,
                            pendingAfterUnlock, showPurchaseDialog)
                    },
                    onExportWav         = {
                        exportWav(wavExportLauncher, defaultFilename, isPro, showExportDialog, pendingAfterUnlock,
                            showPurchaseDialog)
                    },
                    onDismiss           = { closeExportDialog(showExportDialog) },
                )
            }
        }

        if (showPurchaseDialog.value) {
            PurchaseDialog(
                onConfirm   = { launchProPurchase(context, isPro, showPurchaseDialog, pendingAfterUnlock) },
                onDismiss   = { dismissUnlockDialog(showPurchaseDialog, pendingAfterUnlock) },
            )
        }

        if (showMixerDialog.value) {
            MixerDialog(
                state                = uiState.value,
                onClickSlider        = { onClickSliderChanged(model, it) },
                onChordSlider        = { onChordSliderChanged(model, it) },
                onSongSlider         = { onSongSliderChanged(model, it) },
                onDismiss            = { closeMixer(showMixerDialog) },
            )
        }

        if (showClickVelocityDialog.value) {
            ClickVelocityDialog(
                velocities         = uiState.value.clickVelocities,
                onVelocityChange   = { index, v -> onClickVelocityChanged(model, index, v) },
                onDismiss          = { closeClickVelocityEditor(showClickVelocityDialog) },
            )
        }

        // ── Slot name dialog ──────────────────────────────────────────────────
        if (pendingSlotUri.value != null) {
            SlotNameDialog(
                name = slotNameText.value,
                onChange = { onCustomClickNameChanged(slotNameText, it) },
                onConfirm = { confirmUserClickSlot(model, slotPickerTarget, pendingSlotUri, slotNameText) },
                onDismiss = { cancelUserClickSlot(pendingSlotUri) },
            )
        }
    }

    // ── Tutorial overlay ───────────────────────────────────────────────────
    val idx = tutorialIndex.value
    // -1 means no tutorial is running. The upper bound keeps a stored step index past the end of
    // TUTORIAL_STEPS from indexing out of range.
    if (idx >= 0 && idx < TUTORIAL_STEPS.size) {
        val step = TUTORIAL_STEPS[tutorialIndex.value]
        val isLast = tutorialIndex.value == TUTORIAL_STEPS.lastIndex

        TutorialOverlay(
            step             = step,
            rect             = tutorialTargetBounds,
            isLast           = isLast,
            onNext           = { advanceTutorial(tutorialIndex, tutorialPrefs) },
            onSkip           = { skipTutorial(tutorialPrefs, tutorialIndex) },
            modifier         = Modifier.fillMaxSize(),
        )
    }
}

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

// Asks the store for PRO; only a paid answer unlocks it and runs the pending export.
private fun launchProPurchase(
    context: Context,
    isPro: MutableState<Boolean>,
    showUnlock: MutableState<Boolean>,
    pendingAfterUnlock: MutableState<(() -> Unit)?>
) {
    ProBilling.purchasePro { paid ->
        onBillingAnswer(context, paid, "Purchase not completed: PRO stays locked", isPro, showUnlock, pendingAfterUnlock)
    }
}

private fun restoreProPurchases(
    context: Context,
    isPro: MutableState<Boolean>,
    showUnlock: MutableState<Boolean>,
    pendingAfterUnlock: MutableState<(() -> Unit)?>
) {
    ProBilling.restorePurchases { paid ->
        onBillingAnswer(context, paid, "No purchase to restore: PRO stays locked", isPro, showUnlock, pendingAfterUnlock)
    }
}

private fun onBillingAnswer(
    context: Context,
    paid: Boolean,
    unpaidMessage: String,
    isPro: MutableState<Boolean>,
    showUnlock: MutableState<Boolean>,
    pendingAfterUnlock: MutableState<(() -> Unit)?>
) {
    if (paid) onProUnlocked(context, isPro, showUnlock, pendingAfterUnlock)
    else Toast.makeText(context, unpaidMessage, Toast.LENGTH_SHORT).show()
}

private fun dismissUnlockDialog(
    showUnlock: MutableState<Boolean>,
    pendingAfterUnlock: MutableState<(() -> Unit)?>
) {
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
