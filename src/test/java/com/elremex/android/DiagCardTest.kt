/*
 * Checks that DiagnosticsConsentCard, wired to VpnDiagnostics.setConsent, does not store consent
 * just because the switch is turned on. Turning the switch opens a prompt, and declining it leaves
 * consent false. The details dialog opens and closes without changing anything, and only agreeing
 * stores true.
 */
package com.elremex.android

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.elremex.android.ui.DiagnosticsConsentCard
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiagCardTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun switchAsksConsentBeforeSavingIt() {
        TestHost.install()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // VpnDiagnostics is initialised before the card is shown, so consent can be read and set.
        VpnDiagnostics.initialize(activity, "test")
        activity.setContent { DiagnosticsConsentCard(false, VpnDiagnostics::setConsent) }
        val switch = compose.onNodeWithContentDescription("Диагностика подключения")
        switch.performClick()
        // Declining the prompt must leave consent false.
        compose.onNodeWithText("Не сейчас").performClick()
        assertEquals(false, VpnDiagnostics.consent)
        compose.onNodeWithText("Подробнее").performClick()
        compose.onNodeWithText("Закрыть").performClick()
        switch.performClick()
        compose.onNodeWithText("Согласен").performClick()
        assertEquals(true, VpnDiagnostics.consent)
    }
}
