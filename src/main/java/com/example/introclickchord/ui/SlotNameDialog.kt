/*
 * Shows a modal alert with a single-line field for naming a slot, while the caller holds the text
 * and decides what Save does.
 */
package com.example.introclickchord.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

// ── Slot name dialog ──────────────────────────────────────────────────────────────────────────────

@Composable
internal fun SlotNameDialog(
    name: String,
    onChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The field shows only the name passed in, so each keystroke goes to onChange and appears once
    // the caller recomposes with the new value.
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
