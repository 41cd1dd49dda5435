/*
 * No-argument callback that passes its bound VPN profile to the given selection function each time
 * it runs.
 */
package com.elremex.android.ui

import com.elremex.android.model.VpnProfile

internal class LocationSelectionAction(
    private val onSelected: (VpnProfile) -> Unit,
    private val profile: VpnProfile,
) : () -> Unit {
    override fun invoke() {
        onSelected(profile)
    }
}
