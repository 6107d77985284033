/*
 * Shows a modal alert offering the one-time purchase that unlocks MIDI and PDF export, and leaves
 * the purchase itself to the caller's onConfirm.
 */
package com.example.introclickchord.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

// ─── In-app purchase dialog ───────────────────────────────────────────────────
@Composable
internal fun PurchaseDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Tapping outside or pressing back runs the same onDismiss as Cancel, so the caller handles a
    // single close path; the dialog keeps no state and stays up until the caller stops composing
    // it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton    = {
            TextButton(onClick = onConfirm) { Text("$0.99 — Purchase") }
        },
        dismissButton    = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Export MIDI & PDF") },
        text  = {
            Text(
                "MIDI and PDF sheet music export requires a one-time purchase.\n\n" +
                "• Download .mid file for any Library song\n" +
                "• Share .mid via the Downloads folder\n" +
                "• Shows sheet music as a PDF (view/print only — download disabled)\n\n" +
                "Recordings export is always free."
            )
        },
    )
}
