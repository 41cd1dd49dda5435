/*
 * Drives QuickSettingsTileService under Robolectric, where each click runs the tile's onClick,
 * drains VpnManager's executor and then idles the main looper so toasts and tile state show the
 * finished toggle. With no saved profile a click only reports a failure and leaves the tile
 * inactive; after a profile is saved, clicks switch the tile between active and inactive.
 */
package com.elremex.android

import android.os.Looper
import android.service.quicksettings.Tile
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VpnTileTest {
    @Before
    fun setUp() {
        // VpnManager keeps its backend across tests while each test gets a new application, so it
        // is reset first.
        resetVpnManager()
        // A null prepare result means VPN consent counts as already given, so no consent screen
        // interrupts the toggle.
        ShadowVpnService.setPrepareResult(null)
    }

    @Test
    fun clickTogglesSavedProfileAndShowsFailure() {
        val tile = Robolectric.buildService(QuickSettingsTileService::class.java).create().get()
        fun click() {
            tile.onClick()
            // Draining comes before idling because the toggle result is posted to the main thread
            // from the executor.
            drainVpnExecutor()
            shadowOf(Looper.getMainLooper()).idle()
        }
        click()
        assertEquals(
            "Не удалось переключить VPN: Сначала выберите сервер в приложении",
            ShadowToast.getTextOfLatestToast(),
        )
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)

        VpnManager.saveProfile("Tile", vpnConfig())
        click()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        assertEquals("Подключено", tile.qsTile.subtitle)
        click()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        assertEquals("Отключено", tile.qsTile.subtitle)

        tile.onTileAdded()
        assertEquals(true, VpnManager.status(false)["tileAdded"])
    }
}
