package com.example.introclickchord.ui

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.animateColor
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.introclickchord.model.UiState
import com.example.introclickchord.ui.theme.dawBackground
import com.example.introclickchord.ui.theme.dawBorder
import com.example.introclickchord.ui.theme.dawOnSurface
import com.example.introclickchord.ui.theme.dawPrimary
import com.example.introclickchord.viewmodel.MainViewModel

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
    midiExportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    sectionBounds: SnapshotStateMap<String, Rect>,
    tutorialIndex: MutableState<Int>,
    showClickVelocityDialog: MutableState<Boolean>,
    slotPickerTarget: MutableState<Int>,
    showMixerDialog: MutableState<Boolean>,
    showExportDialog: MutableState<Boolean>,
    showPurchaseDialog: MutableState<Boolean>,
    isPro: MutableState<Boolean>,
    showDisclaimerDialog: MutableState<Boolean>,
    disclaimerDontShowAgain: MutableState<Boolean>,
    exportBeatsOnly: MutableState<Boolean>,
    pendingProExport: MutableState<Boolean>,
    pendingSlotUri: MutableState<Uri?>,
    slotNameText: MutableState<String>,
    overlayBounds: MutableState<Rect>,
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
                    onClick           = { songPicker.launch("audio/*") },
                )
                .padding(horizontal = 16.dp, vertical = (7f + 3.5f * headerScale).dp)
                .onGloballyPositioned { c ->
                    sectionBounds["header"] = c.boundsInWindow()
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
                { model.setKey(it) },
                { model.detectKey() },
                Modifier.weight(1f).onGloballyPositioned { c ->
                    sectionBounds["chord"] = c.boundsInWindow()
                },
            )
            Box(Modifier.width(1.dp).fillMaxHeight().background(dawBorder))
            TempoPanel(
                state              = uiState.value,
                onSetTempoFromSlider = { model.setTempoFromSlider(it) },
                onTapTempo           = { model.tapTempo() },
                onSetTimeSignature   = { model.setTimeSignature(it) },
                onSetBeatsPerBar     = { model.setBeatsPerBar(it) },
                onToggleMetronome    = { model.toggleMetronome() },
                modifier             = Modifier.weight(1f).onGloballyPositioned { c ->
                    sectionBounds["tempo"] = c.boundsInWindow()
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
            val tenthBeats = uiState.value.tempo * 10f / 60000f
            // Total beats is read from the state at click time, not at composition time, so each
            // step uses the current song length.
            OffsetStepButton("«", stepEnabled) { model.stepToPreviousType(uiState.value.totalBeats) }
            Spacer(Modifier.width(4.dp))
            OffsetStepButton("‹", stepEnabled) { model.stepToPreviousTenthBeat(tenthBeats, uiState.value.totalBeats) }
            Spacer(Modifier.width(20.dp))
            OffsetStepButton("›", stepEnabled) { model.stepToNextTenthBeat(tenthBeats, uiState.value.totalBeats) }
            Spacer(Modifier.width(4.dp))
            OffsetStepButton("»", stepEnabled) { model.stepToNextType(uiState.value.totalBeats) }
        }

        Box(Modifier.fillMaxWidth().height(1.dp).background(dawBorder))

        // Timeline — only section with weight(1f)
        TimelineView(
            state                    = uiState.value,
            modifier                 = Modifier.fillMaxWidth().weight(1f).onGloballyPositioned { c ->
                sectionBounds["timeline"] = c.boundsInWindow()
            },
            tutorialActive           = tutorialIndex.value >= 0,
            onSetZoomLevel           = { model.setZoomLevel(it) },
            onPickAudio              = { songPicker.launch("audio/*") },
            onClearTimeline          = { model.clearTimeline() },
            onTogglePlayback         = { model.togglePlayback() },
            onOpenClickVelocity      = { showClickVelocityDialog.value = true },
        )

        Box(Modifier.fillMaxWidth().height(1.dp).background(dawBorder))
        Spacer(Modifier.height(sectionSpacing))

        TypeBar(
            uiState.value,
            onSetChordType = { model.setChordType(it) },
            onSetClickType = { model.setClickType(it) },
            onLongPressSlot = { slotIndex ->
                slotPickerTarget.value = slotIndex
                slotPicker.launch("audio/*")
            },
            modifier = Modifier
                .onGloballyPositioned { c ->
                    sectionBounds["typeBar"] = c.boundsInWindow()
                },
        )
        Box(Modifier.fillMaxWidth().height(1.dp).background(dawBorder))
        Spacer(Modifier.height(sectionSpacing))
        // Play or stop is decided from the state at the moment of the click.
        PlayerBar(
            state                    = uiState.value,
            onStartStop              = { if (uiState.value.isPlaying) model.stop() else model.play() },
            onMixerClicked           = { showMixerDialog.value = true },
            onExportClicked          = { showExportDialog.value = true },
            onUpgradeClicked         = { showPurchaseDialog.value = true },
            onRestorePurchases       = { restoreProPurchases(context, isPro) },
            metroSectionHeight       = sectionSpacing,
        )

        // Each dialog below is shown only while its flag is true. Every dismiss path sets that
        // flag back to false.
        if (showDisclaimerDialog.value) {
            DetectionDisclaimerDialog(
                dontShowAgain          = disclaimerDontShowAgain.value,
                onDontShowAgainChanged = { disclaimerDontShowAgain.value = it },
                onConfirm              = {
                    if (disclaimerDontShowAgain.value) {
                        // The preference is written only when the box is ticked. The box is then
                        // reset to false, so the next time the dialog opens it starts unticked.
                        disclaimerPrefs.edit().putBoolean("detection_disclaimer_shown", true).apply()
                    }
                    showDisclaimerDialog.value = false
                    disclaimerDontShowAgain.value = false
                },
            )
        }

        if (showExportDialog.value) {
            // This drops only the text after the last dot, so "my.take.mp3" becomes "my.take". A
            // name with no dot is kept whole. A blank result, such as an empty song name or
            // ".wav", falls back to "intro_session".
            val defaultFilename = uiState.value.songName.substringBeforeLast(".")
                .ifBlank { "intro_session" }
            ExportAudioDialog(
                onDismiss       = { showExportDialog.value = false },
                onExport        = {
                    showExportDialog.value = false
                    exportBeatsOnly.value = false
                    exportLauncher.launch("${defaultFilename}.wav")
                },
                onExportPaywall = {
                    if (isPro.value) {
                        showExportDialog.value = false
                        // The beats-only flag is set before the launcher starts, so it always
                        // matches the button that opened this export. The full-mix path resets it
                        // to false, so a value left over from a previous export cannot carry into
                        // the next one.
                        exportBeatsOnly.value = true
                        exportLauncher.launch("${defaultFilename}.wav")
                    } else {
                        // The pending flag marks that the purchase dialog was reached from an
                        // export button. Purchasing clears it. Dismissing clears it only while the
                        // user is not pro.
                        pendingProExport.value = true
                        showExportDialog.value = false
                        showPurchaseDialog.value = true
                    }
                },
                onExportMidi    = {
                    if (isPro.value) {
                        showExportDialog.value = false
                        midiExportLauncher.launch("${defaultFilename}.mid")
                    } else {
                        pendingProExport.value = true
                        showExportDialog.value = false
                        showPurchaseDialog.value = true
                    }
                },
            )
        }

        if (showPurchaseDialog.value) {
            PurchaseDialog(
                onPurchase  = {
                    showPurchaseDialog.value = false
                    pendingProExport.value = false
                    launchProPurchase(context, isPro)
                },
                onDismiss   = {
                    showPurchaseDialog.value = false
                    if (!isPro.value) pendingProExport.value = false
                },
            )
        }

        if (showMixerDialog.value) {
            MixerDialog(
                state                = uiState.value,
                onSongVolumeChanged  = { model.setSongVolume(it) },
                onClickVolumeChanged = { model.setClickVolume(it) },
                onChordVolumeChanged = { model.setChordVolume(it) },
                onDismiss            = { showMixerDialog.value = false },
            )
        }

        if (showClickVelocityDialog.value) {
            ClickVelocityDialog(
                velocities         = uiState.value.clickVelocities,
                onVelocityChanged  = { type, v -> model.setClickVelocity(type, v) },
                onDismiss          = { showClickVelocityDialog.value = false },
            )
        }

        // ── Slot name dialog ──────────────────────────────────────────────────
        if (pendingSlotUri.value != null) {
            SlotNameDialog(
                currentName = slotNameText.value,
                onNameChanged = { slotNameText.value = it },
                onConfirm = {
                    val uri = pendingSlotUri.value
                    if (uri != null) {
                        // The slot index was captured at long-press time, before the picker
                        // opened. The name is trimmed before it is stored. Clearing the pending
                        // URI on either confirm or dismiss is what closes this dialog.
                        model.setSlotSample(slotPickerTarget.value, uri, slotNameText.value.trim())
                    }
                    pendingSlotUri.value = null
                },
                onDismiss = { pendingSlotUri.value = null },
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
            bounds           = tutorialTargetBounds,
            isLastStep       = isLast,
            onNext           = {
                if (tutorialIndex.value >= TUTORIAL_STEPS.lastIndex) {
                    tutorialPrefs.edit().putBoolean("tutorial_done", true).apply()
                    tutorialIndex.value = -1
                } else {
                    // The next step index is stored before advancing, so reopening the screen can
                    // resume from it. On the last step, "tutorial_done" is written instead and the
                    // index goes to -1, which hides the overlay.
                    tutorialPrefs.edit().putInt("tutorial_step", tutorialIndex.value + 1).apply()
                    tutorialIndex.value += 1
                }
            },
            onSkip           = {
                tutorialPrefs.edit().putBoolean("tutorial_done", true).apply()
                tutorialIndex.value = -1
            },
            modifier         = Modifier.fillMaxSize().onGloballyPositioned { c ->
                overlayBounds.value = c.boundsInWindow()
            },
        )
    }
}
