/*
 * Holds fixed composable lambdas for the device-screen button labels, and each one renders a
 * single string resource as Text. The RowScope receiver matches Material3 button content slots, so
 * callers can pass them in directly as button content.
 */
package com.elremex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.elremex.android.R

/** Composable content slots used by the device components. */
internal object ComposableSingletonsDeviceComponents {

    val listRetryLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(stringResource(R.string.devices_retry)) }

    /**
     * Renders the same devices_retry text as listRetryLabel, so either one can fill a retry button.
     */
    val removalRetryLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(stringResource(R.string.devices_retry)) }

    val closeLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(stringResource(R.string.devices_close)) }

    val cancelLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(stringResource(R.string.devices_cancel)) }
}
