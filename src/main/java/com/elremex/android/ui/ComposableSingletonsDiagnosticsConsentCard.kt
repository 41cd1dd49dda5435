/*
 * Holds fixed composable lambdas for the diagnostics consent card: the title, the disclosure body
 * and the button labels, each showing one string resource. Lambdas with a RowScope receiver fit
 * button content slots. Those without a receiver fit plain slots such as a dialog title or text.
 */
package com.elremex.android.ui

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.elremex.android.R

/** Composable content slots used by the consent card. */
internal object ComposableSingletonsDiagnosticsConsentCard {

    val detailsLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(stringResource(R.string.diagnostics_details)) }

    /**
     * Shows the same text as detailsLabel but has no receiver, so it fits a slot that is not a
     * button row.
     */
    val detailsPlainLabel: @Composable () -> Unit =
        @Composable { Text(stringResource(R.string.diagnostics_details)) }

    /**
     * The 360 dp height cap with vertical scrolling keeps a long disclosure from stretching its
     * container. The scroll state is remembered at this call site, so the offset survives
     * recomposition.
     */
    val disclosureText: @Composable () -> Unit =
        @Composable { Text(
                        text = stringResource(R.string.diagnostics_disclosure),
                        modifier = Modifier
                            .heightIn(max = 360.dp)
                            .verticalScroll(rememberScrollState()),
                    ) }

    val closeLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(stringResource(R.string.diagnostics_close)) }

    val titleLabel: @Composable () -> Unit =
        @Composable { Text(stringResource(R.string.diagnostics_title)) }

    val agreeLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(stringResource(R.string.diagnostics_agree)) }

    val declineLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(stringResource(R.string.diagnostics_decline)) }
}
