package com.example.introclickchord.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.introclickchord.ui.theme.dawBorder
import com.example.introclickchord.ui.theme.dawOnSurface
import com.example.introclickchord.ui.theme.dawSurfaceVar

// ── Slot name dialog ──────────────────────────────────────────────────────────────────────────────

@Composable
private fun SlotNameDialog(
    name: String,
    onChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Stateless: the caller holds the text and updates it through onChange. onConfirm gets no
    // argument, so the caller saves the name it already holds. Back or an outside tap calls
    // onDismiss, the same as Cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton    = { TextButton(onClick = onConfirm) { Text("Save") } },
        dismissButton    = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title            = { Text("Slot name") },
        text             = {
            OutlinedTextField(
                value         = name,
                onValueChange = onChange,
                placeholder   = { Text("Name") },
                singleLine    = true,
            )
        },
    )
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
