/*
 * Draws the body of the auto-detection disclaimer as a rounded panel 88% of the available width.
 * It creates no dialog window itself, so the caller decides where it appears and when it goes
 * away. The only inputs are the current don't-show flag and two callbacks. Each tap on the toggle
 * row reports the flipped value right away, and the Got it button only dismisses. Because nothing
 * is remembered here, the drawn tick always matches the dontShowAgain passed in on the latest
 * composition.
 */
package com.example.introclickchord.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.introclickchord.ui.theme.dawBorder
import com.example.introclickchord.ui.theme.dawOnBackground
import com.example.introclickchord.ui.theme.dawOnSurface
import com.example.introclickchord.ui.theme.dawPrimary
import com.example.introclickchord.ui.theme.dawSurface
import com.example.introclickchord.ui.theme.dawSurfaceVar

// Content of the auto-detection disclaimer dialog: heading and body text, a
// "Don't show again" toggle row and the "Got it" dismiss button.
@Composable
internal fun DetectionDisclaimerDialogContent(onToggleDontShow: (Boolean) -> Unit, dontShowAgain: Boolean, onDismiss: () -> Unit) {
    // Clipping comes before background and border so both follow the 18dp corners. Padding comes
    // last so the content sits inside the border.
    Box(
        modifier = Modifier
            .fillMaxWidth(0.88f)
            .clip(RoundedCornerShape(18.dp))
            .background(dawSurface)
            .border(1.dp, dawBorder, RoundedCornerShape(18.dp))
            .padding(horizontal = 24.dp, vertical = 22.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Items are left-aligned and 14.dp apart. The column has no width modifier, but because
        // the toggle row and button use fillMaxWidth, it takes the full inner width of the panel.
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The heading and body use fixed sp sizes rather than theme typography. They still
            // scale with the font scale of the surrounding LocalDensity.
            Text(
                "About Auto-Detection",
                color = dawOnBackground, fontSize = 17.sp, fontWeight = FontWeight.Bold
            )
            // The "\n\n" starts a second paragraph inside the same Text, so it shares the 14dp
            // spacing rules of one item.
            Text(
                "Tempo and key are detected automatically as a starting point — but audio analysis is an estimation, and backing tracks can be tricky. Results are usually close, but not guaranteed to be perfect.\n\nPlease take a moment to verify and correct them if needed before recording.",
                color = dawOnSurface, fontSize = 14.sp, lineHeight = 20.sp
            )

            // "Don't show again" checkbox row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { onToggleDontShow(!dontShowAgain) }
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // This box only draws the state. Taps are handled by the whole row, where padding
                // follows clickable so the 4dp margin is also tappable. The row sends the negation
                // of the passed-in flag and never flips a local copy, so the tick changes only
                // once the caller passes back the new value.
                Box(
                    modifier = Modifier
                        .size(20.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(if (dontShowAgain) dawPrimary.copy(alpha = 0.25f) else dawSurfaceVar)
                        .border(1.dp, if (dontShowAgain) dawPrimary else dawBorder, RoundedCornerShape(4.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // The tick is drawn only when checked. The box keeps its fixed 20dp size
                    // either way, so the label does not shift when toggled.
                    if (dontShowAgain) Text("✓", color = dawPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                // A 10.dp gap separates the fixed 20.dp box from its label.
                Spacer(Modifier.width(10.dp))
                // The label has no handler of its own. Tapping it toggles through the row's
                // clickable, the same as tapping the box.
                Text("Don't show again", color = dawOnSurface, fontSize = 14.sp)
            }

            // Got it button
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(dawPrimary.copy(alpha = 0.18f))
                    .border(1.dp, dawPrimary.copy(alpha = 0.5f), RoundedCornerShape(10.dp))
                    .clickable(onClick = onDismiss)
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                // Dismissing only calls onDismiss. The toggle state has already been reported on
                // each tap, not here.
                Text("Got it", color = dawPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
