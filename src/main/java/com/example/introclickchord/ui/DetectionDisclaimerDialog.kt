/*
 * Shows a full-window disclaimer dialog containing count-off instructions, a disclaimer text from
 * resources, a show-on-launch checkbox and a dismiss button. The card's width and maximum height
 * are computed from the window space left after padding. Sp text is then shrunk by capping the
 * font scale through a local Density override, while dp sizes stay unchanged. Every text style
 * starts from the Material typography and most are scaled down further by fixed factors. The
 * caller owns all state: the checkbox value arrives as a parameter, and every way of closing ends
 * in onDismiss. ModalContent supplies the scrollable column inside the card.
 */
package com.example.introclickchord.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.introclickchord.R
import com.example.introclickchord.ui.theme.dawBorder
import com.example.introclickchord.ui.theme.dawOnBackground
import com.example.introclickchord.ui.theme.dawOnSurface
import com.example.introclickchord.ui.theme.dawSurface
import com.example.introclickchord.ui.theme.dawBackground
import com.example.introclickchord.ui.theme.dawCyan

/**
 * Takes the checkbox value and two callbacks and remembers nothing. Whether the dialog is shown
 * depends entirely on whether the caller composes it, and it stays open until the caller stops
 * doing so after onDismiss.
 */
@Composable
private fun DetectionDisclaimerDialog(
    showOnLaunch: Boolean,
    onShowOnLaunchChange: (Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // Without the platform default width, the content sizes itself. Otherwise the platform's own
    // width cap would override the 600.dp limit computed below.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Filling the dialog window makes maxWidth and maxHeight equal to the window size minus
        // this padding.
        BoxWithConstraints(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 28.dp),
        ) {
            // Takes 96% of the padded width, capped at 600.dp. For example, a 432.dp window leaves
            // 400.dp after padding, giving 384.dp; a 730.dp padded width gives 700.8.dp, capped to
            // 600.dp.
            val dialogWidth      = (maxWidth * 0.96f).coerceAtMost(600.dp)
            // This is only an upper bound for heightIn, so a short card keeps its content height.
            val dialogMaxHeight  = maxHeight * 0.9f
            // These styles are read before the override, but their sp sizes are resolved at layout
            // against the LocalDensity in effect there, so the clamp still applies to them.
            val baseTitle        = MaterialTheme.typography.titleLarge
            // The subtitle starts from titleMedium and is scaled by 0.72f further down. For
            // example, a 16.sp subtitle becomes 11.52.sp.
            val baseSubtitle     = MaterialTheme.typography.titleMedium
            // baseBody feeds the intro text at 0.74f, the bullet glyphs at full size and the
            // disclaimer card at 0.66f. A 16.sp body therefore yields 11.84.sp, 16.sp and 10.56.sp
            // respectively.
            val baseBody         = MaterialTheme.typography.bodyLarge
            // The bullet notes use this style unscaled. They are the only text besides the bullet
            // glyphs that keeps its typography size, apart from the density clamp.
            val baseNote         = MaterialTheme.typography.bodyMedium
            // The button and checkbox styles both start from bodyLarge, like baseBody. They differ
            // from the body text only by the 0.72f factor applied where they are used.
            val baseButton       = MaterialTheme.typography.bodyLarge
            val baseCheckbox     = MaterialTheme.typography.bodyLarge
            // This is read outside the provider below, so it holds the system font scale rather
            // than the clamped one.
            val windowFontScale  = LocalConfiguration.current.fontScale
 
            // Only the font scale is clamped; density is passed through unchanged, so dp sizes
            // stay the same and only sp text inside this provider is capped. The result is the
            // smaller of the fixed maximum and the window scale divided by the minimum ratio.
            CompositionLocalProvider(
                LocalDensity provides Density(
                    density    = LocalDensity.current.density,
                    fontScale  = LocalDensity.current.fontScale
                        .coerceAtMost(com.example.introclickchord.ui.theme.MAX_DIALOG_FONT_SCALE)
                        .coerceAtMost(windowFontScale / com.example.introclickchord.ui.theme.MIN_DIALOG_SCALE_RATIO),
                ),
            ) {
                // Width is fixed to dialogWidth, but height is only capped at dialogMaxHeight.
                // When the content is taller than the cap, ModalContent's scroll takes over
                // instead of the card growing past 90% of the available height.
                Card(
                    modifier = Modifier
                        .width(dialogWidth)
                        .heightIn(max = dialogMaxHeight),
                    colors   = CardDefaults.cardColors(containerColor = dawSurface),
                    border   = BorderStroke(1.dp, dawBorder),
                ) {
                    // The 14.dp spacing sits between each top-level item in turn: title, subtitle,
                    // intro text, bullet column, disclaimer card, checkbox row and button.
                    ModalContent(
                        modifier               = Modifier.fillMaxWidth(),
                        contentPadding         = PaddingValues(horizontal = 20.dp, vertical = 18.dp),
                        verticalArrangement    = Arrangement.spacedBy(14.dp),
                    ) {
                        // Multiplying a TextUnit by a Float keeps it in sp. For example, a 22.sp
                        // title becomes 14.52.sp.
                        Text("Important", style = baseTitle.copy(fontSize = baseTitle.fontSize * 0.66f, fontWeight = FontWeight.Medium,), color = dawCyan,)
                        // The subtitle uses a heavier weight than the title (SemiBold against
                        // Medium) and a slightly larger factor of 0.72f, so it can render larger
                        // than the cyan heading above it.
                        Text("Before you count off",  style = baseSubtitle.copy(fontSize = baseSubtitle.fontSize * 0.72f, fontWeight = FontWeight.SemiBold), color = dawOnBackground,)
                        // The \n breaks the instructions onto a second line within one Text, so
                        // both lines share a single 14.dp slot in the outer spacing.
                        Text("This display uses a long-press loop function only.\nTap the + at the bottom of the display to execute a long-press and hold the tap for easier drawing.", style = baseBody.copy(fontSize = baseBody.fontSize * 0.74f), color = dawOnBackground)
                        // The bullets get their own column so they sit 6.dp apart instead of
                        // taking the outer 14.dp gap.
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // CenterVertically aligns the bullet with the middle of its text. When
                            // a note wraps onto several lines, the bullet sits beside the middle
                            // line rather than the first.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The bullet uses the full bodyLarge style while its note uses
                                // bodyMedium. Neither is multiplied by a factor, so the glyph can
                                // be taller than the text beside it.
                                Text("•", color = dawCyan, style = baseBody)
                                Spacer(modifier = Modifier.width(8.dp))
                                Text("Need a clean room. The mic has to hear only the count-off and your playing.", style = baseNote, color = dawOnSurface,)
                            }
                            // This row repeats the same bullet, 8.dp spacer and note layout. Its
                            // note is long enough that it usually wraps.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("•", color = dawCyan, style = baseBody)
                                Spacer(modifier = Modifier.width(8.dp))
                                Text("Before pressing Next, turn up your volume to make sure you hear all the sounds locally. The mic in the display receives whatever sound is active on the internal speaker.",
                                    style = baseNote, color = dawOnSurface)
                            }
                            // This is the last bullet, with the same layout again. The Text
                            // arguments are split across lines only for layout of the source.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("•", color = dawCyan, style = baseBody)
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    "Tap Next to start the count-off.",
                                    style = baseNote,
                                    color = dawOnSurface,
                                )
                            }
                        }
                        // The inner card uses the background colour and a border at 72% alpha,
                        // which sets the disclaimer text apart from the surface-coloured outer
                        // card.
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors   = CardDefaults.cardColors(containerColor = dawBackground),
                            border   = BorderStroke(1.dp, dawBorder.copy(alpha = 0.72f)),
                        ) {
                            // Only this text comes from a string resource; every other label in
                            // the dialog is a literal here. Its 14.dp padding sits inside the
                            // inner card's border.
                            Text(stringResource(R.string.detection_disclaimer_body),
                                style = baseBody.copy(fontSize = baseBody.fontSize * 0.66f), color = dawOnBackground,
                                modifier = Modifier.padding(14.dp))
                        }
                        // The row fills the width and keeps 8.dp between the checkbox and its
                        // label.
                        Row(
                            modifier             = Modifier.fillMaxWidth(),
                            verticalAlignment    = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The checked state comes only from the caller. If
                            // onShowOnLaunchChange does not update showOnLaunch, the box will not
                            // toggle.
                            Checkbox(checked = showOnLaunch, onCheckedChange = onShowOnLaunchChange,
                                colors = CheckboxDefaults.colors(checkedColor = dawCyan))
                            // The label has no click handler, so tapping the text does nothing.
                            // Only the checkbox itself sends the new value to
                            // onShowOnLaunchChange.
                            Text("Show this disclaimer on launch", style = baseCheckbox.copy(fontSize = baseCheckbox.fontSize * 0.72f), color = dawOnBackground,)
                        }
                        // This calls the same onDismiss as back press or a tap outside, so every
                        // way of closing the dialog reaches the caller through one path.
                        Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = dawCyan.copy(alpha = 0.22f), contentColor = dawOnBackground)) {
                            // The extra 4.dp vertical padding adds height inside the button on top
                            // of its own content padding. The label is scaled by 0.72f like the
                            // checkbox text.
                            Text("Start per instructions",
                                style = baseButton.copy(fontSize = baseButton.fontSize * 0.72f,), modifier = Modifier.padding(vertical = 4.dp))
                        }
                    }
                }
            }
        }
    }
}

// Scrollable column that holds a dialog's content inside its card.
@Composable
private fun ModalContent(
    modifier: Modifier,
    contentPadding: PaddingValues,
    verticalArrangement: Arrangement.Vertical,
    content: @Composable ColumnScope.() -> Unit,
) {
    // verticalScroll comes before padding, so the padding becomes part of the scrolled content and
    // moves with it rather than staying fixed at the card edge. The scroll state is remembered
    // here, so the scroll position survives recomposition but is reset when the dialog leaves
    // composition.
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()).padding(contentPadding),
        verticalArrangement = verticalArrangement,
        content = content,
    )
}
