package com.elremex.android.ui

import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import com.elremex.android.MainActivity
import com.elremex.android.TestHost
import com.elremex.android.VpnManager
import com.elremex.android.data.NimsyApiClient
import com.elremex.android.data.SecureSessionStore
import com.elremex.android.drainVpnExecutor
import com.elremex.android.resetVpnManager
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import java.util.UUID

/** Jobs 10, 15 and job 5's 401 rule through MainActivity against the stub API server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class ScreenStateTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            TestHost.install()
            resetVpnManager()
            ShadowVpnService.setPrepareResult(null) // VPN consent already given
            Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        }
    }).around(compose)

    private fun waitText(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun tab(title: String) = compose.onNode(hasText(title) and isSelectable()).performClick()

    private fun signIn(email: String, password: String, button: String) {
        compose.onNodeWithText("Электронная почта").performTextReplacement(email)
        compose.onNodeWithText("Пароль").performTextReplacement(password)
        click(button)
        waitText("Серверы обновлены")
    }

    private fun register(): String =
        "state-${UUID.randomUUID()}@example.com".also { signIn(it, "state-password-1", "Зарегистрироваться") }

    private fun switchAutoStart() {
        tab("Настройки")
        click("Подключаться при запуске")
        tab("Главная")
    }

    @Test
    fun autoStartConnectsOnTheNextLaunchOnlyWhenSwitchedOn() {
        TestHost.setPaid(register())
        switchAutoStart() // on
        compose.activityRule.scenario.recreate()
        waitText("Подключено") // the launch sync makes the paid account active, then it connects
        click("Отключить")
        waitText("Отключено")
        switchAutoStart() // off
        compose.activityRule.scenario.recreate()
        waitText("Серверы обновлены")
        drainVpnExecutor()
        assertNotEquals(true, VpnManager.status(false)["active"])
        compose.onNodeWithText("Отключено").assertExists()
    }

    @Test
    fun homeShowsTheServersTrafficFigures() {
        // The seeded demo account's "Pixel 8": this device 786432000 bytes, the account 954204160,
        // the paid plan's limit 107374182400.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "5d1c0ffee0ddba11")
        TestHost.setPaid("demo@nimsy.example")
        signIn("demo@nimsy.example", "nimsy-demo-2024", "Войти")
        waitText("Использовано 954,2 МБ из 107,4 ГБ")
        compose.onNodeWithText("Осталось 106,4 ГБ").assertExists()
        compose.onNodeWithText("Это устройство: 786,4 МБ").assertExists()
    }

    @Test
    fun aSessionClosedOnTheServerSignsOutOnTheNextSync() {
        register()
        NimsyApiClient("https://vpn-api.example/api/mobile").logout(SecureSessionStore(context).load()!!.accessToken)
        compose.onNodeWithText("Nimsy").performTouchInput { swipeDown(endY = 1500f) } // pull to refresh
        waitText("Сессия истекла. Войдите снова.")
        compose.onNodeWithText("Вход в Nimsy").assertExists()
    }
}
