/*
 * Drives MainActivity's Compose screens under Robolectric against the stub API server, in a tall
 * 400 by 1000 dp window and with the package-manager shadow so installed apps can be listed. The
 * rule chain does its setup before the compose rule launches the activity: the stub host, a reset
 * VpnManager, given VPN consent, a fixed ANDROID_ID and two installed apps that request INTERNET.
 * Tests type into fields, click by visible text or content description and wait for texts with
 * waitText, since answers come back from worker threads. Accounts are registered straight through
 * NimsyApiClient under a second device identity, paid on request.
 */
package com.elremex.android.ui

import android.Manifest
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import com.elremex.android.MainActivity
import com.elremex.android.TestHost
import com.elremex.android.VpnPackageManagerShadow
import com.elremex.android.VpnManager
import com.elremex.android.data.AccountDevice
import com.elremex.android.data.DATA_API
import com.elremex.android.data.DeviceIdentity
import com.elremex.android.data.NimsyApiClient
import com.elremex.android.data.SecureSessionStore
import com.elremex.android.data.SyncMetadataStore
import com.elremex.android.drainVpnExecutor
import com.elremex.android.resetVpnManager
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import java.util.UUID

/** The screens through MainActivity against the stub API server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp", shadows = [VpnPackageManagerShadow::class])
class ScreensTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Not a rule by itself: the chain wraps it so the setup runs before the activity starts.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            TestHost.install()
            resetVpnManager()
            ShadowVpnService.setPrepareResult(null) // VPN consent already given
            Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
            // Two packages with a granted INTERNET permission give split tunnelling something to
            // list; on API 33 and later that query goes through VpnPackageManagerShadow.
            for ((name, label) in listOf("com.example.notes" to "Notes", "ru.sberbankmobile" to "Sber")) {
                shadowOf(context.packageManager).installPackage(PackageInfo().apply {
                    packageName = name
                    requestedPermissions = arrayOf(Manifest.permission.INTERNET)
                    requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
                    applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = label }
                })
            }
        }
    }).around(compose)

    /**
     * Polls for up to 20 s until at least one node carries the text; fetchSemanticsNodes returns
     * an empty list rather than failing while nothing matches.
     */
    private fun waitText(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Tabs are matched as selectable nodes so a title that also appears as plain text elsewhere
     * does not make the match ambiguous.
     */
    private fun tab(title: String) = compose.onNode(hasText(title) and isSelectable()).performClick()

    private fun fill(email: String, password: String) {
        // Text is replaced, not appended, so fill can be called again after a failed attempt.
        compose.onNodeWithText("Электронная почта").performTextReplacement(email)
        compose.onNodeWithText("Пароль").performTextReplacement(password)
    }

    /** An account registered from another installation ("Pixel Test"), paid when asked. */
    private fun account(paid: Boolean = false): String {
        val email = "screen-${UUID.randomUUID()}@example.com"
        // Registering under another identity makes that device the account's second one; the
        // returned session is not used.
        NimsyApiClient(DATA_API).register(
            email, PASSWORD, DeviceIdentity("00000000000000aa", "Google", "google", "Pixel Test", "15", "3.3.11"),
        )
        if (paid) TestHost.setPaid(email)
        return email
    }

    private fun signIn(email: String) {
        fill(email, PASSWORD)
        click("Войти")
        // This message marks the end of the first sync after signing in.
        waitText("Серверы обновлены")
    }

    @Test
    fun signInIgnoresBlankFieldsShowsServerErrorAndOpensTheServers() {
        click("Войти")
        compose.onNodeWithText("Войти").assertIsEnabled() // no request: authBusy would disable it
        fill("demo@nimsy.example", "wrong-password")
        click("Войти")
        // A wrong password reaches the server and its error is shown.
        waitText("Неверный e-mail или пароль")
        // The message is dismissed before the next attempt.
        compose.onNodeWithContentDescription("Скрыть сообщение").performClick()
        fill("demo@nimsy.example", "nimsy-demo-2024")
        click("Войти")
        waitText("Серверы обновлены")
        tab("Локации")
        waitText("Нидерланды")
    }

    @Test
    fun registrationNeedsEightCharactersAndRejectsATakenEmail() {
        fill("screen-${UUID.randomUUID()}@example.com", "short")
        // A five-character password is refused before any request is sent.
        click("Зарегистрироваться")
        compose.onNodeWithText("Войти").assertIsEnabled() // no request: authBusy would disable it
        fill("demo@nimsy.example", PASSWORD)
        click("Зарегистрироваться")
        // An e-mail already registered is refused by the server.
        waitText("Этот e-mail уже зарегистрирован")
        fill("screen-${UUID.randomUUID()}@example.com", PASSWORD)
        click("Зарегистрироваться")
        waitText("Серверы обновлены")
        // A new account has no paid plan, so the subscription shows as inactive.
        waitText("Подписка неактивна")
    }

    @Test
    fun anInstallationWithoutAStoredDeviceChoosesOne() {
        signIn(account())
        // With the stored device id cleared, the recreated activity must ask which of the
        // account's devices this installation is.
        SyncMetadataStore(context).deviceId = null
        compose.activityRule.scenario.recreate()
        waitText("Выберите устройство")
        click("Pixel Test")
        waitText("Серверы обновлены")
        compose.onNodeWithText("Подключить").assertExists()
        assertNotNull(SyncMetadataStore(context).deviceId)
    }

    @Test
    fun aLocationIsChosenAndMarkedFavourite() {
        signIn(account(paid = true))
        // Only a paid account can connect, so the tunnel comes up here.
        click("Подключить")
        waitText("Подключено")
        tab("Локации")
        waitText("Финляндия")
        click("Финляндия")
        // Choosing this country only shows the unavailable notice, as its server has no config.
        waitText("Этот сервер пока недоступен")
        click("Нидерланды")
        tab("Главная")
        waitText("Амстердам")
        // With the VPN on, the new country's server replaces the running tunnel.
        compose.waitUntil(10_000) { VpnManager.status(false)["name"] == "srv201" }
        compose.onNodeWithText("Подключено").assertExists()
        compose.onNodeWithContentDescription("Добавить в избранное").performClick()
        compose.onNodeWithContentDescription("Убрать из избранного").assertExists()
        // Recreating the activity checks that the favourite mark survives.
        compose.activityRule.scenario.recreate()
        waitText("Амстердам")
        compose.onNodeWithContentDescription("Убрать из избранного").assertExists()
    }

    @Test
    fun connectIsRefusedForAnInactiveSubscription() {
        signIn(account())
        click("Подключить")
        // The inactive-subscription text was already shown once after sign-in; refusing the
        // connection shows it a second time.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Подписка неактивна").fetchSemanticsNodes().size == 2 }
        compose.onNodeWithText("Отключено").assertExists()
        compose.onNodeWithContentDescription("Скрыть сообщение").performClick()
        // Dismissing removes the only dismiss button, so none is left.
        compose.onNodeWithContentDescription("Скрыть сообщение").assertDoesNotExist()
    }

    @Test
    fun splitTunnellingSelectsAnApplication() {
        signIn(account())
        tab("Настройки")
        click("Раздельное туннелирование")
        waitText("Notes")
        // The unpaid account cannot use the VPN, yet the app list is still shown and selectable.
        compose.onNodeWithText("VPN недоступен").assertExists()
        click("Notes")
        compose.onNodeWithText("Notes").assertIsOn()
        // The choice reaches VpnManager after the click, so the test waits for it.
        compose.waitUntil(10_000) { "com.example.notes" in VpnManager.includedApplications() }
        compose.onNodeWithText("Поиск приложений").performTextReplacement("нет такого")
        // A query that matches no label shows the empty-list text.
        waitText("Приложения не найдены")
    }

    @Test
    fun addingTheTileBeforeAndroid13WithoutASettingsScreenKeepsTheAppOpen() {
        signIn(account())
        tab("Настройки")
        // With activity checking on, starting an intent that resolves to no activity throws, so a
        // missing settings screen would surface here.
        shadowOf(compose.activity.application).checkActivities(true)
        // SDK_INT is set to API 32 so the path used before Android 13 runs; finally restores it
        // even if the click throws.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S_V2)
        try {
            click("Плитка быстрых настроек")
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
        // The settings screen is still shown, so the app stayed open.
        compose.onNodeWithText("Раздельное туннелирование").assertExists()
    }

    @Test
    fun devicesAreRemovedAndRemovingThisOneSignsOut() {
        signIn(account())
        tab("Аккаунт")
        waitText("Pixel Test")
        compose.onNodeWithContentDescription("Удалить Pixel Test").performClick()
        waitText("Удалить")
        click("Удалить")
        // The other device's removal is confirmed first.
        waitText("Pixel Test удалено")
        // Its entry leaves the list only after a later poll finishes the removal, hence the longer
        // wait.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Pixel Test").fetchSemanticsNodes().isEmpty() }
        // This installation is listed as robolectric; removing it signs out.
        compose.onNodeWithContentDescription("Удалить robolectric").performClick()
        waitText("Удалить и выйти")
        click("Удалить и выйти")
        waitText("Это устройство удалено из аккаунта. Войдите снова.")
        compose.onNodeWithText("Вход в Nimsy").assertExists()
    }

    @Test
    fun theRemovalSheetStaysOpenWhileSending() {
        // Shown alone with sending set, as while the removal request is in flight.
        val device = AccountDevice(7, null, "Pixel Test", "android", current = false, online = null, lastSeenAt = null)
        compose.runOnUiThread {
            compose.activity.setContent { DeviceRemovalSheet(device, supported = true, sending = true, onConfirm = {}, onDismiss = {}) }
        }
        compose.onNodeWithText("Удалить устройство?").performTouchInput { swipeDown() }
        // A swipe down must not dismiss the sheet while sending.
        compose.onNodeWithText("Удалить устройство?").assertIsDisplayed()
    }

    @Test
    fun signOutAsksAndReturnsToSignIn() {
        signIn(account())
        tab("Аккаунт")
        click("Выйти из аккаунта")
        waitText("Выйти из Nimsy?")
        click("Выйти")
        waitText("Вход в Nimsy")
    }

    @Test
    fun autoStartConnectsOnTheNextLaunchOnlyWhenSwitchedOn() {
        signIn(account(paid = true))
        switchAutoStart() // on
        compose.activityRule.scenario.recreate()
        // The account becomes usable only after the launch sync, and only then does auto-start
        // connect.
        waitText("Подключено") // the launch sync makes the paid account active, then it connects
        click("Отключить")
        waitText("Отключено")
        switchAutoStart() // off
        compose.activityRule.scenario.recreate()
        waitText("Серверы обновлены")
        drainVpnExecutor()
        // Passes when active is false or absent, so a tunnel never brought up also counts as off.
        assertNotEquals(true, VpnManager.status(false)["active"])
        compose.onNodeWithText("Отключено").assertExists()
    }

    private fun switchAutoStart() {
        tab("Настройки")
        click("Подключаться при запуске")
        tab("Главная")
    }

    @Test
    fun homeShowsTheServersTrafficFigures() {
        // The seeded demo account's "Pixel 8": this device 786432000 bytes, the account 954204160,
        // the paid plan's limit 107374182400.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "5d1c0ffee0ddba11")
        TestHost.setPaid("demo@nimsy.example")
        fill("demo@nimsy.example", "nimsy-demo-2024")
        click("Войти")
        waitText("Использовано 954,2 МБ из 107,4 ГБ")
        compose.onNodeWithText("Осталось 106,4 ГБ").assertExists()
        compose.onNodeWithText("Это устройство: 786,4 МБ").assertExists()
    }

    @Test
    fun aSessionClosedOnTheServerSignsOutOnTheNextSync() {
        signIn(account())
        // Logging out with the stored token closes the session on the server while the app still
        // holds it.
        NimsyApiClient(DATA_API).logout(SecureSessionStore(context).load()!!.accessToken)
        // Dragging down from the title to 1500 px triggers a sync, which finds the session closed.
        compose.onNodeWithText("Nimsy").performTouchInput { swipeDown(endY = 1500f) } // pull to refresh
        waitText("Сессия истекла. Войдите снова.")
        compose.onNodeWithText("Вход в Nimsy").assertExists()
    }

    private companion object {
        /**
         * Seventeen characters, above the eight-character minimum for registration.
         */
        const val PASSWORD = "screen-password-1"
    }
}
