/*
 * Defines the ordered tutorial steps and a full-screen overlay that darkens the screen, cuts a
 * rounded hole around a target rectangle, blinks an outline around that hole and shows a caption
 * card with Skip and Next/Done buttons. The caller passes the current step, the target's bounds in
 * pixels (or null for a centered card with no hole), whether it is the last step, and the
 * callbacks. A tap on the overlay or the Next button calls onNext. The outline's alpha lives in an
 * Animatable that restarts whenever the step's target key changes.
 */
package com.example.introclickchord.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.introclickchord.ui.theme.dawOnBackground
import com.example.introclickchord.ui.theme.dawPrimary
import kotlinx.coroutines.delay

/**
 * The steps appear in list order. The first step has no targetKey, so the blink effect never runs
 * for it.
 */
val TUTORIAL_STEPS = listOf(
    TutorialStep("Count-In adds a click and chord intro to your backing track — so your singer knows the tempo and starting note before the song begins."),
    TutorialStep("Tap here to load your backing track.", targetKey = "song_header"),
    TutorialStep("Here you can set the song key.", targetKey = "chord_panel"),
    TutorialStep("Tap the tempo to set it. You can select measure of the song here.", targetKey = "tempo_panel"),
    TutorialStep("Here you can change the chord voicing and click sound. Tap on the buttons to hear the options.", targetKey = "type_bar"),
    TutorialStep("Drag the song block left or right to align it with the intro. Use the zoom buttons for precision.", targetKey = "timeline", showDragHint = true),
)

@Composable
fun TutorialOverlay(
    step: TutorialStep,
    rect: Rect?,
    isLast: Boolean,
    onNext: () -> Unit,
    onSkip: () -> Unit,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    // The alpha starts at 0, so the outline stays hidden until the effect raises it.
    val outlineAlpha = remember { Animatable(0f) }

    // A change of targetKey cancels any running blink and starts over. The full sequence takes 300
    // ms of waiting plus 2 × (250 + 250) ms, so 1300 ms. It ends at alpha 0, leaving no outline.
    LaunchedEffect(step.targetKey) {
        // This resets a blink cut off halfway before the delay starts.
        outlineAlpha.snapTo(0f)
        if (step.targetKey != null) {
            delay(300)
            // Blink twice to draw attention
            repeat(2) {
                outlineAlpha.animateTo(1f, tween(250))
                outlineAlpha.animateTo(0f, tween(250))
            }
        }
    }

    // Reading the value during composition recomposes the overlay on each animation frame.
    val a = outlineAlpha.value

    BoxWithConstraints(modifier = modifier.clickable(onClick = onNext)) {
        // This height is in pixels, the same unit as rect. It picks the side of the target the
        // card sits on.
        val screenH = constraints.maxHeight.toFloat()

        // Darkened scrim cut out around spotlight target
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        ) {
            // The Offscreen layer above means BlendMode.Clear erases only this layer's scrim. The
            // UI under the overlay then shows through the hole.
            drawRect(Color.Black.copy(alpha = 0.72f))
            // The hole is 14 px larger than the target on each side. A 100×40 rect at (50, 200)
            // gives a 128×68 hole at (36, 186).
            rect?.let { r ->
                drawRoundRect(
                    color = Color.Transparent,
                    topLeft = Offset(r.left - 14f, r.top - 14f),
                    size = Size(r.width + 28f, r.height + 28f),
                    cornerRadius = CornerRadius(20f),
                    blendMode = BlendMode.Clear
                )
            }
        }

        // Draw on top of cutout so the stroke isn't eaten by BlendMode.Clear
        if (rect != null && a > 0f) {
            // This uses the same geometry as the hole, so the 4 dp stroke traces its edge. It is
            // skipped entirely while alpha is 0.
            Canvas(modifier = Modifier.fillMaxSize()) {
                drawRoundRect(
                    color = Color.White.copy(alpha = a),
                    topLeft = Offset(rect.left - 14f, rect.top - 14f),
                    size = Size(rect.width + 28f, rect.height + 28f),
                    cornerRadius = CornerRadius(20f),
                    style = Stroke(width = 4.dp.toPx())
                )
            }
        }

        // Card — positioned below target when target is in the top half, above otherwise
        val cardModifier = when {
            // Suppose screenH is 2000 and the rect's center y is 600, which is below 1000. The
            // card then hangs from the top with top padding rect.bottom + 16 px, so rect.bottom
            // 700 gives 716 px.
            rect != null && rect.center.y < screenH / 2 ->
                Modifier.align(Alignment.TopCenter)
                    .padding(start = 20.dp, top = with(density) { (rect.bottom + 16f).toDp() }, end = 20.dp)

            // Here the target is in the lower half. The bottom padding is screenH − rect.top + 16,
            // so rect.top 1500 gives 516 px and the card's bottom edge sits 16 px above the
            // target.
            rect != null ->
                Modifier.align(Alignment.BottomCenter)
                    .padding(start = 20.dp, end = 20.dp, bottom = with(density) { (screenH - rect.top + 16f).toDp() })

            else ->
                Modifier.align(Alignment.Center).padding(20.dp)
        }

        Column(
            modifier = cardModifier
                .background(Color(0xFF1C1C22), RoundedCornerShape(16.dp))
                .padding(horizontal = 20.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                step.text,
                color = dawOnBackground,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
                lineHeight = 23.sp
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The button consumes its own tap, so the overlay's onNext does not also fire.
                TextButton(onClick = onSkip) {
                    Text("Skip all", color = dawOnBackground.copy(alpha = 0.5f), fontSize = 13.sp)
                }
                Box(
                    modifier = Modifier
                        .background(dawPrimary, RoundedCornerShape(8.dp))
                        .clickable(onClick = onNext)
                        .padding(horizontal = 28.dp, vertical = 9.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        if (isLast) "Done" else "Next",
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}
