/*
 * Shows a settings card with the current diagnostics state, a switch to change it, and a button
 * that opens the disclosure text. Turning the switch off saves at once through onChange. Turning
 * it on opens a dialog that shows the disclosure and saves only when Save is pressed. Three
 * remembered flags decide which dialogs are open and whether a save error is shown, and saveFailed
 * is shared by the card and the enable dialog. The switch follows the enabled parameter, so it
 * moves only when the caller recomposes with a new value.
 */
package com.elremex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.elremex.android.R
import com.elremex.android.ui.theme.error
import com.elremex.android.ui.theme.textPrimary
import com.elremex.android.ui.theme.textSecondary

// onChange returns whether the new choice was saved.
@Composable
fun DiagnosticsConsentCard(
    enabled: Boolean,
    onChange: (Boolean) -> Boolean,
) {
    // Set when the switch is turned on, because enabling waits for confirmation in the dialog
    // instead of calling onChange directly.
    var showEnableDialog by remember { mutableStateOf(false) }
    var showDisclosure by remember { mutableStateOf(false) }
    // Cleared at the start of every toggle, so an error from an earlier attempt is not shown for a
    // new one.
    var saveFailed by remember { mutableStateOf(false) }
    // Read once so the same string serves as the heading and as the switch's accessibility label.
    val title = stringResource(R.string.diagnostics_title)
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, color = textPrimary)
        Text(stringResource(R.string.diagnostics_summary), color = textSecondary)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = stringResource(
                    if (enabled) R.string.diagnostics_enabled else R.string.diagnostics_disabled,
                ),
                modifier = Modifier.weight(1f).padding(end = 12.dp),
                color = textSecondary,
            )
            // checked comes from enabled rather than local state, so a save that returns false
            // leaves the switch where it was.
            Switch(
                checked = enabled,
                onCheckedChange = { newValue ->
                    saveFailed = false
                    if (newValue) {
                        showEnableDialog = true
                    } else {
                        // Disabling needs no confirmation. If onChange(false) returns false,
                        // saveFailed becomes true and the error text appears under the card.
                        saveFailed = !onChange(false)
                    }
                },
                modifier = Modifier.semantics { contentDescription = title },
            )
        }
        TextButton(onClick = { showDisclosure = true }) {
            ComposableSingletonsDiagnosticsConsentCard.detailsLabel(this)
        }
        // Appears after a failed disable, or after a failed enable once its dialog has been
        // closed.
        if (saveFailed) {
            Text(stringResource(R.string.diagnostics_save_failed), color = error)
        }
    }

    // Read-only dialog. Both OK and dismissal only hide it and never call onChange.
    if (showDisclosure) {
        AlertDialog(
            onDismissRequest = { showDisclosure = false },
            confirmButton = {
                TextButton(onClick = { showDisclosure = false }) {
                    ComposableSingletonsDiagnosticsConsentCard.closeLabel(this)
                }
            },
            title = { Text(stringResource(R.string.diagnostics_title)) },
            text = { Text(stringResource(R.string.diagnostics_disclosure)) },
        )
    }

    if (showEnableDialog) {
        AlertDialog(
            onDismissRequest = { showEnableDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        saveFailed = !onChange(true)
                        if (!saveFailed) showEnableDialog = false
                    },
                ) {
                    ComposableSingletonsDiagnosticsConsentCard.agreeLabel(this)
                }
            },
            dismissButton = {
                TextButton(onClick = { showEnableDialog = false }) {
                    ComposableSingletonsDiagnosticsConsentCard.declineLabel(this)
                }
            },
            title = ComposableSingletonsDiagnosticsConsentCard.titleLabel,
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 360.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    Text(stringResource(R.string.diagnostics_disclosure))
                    if (saveFailed) {
                        Text(
                            stringResource(R.string.diagnostics_save_failed),
                            color = error,
                        )
                    }
                }
            },
        )
    }
}
