/*
 * Draws one device row of a lazy list. It reads the device at the index and shows it through
 * ActionRow, whose click chooses that device in the app state.
 */
package com.elremex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.elremex.android.NimsyAppState
import com.elremex.android.data.ClientDevice

internal class DeviceItemContent(
    private val items: List<ClientDevice>,
    private val state: NimsyAppState,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val device = items[index]
        ActionRow(
            icon = Icons.Outlined.Smartphone,
            title = device.name.ifBlank { "Устройство ${device.slot}" },
            subtitle = "Слот ${device.slot}",
            onClick = remember(state, device) { ChooseDeviceAction(state, device) },
        )
    }
}
